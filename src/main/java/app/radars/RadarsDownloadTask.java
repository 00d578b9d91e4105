/*
 * Downloads one country's radar list as comma-separated lines, gzip-compressed or plain, and
 * stores it in a per-country table. doInBackground parses lines into the shared radars array while
 * a RadarsDatabaseWriter thread inserts them in blocks of 2048. The two threads coordinate through
 * the volatile fields radarsRead and radarAmount and through timed waits on lock. The writer reads
 * the expected row count from radarsDescriptor, and the parser waits for that count before
 * allocating the array. The result is 0 on success, 2 on I/O failure, 1 on other exceptions and
 * null when cancelled; onPostExecute turns a non-zero status into removal of the country's rows.
 */
package app.radars;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.radar.model.Radar2;
import app.radar.RadarDatabase;

import com.fentelin.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;

public class RadarsDownloadTask extends RadarsBaseTask<String, Integer, Integer> {
    /**
     * Monitor that both threads use for their 100 ms timed waits; finished is set while holding
     * it.
     */
    public final Object lock = new Object();
    public final Context context;
    public final RadarsTaskListener listener;
    /**
     * Filled by the parser; the writer only reads indices below radarsRead.
     */
    public Radar2.RadarData[] radars;
    public androidx.appcompat.app.AlertDialog progressDialog;
    /**
     * If this is already set before execute, it is used as is; otherwise doInBackground opens one
     * with 50 s timeouts and no caching.
     */
    public URLConnection connection;
    public InputStream stream = null;
    public String countryIso;
    public Exception error;
    /**
     * Set to true in doInBackground's finally block, which ends the writer's loop.
     */
    public boolean finished = false;
    /**
     * Incremented only after all of a row's fields are stored, and volatile, so the writer sees
     * complete rows at every index below it.
     */
    public volatile int radarsRead = 0;
    /**
     * Stays -1 until the writer thread has read the descriptor count, and becomes -2 when it
     * can't. The parser waits on this.
     */
    public volatile int radarAmount = -1;

    public RadarsDownloadTask(Context context, RadarsTaskListener listener) {
        this.listener = listener;
        this.context = context;
    }

    @Override
    public String getTaskName() {
        return RadarsDownloadTask.class.getSimpleName() + " " + countryIso;
    }

    /**
     * Runs alongside the parser. It creates the table, publishes the descriptor count, then
     * flushes full blocks as they fill. After the parser finishes, it either inserts the rest and
     * builds the index, or deletes the country's rows if the task was cancelled.
     */
    public class RadarsDatabaseWriter extends Thread {
        /**
         * Number of rows from radars already inserted; inside the loop it is always a multiple of
         * 2048.
         */
        public int writtenCount = 0;

        @Override
        public void run() {
            Log.d("RadarsTask", "starting thread");
            RadarDatabase database = new RadarDatabase(context);
            Log.d("RadarsTask", "created database");
            RadarDatabase.database.execSQL("CREATE TABLE IF NOT EXISTS " + quotedIdentifier("radar_" + countryIso) + " ("
                    + "latitude INTEGER,longitude INTEGER,type INTEGER,speed INTEGER,orientation INTEGER,"
                    + "zoomLevel INTEGER,count INTEGER,enabled INTEGER DEFAULT 1,disabled_date INTEGER)");
            Log.d("RadarsTask", "created radartable " + countryIso);

            // stays -2 when the descriptor can't be read
            int numPins = -2;
            Cursor cursor = null;

            try {
                cursor = RadarDatabase.database.query("radarsDescriptor", new String[]{"numPins"}, "countryIso = ?",
                        new String[]{countryIso}, null, null, null);

                if (cursor.moveToNext()) {
                    numPins = cursor.getInt(0);
                }
            } catch (Throwable exception) {
                // ignore
            }

            if (cursor != null) {
                cursor.close();
            }

            // Publishing the count releases the parser, which polls radarAmount until it leaves
            // -1.
            radarAmount = numPins;

            Log.d("RadarsTask", "obtained radarAmount " + radarAmount);

            while (!finished && !isCancelled()) {
                Log.d("RadarsTask", "while iter");

                // Flushes only when strictly more than one block is waiting. With radarsRead 5000
                // and writtenCount 0, rows 0-2047 are inserted and writtenCount becomes 2048. Then
                // 5000 > 4096 writes rows 2048-4095, and then 5000 > 6144 fails, so the thread
                // waits. At exactly 2048 rows read, nothing is written until row 2049 arrives.
                if (radarsRead > writtenCount + 2048) {
                    database.insertRadars(countryIso, radars, writtenCount, 2048);
                    writtenCount += 2048;
                } else {
                    try {
                        Log.d("RadarsTask", "waiting thread");

                        synchronized (lock) {
                            // Timed wait, so radarsRead, finished and cancellation are rechecked
                            // at least every 100 ms even without a notify.
                            lock.wait(100);
                        }
                    } catch (InterruptedException exception) {
                        // continue
                    }
                }
            }

            if (!isCancelled()) {
                // Inserts whatever is left past the last full block (for example 5000 - 4096 = 904
                // rows), then indexes the table by zoom level and position.
                database.insertRadars(countryIso, radars, writtenCount, radarsRead - writtenCount);
                RadarDatabase.database.execSQL("CREATE INDEX IF NOT EXISTS " + quotedIdentifier("idx_radar_" + countryIso) + " ON "
                        + quotedIdentifier("radar_" + countryIso) + " (zoomLevel DESC,latitude ASC,longitude ASC)");
            } else {
                // A cancelled download leaves no partial rows for the country.
                database.removeCountry(countryIso);
            }

            database.release();

            Log.d("RadarsTask", "ending thread");
        }
    }

