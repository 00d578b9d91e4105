/*
 * Plays radar alert sounds. A detection posts an announcement task on the main handler, which
 * steps through a silence clip, a beep, a voice clip for the radar type and a speed-limit clip,
 * with each step scheduling the next by a delay or by MediaPlayer completion. Short clips are
 * loaded into a SoundPool and cached in a list sorted by resource id, while voice clips are read
 * from per-language files by a MediaPlayer. A separate thread repeats a proximity beep at an
 * interval; an announcement pauses it and restarts it when the chain ends. One static instance is
 * shared: acquire takes audio focus and routes output from the "audio_channel" preference,
 * restoreAudio undoes that, and setContext(null) releases everything.
 */
package com.fentelin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Set;

import bluetooth.BluetoothUuids;
import app.radar.model.Radar2;
import util.Ordinals;

/**
 * Singleton sound manager; its own focus-change callback is empty, because acquire registers the
 * caller's listener instead.
 */
public class RadarSoundManager implements AudioManager.OnAudioFocusChangeListener {

    /**
     * Bundles four MediaPlayer listeners so one object can be passed to playVoice, which registers
     * it for prepare and completion.
     */
    public static interface PlayerCallback extends MediaPlayer.OnPreparedListener,
            MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
            MediaPlayer.OnSeekCompleteListener {
    }

    /**
     * Marker type: ProximityRunner beeps only while it holds a non-null instance of it.
     */
    public static interface ProximityCallback {
    }

    /**
     * Holds no logic; SortedSoundList's constructor is the one place in this code that creates it.
     */
    public class DefaultSortStrategy<T> extends RadarSoundManager.SortStrategy {
        public DefaultSortStrategy() {
        }
    }

    /**
     * Re-posted on the main handler. Each run plays one step, sets the next state and schedules
     * itself. stateLock guards cancelled and state only in onRadarDetected, setContext(null) and
     * isCancelled.
     */
    public final class FenteLinTask extends AsyncExecutor.PrioritizedTask implements PlayerCallback {
        /**
         * Guards cancelled and state against the writers in onRadarDetected and setContext(null).
         */
        public final Object stateLock;
        /**
         * Passed through Ordinals.ordinal to choose the step in run and onCompletion; run assigns
         * 6 in every branch that schedules nothing further.
         */
        public int state;
        /**
         * Radar type code, mapped to a clip name by getSoundFileName; -1 until the first
         * detection.
         */
        public short radarType;
        /**
         * Posted speed; only a value above zero leads to a speed-limit clip.
         */
        public short speedLimit;
        /**
         * Set under stateLock; a cancelled task ignores runs, prepares and completions, so a
         * torn-down manager plays nothing more.
         */
        public boolean cancelled;
        public FenteLinTask(){
            super();
            stateLock = new Object();
            // The start value that onRadarDetected also uses for every new announcement.
            state = 2;
            radarType = -1;
            speedLimit = -1;
            cancelled = false;
        }

        /**
         * Continues the chain after a voice clip, or at once when playVoice skips or fails a clip.
         * Only steps 3 and 4 repost, after a 150 ms gap; other steps are advanced by their own
         * delayed posts.
         */
        @Override
        public void onCompletion(MediaPlayer mediaplayer) {
            // A late completion from a superseded clip must not repost a chain that
            // onRadarDetected or setContext(null) has replaced.
            if (isCancelled())
                return;
            int step = Ordinals.ordinal(state);
            if (step == 3 || step == 4) {
                AsyncExecutor.mainHandler.postDelayed(FenteLinTask.this, 150);
            }
        }

        /**
         * Playback starts only after asynchronous preparation; the cancel check keeps a clip
         * prepared after teardown or a newer detection silent.
         */
        @Override
        public void onPrepared(MediaPlayer mediaplayer) {
            if (isCancelled())
                return;
            mediaplayer.start();
        }

        @Override
        public boolean onError(MediaPlayer mediaplayer, int i, int j) {
            return false;
        }

        @Override
        public void onSeekComplete(MediaPlayer mediaplayer) {
        }

