/*
 * Refreshes the locally stored radar catalog against a remote JSON manifest and downloads new data
 * for what is installed. doInBackground reads the manifest through ManifestParser, which accepts
 * gzip or plain bodies. It loads the local catalog from RadarDatabase and merges the two per
 * country and per voice language. An installed country with a newer remote version is fetched
 * again as CSV by downloadRadars, and the installed voice language is fetched again as a zip by
 * downloadVoices. Outcomes go into the shared status and error fields, which onPostExecute reads
 * to choose the listener callback.
 */
package app.radars;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.Toast;

import app.radar.RadarDatabase;
import app.radar.model.CountryDescriptor;
import app.radar.model.Radar2;
import app.radar.model.RadarCatalog;
import app.radar.model.VoiceInfo;
import app.geo.GeoUtils;

import com.fentelin.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.helpers.DefaultHandler;

public class RadarUpdateTask extends RadarsBaseTask {
    public final RadarsTaskListener listener;
    public final SharedPreferences prefs;
    public final Handler handler;

    /**
     * Result code read by onPostExecute: 0 on success, 2 when an IOException ended the update, and
     * 1 for any other exception or for an empty manifest.
     */
    public int status;
    public Context context = null;
    /**
     * Last exception caught by the update or by either download method; the download methods set
     * it without touching status, so a failed country or voice download alone still ends with
     * status 0.
     */
    public Exception error;
    public URLConnection radarConnection;
    public URLConnection catalogConnection = null;


    public RadarUpdateTask(RadarsTaskListener listener, Context ctx) {
        this.listener = listener;
        this.context = ctx;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Bound to the main looper, so the toast Runnables posted by the download methods run on
        // the main thread whatever thread calls those methods.
        handler = new Handler(ctx.getMainLooper());
    }

    @Override
    public String getTaskName() {
        return RadarUpdateTask.class.getSimpleName();
    }

