/*
 * Plays a queue of songs in a foreground Android service and keeps playback going while the app is
 * in the background. Intents sent to onStartCommand, from the app or from the notification
 * buttons, drive the playback engine. load() resolves a track to a local file, downloading URLs
 * into a size-limited cache first, then prepares a fresh MediaPlayer, fetches cover art and
 * refreshes the MediaSession and the notification. A generation counter is shared by all
 * asynchronous callbacks so that late results from an abandoned track are dropped. The static
 * queue, index and flags, plus the Listener and stateJson(), show the playback state to the rest
 * of the app.
 */
package com.ralrorio.missmusic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MissMusic ka music player service — {@code android.media.MediaPlayer} +
 * {@link MediaSession} + audio focus ke saath foreground notification me
 * gaana bajata hai, taaki screen off/lock ya app minimize hone par bhi
 * music chalta rahe.
 * <p>
 * URL wale gaane pehle cache folder me download hote hain, phir local file
 * path se MediaPlayer ko diye jaate hain. Load error pe thode delay ke saath
 * retry hota hai.
 */
public class PlayerService extends Service {

    /**
     * Notification buttons send these as the Intent action; onStartCommand handles them before it
     * looks at the CMD extra.
     */
    public static final String ACTION_TOGGLE = "com.ralrorio.missmusic.ACTION_TOGGLE";
    public static final String ACTION_NEXT   = "com.ralrorio.missmusic.ACTION_NEXT";
    public static final String ACTION_PREV   = "com.ralrorio.missmusic.ACTION_PREV";
    public static final String ACTION_STOP   = "com.ralrorio.missmusic.ACTION_STOP";

    /**
     * Key of the string extra that picks a command when the intent has no action; each CMD_ value
     * below is one command.
     */
    public static final String CMD = "cmd";
    public static final String CMD_PLAY_QUEUE = "playQueue";
    public static final String CMD_TOGGLE = "toggle";
    public static final String CMD_PLAY = "play";
    public static final String CMD_PAUSE = "pause";
    public static final String CMD_NEXT = "next";
    public static final String CMD_PREV = "prev";
    public static final String CMD_SEEK = "seek";
    public static final String CMD_STOP = "stop";

    /**
     * Extras read by CMD_PLAY_QUEUE (queue, index, shuffle, repeat) and by CMD_SEEK (pos, in
     * milliseconds).
     */
    public static final String EXTRA_QUEUE = "queue";
    public static final String EXTRA_INDEX = "index";
    public static final String EXTRA_SHUFFLE = "shuffle";
    public static final String EXTRA_REPEAT = "repeat";
    public static final String EXTRA_POS = "pos";

    private static final String CHANNEL_ID = "miss_player_v1";
    private static final int NOTIF_ID = 7002;

    /** Chal rahi service ka reference (service band hone par null). */
    public static PlayerService instance = null;

    /**
     * Callbacks for the app UI, all fired by the emit methods and handleLoadError/handleCompletion
     * from the service's main-looper code paths.
     */
    public interface Listener {
        void onTrack(int index);
        void onPlaying(boolean playing);
        void onProgress(int posMs, int durMs);
        void onError(String msg);
        void onEnded();
    }

    /** Queue JSON ke ek gaane ke fields. */
    public static class Song {
        /**
         * load() uses file when it is non-empty and falls back to url only otherwise; a song with
         * both empty goes straight to handleLoadError.
         */
        public String url = "";     // remote stream URL
        public String file = "";    // local file path
        public String title = "";
        public String artist = "";
        public String cover = "";
        public String coverBig = "";
    }

    /**
     * The only active player; every new source first releases the old one, so at most one instance
     * is alive. It is null between load() and prepareFrom() while a URL download runs.
     */
    private MediaPlayer mp;
    private MediaSession session;
    private AudioManager audioManager;
    /**
     * Static so stateJson() can read it without a service; parseQueue replaces its contents and
     * stopPlayback clears it.
     */
    public static final List<Song> queue = new ArrayList<>();
    /**
     * Index of the current song in queue, or -1 when nothing is loaded; most controls do nothing
     * while it is negative.
     */
    public static int index = -1;
    /**
     * When true and the queue has more than one song, next, previous and auto-advance pick a
     * random different index.
     */
    public static boolean shuffle = false;
    /**
     * Repeat-one: on completion the current index is loaded again, and this check runs before
     * shuffle.
     */
    public static boolean repeat = false;
    private final Random random = new Random();