    private static String quotedIdentifier(String name) {
        // Doubles each embedded double quote and wraps the result in double quotes, so radar_a"b
        // becomes "radar_a""b".
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Peeks up to two bytes, reading until both arrive or the stream ends, and pushes back those
     * read, so whichever reader is returned starts at byte 0.
     */
    public static InputStream openDecodedStream(InputStream stream) throws IOException {
        PushbackInputStream in = new PushbackInputStream(stream, 2);
        byte[] bs = new byte[2];

        int read = 0;
        int n;
        // A read may return fewer bytes than asked, so this loops until two bytes arrive; a result
        // of 0 or -1 ends the loop.
        while (read < 2 && (n = in.read(bs, read, 2 - read)) > 0) {
            read += n;
        }

        if (read > 0) {
            in.unread(bs, 0, read);
        }

        // The low byte of GZIP_MAGIC comes first in the stream. Bytes that never arrived stay 0,
        // so a stream shorter than two bytes is read as plain.
        if ((bs[0] == (byte) (GZIPInputStream.GZIP_MAGIC)) && (bs[1] == (byte) (GZIPInputStream.GZIP_MAGIC >> 8))) {
            return new GZIPInputStream(in);
        } else {
            return new BufferedInputStream(in);
        }
    }

    @Override
    public Integer doInBackground(String... countryIsos) {
        // countryIsos[0] is the country code. It names the tables and replaces "$$" in the URL template.
        countryIso = countryIsos[0];

        System.currentTimeMillis();

        RadarsDatabaseWriter databaseWriter = null;
        BufferedReader reader = null;
        InputStreamReader inputStreamReader = null;
        URL url;
        Integer returnStatus = null;

        try {
            // @formatter:off
            url = new URL(context.getString(R.string.radarsTemplateUrl)
                              .replace("$$", countryIso));
            // @formatter:on

            if (connection == null) {
                connection = url.openConnection();
                connection.setConnectTimeout(50000);
                connection.setReadTimeout(50000);
                connection.setUseCaches(false);
            }

            // From API 26 on, the code connects explicitly; on earlier versions getInputStream
            // connects on its own.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                connection.connect();
            }

            connection.getContentType();

            stream = openDecodedStream(connection.getInputStream());

            if (!isCancelled()) {
                inputStreamReader = new InputStreamReader(stream);
                reader = new BufferedReader(inputStreamReader);
                radarsRead = 0;
                String line;
                int i, head, index;
                boolean cancelled;
                String[] values = new String[7];
                // The writer is created only once the stream is open and the task is not
                // cancelled, so a failed connection creates no table.
                databaseWriter = new RadarsDatabaseWriter();

                databaseWriter.start();

                // the writer thread reads the expected amount from the descriptor table
                while (radarAmount == -1) {
                    try {
                        synchronized (lock) {
                            lock.wait(100);
                        }
                    } catch (InterruptedException ex) {
                        // keep waiting
                    }

                    Log.d("RadarsTask", "radarAmount on while: " + radarAmount);
                }
                // A missing or unreadable descriptor leaves radarAmount at -2, which ends the
                // download with status 1.
                if (radarAmount < 0) {
                    throw new IllegalStateException("No radars descriptor for " + countryIso);
                }

                // Sized from the descriptor count and filled in place, so at most radarAmount
                // lines are stored.
                radars = new Radar2.RadarData[radarAmount];

                for (int j = 0; j < radarAmount; j++) {
                    radars[j] = new Radar2.RadarData();
                }

                while (!(cancelled = isCancelled()) && ((line = reader.readLine()) != null)) {
                    // Only the first line can carry a byte order mark.
                    if (radarsRead == 0) {
                        byte[] bytes = line.getBytes();

                        // removes UTF-8 BOM
                        if ((bytes.length > 2) && ((bytes[0] == (byte) 0xEF) && (bytes[1] == (byte) 0xBB) && (bytes[2] == (byte) 0xBF))) {
                            line = new String(bytes, 3, bytes.length - 3, "UTF-8");
                        }
                    }

                    index = 0;
                    head = 0;

                    // Splits on commas without a regex. A line with more than seven fields
                    // overflows values, and a missing or non-numeric field makes the parse calls
                    // below throw; both end with status 1.
                    while ((i = line.indexOf(',', head)) != -1) {
                        values[index++] = line.substring(head, i);
                        head = i + 1;
                    }

                    values[index] = line.substring(head);
                    radars[radarsRead].latitude = Integer.parseInt(values[0]);
                    radars[radarsRead].longitude = Integer.parseInt(values[1]);
                    radars[radarsRead].type = Short.parseShort(values[2]);
                    radars[radarsRead].speed = Short.parseShort(values[3]);
                    radars[radarsRead].orientation = Short.parseShort(values[4]);
                    radars[radarsRead].zoomLevel = Short.parseShort(values[5]);
                    radars[radarsRead].count = Integer.parseInt(values[6]);
                    // The new count reaches the listener through onProgressUpdate.
                    publishProgress(++radarsRead);

                    if ((radarsRead % 2048) == 0) {
                        synchronized (databaseWriter) {
                            databaseWriter.notifyAll();
                        }
                    }

                    // Stops at the descriptor count and ignores any further lines.
                    if (radarsRead == radarAmount) {
                        break;
                    }
                }

                if (cancelled) {
                    synchronized (lock) {
                        lock.notify();
                    }
                }

                // Also reached when the body ends before radarAmount lines; the writer then stores
                // only the rows read.
                returnStatus = 0;
            } else {
                synchronized (lock) {
                    lock.notify();
                }
            }
        } catch (IOException e) {
            // I/O failures, timeouts included, map to status 2.
            error = e;
            returnStatus = 2;
        } catch (Exception e) {
            // Any other exception maps to status 1.
            error = e;
            returnStatus = 1;
        } finally {
            // Closes in order inside one try, so a null or failing close skips the ones after it;
            // any exception is dropped.
            try {
                stream.close();
                inputStreamReader.close();
                reader.close();
            } catch (Exception ex) {
                // ignore
            }

            // Setting finished under the lock and notifying ends the writer's loop without waiting
            // out its timeout.
            synchronized (lock) {
                finished = true;
                lock.notify();
            }

            if (databaseWriter != null) {
                try {
                    // Waits for the writer's final insert or removal, so that work is done before
                    // onPostExecute or onCancelled runs on the main thread.
                    databaseWriter.join();
                } catch (InterruptedException e) {
                    // ignore
                }
            }

            // A cancelled task returns null, whatever status it had reached.
            if (isCancelled()) {
                synchronized (lock) {
                    lock.notify();
                    return null;
                }
            }
        }

        return returnStatus;

    }

