/*
 * Exercises PlayerService through Host: each test starts it with command or action Intents,
 * advances the main looper's clock, and checks the MediaPlayer, media session, notification and
 * the events that a recording listener collects in heard. URL songs and cover art come from a
 * local HttpServer whose bodies and request count the tests control. settle() lets the service's
 * background downloads run in real time. Reflection reaches the service's private player and
 * session, and swaps the session's binder for a proxy that keeps whatever the session publishes.
 */
package com.ralrorio.missmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest extends Host {
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    final Context app = RuntimeEnvironment.getApplication();
    /**
     * Listener events as short strings, in arrival order, so a test can compare whole sequences.
     */
    final List<String> heard = new ArrayList<>();
    /**
     * Concurrent because the server's handler thread reads it while the test thread fills it.
     */
    final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    /**
     * volatile because the handler thread increments it and the test thread reads it.
     */
    volatile int requests = 0;
    HttpServer server;
    /** What PlayerService handed the session, by method (the system service's side). */
    final Map<String, Object> published = new HashMap<>();

    @Before
    public void listen() {
        // Installed before every test, so even the first callbacks of a play command are recorded.
        PlayerService.listener = new PlayerService.Listener() {
            public void onTrack(int index) { heard.add("track " + index); }
            public void onPlaying(boolean playing) { heard.add("playing " + playing); }
            public void onProgress(int posMs, int durMs) { heard.add("progress " + posMs + "/" + durMs); }
            public void onError(String msg) { heard.add("error"); }
            public void onEnded() { heard.add("ended"); }
        };
    }

    @After
    public void stopServer() { if (server != null) server.stop(0); }

    // ---------- helpers ----------

    Intent cmd(String cmd) { return new Intent(app, PlayerService.class).putExtra(PlayerService.CMD, cmd); }

    /**
     * Notification PendingIntents carry an action, while the app's own commands carry a CMD extra;
     * both reach the service as plain start Intents.
     */
    Intent action(String action) { return new Intent(app, PlayerService.class).setAction(action); }

    /** A song whose file exists, unless its name starts with "missing". */
    String song(String name) throws IOException {
        File f = new File(dir.getRoot(), name + ".mp3");
        // A missing file makes Host's media provider return null, so setDataSource fails as it
        // would on a device.
        if (!name.startsWith("missing")) f.createNewFile();
        return "{\"file\":\"" + f + "\",\"title\":\"" + name + "\",\"artist\":\"by " + name + "\"}";
    }

    Intent queue(int index, String... songs) {
        // Arrays.toString joins the song objects with commas inside square brackets, which yields
        // a valid JSON array.
        return cmd(PlayerService.CMD_PLAY_QUEUE).putExtra(PlayerService.EXTRA_INDEX, index)
            .putExtra(PlayerService.EXTRA_QUEUE, Arrays.toString(songs));
    }

    PlayerService play(int index, String... songs) { return start(queue(index, songs)); }

    /**
     * Null while no song has been loaded, which badStartsLoadNothingOrStopService relies on.
     */
    MediaPlayer mp() { return (MediaPlayer) field(PlayerService.instance, PlayerService.class, "mp"); }

    MediaSession session() { return (MediaSession) field(PlayerService.instance, PlayerService.class, "session"); }

    PlaybackState sessionState() { return (PlaybackState) field(session(), MediaSession.class, "mPlaybackState"); }

    Notification notification() {
        // The notification posted under id 7002, or null once it has been cancelled.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7002);
    }

    static boolean ongoing(Notification n) { return (n.flags & Notification.FLAG_ONGOING_EVENT) != 0; }

    static String title(Notification n) { return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString(); }

    /** Fires a notification PendingIntent as the system would, at the service. */
    void fire(PendingIntent pi) { start(shadowOf(pi).getSavedIntent()); }

    /** Stands in for the media session system service, keeping what the session publishes. */
    void recordSession() throws Exception {
        // The service must already exist, because session() reads its instance; tests therefore
        // start an empty Intent before calling this.
        Field f = MediaSession.class.getDeclaredField("mBinder");
        f.setAccessible(true);
        f.set(session(), Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { f.getType() },
            new InvocationHandler() {
                public Object invoke(Object proxy, Method m, Object[] args) {
                    // Only the first argument of each call is kept, under the method's name, so a
                    // later setMetadata or setPlaybackState replaces an earlier one.
                    if (args != null) published.put(m.getName(), args[0]);
                    return null;
                }
            }));
    }

    /** What the system does when a media controller sends a transport control. */
    void control(String dispatch, Object... args) throws Exception {
        Object[] all = new Object[args.length + 1];
        // The dispatch methods take the calling controller first, so a system UI caller is
        // prepended to the given arguments.
        all[0] = new MediaSessionManager.RemoteUserInfo("com.android.systemui", 1, 1000);
        System.arraycopy(args, 0, all, 1, args.length);
        for (Method m : MediaSession.class.getDeclaredMethods()) {
            if (m.getName().equals(dispatch)) { m.setAccessible(true); m.invoke(session(), all); }
        }
        // Runs whatever the dispatch posted to the main looper, and delivers any Intent that it
        // started, such as a stop.
        idle(0);
    }

    String serve(String path, byte[] body) throws IOException {
        if (server == null) {
            // Port 0 lets the system pick a free port; the server is created once per test and
            // shared by every served path.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", new HttpHandler() {
                public void handle(HttpExchange ex) throws IOException {
                    requests++;
                    String p = ex.getRequestURI().getPath();
                    // Paths beginning with /slow answer after half a second, long enough for a
                    // test to leave the song first.
                    try { if (p.startsWith("/slow")) Thread.sleep(500); } catch (InterruptedException ignored) {}
                    // The declared length matches the registered body exactly, so the client
                    // receives a complete response of that size.
                    ex.sendResponseHeaders(200, bodies.get(p).length);
                    ex.getResponseBody().write(bodies.get(p));
                    ex.close();
                }
            });
            server.start();
        }
        bodies.put(path, body);
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Lets background downloads finish; the player clock follows real time meanwhile. */
    void settle(int ms) throws InterruptedException {
        // Each round sleeps 20 ms of real time and then advances the looper by 20 ms, so
        // settle(1000) runs 50 rounds.
        for (int t = 0; t < ms; t += 20) { Thread.sleep(20); idle(20); }
    }

    File cacheFile(String url) throws Exception {
        // MD5 of the URL, printed as 32 zero-padded hex digits, names the file under
        // cache/miss_stream that the service is expected to use for that URL.
        byte[] d = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
        return new File(app.getCacheDir(), "miss_stream/" + String.format("%032x", new BigInteger(1, d)) + ".m4a");
    }

    static File sparse(File f, long bytes, long modified) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(f, "rw");
        // Sets the length without writing data, so multi-megabyte cache files cost almost nothing
        // to create.
        raf.setLength(bytes);
        raf.close();
        // Controls the modification time, which decides the cache trim's notion of oldest.
        f.setLastModified(modified);
        return f;
    }

    static final int BLUE = 0xff2050e0;

    static byte[] png(int w, int h) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // A single solid colour, so any pixel of a scaled copy can be checked against BLUE.
        for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) img.setRGB(x, y, BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---------- what the service does ----------

    @Test
    public void playsQueueAtIndexInForeground() throws Exception {
        PlayerService s = play(1, song("ek"), song("do"));
        // Index 1 of two songs: the track is reported first, then playing, then a progress of 0
        // out of SONG_MS.
        assertEquals(Arrays.asList("track 1", "playing true", "progress 0/10000"), heard);
        assertTrue(mp().isPlaying());
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("do", title(n));
        assertEquals("by do", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void streamsUrlThroughCacheFile() throws Exception {
        String url = serve("/song", new byte[30000]);
        play(0, "{\"url\":\"" + url + "\"}");
        // The 30000-byte body arrives over real time while the looper advances alongside it.
        settle(1000);
        File cached = cacheFile(url);
        assertEquals(30000, cached.length());
        // Once the download is complete, no .part file is left behind.
        assertFalse(new File(cached + ".part").exists());
        assertTrue(mp().isPlaying());
        // The player reads the local cache file, not the URL.
        assertEquals(DataSource.toDataSource(cached.getAbsolutePath()), shadowOf(mp()).getDataSource());
    }

    @Test
    public void togglesFromNotificationAndCommands() throws Exception {
        play(0, song("ek"));
        // Action 1 is the toggle button, as notificationShowsSongAndWiredButtons checks.
        fire(notification().actions[1].actionIntent);
        assertFalse(mp().isPlaying());
        assertEquals(PlaybackState.STATE_PAUSED, sessionState().getState());
        assertEquals("Bajao", notification().actions[1].title.toString());
        start(cmd(PlayerService.CMD_PLAY));
        assertTrue(mp().isPlaying());
        assertEquals(PlaybackState.STATE_PLAYING, sessionState().getState());
        assertEquals("Roko", notification().actions[1].title.toString());
    }

    @Test
    public void skipsWithNotificationActionsWithoutWrapping() throws Exception {
        play(0, song("ek"), song("do"));
        start(action(PlayerService.ACTION_NEXT));
        // A second next at the last song does not wrap, so the index stays at 1.
        start(action(PlayerService.ACTION_NEXT));
        assertEquals(1, PlayerService.index);
        assertTrue(mp().isPlaying());
        idle(3500);
        start(action(PlayerService.ACTION_PREV));   // past 3 s: same song from the start
        assertEquals(1, PlayerService.index);
        assertEquals(0, mp().getCurrentPosition());
        // Position is now below 3 s, so this prev moves to index 0, and the following one stays at
        // 0 without wrapping.
        start(action(PlayerService.ACTION_PREV));
        start(action(PlayerService.ACTION_PREV));
        assertEquals(0, PlayerService.index);
    }

    @Test
    public void seeksPlayer() throws Exception {
        play(0, song("ek"));
        start(cmd(PlayerService.CMD_SEEK).putExtra(PlayerService.EXTRA_POS, 4000));
        assertEquals(4000, mp().getCurrentPosition());
        // A seek also reports progress to the listener right away.
        assertTrue(heard.get(heard.size() - 1).startsWith("progress"));
    }

    @Test
    public void stopsFromSwipedNotification() throws Exception {
        play(0, song("ek"));
        MediaPlayer player = mp();
        // The delete Intent carries ACTION_STOP; firing it must release the player, reset the
        // shared statics and cancel the notification.
        fire(notification().deleteIntent);
        assertNull(PlayerService.instance);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertTrue(PlayerService.queue.isEmpty());
        assertEquals(-1, PlayerService.index);
        assertEquals("[]", PlayerService.queueJson);
        assertNull(notification());
    }

    @Test
    public void endOfSongMovesOnThenEndsPausedAtStart() throws Exception {
        play(0, song("ek"), song("do"));
        // The first song completes after SONG_MS, so playback moves on to index 1.
        idle(SONG_MS);
        assertEquals(1, PlayerService.index);
        assertTrue(mp().isPlaying());
        heard.clear();
        // The last song completes without repeat: playback stops paused at position 0, and the
        // notification stays but is no longer ongoing.
        idle(SONG_MS);
        assertTrue(heard.contains("ended"));
        assertTrue(heard.contains("playing false"));
        assertFalse(mp().isPlaying());
        assertEquals(0, mp().getCurrentPosition());
        assertFalse(ongoing(notification()));
        assertNotNull(PlayerService.instance);
        start(cmd(PlayerService.CMD_PREV));   // the app skips back after the end: foreground again
        assertEquals("ek", title(notification()));
        assertTrue(ongoing(notification()));
    }

    @Test
    public void loadErrorRetriesTwiceThenReportsOnce() throws Exception {
        // Counts MediaPlayer instances, since each load attempt creates a new one.
        final int[] players = { 0 };
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) { players[0]++; }
        });
        play(0, song("missing"));
        // 599 ms and then 1 ms show the first retry fires exactly 600 ms after the failure, and
        // the next line shows the second fires 600 ms after that.
        idle(599);
        assertEquals(1, players[0]);
        idle(1);
        assertEquals(2, players[0]);
        idle(600);
        assertEquals(3, players[0]);
        // Two retries are the limit; a further 5 s creates no fourth player.
        idle(5000);
        assertEquals(3, players[0]);
        assertEquals(1, Collections.frequency(heard, "error"));
        // The error is reported once, just after the playing state turns false.
        assertEquals("playing false", heard.get(heard.indexOf("error") - 1));
    }

    @Test
    public void notificationShowsSongAndWiredButtons() throws Exception {
        // A song with neither title nor artist, so the notification falls back to its default
        // texts.
        play(0, "{\"file\":\"" + dir.newFile("chup.mp3") + "\"}");
        Notification n = notification();
        assertEquals("Miss Music", title(n));
        assertEquals("Gaana baj raha hai", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(ongoing(n));
        String[] words = { "Pichla", "Roko", "Agla" };
        String[] actions = { PlayerService.ACTION_PREV, PlayerService.ACTION_TOGGLE, PlayerService.ACTION_NEXT };
        for (int i = 0; i < 3; i++) {
            assertEquals(words[i], n.actions[i].title.toString());
            assertEquals(actions[i], shadowOf(n.actions[i].actionIntent).getSavedIntent().getAction());
        }
        assertEquals(PlayerService.ACTION_STOP, shadowOf(n.deleteIntent).getSavedIntent().getAction());
        assertEquals(MainActivity.class.getName(),
            shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf(n.contentIntent).isActivityIntent());
    }

    @Test
    public void coverArtIsScaledIntoSessionAndNotification() throws Exception {
        // An empty Intent only creates the service, so the binder can be swapped before play
        // publishes anything.
        start(new Intent(app, PlayerService.class));
        recordSession();
        String cover = serve("/cover.png", png(400, 300));
        // Adds a coverBig URL to the song JSON, serving a 400 by 300 image.
        play(0, song("ek").replace("}", ",\"coverBig\":\"" + cover + "\"}"));
        settle(500);
        Bitmap art = ((MediaMetadata) published.get("setMetadata")).getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
        // The 400 by 300 cover comes out as a 256 by 256 square, and its centre pixel still holds
        // the cover's colour.
        assertEquals(256, art.getWidth());
        assertEquals(256, art.getHeight());
        Bitmap big = notification().getLargeIcon().getBitmap();
        assertEquals(BLUE, art.getPixel(128, 128));
        assertEquals(BLUE, big.getPixel(big.getWidth() / 2, big.getHeight() / 2));
    }

    @Test
    public void sessionPublishesAndTakesTransportControls() throws Exception {
        start(new Intent(app, PlayerService.class));
        recordSession();
        play(0, song("ek"));
        MediaMetadata meta = (MediaMetadata) published.get("setMetadata");
        assertEquals("ek", meta.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals("by ek", meta.getString(MediaMetadata.METADATA_KEY_ARTIST));
        assertEquals("Miss Music", meta.getString(MediaMetadata.METADATA_KEY_ALBUM));
        assertEquals(SONG_MS, meta.getLong(MediaMetadata.METADATA_KEY_DURATION));
        // Seek to 3000 ms, then pause: the last published state must show paused at 3000.
        control("dispatchSeekTo", 3000L);
        control("dispatchPause");
        assertFalse(mp().isPlaying());
        PlaybackState state = (PlaybackState) published.get("setPlaybackState");
        assertEquals(PlaybackState.STATE_PAUSED, state.getState());
        assertEquals(3000, state.getPosition());
        control("dispatchPlay");
        assertTrue(mp().isPlaying());
        // A stop sent through the session ends the service itself.
        control("dispatchStop");
        assertNull(PlayerService.instance);
    }

    @Test
    public void audioFocusPausesDucksAndResumes() throws Exception {
        play(0, song("ek"));
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
            .getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener();
        // Ducking lowers the volume to 0.25 and keeps playing; a transient loss pauses; a gain
        // resumes at full volume.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.25f, shadowOf(mp()).getLeftVolume(), 0f);
        assertTrue(mp().isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(mp().isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(mp().isPlaying());
        assertEquals(1f, shadowOf(mp()).getRightVolume(), 0f);
        // permanent loss, or a transient one while paused, doesn't resume on gain
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(mp().isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(mp().isPlaying());
    }

    @Test
    public void tickerReportsProgressOnlyWhilePlaying() throws Exception {
        play(0, song("ek"));
        heard.clear();
        // The ticker reports every 500 ms of clock time, so one second gives exactly two progress
        // events.
        idle(1000);
        assertEquals(Arrays.asList("progress 500/10000", "progress 1000/10000"), heard);
        start(cmd(PlayerService.CMD_PAUSE));
        heard.clear();
        idle(1000);
        // While paused, the ticker reports nothing.
        assertTrue(heard.isEmpty());
    }

    @Test
    public void stateJsonSnapshotsPlayer() throws Exception {
        play(1, song("ek"), song("do"));
        idle(2000);
        JSONObject st = new JSONObject(PlayerService.stateJson());
        assertTrue(st.getBoolean("has"));
        assertEquals(1, st.getInt("index"));
        assertTrue(st.getBoolean("playing"));
        // After 2000 ms of clock from the start of index 1, the snapshot holds position 2000 and
        // duration SONG_MS.
        assertEquals(2000, st.getInt("pos"));
        assertEquals(SONG_MS, st.getInt("dur"));
        assertEquals("do", st.getJSONArray("queue").getJSONObject(1).getString("title"));
    }

    // ---------- rules and error paths ----------

    @Test
    public void shuffleNeverPicksCurrentAndRepeatWinsAtEnd() throws Exception {
        // Three songs and shuffle on; alternating next and prev 20 times must land on a different
        // index every time.
        String[] songs = { song("ek"), song("do"), song("teen") };
        start(queue(0, songs).putExtra(PlayerService.EXTRA_SHUFFLE, true));
        for (int i = 0; i < 20; i++) {
            int was = PlayerService.index;
            start(cmd(i % 2 == 0 ? PlayerService.CMD_NEXT : PlayerService.CMD_PREV));
            assertNotEquals(was, PlayerService.index);
        }
        start(queue(2, songs).putExtra(PlayerService.EXTRA_REPEAT, true));   // shuffle stays on
        idle(SONG_MS);
        // With repeat on, the end of the last song plays index 2 again instead of stopping.
        assertEquals(2, PlayerService.index);
        assertTrue(mp().isPlaying());
    }

    @Test
    public void skipDuringRetryDelayCancelsRetry() throws Exception {
        play(0, song("missing"), song("do"));
        // At 300 ms the first retry, due at 600 ms, is still pending when next is sent.
        idle(300);
        start(cmd(PlayerService.CMD_NEXT));
        idle(2000);
        assertEquals(1, PlayerService.index);
        assertTrue(mp().isPlaying());
        // The skip cancels that retry, so no error is ever reported for the missing song.
        assertFalse(heard.contains("error"));
    }

    @Test
    public void cachedFileIsReusedAndShortBodyIsAnError() throws Exception {
        String url = serve("/song", new byte[100]);
        File cached = cacheFile(url);
        cached.getParentFile().mkdirs();
        // A 20000-byte cache file with a fresh timestamp is taken as complete, so playback starts
        // without any request.
        sparse(cached, 20000, System.currentTimeMillis());
        play(0, "{\"url\":\"" + url + "\"}");
        settle(300);
        assertEquals(0, requests);
        assertTrue(mp().isPlaying());

        cached.delete();
        play(0, "{\"url\":\"" + url + "\"}");
        settle(2000);
        // With the cache file gone, the 100-byte body is fetched three times, once for the load
        // and once for each retry, and then reported as an error with neither the cache file nor a
        // .part left.
        assertEquals(3, requests);
        assertTrue(heard.contains("error"));
        assertFalse(cached.exists());
        assertFalse(new File(cached + ".part").exists());
    }

    @Test
    public void cacheTrimDeletesOldestButNeverNewOrPartFiles() throws Exception {
        String url = serve("/naya", new byte[30000]);
        File cache = new File(app.getCacheDir(), "miss_stream");
        cache.mkdirs();
        long later = System.currentTimeMillis() + 3600000;   // all older files look newer than the download
        // Sizes are 25 MiB for the part file, 20 MiB for old and 10 MiB for newer; with these,
        // only the oldest finished file, purana, is deleted, while the newest download is kept.
        File part = sparse(new File(cache, "aadha.m4a.part"), 25 << 20, later);
        File old = sparse(new File(cache, "purana.m4a"), 20 << 20, later + 1000);
        File newer = sparse(new File(cache, "naya-sa.m4a"), 10 << 20, later + 2000);
        play(0, "{\"url\":\"" + url + "\"}");
        settle(500);
        assertTrue(cacheFile(url).exists());
        assertTrue(part.exists());
        assertFalse(old.exists());
        assertTrue(newer.exists());
    }

    @Test
    public void lateResultsForALeftSongAreDropped() throws Exception {
        start(new Intent(app, PlayerService.class));
        recordSession();
        // Both the song and its cover are served with the half-second delay, so their results
        // arrive after the skip below.
        play(0, "{\"url\":\"" + serve("/slow-song", new byte[30000]) + "\",\"cover\":\""
            + serve("/slow-cover", png(10, 10)) + "\"}", song("do"));
        // Skips before either download finishes.
        start(cmd(PlayerService.CMD_NEXT));
        settle(1500);
        assertEquals(1, PlayerService.index);
        assertEquals(DataSource.toDataSource(dir.getRoot() + "/do.mp3"), shadowOf(mp()).getDataSource());
        // The late cover of song 0 must not reach song 1's metadata.
        assertNull(((MediaMetadata) published.get("setMetadata")).getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART));
        assertNotNull(notification().getLargeIcon());   // the app icon, without a cover
    }

    @Test
    public void badStartsLoadNothingOrStopService() throws Exception {
        // Index 5 is outside a two-song queue: nothing is loaded, the index stays -1 and the
        // notification keeps its default title.
        play(5, song("ek"), song("do"));
        assertNull(mp());
        assertEquals(-1, PlayerService.index);
        assertEquals("Miss Music", title(notification()));
        start(cmd(PlayerService.CMD_STOP));

        // A toggle with no queue leaves the service nothing to do, so it stops itself.
        start(action(PlayerService.ACTION_TOGGLE));
        assertNull(PlayerService.instance);

        PlayerService s = start(new Intent(app, PlayerService.class));
        // A null Intent, as on a restart, returns START_NOT_STICKY and stops the service.
        assertEquals(android.app.Service.START_NOT_STICKY, s.onStartCommand(null, 0, 9));
        assertTrue(shadowOf(s).isStoppedBySelf());
    }
}