    /**
     * Holds the AudioFocusRequest from the last requestFocus() on API 26+, so abandonFocus can
     * cast it back and release the same request.
     */
    private Object focusRequest;
    /**
     * Set only on a transient focus loss that happened while playing, so that AUDIOFOCUS_GAIN
     * resumes playback only in that case.
     */
    private boolean resumeOnFocusGain = false;

    /**
     * Main-looper handler. Background threads post results through it, so player, session and
     * notification changes all run on one thread.
     */
    private Handler ui;
    /** Har naya source lete hi badhta hai — purane source ke late
     *  onPrepared/onCompletion/onError callbacks match na hone par ignore
     *  ho jaate hain. */
    private int generation = 0;
    /** Ek track ke load error pe 2 retries tak. */
    private int trackRetries = 0;

    /**
     * Static and set from outside; every call site checks it for null first.
     */
    public static Listener listener;

    /**
     * Tracks whether startForeground succeeded. updateNotification refreshes the notification only
     * while this is true, so a dismissed or ended player is not pushed back into the foreground.
     */
    private boolean isForeground = false;

    // Cover image — MediaSession ALBUM_ART aur notification dono yahi use karte hain.
    private Bitmap artBitmap = null;
    /**
     * Cover URL of the latest loadArtwork request; a finished download whose key no longer matches
     * is thrown away.
     */
    private String artKey = "";

    /** Player ki abhi ki state (has/index/playing/pos/dur/queue) JSON me. */
    public static String stateJson() {
        // Builds the state snapshot. If even the first puts fail, the partial object is returned
        // at once.
        JSONObject o = new JSONObject();
        try {
            o.put("has", index >= 0 && index < queue.size());
            o.put("index", index);
        } catch (Exception e) {
            return o.toString();
        }
        boolean playing = false;
        int pos = 0, dur = 0;
        // Copies the static reference once so a concurrent onDestroy that nulls instance cannot
        // cause a null dereference between the check and the use.
        PlayerService service = instance;
        if (service != null && service.mp != null) {
            MediaPlayer player = service.mp;
            try {
                playing = player.isPlaying();
                try {
                    pos = player.getCurrentPosition();
                    // A negative duration (not yet known) is clamped to 0.
                    dur = Math.max(0, player.getDuration());
                } catch (Exception ignored) {}
            } catch (Exception ignored) {
                playing = false;
            }
        }
        try {
            o.put("playing", playing);
            o.put("pos", pos);
            o.put("dur", dur);
            // The raw queue text is parsed again on every call. If it is not a valid array, the
            // exception is swallowed and the key is left out.
            o.put("queue", new JSONArray(queueJson));
        } catch (Exception ignored) {}
        return o.toString();
    }