        // Steps through one announcement: silence, beep, voice, speed limit, then resumes proximity beeps.
        @Override
        public final void run() {
            // The handler may still run one queued post after cancellation, so each run checks
            // first.
            if (isCancelled())
                return;
            // The switch works on the mapped step, not on the raw state number.
            int step = Ordinals.ordinal(state);
            switch (step) {
                case 0:
                    // The silence clip is played straight through the pool here rather than
                    // through playSound, with the same muted handling.
                    LoadedSound loadedsound = loadSound(R.raw.silence);
                    // ready and soundPool change under this monitor in initSounds and
                    // setContext(null), so they are read under it here too.
                    synchronized (RadarSoundManager.this) {
                        if (ready) {
                            float leftVolume;
                            if (muted)
                                leftVolume = 0.0F;
                            else
                                leftVolume = 1.0F;
                            float rightVolume;
                            if (muted)
                                rightVolume = 0.0F;
                            else
                                rightVolume = 1.0F;
                            soundPool.play(loadedsound.soundId, leftVolume, rightVolume, 0, 0, 1.0F);
                        }
                    }
                    // Waits one second before moving to the next step.
                    android.os.Handler handler = AsyncExecutor.mainHandler;
                    handler.postDelayed(FenteLinTask.this, 1000);
                    // Assigning state after the post still works: the repost runs on this same
                    // main thread, after this run has returned.
                    state = 2;
                    break;

                // Beep first if enabled, else voice, else chime; with all three off the chain ends
                // without a repost.
                case 1:
                    if (beepEnabled) {
                        state = 3;
                        // state is set before the beep so the delayed repost lands on the
                        // following step.
                        playBeep();
                        android.content.SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
                        String channel = sharedpreferences.getString("audio_channel", context.getString(R.string.speaker_val));
                        // Bluetooth needs longer before the next step. Because && binds tighter
                        // than ||, the delay is 2000 ms when the channel is Bluetooth call with an
                        // SCO device present, or Bluetooth multimedia with an A2DP device present;
                        // a Bluetooth call channel with only an A2DP device keeps 1000 ms.
                        int delay = 1000;
                        if (hasBluetoothSco(context) && channel.compareTo(context.getString(R.string.bt_call_val)) == 0 || (hasBluetoothA2dp(context) && channel.compareTo(context.getString(R.string.bt_mult_val)) == 0))
                            delay = 2000;
                        AsyncExecutor.mainHandler.postDelayed(FenteLinTask.this, delay);
                    } else if (voiceEnabled) {
                        state = 4;
                        playVoice(getSoundFileName(radarType), FenteLinTask.this);
                    } else if (chimeEnabled) {
                        state = 4;
                        AsyncExecutor.mainHandler.postDelayed(FenteLinTask.this, 150);
                    } else {
                        state = 6;
                    }
                    break;

                // The step that follows the beep: voice clip if enabled, otherwise chime,
                // otherwise stop.
                case 2:
                    if (voiceEnabled) {
                        state = 4;
                        playVoice(getSoundFileName(radarType), FenteLinTask.this);
                    } else if (chimeEnabled) {
                        state = 5;
                        AsyncExecutor.mainHandler.postDelayed(FenteLinTask.this, 150);
                    } else {
                        state = 6;
                    }
                    break;

                // After the type clip: the speed-limit clip when a positive speed is known,
                // otherwise chime or the end of the chain.
                case 3:
                    if (voiceEnabled ) {
                        if (speedLimit > 0) {
                            state = 5;
                            String fileName;
                            // binarySearch needs SPEED_LIMITS in ascending order. Example: 80 is
                            // found, so "80.aac" plays; 75 is missing, so "limit_unknown.aac"
                            // plays instead.
                            if (Arrays.binarySearch(RadarSoundManager.SPEED_LIMITS, speedLimit) >= 0)
                                fileName = ((int) speedLimit) + ".aac";
                            else
                                fileName = "limit_unknown.aac";
                            playVoice(fileName, FenteLinTask.this);
                        } else if (chimeEnabled) {
                            state = 5;
                            AsyncExecutor.mainHandler.postDelayed(FenteLinTask.this, 150);
                        } else {
                            // The chain ends here, so proximity beeps paused by onRadarDetected
                            // restart with the runner's last interval.
                            state = 6;
                            if (pendingProximity) {
                                pendingProximity = false;
                                startProximity((int) proximityRunner.intervalMs);
                            }
                        }
                    } else if (chimeEnabled) {
                        state = 5;
                        AsyncExecutor.mainHandler.postDelayed(FenteLinTask.this, 150);
                    } else {
                        state = 6;
                        if (pendingProximity) {
                            pendingProximity = false;
                            startProximity((int) proximityRunner.intervalMs);
                        }
                    }
                    break;

                // Final steps: restart the proximity beeps if the announcement paused them.
                // Clearing pendingProximity first makes this a one-time restart.
                case 4:
                case 5:
                    if (pendingProximity) {
                        pendingProximity = false;
                        startProximity((int) proximityRunner.intervalMs);
                    }
                    break;

                default:
                    break;
            }
        }

        /**
         * Read under stateLock so the main thread sees writes made by other threads.
         */
        public final boolean isCancelled() {
            synchronized (stateLock) {
                return cancelled;
            }
        }

    }

    /**
     * Proximity beep loop, run on its own thread created by startProximity; the same runner object
     * is reused for every thread.
     */
    public class ProximityRunner implements Runnable {

        /**
         * Separate locks for the interval, the stop flag and the callback, so setting one never
         * waits on another.
         */
        public final Object rateLock = new Object();
        public final Object stopLock = new Object();
        public final Object callbackLock = new Object();
        public ProximityCallback callback;
        /**
         * A negative value stops the loop at its next check; -1 is the value before the first
         * start.
         */
        public long intervalMs = -1L;
        /**
         * Survives restarts, so a new thread waits out the rest of the interval since the previous
         * thread's last beep; the initial 0 lets the first beep fire at once whenever uptime
         * already exceeds the interval.
         */
        public long lastBeepTime = 0L;
        /**
         * Checked only at the top of each loop; during a wait, stopProximity instead suppresses
         * the beep through isProximityActive.
         */
        public boolean stopped = false;
        /** The thread started last; an older one still waiting ends when its wait is over. */
        public volatile Thread thread;

        public ProximityRunner(){
            super();
        }

        public final ProximityCallback getCallback() {
            synchronized (callbackLock) {
                return callback;
            }
        }

        /**
         * Repeats wait-then-beep until stopped, the interval turns negative or a newer thread
         * takes over.
         */
        @Override
        public final void run() {
            do {
                synchronized (stopLock) {
                    if (stopped)
                        return;
                }
                long interval;
                synchronized (rateLock) {
                    interval = intervalMs;
                }
                // A negative interval ends the runner for good until startProximity clears stopped
                // again.
                if (interval < 0L) {
                    synchronized (stopLock) {
                        stopped = true;
                    }
                    return;
                }
                // Polls every 20 ms and rereads the interval, so setProximityInterval applies
                // within one poll. Example: interval 1000, last beep at uptime 5000, so the loop
                // sleeps until uptime reaches 6000.
                for (; SystemClock.uptimeMillis() - lastBeepTime < interval; ) {
                    try {
                        Thread.sleep(20L);
                    } catch (InterruptedException ignored) {
                    }
                    synchronized (rateLock) {
                        interval = intervalMs;
                    }
                }
                // startProximity has replaced this thread, so it leaves without beeping and two
                // threads never beep together.
                if (thread != Thread.currentThread())
                    return;

                // No beep after teardown (null callback) or after stopProximity during the wait;
                // the loop still records the time and goes round to its stop check.
                ProximityCallback proximitycallback = getCallback();
                if (proximitycallback != null && isProximityActive()) {
                    playSound(loadSound(R.raw.proximity_beep), false, 0, getVolume("soundVolumeBeep", 100, 0), 1.0F);
                }
                // A negative interval set during the wait ends the wait at once, so one more beep
                // plays before the loop exits at the top.
                lastBeepTime = SystemClock.uptimeMillis();
            } while (true);
        }
    }

