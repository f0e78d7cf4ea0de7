/*
 * Creates an ExoPlayer in onCreate, attaches it to the player view and starts the URL at once when
 * one is given. onStop only pauses it, and onDestroy detaches and releases it, so one player
 * serves the activity from creation to destruction.
 */
package com.lanlarel.reels_app.Activity;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.lanlarel.reels_app.R;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * Plays the video named by the "Video_url" extra (a stream URL or file://PATH).
 */
public class VideoPlayer extends AppCompatActivity {

    private SimpleExoPlayer player;
    private PlayerView playerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        String url = getIntent().getStringExtra("Video_url");
        playerView = findViewById(R.id.playerView_video_player);
        player = new SimpleExoPlayer.Builder(this).build();
        playerView.setPlayer(player);
        // Without the extra the player is left empty and idle.
        if (url != null) {
            player.setMediaItem(MediaItem.fromUri(url));
            player.prepare();
            player.setPlayWhenReady(true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only pauses, keeping the position; nothing here resumes playback when the screen
        // returns.
        player.setPlayWhenReady(false);
    }

    @Override
    protected void onDestroy() {
        // The view is detached first so it holds no reference to the released player.
        playerView.setPlayer(null);
        player.release();
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