    /** Poore queue ka raw JSON. */
    public static String queueJson = "[]";
    /** Aakhri bheji gayi playing state. */
    public static boolean playingNow = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Published for stateJson(); onDestroy clears it only if it still points at this object.
        instance = this;
        ui = new Handler(Looper.getMainLooper());
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        createChannel();
        createSession();
        // Starts the self-rescheduling 500 ms progress ticker, which runs until onDestroy removes
        // it.
        ui.postDelayed(ticker, 500);
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        // Bumping the generation invalidates any pending download, prepare or retry callback
        // before the player and session are released.
        generation++;
        if (ui != null) ui.removeCallbacks(ticker);
        abandonFocus();
        if (mp != null) {
            try { mp.release(); } catch (Exception ignored) {}
            mp = null;
        }
        if (session != null) {
            try { session.release(); } catch (Exception ignored) {}
            session = null;
        }
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky service restarted by the system gets a null intent; with no queue to restore it
        // stops itself instead of running empty.
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }

        String action = intent.getAction();
        if (action != null) {
            // Intents with an action come from the notification's PendingIntents, so the service
            // is promoted to foreground first. It then quits if the queue is empty, for example
            // after a process restart.
            ensureForeground();
            if (queue.isEmpty()) {
                // queue khali — service band karo
                stopForeground(false);
                stopSelf();
                return START_NOT_STICKY;
            }
        }

        if (ACTION_TOGGLE.equals(action)) { toggle(); return START_STICKY; }
        if (ACTION_NEXT.equals(action)) { nextTrack(); return START_STICKY; }
        if (ACTION_PREV.equals(action)) { prevTrack(); return START_STICKY; }
        // ACTION_STOP is also the notification's delete intent, so swiping the notification away
        // stops playback and the service.
        if (ACTION_STOP.equals(action)) { stopPlayback(); return START_NOT_STICKY; }

        String cmd = intent.getStringExtra(CMD);
        if (cmd == null) return START_STICKY;

        if (CMD_PLAY_QUEUE.equals(cmd)) {
            // Missing extras keep the current shuffle and repeat values rather than resetting
            // them.
            shuffle = intent.getBooleanExtra(EXTRA_SHUFFLE, shuffle);
            repeat = intent.getBooleanExtra(EXTRA_REPEAT, repeat);
            parseQueue(intent.getStringExtra(EXTRA_QUEUE));
            ensureForeground();
            int idx = intent.getIntExtra(EXTRA_INDEX, 0);
            // An out-of-range index (e.g. 5 in a 3-song queue) loads nothing and only refreshes
            // the notification.
            if (idx >= 0 && idx < queue.size()) load(idx, true);
            else updateNotification();
        } else if (CMD_TOGGLE.equals(cmd)) {
            toggle();
        } else if (CMD_PLAY.equals(cmd)) {
            playPlayback();
        } else if (CMD_PAUSE.equals(cmd)) {
            pausePlayback();
        } else if (CMD_NEXT.equals(cmd)) {
            nextTrack();
        } else if (CMD_PREV.equals(cmd)) {
            prevTrack();
        } else if (CMD_SEEK.equals(cmd)) {
            seekTo(intent.getIntExtra(EXTRA_POS, 0));
        } else if (CMD_STOP.equals(cmd)) {
            stopPlayback();
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    // ---------- Queue ----------

    private void parseQueue(String json) {
        // Clears the old queue and index before parsing, so malformed JSON leaves an empty queue
        // while queueJson still holds the raw text.
        queue.clear();
        index = -1;
        queueJson = json == null ? "[]" : json;
        try {
            JSONArray arr = new JSONArray(queueJson);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                // Entries that are not JSON objects are skipped, so queue positions can differ
                // from positions in queueJson when such entries exist.
                if (o == null) continue;
                Song s = new Song();
                s.url = o.optString("url", "");
                s.file = o.optString("file", "");
                s.title = o.optString("title", "");
                s.artist = o.optString("artist", "");
                s.cover = o.optString("cover", "");
                s.coverBig = o.optString("coverBig", "");
                queue.add(s);
            }
        } catch (Exception ignored) {}
    }

    private boolean isPlaying() {
        // isPlaying() can throw on a released or errored player, which is treated as not playing.
        try { return mp != null && mp.isPlaying(); } catch (Exception e) { return false; }
    }

    private Song current() {
        // Returns null for the idle index -1 or a stale index past the end; callers then show
        // default text.
        if (index < 0 || index >= queue.size()) return null;
        return queue.get(index);
    }

    // ---------- Playback engine ----------

    private void load(int newIndex, boolean autoPlay) {
        load(newIndex, autoPlay, false);
    }

    private void load(int newIndex, boolean autoPlay, boolean isRetry) {
        if (newIndex < 0 || newIndex >= queue.size()) return;
        // A user-initiated load resets the retry budget; retries from handleLoadError pass
        // isRetry=true so the count carries over.
        if (!isRetry) trackRetries = 0;
        index = newIndex;
        final Song s = queue.get(newIndex);
        // Each load gets its own generation number. Callbacks compare their captured gen with the
        // field and bail out once another load or a stop has happened.
        final int gen = ++generation;

        // Naya source set karne se pehle purana player release karo.
        releasePlayer();

        // Metadata and notification are refreshed right away with title and artist. No player
        // exists yet, so the duration is absent and the state shows paused until onPrepared.
        // ensureForeground also re-enters the foreground that the queue's end dropped.
        loadArtwork(s);
        updateSessionMetadata();
        ensureForeground();

        if (s.file != null && s.file.length() > 0) {
            prepareFrom(s.file, gen, autoPlay);
        } else if (s.url != null && s.url.length() > 0) {
            fetchThenPlay(s.url, gen, autoPlay);
        } else {
            handleLoadError(gen);
        }
    }

    /** URL ko cache folder me download karke (pehle se ho to wahi file)
     *  local path se prepare karo. */
    private void fetchThenPlay(final String url, final int gen, final boolean autoPlay) {
        // Network and disk work runs on a new thread; only the final prepare or error handling is
        // posted back to the main looper.
        new Thread(new Runnable() {
            public void run() {
                try {
                    File dir = new File(getCacheDir(), "miss_stream");
                    if (!dir.exists()) dir.mkdirs();
                    File out = new File(dir, md5Hex(url) + ".m4a");
                    // A cached file under 20000 bytes counts as missing and is downloaded again,
                    // so an earlier truncated result is not reused.
                    if (!out.exists() || out.length() < 20000) {
                        // Downloads into a .part file and renames it only after a full read, so a
                        // failed transfer never leaves a partial file under the final name.
                        File tmp = new File(dir, out.getName() + ".part");
                        HttpURLConnection conn = (HttpURLConnection)
                            new URL(url).openConnection();
                        conn.setInstanceFollowRedirects(true);
                        conn.setConnectTimeout(10000);
                        conn.setReadTimeout(15000);
                        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36");
                        InputStream in = conn.getInputStream();
                        FileOutputStream fos = new FileOutputStream(tmp);
                        byte[] buf = new byte[16384];
                        long total = 0;
                        int n;
                        try {
                            while ((n = in.read(buf)) != -1) { fos.write(buf, 0, n); total += n; }
                        } finally { fos.close(); in.close(); conn.disconnect(); }
                        // A body under 20000 bytes (e.g. an error page) is deleted and reported as
                        // a load error, which triggers the retry path.
                        if (total < 20000) { tmp.delete(); throw new Exception("chhoti file"); }
                        if (out.exists()) out.delete();
                        if (!tmp.renameTo(out)) throw new Exception("rename fail");
                        trimStreamCache(dir, out);
                    }
                    final String path = out.getAbsolutePath();
                    ui.post(new Runnable() { public void run() {
                        // If the user moved on during the download, the cached file stays but is
                        // not prepared.
                        if (gen != generation) return;
                        prepareFrom(path, gen, autoPlay);
                    }});
                } catch (final Exception e) {
                    ui.post(new Runnable() { public void run() { handleLoadError(gen); }});
                }
            }
        }).start();
    }

    /** Stream cache 50MB tak pahunche to sabse purani files (active file aur
     *  .part chhodkar) 40MB se neeche aane tak delete karo. */
    private void trimStreamCache(File dir, File keep) {
        try {
            File[] fs = dir.listFiles();
            if (fs == null) return;
            long tot = 0;
            for (File f : fs) tot += f.length();
            // Trimming only starts at 50 MB (52,428,800 bytes). Files are then deleted oldest
            // first until the total is under 40 MB (41,943,040 bytes). For example, 55 MB of files
            // loses its oldest ones until about 15 MB is gone.
            if (tot < 50 * 1024 * 1024) return;
            Arrays.sort(fs, new Comparator<File>() {
                public int compare(File a, File b) { return Long.compare(a.lastModified(), b.lastModified()); }
            });
            for (File f : fs) {
                if (tot < 40 * 1024 * 1024) break;
                // The file just downloaded and any in-progress .part file are never deleted, even
                // when they are the oldest.
                if (f.equals(keep) || f.getName().endsWith(".part")) continue;
                long sz = f.length();
                if (f.delete()) tot -= sz;
            }
        } catch (Exception ignored) {}
    }

    /**
     * Hashes the URL into a 32-char hex file name, so the same URL always maps to the same cache
     * file. If MD5 is unavailable, an 'h'-prefixed String.hashCode is used instead.
     */
    private static String md5Hex(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) { return "h" + s.hashCode(); }
    }

    private void prepareFrom(String path, final int gen, final boolean autoPlay) {
        // Releases any player left over so two MediaPlayers never overlap, including when a retry
        // calls prepareFrom again.
        releasePlayer();
        mp = new MediaPlayer();
        try {
            // A partial wake lock keeps the CPU running during playback with the screen off.
            mp.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            mp.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
            mp.setDataSource(path);
            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override public void onPrepared(MediaPlayer player) {
                    if (gen != generation) return;  // stale — user tab tak skip kar chuka
                    // A successful prepare clears the retry count, so later errors on this track
                    // get the full two retries again.
                    trackRetries = 0;
                    // Refreshes metadata again now that the duration is known.
                    updateSessionMetadata();
                    if (autoPlay) {
                        requestFocus();
                        try { player.start(); } catch (Exception ignored) {}
                    }
                    emitTrack();
                    // Reports autoPlay as the playing state, even for a track prepared without
                    // starting.
                    emitPlaying(autoPlay);
                    emitProgress();
                    updateNotification();
                }
            });
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override public void onCompletion(MediaPlayer player) {
                    if (gen != generation) return;
                    handleCompletion();
                }
            });
            mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override public boolean onError(MediaPlayer player, int what, int extra) {
                    // Returning true marks the error as handled; MediaPlayer then does not call
                    // onCompletion, so an error never auto-advances the queue.
                    if (gen != generation) return true;
                    handleLoadError(gen);
                    return true;
                }
            });
            // Async prepare keeps the main thread free; completion arrives through onPrepared or
            // onError.
            mp.prepareAsync();
        } catch (Exception e) {
            handleLoadError(gen);
        }
    }

    /** Load error: 2 retries tak 600ms baad wahi track dobara load karo,
     *  phir listener ko error batao. */
    private void handleLoadError(final int gen) {
        if (gen != generation) return;
        // Worked example: the first failure raises trackRetries 0→1 and reloads after 600 ms, the
        // second raises it 1→2 and reloads again, and the third failure reaches the error report
        // below.
        if (trackRetries < 2 && index >= 0) {
            trackRetries++;
            final int idx = index;
            ui.postDelayed(new Runnable() { public void run() {
                // A skip or stop during the 600 ms delay changes the generation and cancels the
                // retry.
                if (gen != generation) return;
                load(idx, true, true);
            }}, 600);
            return;
        }
        emitPlaying(false);
        updateNotification();
        if (listener != null) listener.onError("Gaana nahi baj paya — net check karke dobara dabao");
    }

    private void releasePlayer() {
        if (mp != null) {
            // stop() can throw from states such as idle or error; both calls are guarded
            // independently so release still runs.
            try { mp.stop(); } catch (Exception ignored) {}
            try { mp.release(); } catch (Exception ignored) {}
            mp = null;
        }
    }

    private void handleCompletion() {
        // Order of precedence: repeat-one, then shuffle, then the next index. Without any of them
        // the queue ends at the last track.
        if (repeat && index >= 0) { load(index, true); return; }
        if (shuffle && queue.size() > 1) { load(randomIndex(), true); return; }
        if (index + 1 < queue.size()) { load(index + 1, true); return; }
        // queue khatam — shuru pe rok do
        try { if (mp != null) { mp.pause(); mp.seekTo(0); } } catch (Exception ignored) {}
        emitPlaying(false);
        emitProgress();
        if (listener != null) listener.onEnded();
        updateSessionState();
        // Leaves foreground but keeps the notification. Because it is rebuilt with playing=false
        // it is no longer ongoing, so the user can swipe it away and fire ACTION_STOP.
        stopForeground(false);
        isForeground = false;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Posts directly through NotificationManager because updateNotification does nothing once
        // isForeground is false.
        if (nm != null) nm.notify(NOTIF_ID, buildNotification());
    }

    private int randomIndex() {
        // With 0 or 1 songs the current index is returned; otherwise it redraws until it differs
        // from the current index. This loop always ends because at least two indices exist.
        if (queue.size() <= 1) return index;
        int next = index;
        while (next == index) next = random.nextInt(queue.size());
        return next;
    }

    // ---------- Controls ----------

    public void toggle() {
        // Does nothing while no player exists, for example during a URL download.
        if (mp == null || index < 0) return;
        if (isPlaying()) pausePlayback(); else playPlayback();
    }

    public void playPlayback() {
        if (mp == null || index < 0) return;
        // Re-enters the foreground, which is needed after handleCompletion or a focus loss dropped
        // it.
        ensureForeground();
        requestFocus();
        try { mp.start(); } catch (Exception ignored) {}
        emitPlaying(true);
        emitProgress();
        updateSessionState();
        updateNotification();
    }

    public void pausePlayback() {
        if (mp == null) return;
        // Pausing keeps audio focus and the foreground state; only stopPlayback abandons focus.
        try { if (mp.isPlaying()) mp.pause(); } catch (Exception ignored) {}
        emitPlaying(false);
        updateSessionState();
        updateNotification();
    }

    public void nextTrack() {
        if (queue.isEmpty() || index < 0) return;
        // In shuffle mode next is random. Without shuffle it stops at the last track instead of
        // wrapping around.
        if (shuffle && queue.size() > 1) { load(randomIndex(), true); return; }
        if (index + 1 < queue.size()) load(index + 1, true);
    }

    public void prevTrack() {
        if (queue.isEmpty() || index < 0) return;
        try {
            // Past 3 seconds, previous restarts the current track. For example, at 5000 ms it
            // seeks to 0, while at 2000 ms it moves to index-1, or random in shuffle mode.
            if (mp != null && mp.getCurrentPosition() > 3000) {
                mp.seekTo(0);
                emitProgress();
                return;
            }
        } catch (Exception ignored) {}
        if (shuffle && queue.size() > 1) { load(randomIndex(), true); return; }
        if (index > 0) load(index - 1, true);
    }

    public void seekTo(int posMs) {
        if (mp == null) return;
        // posMs is in milliseconds. The session callback narrows its long position to int before
        // calling this.
        try { mp.seekTo(posMs); } catch (Exception ignored) {}
        emitProgress();
        updateSessionState();
    }

    public void stopPlayback() {
        // Invalidates every outstanding asynchronous callback before the player is released and
        // the queue cleared.
        generation++;
        releasePlayer();
        abandonFocus();
        index = -1;
        queue.clear();
        queueJson = "[]";
        emitPlaying(false);
        updateSessionState();
        // Passing true removes the notification as well, and stopSelf then ends the service, which
        // leads to onDestroy.
        stopForeground(true);
        isForeground = false;
        stopSelf();
    }

    // ---------- Audio focus ----------

    private final AudioManager.OnAudioFocusChangeListener focusListener =
        new AudioManager.OnAudioFocusChangeListener() {
            @Override public void onAudioFocusChange(int focusChange) {
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    // doosra app permanent le gaya — resume khudi mat karo
                    resumeOnFocusGain = false;
                    pausePlayback();
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                    // Remembers whether playback was active, so a pause the user made before the
                    // focus loss is not undone on regain.
                    resumeOnFocusGain = isPlaying();
                    pausePlayback();
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                    // Ducking lowers both channels to a quarter of full volume instead of pausing.
                    try { if (mp != null) mp.setVolume(0.25f, 0.25f); } catch (Exception ignored) {}
                } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                    // Restores full volume on every gain, whether the loss before it was a duck or
                    // a pause.
                    try { if (mp != null) mp.setVolume(1.0f, 1.0f); } catch (Exception ignored) {}
                    if (resumeOnFocusGain) {
                        resumeOnFocusGain = false;
                        playPlayback();
                    }
                }
            }
        };

    private void requestFocus() {
        if (audioManager == null) return;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A new request object is built on every call and stored, so abandonFocus always
                // releases the most recent one.
                AudioFocusRequest request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build())
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
                focusRequest = request;
                audioManager.requestAudioFocus(request);
            } else {
                audioManager.requestAudioFocus(focusListener,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
        } catch (Exception ignored) {}
    }

    private void abandonFocus() {
        if (audioManager == null) return;
        try {
            // Falls back to the listener-based abandon on older APIs or when no request object has
            // been stored yet.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusRequest != null) {
                audioManager.abandonAudioFocusRequest((AudioFocusRequest) focusRequest);
            } else {
                audioManager.abandonAudioFocus(focusListener);
            }
        } catch (Exception ignored) {}
    }

    // ---------- MediaSession ----------

    private void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Runs once per install: an existing channel is left as it is. Low importance posts
            // without sound.
            if (nm == null || nm.getNotificationChannel(CHANNEL_ID) != null) return;
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "Gaana Player",
                NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("Gaana bajte samay ke controls");
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
    }

    private void createSession() {
        session = new MediaSession(this, "MissMusicPlayer");
        // Callbacks run on the ui handler, so system or headset transport controls go through the
        // same main-thread methods as intents.
        session.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { playPlayback(); }
            @Override public void onPause() { pausePlayback(); }
            @Override public void onSkipToNext() { nextTrack(); }
            @Override public void onSkipToPrevious() { prevTrack(); }
            @Override public void onSeekTo(long pos) { seekTo((int) pos); }
            @Override public void onStop() { stopPlayback(); }
        }, ui);
        // The session must be active to receive media buttons. An initial paused state is
        // published straight away.
        session.setActive(true);
        updateSessionState();
    }

    private void updateSessionMetadata() {
        if (session == null) return;
        Song s = current();
        MediaMetadata.Builder b = new MediaMetadata.Builder();
        if (s != null) {
            b.putString(MediaMetadata.METADATA_KEY_TITLE, s.title);
            b.putString(MediaMetadata.METADATA_KEY_ARTIST, s.artist);
            b.putString(MediaMetadata.METADATA_KEY_ALBUM, "Miss Music");
            // Album art is included only once loadArtwork has delivered a bitmap; before that it
            // is left out.
            if (artBitmap != null) b.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, artBitmap);
        }
        try { if (mp != null) {
            int d = mp.getDuration();
            // Duration is added only when positive, i.e. after prepare; before that the key is
            // missing.
            if (d > 0) b.putLong(MediaMetadata.METADATA_KEY_DURATION, d);
        }} catch (Exception ignored) {}
        session.setMetadata(b.build());
        updateSessionState();
    }

    private void updateSessionState() {
        if (session == null) return;
        long pos = 0;
        try { if (mp != null) pos = mp.getCurrentPosition(); } catch (Exception ignored) {}
        // Only PLAYING or PAUSED are reported. Speed 1.0 lets controllers extrapolate the position
        // from the timestamped pos.
        int state = isPlaying() ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED;
        PlaybackState ps = new PlaybackState.Builder()
            .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT
                | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SEEK_TO
                | PlaybackState.ACTION_STOP)
            .setState(state, pos, 1.0f)
            .build();
        session.setPlaybackState(ps);
    }

    // ---------- Notification ----------

    private PendingIntent serviceAction(String action, int reqCode) {
        Intent i = new Intent(this, PlayerService.class);
        i.setAction(action);
        // Each button uses its own request code. FLAG_IMMUTABLE is required for PendingIntents on
        // recent Android versions, and FLAG_UPDATE_CURRENT refreshes the extras on rebuild.
        return PendingIntent.getService(this, reqCode, i,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void ensureForeground() {
        try {
            // Calling startForeground while already in the foreground just replaces the
            // notification with the same ID. Failures are swallowed and leave isForeground false.
            startForeground(NOTIF_ID, buildNotification());
            isForeground = true;
        } catch (Exception ignored) {}
    }

    private void updateNotification() {
        if (!isForeground) return;
        try { startForeground(NOTIF_ID, buildNotification()); }
        catch (Exception ignored) {}
    }

    private Notification buildNotification() {
        Song s = current();
        boolean playing = isPlaying();
        String title = (s != null && s.title.length() > 0) ? s.title : "Miss Music";
        String artist = (s != null && s.artist.length() > 0) ? s.artist : "Gaana baj raha hai";

        Intent open = new Intent(this, MainActivity.class);
        // Brings an existing MainActivity to the front rather than stacking a new copy.
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentPi = PendingIntent.getActivity(this, 9001, open,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            b = new Notification.Builder(this, CHANNEL_ID);
        } else {
            b = new Notification.Builder(this);
        }
        b.setContentTitle(title);
        b.setContentText(artist);
        b.setSubText("Miss Music");
        b.setSmallIcon(getApplicationInfo().icon);
        // When there is no cover, the app icon is drawn into a fresh bitmap on each rebuild.
        Bitmap big = artBitmap != null ? artBitmap : appIconBitmap();
        if (big != null) b.setLargeIcon(big);
        b.setContentIntent(contentPi);
        b.setDeleteIntent(serviceAction(ACTION_STOP, 9005));

        // The add order fixes the action indices 0=previous, 1=toggle, 2=next that
        // setShowActionsInCompactView refers to below.
        b.addAction(android.R.drawable.ic_media_previous, "Pichla", serviceAction(ACTION_PREV, 9002));
        b.addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
            playing ? "Roko" : "Bajao", serviceAction(ACTION_TOGGLE, 9003));
        b.addAction(android.R.drawable.ic_media_next, "Agla", serviceAction(ACTION_NEXT, 9004));

        if (session != null) {
            Notification.MediaStyle style = new Notification.MediaStyle();
            style.setMediaSession(session.getSessionToken());
            style.setShowActionsInCompactView(0, 1, 2);
            b.setStyle(style);
        }

        b.setVisibility(Notification.VISIBILITY_PUBLIC);
        // Ongoing only while playing, so a paused notification can be dismissed, which fires the
        // ACTION_STOP delete intent.
        b.setOngoing(playing);
        // The notification is rebuilt on every state change; this keeps repeated updates from
        // alerting again.
        b.setOnlyAlertOnce(true);
        return b.build();
    }

    private Bitmap appIconBitmap() {
        try {
            Drawable d = getPackageManager()
                .getApplicationIcon(getPackageName());
            // Renders the app icon drawable, which may be adaptive or vector, into a fixed 192x192
            // ARGB bitmap.
            Bitmap bmp = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            d.setBounds(0, 0, 192, 192);
            d.draw(c);
            return bmp;
        } catch (Exception e) { return null; }
    }

    // ---------- Artwork ----------

    private void loadArtwork(Song s) {
        // Prefers the large cover and falls back to the small one; an empty key means no artwork.
        final String key = (s != null && s.coverBig != null && s.coverBig.length() > 0)
            ? s.coverBig : (s != null && s.cover != null ? s.cover : "");
        artKey = key;
        // Clears the old cover at once, so the previous track's art never shows next to the new
        // title.
        artBitmap = null;
        if (key.length() == 0) {
            updateSessionMetadata();
            updateNotification();
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                Bitmap bmp = null;
                try {
                    HttpURLConnection conn = (HttpURLConnection)
                        new URL(key).openConnection();
                    conn.setConnectTimeout(6000);
                    conn.setReadTimeout(6000);
                    InputStream in = conn.getInputStream();
                    bmp = BitmapFactory.decodeStream(in);
                    in.close();
                    // Covers larger than 256 on either side are scaled to exactly 256x256 to keep
                    // metadata and notification bitmaps small.
                    if (bmp != null && (bmp.getWidth() > 256 || bmp.getHeight() > 256)) {
                        bmp = Bitmap.createScaledBitmap(bmp, 256, 256, true);
                    }
                } catch (Exception ignored) {}
                final Bitmap ready = bmp;
                ui.post(new Runnable() { public void run() {
                    // A download finishing after a track change is dropped here. A failed download
                    // still clears the art by delivering null.
                    if (!key.equals(artKey)) return;  // jab tak fetch hua, user aage badh chuka
                    artBitmap = ready;
                    updateSessionMetadata();
                    updateNotification();
                }});
            }
        }).start();
    }

    // ---------- UI emitters + ticker ----------

    private void emitTrack() { if (listener != null && index >= 0) listener.onTrack(index); }
    /**
     * Also republishes the session state, so every playing-state change reaches media controllers
     * as well as the UI.
     */
    private void emitPlaying(boolean p) { playingNow = p; if (listener != null) listener.onPlaying(p); updateSessionState(); }
    private void emitProgress() {
        if (listener == null || mp == null) return;
        // Negative durations from a player that is not yet prepared are clamped to 0; exceptions
        // from released players are swallowed.
        try { listener.onProgress(mp.getCurrentPosition(), Math.max(0, mp.getDuration())); }
        catch (Exception ignored) {}
    }

    /** Har 500ms: gaana baj raha ho to listener ko progress bhejo. */
    private final Runnable ticker = new Runnable() {
        public void run() {
            // Reschedules itself every 500 ms even while paused, but sends progress only during
            // playback.
            if (mp != null && isPlaying()) emitProgress();
            ui.postDelayed(this, 500);
        }
    };
}