    /**
     * A cache entry pairing a raw resource id, the sort and search key, with the id SoundPool.load
     * returned for it.
     */
    public final class LoadedSound {

        public int resId;
        public int soundId;
    }

    /**
     * Base for DefaultSortStrategy; its package-private constructor keeps subclasses inside this
     * package.
     */
    public abstract class SortStrategy<Type> {

        SortStrategy() {
        }
    }

    /**
     * Fixed-capacity array of cached sounds; loadSound reads and writes its fields directly.
     */
    public class SortedSoundList<T> {

        /**
         * Slots past size stay null; capacity is the constructor argument, 32 in initSounds.
         */
        public final Object[] items;
        public int size;
        /**
         * True only when the first size slots are in comparator order, which the binary search and
         * the early exit in loadSound both depend on.
         */
        public boolean sorted;
        public SortStrategy<T> sorter;

        @SuppressWarnings("unchecked")
        public SortedSoundList(int capacity, Comparator<T> comparator) {
            items = new Object[capacity];
            size = 0;
            sorted = false;
            sorter = new DefaultSortStrategy<T>();
        }

        /**
         * Nulls the used slots so the released entries can be collected, and marks the empty list
         * unsorted.
         */
        public void clear() {
            Object at[] = items;
            int i = size;
            for (int j = 0; j < i; j++) {
                at[j] = null;
            }

            size = 0;
            sorted = false;
        }
    }

    /**
     * Orders LoadedSound entries by ascending resId and places nulls after all non-null entries:
     * compare(null, x) is 1, compare(x, null) is -1, and two nulls compare equal.
     */
    public static final class SoundEntryComparator implements Comparator {
        public int compare(Object obj, Object obj1) {
            if (obj != null && obj1 != null)
                return ((LoadedSound) obj).resId - ((LoadedSound) obj1).resId;
            if (obj == null && obj1 != null)
                return 1;
            else
                return obj == null || obj1 != null ? 0 : -1;
        }
    }

    /**
     * Shared comparator for sorting and searching the sound cache.
     */
    public static final RadarSoundManager.SoundEntryComparator SOUND_COMPARATOR;
    /**
     * Posted limits that have their own voice clips; kept ascending for binarySearch.
     */
    public static final short SPEED_LIMITS[];
    /**
     * Counts SCO starts since the last restoreAudio; while positive, switchAudioRoute neither
     * starts SCO again nor falls back to speaker.
     */
    public static int bluetoothScoCount;
    public static RadarSoundManager instance;
    /**
     * True while no focus is held; acquire clears it on a grant and restoreAudio sets it back.
     */
    public static boolean focusAvailable;
    public static android.media.AudioManager.OnAudioFocusChangeListener focusListener;
    /**
     * Speakerphone state recorded by acquire before routing, handed back by restoreAudio.
     */
    public static boolean speakerphoneWasOn;

    /**
     * Recreated by initSounds and by each playVoice call; holds the voice clip now playing.
     */
    public MediaPlayer voicePlayer;
    /**
     * Stream used for focus requests, players and scaledVolume; setContext sets it from the
     * channel preference.
     */
    public static int streamType;
    public RadarDetectedDialogManager.DialogCloseListener callback;
    public Context context;
    /**
     * Guards proximityActive alone, kept apart from the manager's own monitor.
     */
    public final java.lang.Object lock;
    public final FenteLinTask announcementTask;
    /**
     * True until initSounds builds the pool; setContext rebuilds sounds only while this is set, so
     * rebinding a live manager keeps its pool.
     */
    public boolean released;
    public int soundPriority;
    /**
     * Reused search key, which is why loadSound is synchronized.
     */
    public LoadedSound lookupKey;
    public SortedSoundList<LoadedSound> soundCache;
    public String voiceDir;
    public SharedPreferences prefs;
    public SoundPool soundPool;
    /**
     * Set last in initSounds and cleared in teardown; playSound and the silence step play nothing
     * while it is false.
     */
    public boolean ready;
    /**
     * Its completion or error undoes routing and focus through restoreAudio; unlike FenteLinTask
     * it starts on prepare without a cancel check.
     */
    public final RadarSoundManager.PlayerCallback voicePlayerListener = new PlayerCallback() {
        @Override
        public void onCompletion(MediaPlayer arg0) {
            restoreAudio();
        }

        @Override
        public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
            restoreAudio();
            return false;
        }

        @Override
        public void onPrepared(MediaPlayer arg0) {
            arg0.start();

        }

