/*
 * The host's part of Android, for the start (RunApp) and the tests: it delivers each Intent the app
 * starts to one PlayerService as Android would, destroys the service once it stops itself, and
 * gives every data source that exists as a file a fixed duration through ShadowMediaPlayer (a
 * missing file then fails in setDataSource, as on a device). Like a launcher it registers the
 * app's icon with the package manager. PlayerService's statics are reset after each test.
 */
package com.ralrorio.missmusic;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public abstract class Host {
    static final int SONG_MS = 10000;

    ServiceController<PlayerService> service;
    private int startId = 0;

    @Before
    public void installApp() {
        // Launcher ka kaam: app ka icon package manager me
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(),
            app.getDrawable(app.getApplicationInfo().icon));
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override public ShadowMediaPlayer.MediaInfo get(DataSource ds) {
                return new File(pathOf(ds)).isFile() ? new ShadowMediaPlayer.MediaInfo(SONG_MS, 0) : null;
            }
        });
    }

    @After
    public void resetPlayer() {
        if (service != null) service.destroy();
        PlayerService.queue.clear();
        PlayerService.index = -1;
        PlayerService.shuffle = PlayerService.repeat = PlayerService.playingNow = false;
        PlayerService.queueJson = "[]";
        PlayerService.listener = null;
    }

    static String pathOf(DataSource ds) { return (String) field(ds, DataSource.class, "dataSource"); }

    static Object field(Object o, Class<?> c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    /** What a TextView of the screen shows. */
    static String text(MainActivity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    /** Hands one Intent to the service, creating it first if it isn't running. */
    PlayerService start(Intent intent) {
        if (service == null) service = Robolectric.buildService(PlayerService.class, intent).create();
        service.withIntent(intent).startCommand(0, ++startId);
        PlayerService s = service.get();
        stopIfStopped();
        return s;
    }

    /** Delivers every Intent the app has started since the last call. */
    void deliver() {
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) start(i);
    }

    /** Runs the main looper for ms of clock time, then delivers what the app started. */
    void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
        stopIfStopped();
        deliver();
    }

    private void stopIfStopped() {
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
    }
}
