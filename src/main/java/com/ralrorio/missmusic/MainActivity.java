/*
 * The app's one screen, opened from the launcher and from the player notification. It shows the
 * current song, the playing state, progress and errors that PlayerService reports through its
 * Listener, and its buttons and seek bar send the service's commands. Launched with a queue in its
 * Intent (the PlayerService EXTRA_ keys), it starts that queue playing.
 */
package com.ralrorio.missmusic;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONObject;

/** MissMusic ki main screen — gaana, state aur controls. */
public class MainActivity extends Activity implements PlayerService.Listener {

    private TextView titleView;
    private TextView artistView;
    private TextView statusView;
    private SeekBar seek;
    private Button toggleButton;
    /** User seek bar kheench raha ho to progress update use na hilaye. */
    private boolean dragging = false;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_main);
        titleView = findViewById(R.id.title);
        artistView = findViewById(R.id.artist);
        statusView = findViewById(R.id.status);
        seek = findViewById(R.id.seek);
        toggleButton = findViewById(R.id.toggle);

        bindCommand(R.id.prev, PlayerService.CMD_PREV);
        bindCommand(R.id.toggle, PlayerService.CMD_TOGGLE);
        bindCommand(R.id.next, PlayerService.CMD_NEXT);
        bindCommand(R.id.stop, PlayerService.CMD_STOP);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {}
            @Override public void onStartTrackingTouch(SeekBar bar) { dragging = true; }
            @Override public void onStopTrackingTouch(SeekBar bar) {
                // chhodte hi wahin seek karo (ms me)
                dragging = false;
                startService(command(PlayerService.CMD_SEEK)
                    .putExtra(PlayerService.EXTRA_POS, bar.getProgress()));
            }
        });

        // Android 13+ pe notification dikhane ke liye permission chahiye
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, 1);
        }

        // Queue ke saath khula to wahi queue bajao; index/shuffle/repeat jo diye ho saath jaate
        // hain. Rotation pe dobara shuru nahi karte.
        Intent launch = getIntent();
        if (saved == null && launch != null && launch.hasExtra(PlayerService.EXTRA_QUEUE)) {
            startService(new Intent(this, PlayerService.class).putExtras(launch)
                .putExtra(PlayerService.CMD, PlayerService.CMD_PLAY_QUEUE));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        PlayerService.listener = this;
        // Service ki abhi ki state se screen bharo.
        try {
            JSONObject st = new JSONObject(PlayerService.stateJson());
            onTrack(st.optInt("index", -1));
            onPlaying(st.optBoolean("playing"));
            onProgress(st.optInt("pos"), st.optInt("dur"));
        } catch (Exception ignored) {}
    }

    @Override
    protected void onPause() {
        if (PlayerService.listener == this) PlayerService.listener = null;
        super.onPause();
    }

    private Intent command(String cmd) {
        return new Intent(this, PlayerService.class).putExtra(PlayerService.CMD, cmd);
    }

    private void bindCommand(int id, final String cmd) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { startService(command(cmd)); }
        });
    }

    // ---------- PlayerService.Listener ----------

    @Override
    public void onTrack(int index) {
        PlayerService.Song s = index >= 0 && index < PlayerService.queue.size()
            ? PlayerService.queue.get(index) : null;
        titleView.setText(s != null && s.title.length() > 0 ? s.title : "Miss Music");
        artistView.setText(s != null ? s.artist : "");
    }

    @Override
    public void onPlaying(boolean playing) {
        toggleButton.setText(playing ? "Roko" : "Bajao");
        statusView.setText(playing ? "Baj raha hai" : "Ruka hua");
    }

    @Override
    public void onProgress(int posMs, int durMs) {
        seek.setMax(durMs);
        if (!dragging) seek.setProgress(posMs);
    }

    @Override
    public void onError(String msg) { statusView.setText(msg); }

    @Override
    public void onEnded() { statusView.setText("Queue khatam"); }
}