        @Override
        public void onSeekComplete(MediaPlayer arg0) {
        }
    };

    /**
     * Single runner shared by every proximity thread.
     */
    public final RadarSoundManager.ProximityRunner proximityRunner;
    public boolean proximityActive;
    public boolean beepEnabled;
    public boolean voiceEnabled;
    public boolean chimeEnabled;
    /**
     * Non-null marker handed to the runner by startProximity.
     */
    public final RadarSoundManager.ProximityCallback proximityCallback = new ProximityCallback() {
    };
    /**
     * Set when a detection interrupted proximity beeps, so the announcement's final step restarts
     * them; stopProximity clears it.
     */
    public boolean pendingProximity;
    /**
     * -1 means no mode saved; acquire saves the current mode only then, so nested acquires keep
     * the first one.
     */
    public int savedAudioMode;
    /**
     * Forces zero volume in playSound, playVoice and the silence step; restoreAudio takes its
     * shorter path while it is set.
     */
    public boolean muted;
    /**
     * Eight slots, one per pool stream, holding ids of looping streams; -1 marks a free slot.
     */
    public final int[] activeStreams;

    /**
     * Fields are set before setContext because it reads released (true, so sounds get built) and
     * fills activeStreams.
     */
    public RadarSoundManager(Context ctx) {
        super();
        soundPriority = 3;
        proximityRunner = new ProximityRunner();
        lock = new Object();
        announcementTask = new FenteLinTask();
        released = true;
        context = null;
        proximityActive = false;
        beepEnabled = true;
        voiceEnabled = true;
        chimeEnabled = true;
        pendingProximity = false;
        savedAudioMode = -1;
        muted = false;
        activeStreams = new int[8];
        // A null context here runs the teardown path instead of building sounds.
        setContext(ctx);
        muted = false;
    }

    /**
     * Creates the manager on first use and rebinds it to a different context; passing null
     * releases it and returns null, because setContext(null) clears instance.
     */
    public static synchronized RadarSoundManager getInstance(Context ctx) {
        if (instance == null)
            instance = new RadarSoundManager(ctx);
        // Reference comparison: the same context object is not rebound and its sounds stay as they
        // are.
        if (instance.context != ctx)
            instance.setContext(ctx);
        return instance;
    }

    /**
     * Like getInstance, but also stores the dialog-close callback and, when no focus is held,
     * requests transient focus and reroutes output before returning.
     */
    public static synchronized RadarSoundManager acquire(Context context,
                                                         AudioManager.OnAudioFocusChangeListener onaudiofocuschangelistener, RadarDetectedDialogManager.DialogCloseListener dialogclosecallback) {
        if (instance == null)
            instance = new RadarSoundManager(context);
        if (instance.context != context)
            instance.setContext(context);
        instance.callback = dialogclosecallback;
        // While focus is already held, no new request is made and the instance is returned as is.
        if (focusAvailable) {
            AudioManager audiomanager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Requests transient focus on the shared static stream type. A denied
            // request returns null.
            int result = audiomanager.requestAudioFocus(onaudiofocuschangelistener, streamType, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            if (result == AudioManager.AUDIOFOCUS_GAIN) {
                focusAvailable = false;
                focusListener = onaudiofocuschangelistener;
                // Keeps the first saved mode if an earlier acquire saved one and restoreAudio has
                // not reset it.
                if (instance.savedAudioMode == -1) {
                    instance.savedAudioMode = audiomanager.getMode();
                }
                // Records whether the speakerphone is on; restoreAudio passes this to
                // setSpeakerphoneOn.
                speakerphoneWasOn = audiomanager.isSpeakerphoneOn();

                // Blocks this thread for one to four seconds inside switchAudioRoute, holding the
                // class lock, so getInstance and acquire in other threads wait meanwhile.
                instance.switchAudioRoute();

                audiomanager.getMode();

                // The caller's listener is told of the grant directly, with the request result as
                // the change value.
                onaudiofocuschangelistener.onAudioFocusChange(result);
                return instance;
            } else {
                return null;
            }
        } else {
            return instance;
        }
    }

    /**
     * Scales i by the stream's current-to-maximum volume ratio. Example: i = 100 at volume 5 of 15
     * gives 500 / 15, truncated to 33.
     */
    public static final int scaledVolume(AudioManager audiomanager, int i) {
        i *= audiomanager.getStreamVolume(streamType);
        int j = audiomanager.getStreamMaxVolume(streamType);
        return (int) ((float) i / (float) j);
    }

    /**
     * On Android M and later, looks for a current A2DP output device; on older versions, for any
     * bonded device advertising an A2DP UUID, connected or not.
     */
    public static boolean hasBluetoothA2dp(Context context){
        boolean result = false;
        // getDevices needs API 23, hence the version split.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AudioManager audiomanager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            AudioDeviceInfo[] devices = audiomanager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            if (devices != null && devices.length > 0)
            {
                for (int i = 0; i < devices.length; i++)
                {
                    if (devices[i].getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)
                    {
                        result = true;
                        break;
                    }
                }
            }
        } else {
            // getDefaultAdapter gives null when the device has no Bluetooth, which leaves the
            // result false.
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if(bluetoothAdapter != null){
                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                if(pairedDevices.size() == 0){
                } else {
                    for(BluetoothDevice device : pairedDevices){
                        if (BluetoothUuids.containsAny(device.getUuids(), BluetoothUuids.A2DP_UUIDS)) {
                            result = true;
                            break;
                        }
                        // Logs once for each bonded device that does not match.
                        Log.i("","no paired devices");
                    }
                }
            }
        }
        return result;
    }

    /**
     * Same checks as hasBluetoothA2dp, for SCO output devices and SCO UUIDs.
     */
    public static boolean hasBluetoothSco(Context context){
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AudioManager audiomanager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            AudioDeviceInfo[] devices = audiomanager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            if (devices != null && devices.length > 0)
            {
                for (int i = 0; i < devices.length; i++)
                {
                    if (devices[i].getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
                    {
                        result = true;
                        break;
                    }
                }
            }
        } else {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if(bluetoothAdapter != null){
                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                if(pairedDevices.size() == 0){
                } else {
                    for(BluetoothDevice device : pairedDevices){
                        if (BluetoothUuids.containsAny(device.getUuids(), BluetoothUuids.SCO_UUIDS)) {
                            result = true;
                            break;
                        }
                        Log.i("","no paired devices");
                    }
                }
            }
        }
        return result;
    }
    /**
     * Below Android M this returns true without checking; on M and later it is true only when a
     * built-in speaker output is listed.
     */
    public static boolean hasEarpiece(Context context){
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AudioManager audiomanager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            result = false;
            AudioDeviceInfo[] devices = audiomanager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            if (devices != null && devices.length > 0){
                for (int i = 0; i < devices.length; i++)
                {
                    if (devices[i].getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
                    {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Looks for wired headphone or headset outputs, then falls back to isWiredHeadsetOn when none
     * is found, which is the only check below Android M.
     */
    public static boolean hasWiredHeadset(Context context) {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AudioManager audiomanager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            AudioDeviceInfo[] devices = audiomanager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            if (devices != null && devices.length > 0)
            {
                for (int i = 0; i < devices.length; i++)
                {
                    if (devices[i].getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || devices[i].getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET)
                    {
                        result = true;
                        break;
                    }
                }
            }
        }
        // Also reached on older versions, where the device scan is skipped.
        if (result == false){
            AudioManager audiomanager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            return audiomanager.isWiredHeadsetOn();
        }
        return result;
    }

    /**
     * Stores the id in the first free slot; when all eight slots are taken, the id is not
     * recorded.
     */
    public final void trackStream(int streamId) {
        for (int j = 0, k = activeStreams.length; j < k; j++) {
            // Negative marks a free slot, so a failed play's -1 is written into a free slot and
            // leaves it free.
            if (activeStreams[j] >= 0)
                continue;
            activeStreams[j] = streamId;
            break;
        }
    }

    /**
     * Replaces any running announcement with a new one for this radar, pausing proximity beeps
     * until it ends.
     */
    public final void onRadarDetected(Radar2 radar2) {
        // Read before stopProximity, which clears both proximityActive and pendingProximity, so
        // the flag is set only afterwards.
        boolean wasActive = isProximityActive();
        if (wasActive)
            stopProximity();
        pendingProximity = wasActive;
        FenteLinTask radarbeeptask = announcementTask;
        // Reset under stateLock so isCancelled on other threads sees the new values.
        synchronized (radarbeeptask.stateLock) {
            radarbeeptask.cancelled = true;
            radarbeeptask.state = 6;
        }
        // Speed and type are written between the two locked blocks, without the lock.
        radarbeeptask.speedLimit = radar2.speed;
        radarbeeptask.radarType = radar2.type;
        synchronized (radarbeeptask.stateLock) {
            radarbeeptask.cancelled = false;
            radarbeeptask.state = 2;
        }
        android.os.Handler handler = AsyncExecutor.mainHandler;
        // Drops any delayed step of the previous announcement, so only the new chain runs.
        handler.removeCallbacks(radarbeeptask);
        // The new chain starts at its first step on the main thread.
        handler.post(radarbeeptask);
    }

    /**
     * Plays nothing when the beep is disabled or the ringer is silent.
     */
    public final void playBeep() {
        if (beepEnabled && isRingerOn()) {
            float volume = getVolume("soundVolumeBeep", 100, 0);
            LoadedSound loadedsound = loadSound(R.raw.beep);
            playSound(loadedsound, false, 0, volume, 1.0F);
            Log.d("soundsystem", "playbeep");
        }
    }

    // Mode 1 maps the stored percentage on a logarithmic curve, any other mode linearly.
    public final float getVolume(String key, int defaultValue, int mode) {
        // The default mode turns a stored percentage into a 0 to 1 gain, e.g. 75 gives 0.75; a
        // missing key uses defaultValue, so 100 gives full volume.
        float f = 0.0F;
        switch (mode) {
            case 1:
                double d1 = Math.log(100 - prefs.getInt(key, defaultValue));
                double d2 = (1.0D - d1) / Math.log(100D);
                f = (float) d2;
                break;

            default:
                int k = prefs.getInt(key, defaultValue);
                f = ((float) k / 100F) * 1.0F + f;
                break;
        }
        return f;
    }

    /**
     * Read under lock because the proximity thread calls this.
     */
    public final boolean isProximityActive() {
        synchronized (lock) {
            return proximityActive;
        }
    }

    /**
     * Any ringer mode other than silent, vibrate included, counts as on.
     */
    public final boolean isRingerOn() {
        Context ctx;
        AudioManager audiomanager;
        ctx = context;
        audiomanager = null;
        if (ctx != null)
            audiomanager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audiomanager.getRingerMode();
        boolean flag = false;
        if (ringerMode != AudioManager.RINGER_MODE_SILENT)
            flag = true;
        return flag;
    }

    /**
     * Returns the cached sound for a resource, loading and caching it on a miss; returns null when
     * no context is bound.
     */
    public synchronized LoadedSound loadSound(int resId) {
        LoadedSound loadedsound = null;
        if (context != null) {
            // The shared key is filled with the wanted id before each search.
            lookupKey.resId = resId;
            SortedSoundList<LoadedSound> cache = soundCache;
            int j = cache.size;
            boolean flag = cache.sorted;
            Comparator comparator = SOUND_COMPARATOR;
            Object[] rawItems = cache.items;
            int k = -1;
            // Binary search only when the list is sorted and holds more than 16 entries; smaller
            // or unsorted lists are scanned in order.
            if (cache.sorted && j > 16) {
                int l = Arrays.binarySearch(rawItems, lookupKey, comparator);
                if (l >= 0) {
                    k = l;
                }
            } else {
                // In a sorted list the scan stops at the first entry above the key. Example:
                // entries 10, 20, 30 and key 15: 10 is passed, 20 is above, so the result is a
                // miss.
                for (int l = 0; l < j; l++) {
                    int cmp = comparator.compare(rawItems[l], lookupKey);
                    if (cmp == 0) {
                        k = l;
                        break;
                    } else if (cmp <= 0 || !flag)
                        continue;
                    break;
                }

            }
            if (k >= 0) {
                loadedsound = (LoadedSound) soundCache.items[k];
            } else {
                // A miss loads the clip into the pool with priority 1.
                loadedsound = new LoadedSound();
                loadedsound.resId = resId;
                loadedsound.soundId = soundPool.load(context, resId, 1);
                int count = cache.size;
                // When all 32 slots are full, the new sound is returned without being cached, so
                // the next request loads it again.
                if (count < rawItems.length) {
                    rawItems[count] = loadedsound;
                    cache.sorted = false;
                    cache.size = count + 1;
                }
                // Re-sorts after an insert so later lookups may use the binary search.
                if (!cache.sorted) {
                    Arrays.sort(rawItems, 0, cache.size, SOUND_COMPARATOR);
                    cache.sorted = true;
                }

            }
        }
        return loadedsound;
    }

    /**
     * Plays a pooled sound and returns its stream id, or -1 when not ready or no pool exists; loop
     * passes -1 so the stream repeats until stopped.
     */
    public final synchronized int playSound(LoadedSound sound, boolean loop, int priority, float volume, float rate) {
        SoundPool soundpool;
        int streamId = -1;
        if (ready) {
            soundpool = soundPool;
            if (soundpool != null) {
                streamId = soundpool.play(sound.soundId, !muted ? volume : 0.0F, !muted ? volume : 0.0F, priority, ((loop) ? -1 : 0), rate);
            }
            // Looping streams are recorded so setContext(null) can stop them.
            if (loop)
                trackStream(streamId);

        }
        return streamId;
    }

    /**
     * Rebuilds the pool, cache and voice player from scratch; restoreAudio, switchAudioRoute and
     * setContext call it.
     */
    public synchronized void initSounds() {
        // Unloads each cached sound before releasing the old pool.
        if (soundPool != null) {
            if (soundCache != null) {
                int i = 0;
                while (i < soundCache.size) {
                    LoadedSound loadedsound1;
                    if (i < soundCache.size && i >= 0)
                        loadedsound1 = (LoadedSound) soundCache.items[i];
                    else
                        loadedsound1 = null;
                    soundPool.unload(loadedsound1.soundId);
                    i++;
                }
                soundCache.clear();
                soundCache = null;
            }
            soundPool.release();
            soundPool = null;
        }
        // The voice player is rebuilt alongside the pool so it picks up the current streamType.
        if (voicePlayer != null) {
            voicePlayer.release();
            voicePlayer = null;
        }

        // Eight streams, matching the activeStreams slots.
        SoundPool.Builder builder = new SoundPool.Builder();
        builder = builder.setMaxStreams(8);
        soundPool = builder.build();

        soundPool.setPriority(soundPriority, 0);
        voicePlayer = new MediaPlayer();
        voicePlayer.reset();
        voicePlayer.setAudioStreamType(streamType);

        // The cache starts empty with room for 32 sounds.
        soundCache = new SortedSoundList<LoadedSound>(32, SOUND_COMPARATOR);
        lookupKey = new LoadedSound();
        // Stream ids from the released pool are meaningless, so all slots are freed.
        for (int j = 0; j < activeStreams.length; j++) {
            activeStreams[j] = -1;
        }
        // Every rebuild re-enables beep, voice and chime.
        beepEnabled = voiceEnabled = chimeEnabled = true;
        // Preloads the three clips the announcement and proximity steps use.
        loadSound(R.raw.beep);
        loadSound(R.raw.proximity_beep);
        loadSound(R.raw.silence);
        released = false;
        ready = true;
    }

    /**
     * Applies the "audio_channel" preference to AudioManager routing, falls back to speaker when
     * the wanted device is missing, then waits and plays a silence clip on the calling thread.
     */
    public void switchAudioRoute() {
        android.content.SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String s = sharedpreferences.getString("audio_channel", context.getString(R.string.speaker_val));
        // Bluetooth call: starts SCO once; when SCO is already started, the branches below match
        // nothing and the route is left as it is.
        if (s.compareTo(context.getString(R.string.bt_call_val)) == 0) {
            if (hasBluetoothSco(context) && bluetoothScoCount <= 0) {
                AudioManager audiomanager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                audiomanager.setBluetoothScoOn(true);
                audiomanager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audiomanager.startBluetoothSco();
                bluetoothScoCount++;
            } else {
                // Once a route is unavailable, the preference falls back to speaker and sounds are
                // rebuilt; s follows, so the speaker route and its delay below apply.
                if (bluetoothScoCount <= 0) {
                    sharedpreferences.edit().putString("audio_channel", context.getString(R.string.speaker_val)).commit();
                    initSounds();
                    s = context.getString(R.string.speaker_val);
                }
            }

        }
        // Bluetooth multimedia: A2DP on, speaker off and normal mode; without an A2DP device the
        // preference falls back to speaker, but s keeps its value, so the 4000 ms wait still
        // applies.
        if (s.compareTo(context.getString(R.string.bt_mult_val)) == 0) {
            if (hasBluetoothA2dp(context)) {
                AudioManager audiomanager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                audiomanager.setBluetoothA2dpOn(true);
                audiomanager.setSpeakerphoneOn(false);
                audiomanager.setMode(AudioManager.MODE_NORMAL);
            } else {
                sharedpreferences.edit().putString("audio_channel", context.getString(R.string.speaker_val)).commit();
                initSounds();
            }
        } else if (s.compareTo(context.getString(R.string.headset_val)) == 0) {
            // Wired headset: speaker off and in-call mode; otherwise the same fall back to
            // speaker.
            if (hasWiredHeadset(context)) {
                AudioManager audiomanager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                audiomanager.setSpeakerphoneOn(false);
                audiomanager.setMode(AudioManager.MODE_IN_CALL);
            } else {
                sharedpreferences.edit().putString("audio_channel", context.getString(R.string.speaker_val)).commit();
                initSounds();
            }
        } else if (s.compareTo(context.getString(R.string.speaker_val)) == 0) {
            AudioManager audiomanager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audiomanager.setSpeakerphoneOn(true);
            audiomanager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
        // Wait before the silence clip: 4000 ms for Bluetooth multimedia, 3000 ms for Bluetooth
        // call, 1000 ms for any other channel.
        int silenceDelay = 1000;
        if (s.compareTo(context.getString(R.string.bt_mult_val)) == 0) {
            silenceDelay = 4000;
        } else if (s.compareTo(context.getString(R.string.bt_call_val)) == 0) {
            silenceDelay = 3000;
        }

        // Sleeps on the calling thread, so acquire holds its class lock the whole time.
        try {
            Thread.sleep(silenceDelay);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Played at full volume regardless of muted; any exception, such as from a missing pool,
        // is swallowed.
        try {
            LoadedSound loadedsound = loadSound(R.raw.silence);
            soundPool.play(loadedsound.soundId, 1, 1, 0, 0, 1);
        } catch (Exception ex) {
        }

    }

    public final void setContext(Context ctx) {
        if (ctx == null) {
            // Shares its monitor with playSound and the silence play in FenteLinTask. It stops
            // looping streams, releases pool and player, and clears the singleton, so the next
            // getInstance builds a new manager.
            synchronized (this) {
                // Stops proximity before the streams so the runner beeps no more during teardown.
                stopProximity();
                int i, j;
                // Walks the slots from last to first, stopping each tracked stream and freeing its
                // slot.
                for (i = activeStreams.length - 1; i >= 0; i--) {
                    if (activeStreams[i] >= 0) {
                        int streamId = activeStreams[i];
                        soundPool.stop(streamId);
                        stopProximity();
                        for (j = 0; j < activeStreams.length; j++) {
                            if (activeStreams[j] == streamId) {
                                activeStreams[j] = -1;
                                break;
                            }
                        }
                    }
                }
                // From here nothing bound to the old context is left in use.
                context = null;
                instance = null;
                soundPool.release();
                soundPool = null;
                if (voicePlayer != null)
                    voicePlayer.release();
                voicePlayer = null;
                soundCache.clear();
                soundCache = null;
                ready = false;
                for (i = 0; i < activeStreams.length; i++) {
                    activeStreams[i] = -1;
                }

                // A null callback keeps a runner thread still waiting from beeping.
                RadarSoundManager.ProximityRunner proximityrunner = proximityRunner;
                synchronized (proximityrunner.callbackLock) {
                    proximityrunner.callback = null;
                }
                // Cancelling makes queued steps and late player callbacks of the announcement do
                // nothing.
                synchronized (announcementTask.stateLock) {
                    announcementTask.cancelled = true;
                }
                released = true;
                return;

            }
        }
        // Binds the new context and reads its preferences and voice directory.
        context = ctx;
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Voice clips are read from "voices/" under the app's files directory, one subfolder per
        // language.
        voiceDir = (new StringBuilder()).append(ctx.getFilesDir().getAbsolutePath()).append("/voices/").toString();
        String s = PreferenceManager.getDefaultSharedPreferences(context).getString("audio_channel", context.getString(R.string.speaker_val));
        // Bluetooth call uses the voice-call stream with sound priority 0. When the preference
        // matches none of the four values, streamType keeps its previous static value.
        if (s.compareTo(context.getString(R.string.bt_call_val)) == 0) {
            streamType = AudioManager.STREAM_VOICE_CALL;
            soundPriority = 0;
        }
        // Multimedia and headset use the music stream at priority 3, and speaker uses the
        // voice-call stream at priority 2.
        if (s.compareTo(context.getString(R.string.bt_mult_val)) == 0) {
            streamType = AudioManager.STREAM_MUSIC;
            soundPriority = 3;
        } else if (s.compareTo(context.getString(R.string.headset_val)) == 0) {
            streamType = AudioManager.STREAM_MUSIC;
            soundPriority = 3;
        } else if (s.compareTo(context.getString(R.string.speaker_val)) == 0) {
            streamType = AudioManager.STREAM_VOICE_CALL;
            soundPriority = 2;
        }
        // Only a released manager rebuilds sounds, so rebinding a live one keeps its pool and
        // cache.
        if (released)
            initSounds();
    }

    /**
     * Changes the interval of a running runner, which applies it within one 20 ms poll.
     */
    public void setProximityInterval(int intervalMs) {
        RadarSoundManager.ProximityRunner proximityrunner = proximityRunner;
        synchronized (proximityrunner.rateLock) {
            proximityrunner.intervalMs = intervalMs;
            return;
        }
    }

    /**
     * Discards the previous voice player, then plays fileName from the installed language folder
     * on a fresh one; every outcome ends in playercallback.onCompletion, immediately or after
     * playback.
     */
    public final void playVoice(String fileName, RadarSoundManager.PlayerCallback playercallback) {
        // Releasing first leaves one voice clip at a time, so a new clip cuts off the one playing.
        if (voicePlayer != null) {
            if (voicePlayer.isPlaying() && voicePlayer.isPlaying())
                voicePlayer.stop();
            voicePlayer.release();
            voicePlayer = null;
        }
        // Voice off or a silent ringer skips the clip, but the callback is still called so the
        // chain moves on.
        if (voiceEnabled && isRingerOn()) {
            float f = getVolume("soundVolumeVoice", 100, 0);
            voicePlayer = new MediaPlayer();
            voicePlayer.reset();
            voicePlayer.setAudioStreamType(streamType);
            voicePlayer.setVolume(muted ? 0.0F : f, muted ? 0.0F : f);
            // Path is voiceDir, then the "installedVoicesLanguageIso" preference, then "/" and the
            // file name, e.g. ".../voices/" plus the language code plus "/80.aac".
            String path = voiceDir + prefs.getString("installedVoicesLanguageIso", "") + "/" + fileName;
            try {
                FileInputStream stream = new FileInputStream(path);
                voicePlayer.setDataSource(stream.getFD());
                stream.close();
                voicePlayer.setOnPreparedListener(playercallback);
                voicePlayer.setOnCompletionListener(playercallback);
                // Preparation is asynchronous: onPrepared starts playback and onCompletion
                // continues the chain.
                voicePlayer.prepareAsync();
                voicePlayer.setLooping(false);
                MediaPlayer mediaplayer = voicePlayer;
                float f2;
                float f3;
                if (muted) {
                    f2 = 0.0F;
                } else {
                    f2 = f;
                }
                if (muted) {
                    f3 = 0.0F;
                } else {
                    f3 = f;
                }
                mediaplayer.setVolume(f2, f3);
            } catch (IllegalArgumentException e) {
                // A failed clip counts as ended: the shared listener restores audio and
                // FenteLinTask goes on with its next step.
                playercallback.onCompletion(voicePlayer);
            } catch (IllegalStateException e) {
                playercallback.onCompletion(voicePlayer);
            } catch (FileNotFoundException e) {
                playercallback.onCompletion(voicePlayer);
            } catch (IOException e) {
                playercallback.onCompletion(voicePlayer);
            }
        } else {
            // voicePlayer is null here after the release above, so the callback gets null;
            // FenteLinTask.onCompletion ignores its argument.
            playercallback.onCompletion(voicePlayer);
        }
    }

    /**
     * Starts a new beep thread, or only changes the interval when proximity is already active.
     */
    public final void startProximity(int intervalMs) {
        if (isProximityActive()) {
            setProximityInterval(intervalMs);
            return;
        }
        // Marks proximity active before the thread exists, so the runner's check passes from its
        // first beep.
        synchronized (lock) {
            proximityActive = true;
        }
        ProximityRunner proximityrunner = proximityRunner;
        // A new thread for each start; the older one notices it is no longer current and exits
        // after its wait.
        Thread thread = new Thread(null, proximityRunner, "com.fentelin.proximity");
        // stopped and thread are set before start so the new thread sees both on its first loop.
        synchronized (proximityrunner.stopLock) {
            proximityrunner.stopped = false;
            proximityrunner.thread = thread;
        }
        synchronized (proximityrunner.rateLock) {
            proximityrunner.intervalMs = intervalMs;
        }
        ProximityCallback proximitycallback = proximityCallback;
        synchronized (proximityrunner.callbackLock) {
            proximityrunner.callback = proximitycallback;
        }
        // Interval and callback are in place before the thread runs.
        thread.start();
    }

    /**
     * Stops proximity beeps and cancels any restart a running announcement had planned.
     */
    public final void stopProximity() {
        pendingProximity = false;
        ProximityRunner proximityrunner = proximityRunner;
        // The runner exits at its next loop check; clearing proximityActive also suppresses a beep
        // due during the wait.
        synchronized (proximityrunner.stopLock) {
            proximityrunner.stopped = true;
        }
        synchronized (lock) {
            proximityActive = false;
        }
    }

    /**
     * Undoes acquire: rebuilds sounds, restores the saved mode, gives up focus and notifies the
     * dialog callback; synchronized, so playSound and loadSound wait while it runs.
     */
    public synchronized void restoreAudio() {
        AudioManager audiomanager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The muted path leaves SCO and speakerphone alone and skips the one-second wait.
        if (muted) {
            initSounds();
            audiomanager.setMode(savedAudioMode);
            audiomanager.abandonAudioFocus(focusListener);
            focusAvailable = true;
            bluetoothScoCount = 0;
            muted = false;
            savedAudioMode = -1;
            if (callback != null) {
                callback.onDialogClosed();
            }
        } else {
            // SCO is stopped when it is on or when switchAudioRoute counted a start.
            if (audiomanager.isBluetoothScoOn() || bluetoothScoCount > 0) {
                audiomanager.setBluetoothScoOn(false);
                audiomanager.stopBluetoothSco();
            }

            // Rebuilding sounds releases the current voice player as well.
            initSounds();
            audiomanager.setMode(savedAudioMode);
            audiomanager.setSpeakerphoneOn(speakerphoneWasOn);
            savedAudioMode = -1;
            audiomanager.abandonAudioFocus(focusListener);
            // Sleeps one second holding the manager's monitor before focus is marked free again.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Resetting these lets the next acquire request focus and start SCO again.
            focusAvailable = true;
            bluetoothScoCount = 0;
            muted = false;
            if (callback != null) {
                callback.onDialogClosed();
            }
        }
    }

    /**
     * Maps radar type codes to voice clip names; codes 2 and 3 share a clip, and codes not listed
     * return null.
     */
    public String getSoundFileName(short radarType) {
        switch (radarType) {
            default:
                return null;
            case 1:
                return "fixed_camera.aac";
            case 2:
            case 3:
                return "traffic_light_camera.aac";
            case 5:
                return "mobile_camera.aac";
            case 41:
                return "average_speed_start.aac";
            case 42:
                return "average_speed_end.aac";
            case 4:
                return "average_speed_max.aac";
            case 9:
                return "police_control.aac";
            case 10:
                return "black_spot.aac";
            case 50:
                return "mobile_radar_community.aac";
            case 51:
                return "helicopter_radar_community.aac";
            case 52:
                return "accident_community.aac";
            case 53:
                return "retention_community.aac";
            case 54:
                return "police_control_community.aac";
        }
    }

    /**
     * Empty: acquire registers the caller's listener for focus changes, not this one.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {

    }

    static {
        // Shared comparator used by loadSound and SortedSoundList.
        SOUND_COMPARATOR = new SoundEntryComparator();
        // Ascending order, as the binarySearch in the speed-limit step needs.
        SPEED_LIMITS = (new short[]{
                15, 20, 25, 30, 35, 40, 45, 50, 55, 60,
                65, 70, 80, 90, 100, 110, 120, 130, 140
        });
        // Defaults until setContext reads the channel preference: music stream, no focus held, no
        // SCO started, speakerphone assumed on.
        streamType = AudioManager.STREAM_MUSIC;
        focusAvailable = true;
        bluetoothScoCount = 0;
        speakerphoneWasOn = true;
    }

}