    @Override
    public void onPostExecute(Integer status) {
        // Status 0 reports success and sends the ACTION_RADARS_DOWNLOADED local broadcast.
        if (status == 0) {
            if (listener != null) {
                listener.onFinished(this, null);
            }

            // @formatter:off
            LocalBroadcastManager.getInstance(context).sendBroadcast(
                    new Intent("intent.action.ACTION_RADARS_DOWNLOADED"));
            // @formatter:on
        } else {
            // Any other status deletes whatever the writer stored for the country before the
            // failure is reported.
            RadarDatabase database = new RadarDatabase(context);
            database.removeCountry(countryIso);
            database.release();

            if (listener != null) {
                listener.onFailed(this, status, error);
            }
        }

        if (progressDialog != null) {
            progressDialog.cancel();
        }
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        if (progressDialog != null) {
            progressDialog.show();
        }
    }

    @Override
    public void onProgressUpdate(Integer... values) {
        if (listener != null) {
            // values[0] is the running row count passed to publishProgress.
            listener.onProgress(this, values[0]);
        }
    }

    @Override
    public void onCancelled() {
        super.onCancelled();

        // Closes the download stream, then tells the listener of the cancellation.
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // ignore
            }
        }

        if (listener != null) {
            listener.onCancelled(this);
        }
    }
}
