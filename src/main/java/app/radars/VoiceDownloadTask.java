/*
 * Downloads a zipped voice pack for one language and unpacks it into voices/<language>/ under the
 * app's files directory. doInBackground matches the requested code against the catalog's voices,
 * fills the "$$" slot of a URL template with the result, wipes any earlier voices folder and its
 * preference, and then extracts each entry. It returns 0 on success, 2 on an I/O error, 1 on any
 * other exception and null when cancelled. onPreExecute, onCancelled and onPostExecute keep the
 * "downloadingVoices" flag in step, and onPostExecute records or discards the pack before
 * notifying the listener.
 */
package app.radars;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.fentelin.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.radar.RadarDatabase;
import app.radar.model.VoiceInfo;

public class VoiceDownloadTask extends RadarsBaseTask<String, Integer, Integer>
{
    public final Context context;
    public final SharedPreferences prefs;

    /**
     * Kept as a field so onCancelled can close the stream that the background work is reading.
     */
    public InputStream input = null;
    /**
     * If set before the task runs, this connection is used as is: the URL built from the language
     * is not opened, and no timeouts or cache setting are applied.
     */
    public URLConnection connection;
    public String language;

    public final RadarsTaskListener listener;
    public Exception error;

    /**
     * Counts extracted files and is never reset by this class.
     */
    public int fileCount;

    @Override
    public String getTaskName()
    {
        // For example, "VoiceDownloadTask de_de" once the language has been resolved.
        return VoiceDownloadTask.class.getSimpleName() + " " + language;
    }

    public VoiceDownloadTask(Context ctx, RadarsTaskListener listener)
    {
        this.listener = listener;
        context = ctx;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Children are deleted first because a directory must be empty before File.delete succeeds.
     * The return value comes only from deleting dir itself, so it is false if a child could not be
     * removed or if dir does not exist.
     */
    public static boolean deleteRecursively(File dir)
    {
        if (dir.isDirectory())
        {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++)
            {
                deleteRecursively(new File(dir, children[i]));
            }
        }
        return dir.delete();
    }