    /**
     * Fetches one country's radar CSV from the template URL with $$ replaced by the country ISO
     * code, parses it into numPins records and returns the result of radarDb.replaceRadars.
     * Returns false on cancellation or on any exception, which is kept in error.
     */
    public final boolean downloadRadars(RadarDatabase radarDb, final CountryDescriptor country) {

        BufferedReader reader = null;
        InputStream csv = null;

        try {
            final URL radarsUrl = new URL(context.getString(R.string.radarsTemplateUrl).replace("$$", country.countryIso));
            radarConnection = radarsUrl.openConnection();
            radarConnection.setConnectTimeout(15000);
            radarConnection.setReadTimeout(15000);
            radarConnection.setUseCaches(false);
            final String contentType = radarConnection.getContentType();

            // A content type containing gzip selects decompression; any other type, or none at
            // all, is read unchanged.
            if (contentType != null && contentType.contains("gzip"))
                csv = new GZIPInputStream(radarConnection.getInputStream());
            else
                csv = new BufferedInputStream(radarConnection.getInputStream());

            reader = new BufferedReader(new InputStreamReader(csv));

            if(isCancelled())
                return false;

            // Sized from the manifest's numPins, so the CSV may hold at most that many rows; slots
            // with no matching row keep freshly built default records and are still passed to
            // replaceRadars.
            final Radar2.RadarData[] radars = new Radar2.RadarData[country.numPins];

            for (int i = 0; i < radars.length; ++i) {
                radars[i] = new Radar2.RadarData();
            }

            // Each row must hold seven fields in this order: latitude, longitude, type, speed,
            // orientation, zoom level and count.
            String[] rowValues = new String[7];
            int index = 0;

            while (!isCancelled()) {

                String line = reader.readLine();

                if (null == line)
                    break;

                // Strip a UTF-8 byte order mark from the first line
                if (index == 0) {
                    final byte[] bytes = line.getBytes();
                    if (bytes.length > 2 && bytes[0] == (byte) 0xEF && bytes[1] == (byte) 0xBB && bytes[2] == (byte) 0xBF)
                        line = new String(bytes, 3, bytes.length - 3, "UTF-8");
                }

                int i = 0, b = 0, e;
                // Splits by hand on every comma: for "10,20,1,50,0,12,3" the loop stores the six
                // fields that end at a comma, and the line after it stores the final "3".
                for (; (e = line.indexOf(',', b)) != -1; ++i) {
                    rowValues[i] = line.substring(b, e);
                    b = e + 1;
                }
                rowValues[i] = line.substring(b);

                // Coordinates and count are parsed as int and the other four as short; a
                // non-numeric field throws NumberFormatException, which ends the whole country
                // with false.
                radars[index].latitude = Integer.parseInt(rowValues[0]);
                radars[index].longitude = Integer.parseInt(rowValues[1]);
                radars[index].type = Short.parseShort(rowValues[2]);
                radars[index].speed = Short.parseShort(rowValues[3]);
                radars[index].orientation = Short.parseShort(rowValues[4]);
                radars[index].zoomLevel = Short.parseShort(rowValues[5]);
                radars[index].count = Integer.parseInt(rowValues[6]);

                ++index;
            }

            if (isCancelled())
                return false;

            // The toast is posted only after every row parsed, just before the database
            // replacement.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    GeoUtils.showToast(context, context.getString(R.string.updatingRadars, (new Locale("", country.countryIso)).getDisplayCountry()),
                            Toast.LENGTH_SHORT);
                }
            });

            return radarDb.replaceRadars(country.countryIso, radars);
        }
        catch (IOException ex) {
            error = ex;
        }
        catch (Exception ex) {
            error = ex;
        }
        finally {
            // Closing is best effort: any exception is swallowed, including the one raised when
            // the stream was never assigned.
            try {
                csv.close();
            } catch (Exception ignored) {
            }
            try {
                reader.close();
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    /**
     * Downloads the voice zip for language into voices.new/<language>/, then swaps it in for
     * voices/ and records the language in the installedVoicesLanguageIso preference. Returns true
     * only once the swap is reached; on any earlier failure or on cancellation the old voices stay
     * in place.
     */
    public final boolean downloadVoices(final String language) {
        OutputStream out = null;
        ZipInputStream zipIn = null;

        try {
            final URL voiceUrl = new URL(context.getString(R.string.voicesTemplateUrl).replace("$$", language));
            URLConnection connection = voiceUrl.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setUseCaches(false);
            zipIn = new ZipInputStream(new BufferedInputStream(connection.getInputStream()));
            ZipEntry entry;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    GeoUtils.showToast(context, context.getString(R.string.updatingVoices, (new Locale(language, "")).getDisplayLanguage()), Toast.LENGTH_SHORT);
                }
            });

            // The new voices go beside the old ones, which are replaced only once all are extracted.
            VoiceDownloadTask.deleteRecursively(new File(context.getFilesDir().getAbsolutePath() + "/voices.new/"));

            final String voicePath = context.getFilesDir().getAbsolutePath() + "/voices.new/" + language + "/";
            final File voiceDir = new File(voicePath);
            voiceDir.mkdirs();
            // The canonical path with a trailing separator is the prefix every extracted file must
            // start with.
            final String voiceDirPath = voiceDir.getCanonicalPath() + File.separator;

            while ((entry = zipIn.getNextEntry()) != null) {

                final String name = entry.getName();

                // Entries under __MACOSX, which hold macOS archive metadata, are skipped.
                if(name.contains("__MACOSX"))
                    continue;

                final File target = new File(voiceDir, name);
                // An entry whose name resolves outside the target directory, such as "../x", is
                // skipped; the trailing separator keeps a sibling such as voices.new/en2 from
                // matching the prefix voices.new/en/.
                if (!target.getCanonicalPath().startsWith(voiceDirPath))
                    continue;

                out = new BufferedOutputStream(new FileOutputStream(target));
                byte[] buffer = new byte[1024];
                int len;

                while ((len = zipIn.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                out.close();
                // Cleared after closing so the finally block does not close the same stream a
                // second time.
                out = null;
            }

            // Cancellation is checked only after the whole archive is extracted, so a cancelled
            // run leaves voices.new behind but never touches voices/.
            if (isCancelled())
                return false;

            // The preference is cleared while the old directory is gone and is set again only
            // after the rename, so it never names a language during the swap.
            VoiceDownloadTask.deleteRecursively(new File(context.getFilesDir().getAbsolutePath() + "/voices/"));
            prefs.edit().remove("installedVoicesLanguageIso").apply();
            new File(context.getFilesDir(), "voices.new").renameTo(new File(context.getFilesDir(), "voices"));
            prefs.edit().putString("installedVoicesLanguageIso", language).apply();
            return true;
        }
        catch (IOException ex) {
            error = ex;
        }
        catch (Exception ex) {
            error = ex;
        }
        finally {
            try {
                out.close();
            } catch (Exception ignored) {
            }
            try {
                zipIn.close();
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    /**
     * values[0] is the manifest URL. Returns null if cancelled after loading; otherwise returns
     * the merged catalog, or whatever catalog had been loaded when an exception stopped the
     * update, with status set by the catch that ran.
     */
    @SuppressWarnings("SpellCheckingInspection")
    @Override
    public Object doInBackground(Object[] values) {

        RadarDatabase dbInstance = null;
        InputStream catalogStream = null;
        RadarCatalog db = null, newDb;

        try {
            String catalogUrl = (String) values[0];
            catalogConnection = new URL(catalogUrl).openConnection();
            catalogConnection.setConnectTimeout(15000);
            catalogConnection.setReadTimeout(15000);
            catalogConnection.setUseCaches(false);
            catalogConnection.setUseCaches(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                catalogConnection.connect();

            final ManifestParser parser = new ManifestParser();
            final String contentType = catalogConnection.getContentType();

            if (contentType != null && contentType.contains("gzip")) {
                catalogStream = new GZIPInputStream(catalogConnection.getInputStream());
            } else {
                catalogStream = new BufferedInputStream(catalogConnection.getInputStream());
            }

            newDb = parser.parseManifest(catalogStream);
            dbInstance = new RadarDatabase(context);
            db = dbInstance.loadCatalog();

            if (isCancelled()) {
                return null;
            }

            // Maps keyed by ISO code, local and remote, so each remote country can be paired with
            // its local entry.
            final HashMap<String, CountryDescriptor> localDb_ = new HashMap<>(db.countries.length * 2);
            for (CountryDescriptor cd : db.countries) {
                localDb_.put(cd.countryIso, cd);
            }
            HashMap<String, CountryDescriptor> remoteDb = new HashMap<>(newDb.countries.length * 2);
            for (CountryDescriptor cd : newDb.countries) {
                remoteDb.put(cd.countryIso, cd);
            }
            CountryDescriptor c;
            // One extra step is reserved past the countries: with 4 remote countries max is 5,
            // progress goes 20, 40, 60, 80, and the final 100 is published after the voices.
            final int max = remoteDb.size() + 1;
            publishProgress(new Integer[]{0});
            int ci = 0;

            // A remote country replaces the local entry unless it is installed locally with a
            // newer version; then it replaces the entry only if its download succeeds, and
            // otherwise the older installed entry stays. Example: local fr at version 3 and
            // installed, remote fr at version 5, so fr is downloaded.
            for (Map.Entry<String, CountryDescriptor> it : remoteDb.entrySet()) {
                c = localDb_.get(it.getKey());
                if (c != null && c.installed) {
                    // The installed flag is carried onto the remote descriptor, since descriptors
                    // parsed from the manifest never set it.
                    it.getValue().installed = true;
                    if (it.getValue().version > c.version) {
                        if (downloadRadars(dbInstance, it.getValue())) {
                            localDb_.put(it.getKey(), it.getValue());
                            // The catalog is saved right after each successful country, so data
                            // already replaced stays recorded in the catalog even if a later step
                            // fails.
                            db.countries = localDb_.values().toArray(new CountryDescriptor[localDb_.size()]);
                            dbInstance.saveCatalog(db);
                        }
                    } else
                        localDb_.put(it.getKey(), it.getValue());
                } else
                    localDb_.put(it.getKey(),it.getValue());

                publishProgress(new Integer[]{(++ci) * 100 / max});
            }
            // Countries known only locally are still in the map, so they stay in the saved
            // catalog.
            db.countries = localDb_.values().toArray(new CountryDescriptor[localDb_.size()]);

            final String locallyInstalledVoiceLanguage = prefs.getString("installedVoicesLanguageIso", null);
            // Voices are checked only when a language is recorded as installed and the local
            // catalog lists that language.
            if(locallyInstalledVoiceLanguage != null) {

                final HashMap<String, VoiceInfo> voiceDb_ = new HashMap<>(db.voices.length * 2);
                for (VoiceInfo vi : db.voices)
                    voiceDb_.put(vi.languageIso, vi);

                final VoiceInfo installedVoice = voiceDb_.get(locallyInstalledVoiceLanguage);

                if(installedVoice != null) {
                    final long mVer = installedVoice.version;
                    HashMap<String, VoiceInfo> remoteVoiceDb = new HashMap<>(newDb.voices.length * 2);
                    for (VoiceInfo d : newDb.voices) {
                        remoteVoiceDb.put(d.languageIso, d);
                    }
                    for (Map.Entry<String, VoiceInfo> it : remoteVoiceDb.entrySet()) {
                        // Any version difference, older as well as newer, triggers a download; if
                        // it fails the local entry for that language is kept.
                        if (locallyInstalledVoiceLanguage.equalsIgnoreCase(it.getKey()) && mVer != it.getValue().version) {
                            if (downloadVoices(locallyInstalledVoiceLanguage)) {
                                voiceDb_.put(it.getKey(), it.getValue());
                            }
                        } else
                            voiceDb_.put(it.getKey(), it.getValue());

                    }
                    db.voices = voiceDb_.values().toArray(new VoiceInfo[voiceDb_.size()]);
                }
                else {
                    // The installed language is missing from the local catalog, so the remote
                    // voice list is taken whole.
                    db.voices = newDb.voices;
                }

            }
            else {
                db.voices = newDb.voices;
            }

            publishProgress(new Integer[]{100});

            // The merged catalog is saved even when some downloads failed, since those entries
            // kept their local versions.
            dbInstance.saveCatalog(db);

            status = 0;
        }
        catch (IOException ex) {
            status = 2;
            error = ex;
        }
        catch (Exception ex) {
            status = 1;
            error = ex;
        }
        finally {
            // The database is released on every path once it has been opened.
            if (dbInstance != null)
                dbInstance.release();
            try {
                catalogStream.close();
            } catch (Exception ignored) {
            }
        }
        return db;
    }

    @Override
    public void onProgressUpdate(Object[] values) {
        // Each progress call carries a single percentage from 0 to 100.
        Integer[] v = (Integer[]) values;
        if (null != listener)
            listener.onProgress(this, v[0]);
    }

    @Override
    public void onPostExecute(Object result) {
        if (null == listener)
            return;

        if (status == 0)
            listener.onFinished(this, (RadarCatalog) result);
        else {
            // A failure after cancellation is not reported, since onCancelled already informs the
            // listener.
            if (!isCancelled())
                listener.onFailed(this, status, error);
        }
    }

    @Override
    public void onCancelled() {
        if (null != listener)
            listener.onCancelled(this);
    }

    public class ManifestParser extends DefaultHandler {
        public ManifestParser() {
        }

        @SuppressWarnings("SpellCheckingInspection")
        public RadarCatalog parseManifest(InputStream input) throws IOException, JSONException {
            String lastParsedCountry = "> Preparing voices";

            StringBuilder json = new StringBuilder();
            InputStreamReader in = new InputStreamReader(input);
            int size;
            char[] buff = new char[4096];
            while ((size = in.read(buff)) != -1) {
                json.append(buff, 0, size);
            }

            final RadarCatalog db = new RadarCatalog();
            final ArrayList<CountryDescriptor> countries = new ArrayList<>();
            final ArrayList<VoiceInfo> voices = new ArrayList<>();

            if (json.length() > 20) {
                json.substring(0, 20);
            }

            JSONObject root = new JSONObject(json.toString());
            JSONObject jCountries = root.getJSONObject("radars");
            JSONObject jVoices = root.getJSONObject("voices");

            Iterator<String> keys = jCountries.keys();

            while (keys.hasNext()) {
                try {
                    String country = keys.next();
                    JSONObject jc = jCountries.getJSONObject(country);
                    lastParsedCountry = "> Parsing " + country;

                    CountryDescriptor cd = new CountryDescriptor();
                    // Keys are lowercased with the default locale, so "FR" becomes "fr" and
                    // matches the keys of the local catalog.
                    cd.countryIso = country.toLowerCase(Locale.getDefault());
                    cd.numPins = jc.getInt("numPins");
                    cd.numRadars = jc.getInt("numRadars");
                    cd.version = jc.getLong("version");
                    // Latitude and longitude are optional; optInt yields 0 when either is absent.
                    cd.latitude = jc.optInt("latitude");
                    cd.longitude = jc.optInt("longitude");
                    countries.add(cd);

                    lastParsedCountry = "";
                }
                catch (JSONException ex) {
                    // Rethrows with the country prefixed, e.g. "> Parsing FR" followed by the
                    // original message, and keeps the original stack trace.
                    final JSONException e = new JSONException(lastParsedCountry + " " + ex.getMessage());
                    e.setStackTrace(ex.getStackTrace());
                    throw e;
                }
            }

            keys = jVoices.keys();

            while (keys.hasNext()) {
                String language = keys.next();
                // Unlike countries, an error in a voice entry propagates with its original
                // message.
                JSONObject jc = jVoices.getJSONObject(language);
                VoiceInfo voice = new VoiceInfo();
                voice.languageIso = language.toLowerCase(Locale.getDefault());
                voice.version = jc.getLong("version");
                voices.add(voice);
            }

            if (countries.size() <= 0 || voices.size() <= 0) {
                // Sets the outer task's status, since this is an inner class of the task.
                status = 1;
                return null;
            }
            db.countries = countries.toArray(new CountryDescriptor[countries.size()]);
            db.voices = voices.toArray(new VoiceInfo[voices.size()]);
            return db;
        }
    }
}
