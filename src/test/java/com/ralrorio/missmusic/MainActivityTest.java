/*
 * Drives MainActivity under Robolectric against the PlayerService that Host runs. A launch Intent
 * carrying a queue must produce a play-queue command and a screen that follows the song to the
 * queue's end. Each button and the seek bar must send its own command. A screen opened over an
 * already playing service must fill itself from the service's state, and must register itself as
 * listener and then drop that registration on pause.
 */
package com.ralrorio.missmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.SeekBar;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends Host {
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Creates two empty files in the temporary folder, so Host's media provider gives each a
     * duration of SONG_MS, and returns them as a JSON queue; the second song has no artist field.
     */
    String queue() throws Exception {
        File a = dir.newFile("ek.mp3"), b = dir.newFile("do.mp3");
        return "[{\"file\":\"" + a + "\",\"title\":\"Ek\",\"artist\":\"Miss\"},{\"file\":\"" + b + "\",\"title\":\"Do\"}]";
    }

    @Test
    public void launchWithQueuePlaysItAndShowsSong() throws Exception {
        // setup() runs onCreate and onResume, so the play-queue command is already queued by the
        // time the next line reads it.
        MainActivity a = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
            .putExtra(PlayerService.EXTRA_QUEUE, queue()).putExtra(PlayerService.EXTRA_INDEX, 1)).setup().get();
        // peek rather than get, so the Intent stays in the started-service list for deliver() to
        // hand to the service.
        Intent sent = shadowOf(app).peekNextStartedService();
        assertEquals(PlayerService.CMD_PLAY_QUEUE, sent.getStringExtra(PlayerService.CMD));
        assertEquals(1, sent.getIntExtra(PlayerService.EXTRA_INDEX, 0));
        deliver();
        assertEquals("Do", text(a, R.id.title));
        assertEquals("Roko", text(a, R.id.toggle));
        assertEquals("Baj raha hai", text(a, R.id.status));
        // Index 1 is the last song, so after its 10000 ms the queue ends and onEnded changes the
        // status text.
        idle(SONG_MS);
        assertEquals("Queue khatam", text(a, R.id.status));
        assertEquals("Bajao", text(a, R.id.toggle));
    }

    @Test
    public void buttonsAndSeekBarSendCommands() throws Exception {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        // The Intent has no EXTRA_QUEUE, so onCreate starts nothing.
        assertNull(shadowOf(app).getNextStartedService());
        int[] ids = { R.id.prev, R.id.toggle, R.id.next, R.id.stop };
        String[] cmds = { PlayerService.CMD_PREV, PlayerService.CMD_TOGGLE, PlayerService.CMD_NEXT, PlayerService.CMD_STOP };
        for (int i = 0; i < ids.length; i++) {
            a.findViewById(ids[i]).performClick();
            assertEquals(cmds[i], shadowOf(app).getNextStartedService().getStringExtra(PlayerService.CMD));
        }
        SeekBar seek = a.findViewById(R.id.seek);
        seek.setMax(SONG_MS);
        seek.setProgress(2500);
        // setProgress alone sends nothing; the release callback is what sends CMD_SEEK with the
        // bar's current progress, here 2500 ms.
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(PlayerService.CMD_SEEK, sent.getStringExtra(PlayerService.CMD));
        assertEquals(2500, sent.getIntExtra(PlayerService.EXTRA_POS, 0));
    }

    @Test
    public void resumeFillsFromPlayerStateAndListenerUpdatesScreen() throws Exception {
        start(new Intent(app, PlayerService.class).putExtra(PlayerService.CMD, PlayerService.CMD_PLAY_QUEUE)
            .putExtra(PlayerService.EXTRA_QUEUE, queue()));
        // Three seconds of player clock, so the screen opened next must show a position of 3000.
        idle(3000);
        // No queue in the Intent, so everything the screen shows comes from onResume reading
        // stateJson.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        assertSame(a, PlayerService.listener);
        assertEquals("Ek", text(a, R.id.title));
        assertEquals("Miss", text(a, R.id.artist));
        assertEquals("Roko", text(a, R.id.toggle));
        SeekBar seek = a.findViewById(R.id.seek);
        assertEquals(SONG_MS, seek.getMax());
        assertEquals(3000, seek.getProgress());
        a.onError("Gaana nahi baj paya");
        assertEquals("Gaana nahi baj paya", text(a, R.id.status));
        // pause clears the listener only because it is still this activity.
        c.pause();
        assertNull(PlayerService.listener);
    }
}