    @Override
    public Integer doInBackground(String... args)
    {
        language = args[0].toLowerCase(Locale.getDefault()).toLowerCase(Locale.getDefault());

        // The first two characters form the bare code, so "de_at" gives "de".
        String bareLanguage = language.substring(0, 2);

        RadarDatabase db = new RadarDatabase(context);
        VoiceInfo[] voiceInfos = db.loadCatalog().voices;
        db.release();

        // Look for an exact match, then the bare language code, then any voice starting with that code
        boolean exactFound = false;
        boolean bareLanguageFound = false;
        String prefixMatch = null;
        // When several voices share the prefix, prefixMatch keeps the last one in catalog order.
        for (int i = 0; i < voiceInfos.length; i++)
        {
            // Example: a request for "pt_br" against catalog codes "pt" and "pt_pt" has no exact
            // match, so "pt" wins. With only "pt_pt" listed, the prefix match gives "pt_pt". The
            // prefix test is case-sensitive, while the other two tests ignore case.
            String iso639 = voiceInfos[i].languageIso;

            if (language.equalsIgnoreCase(iso639))
            {
                exactFound = true;
            }
            else if (bareLanguage.equalsIgnoreCase(iso639))
            {
                bareLanguageFound = true;
            }
            else if (iso639.startsWith(bareLanguage))
            {
                prefixMatch = iso639;
            }
        }

        if (!exactFound)
        {
            if (bareLanguageFound)
            {
                language = bareLanguage;
            }
            else if (prefixMatch != null)
            {
                language = prefixMatch;
            }
            else
            {
                // Falls back to "en_us", which is Locale.US lowercased.
                language = Locale.US.toString().toLowerCase(Locale.getDefault());
            }
        }

        long startTime = System.currentTimeMillis();

        OutputStream output = null;
        ZipInputStream zin = null;

        try
        {
            URL url = new URL(context.getString(R.string.voicesTemplateUrl).replace("$$", language));
            if (connection == null)
            {
                connection = url.openConnection();

                // Both connect and read timeouts are 50 seconds.
                connection.setConnectTimeout(50000);
                connection.setReadTimeout(50000);
                connection.setUseCaches(false);
            }

            // On older API levels, getInputStream opens the connection implicitly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                connection.connect();
            }

            input = connection.getInputStream();

            zin = new ZipInputStream(new BufferedInputStream(input));

            String filesDir = context.getFilesDir().getAbsolutePath();
            ZipEntry entry;

            // The old pack and its preference are cleared before extraction, so a failed or
            // partial download never leaves a language marked as installed.
            deleteRecursively(new File(filesDir + "/voices/"));
            prefs.edit().remove("installedVoicesLanguageIso").apply();

            String oFileName = filesDir + "/voices/" + language + "/";
            File outDir = new File(oFileName);
            outDir.mkdirs();
            // The trailing separator keeps a sibling such as ".../de_de2" from passing the prefix
            // check below.
            String outDirPath = outDir.getCanonicalPath() + File.separator;

            while ((entry = zin.getNextEntry()) != null)
            {
                String inFileName = entry.getName();
                // Skips the resource-fork entries added by macOS archivers.
                if (!inFileName.contains("__MACOSX"))
                {
                    File outFile = new File(oFileName + inFileName);
                    // An entry such as "../x" resolves outside the output folder and aborts the
                    // whole extraction with an IOException, giving result 2.
                    if (!outFile.getCanonicalPath().startsWith(outDirPath))
                    {
                        throw new IOException("Zip entry outside of target directory: " + inFileName);
                    }
                    output = new BufferedOutputStream(new FileOutputStream(outFile));
                    byte[] buf = new byte[1024];

                    int n;
                    // Inside a ZipInputStream, read returns -1 at the end of the current entry,
                    // not the end of the archive.
                    while ((n = zin.read(buf)) != -1)
                    {
                        output.write(buf, 0, n);
                    }

                    output.close();
                    fileCount++;
                }
            }

            // Cancellation is checked only after every entry has been extracted.
            if (isCancelled())
            {
                return null;
            }

            return 0;
        }
        catch (IOException ex)
        {
            // These codes reach the listener through onPostExecute as the result argument of
            // onFailed.
            error = ex;
            return 2;
        }
        catch (Exception ex)
        {
            error = ex;
            return 1;
        }
        finally
        {
            // Each close is attempted separately, and failures are ignored, including for streams
            // that were never opened.
            try { output.close(); } catch (Exception ignored) {}
            try { input.close(); } catch (Exception ignored) {}
            try { zin.close(); } catch (Exception ignored) {}

            // A return from finally replaces any earlier return value, so a cancelled task yields
            // null even after success or an error.
            if (isCancelled())
            {
                return null;
            }
        }
    }

    @Override
    public void onCancelled()
    {
        super.onCancelled();

        if (null != input)
        {
            try
            {
                input.close();
            }
            catch (IOException e)
            {
                // ignore
            }
        }

        // Clears the flag set in onPreExecute; onPostExecute clears it on normal completion.
        prefs.edit().putBoolean("downloadingVoices", false).apply();

        if (listener != null)
        {
            listener.onCancelled(this);
        }
    }

    @Override
    public void onPreExecute()
    {
        prefs.edit().putBoolean("downloadingVoices", true).apply();
    }

    @Override
    public void onProgressUpdate(Integer... progress)
    {
        if (listener != null)
        {
            listener.onProgress(this, progress[0]);
        }
    }

    @Override
    public void onPostExecute(Integer result)
    {
        if (result == 0)
        {
            Log.d(null, VoiceDownloadTask.class.getSimpleName() + " onPostExecute() OK!");
            // The stored code is the resolved language, which can differ from the one requested,
            // such as "pt" for "pt_br".
            prefs.edit().putString("installedVoicesLanguageIso", language).apply();

            if (listener != null)
            {
                listener.onFinished(this, language);
            }
        }
        else
        {
            Log.d(null, VoiceDownloadTask.class.getSimpleName() + " onPostExecute() ERROR");
            // Discards any partially extracted files left by the failed run.
            deleteRecursively(new File(context.getFilesDir().getAbsolutePath() + "/voices/"));
            prefs.edit().remove("installedVoicesLanguageIso").apply();

            if (listener != null)
            {
                listener.onFailed(this, result, error);
            }
        }

        prefs.edit().putBoolean("downloadingVoices", false).apply();
    }
}
