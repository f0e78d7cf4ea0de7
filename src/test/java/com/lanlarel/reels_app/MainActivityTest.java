/*
 * Starts MainActivity under Robolectric and checks its first screen. The action bar must be set
 * and the static toolbar must be shown with the app name as its title. The main frame must hold a
 * ReelFragment, and the reels list must end up with a ten-row adapter.
 */
package com.lanlarel.reels_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.lanlarel.reels_app.Activity.MainActivity;

import app.reels.fragment.ReelFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends TestSupport {

    @Test
    public void startShowsToolbarAndReelFeed() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getSupportActionBar() != null && MainActivity.toolbar.isShown());
        assertEquals(string(R.string.app_name), MainActivity.toolbar.getTitle());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout_main) instanceof ReelFragment);
        RecyclerView reels = activity.findViewById(R.id.rvReels);
        // The adapter is set only once the feed reply arrives, not during setup, so the test waits
        // for it rather than asserting straight away.
        waitFor(() -> reels.getAdapter() != null && reels.getAdapter().getItemCount() == 10);
    }
}
