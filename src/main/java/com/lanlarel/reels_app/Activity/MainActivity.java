/*
 * Sets up the toolbar as the action bar, registers with the event bus, and on first creation fills
 * frameLayout_main with a fragment chosen by the "id" extra. The options menu swaps in
 * ReferenceCodeFragment on the back stack. A FullscreenEvent from a fragment hides the toolbar and
 * records the state, which decides whether back leaves fullscreen or navigates; the bus
 * registration is undone in onDestroy.
 */
package com.lanlarel.reels_app.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.MaterialToolbar;
import com.lanlarel.reels_app.R;
import com.lanlarel.reels_app.Util.BusProvider;
import com.lanlarel.reels_app.Util.FullscreenEvent;
import com.lanlarel.reels_app.Util.PlayEvent;

import app.reels.fragment.ReelFragment;
import app.reels.fragment.ReferenceCodeFragment;
import app.reels.fragment.StatusDetailFragment;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import org.greenrobot.eventbus.Subscribe;

/**
 * The launcher. Its toolbar sits over frameLayout_main, where the fragments are shown: the reels
 * feed, or one status when started with the "id", "type" and "status_type" extras.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * The support action bar. Fragments set its title; it is hidden while the player is
     * fullscreen.
     */
    public static MaterialToolbar toolbar;
    /**
     * Set by onFullscreen and cleared by onBackPressed; it is not saved, so a recreated activity
     * starts out not fullscreen.
     */
    private boolean fullscreen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The static field is reassigned on each creation, so it refers to the newest activity's
        // toolbar.
        toolbar = findViewById(R.id.toolbar_main);
        toolbar.setTitle(getResources().getString(R.string.app_name));
        setSupportActionBar(toolbar);

        // Registered here and unregistered in onDestroy, so events reach this activity for its
        // whole life.
        BusProvider.getInstance().register(this);

        // After recreation the fragment manager restores the shown fragment itself; replacing
        // again would drop that restored fragment's state.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            String id = intent.getStringExtra("id");
            Fragment fragment;
            // A non-null "id" selects the status detail; "type" and "status_type" are passed on
            // even when absent (null), and position defaults to 0.
            if (id != null) {
                fragment = new StatusDetailFragment();
                Bundle args = new Bundle();
                args.putString("id", id);
                args.putString("type", intent.getStringExtra("type"));
                args.putString("status_type", intent.getStringExtra("status_type"));
                args.putInt("position", intent.getIntExtra("position", 0));
                fragment.setArguments(args);
            } else {
                fragment = new ReelFragment();
            }
            // Not added to the back stack, so back from this first fragment finishes the activity.
            getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout_main, fragment).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The reference_code string serves as both tag and back-stack name, so back returns to the
        // fragment shown before it.
        if (item.getItemId() == R.id.action_reference_code_main) {
            String tag = getResources().getString(R.string.reference_code);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frameLayout_main, new ReferenceCodeFragment(), tag)
                    .addToBackStack(tag)
                    .commit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Subscribe
    public void onFullscreen(FullscreenEvent event) {
        fullscreen = event.isFullscreen();
        toolbar.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
    }

    /**
     * While the player is fullscreen, back leaves fullscreen (PlayEvent tells the detail screen to
     * restore the normal size and stop) instead of going back.
     */
    @Override
    public void onBackPressed() {
        // Restores the toolbar, portrait orientation and the window flag here, so the screen is
        // normal even before the detail screen handles the posted event.
        if (fullscreen) {
            fullscreen = false;
            toolbar.setVisibility(View.VISIBLE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            BusProvider.getInstance().post(new PlayEvent());
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so no event is delivered to a destroyed activity.
        BusProvider.getInstance().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
