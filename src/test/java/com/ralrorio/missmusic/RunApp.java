/*
 * The app's start here: mvn test -Dtest=RunApp -Dqueue=songs.json
 * Launches the real MainActivity with the queue file's JSON array as its EXTRA_QUEUE, does the
 * host's part (Host), and runs the main looper until the queue ends, the service stops, nothing
 * has played for 3 s, or 10 minutes of player clock. Playing time runs fast; while nothing plays
 * (downloads, retries) the clock follows real time. Prints a line each time the screen or the
 * notification changes, then PlayerService.stateJson().
 */
package com.ralrorio.missmusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.SeekBar;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RunApp extends Host {

    @Test
    public void run() throws Exception {
        String queue = new String(Files.readAllBytes(Paths.get(System.getProperty("queue", "songs.json"))), "UTF-8");
        Context app = RuntimeEnvironment.getApplication();
        MainActivity screen = Robolectric.buildActivity(MainActivity.class,
            new Intent(app, MainActivity.class).putExtra(PlayerService.EXTRA_QUEUE, queue)).setup().get();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        deliver();
        String last = "";
        int quietMs = 0;
        for (int clock = 0; clock < 600000 && service != null && quietMs <= 3000; clock += 100) {
            String line = show(screen) + "  || notification: " + show(shadowOf(nm).getNotification(7002));
            if (!line.equals(last)) System.out.println(line);
            last = line;
            if (text(screen, R.id.status).equals("Queue khatam")) break;
            if (PlayerService.playingNow) quietMs = 0;
            else { quietMs += 100; Thread.sleep(100); }
            idle(100);
        }
        System.out.println("stateJson: " + PlayerService.stateJson());
    }

    private static String show(MainActivity a) {
        SeekBar seek = a.findViewById(R.id.seek);
        return "screen: " + text(a, R.id.title) + " / " + text(a, R.id.artist) + " | "
            + text(a, R.id.status) + " | [" + text(a, R.id.toggle) + "] "
            + seek.getProgress() / 1000 + "s/" + seek.getMax() / 1000 + "s";
    }

    private static String show(Notification n) {
        if (n == null) return "none";
        return n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
            + n.extras.getCharSequence(Notification.EXTRA_TEXT)
            + ((n.flags & Notification.FLAG_ONGOING_EVENT) != 0 ? " (ongoing)" : "");
    }
}
