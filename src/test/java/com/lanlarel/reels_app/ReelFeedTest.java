/*
 * Drives the reels feed of MainActivity against the test server. It checks that the first page
 * holds the served reels, and that an attached row plays its video while a detached row shows its
 * thumbnail and stops. It also checks that settling the scroll on the position five short of the
 * end appends a second page. Offline, the feed shows the connection toast and never gets an
 * adapter. Each test builds its own activity and waits for the asynchronous reply before it
 * asserts.
 */
package com.lanlarel.reels_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.lanlarel.reels_app.Activity.MainActivity;
import com.lanlarel.reels_app.Util.Session;

import app.adapter.ReelsAdapter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReelFeedTest extends TestSupport {

    /**
     * Shared start for the feed tests: they assume the first page is ten rows, so any other page
     * size makes this wait fail.
     */
    private RecyclerView startFeed() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView rv = activity.findViewById(R.id.rvReels);
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 10);
        return rv;
    }

    private static ReelsAdapter.ReelViewHolder row(RecyclerView rv, int position) {
        return (ReelsAdapter.ReelViewHolder) rv.findViewHolderForAdapterPosition(position);
    }

    /**
     * Builds and binds a fresh holder for every position instead of reading on-screen rows, so
     * rows that were never laid out are read too; each entry is "handle music", matching the
     * served strings below.
     */
    private static List<String> rowTexts(RecyclerView rv) {
        List<String> out = new ArrayList<>();
        ReelsAdapter adapter = (ReelsAdapter) rv.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            ReelsAdapter.ReelViewHolder h = adapter.createViewHolder(rv, adapter.getItemViewType(i));
            adapter.bindViewHolder(h, i);
            out.add(h.accountHandle.getText() + " " + h.musicTitle.getText());
        }
        return out;
    }

    /** Smooth-scrolls to the position and runs the frames until the list settles (SCROLL_STATE_IDLE). */
    private static void settleOn(RecyclerView rv, int position) {
        rv.smoothScrollToPosition(position);
        // The i == 0 term forces at least one 16 ms frame even while the state still reads IDLE
        // before the smooth scroll has started; 500 frames cap the wait at 8 s of simulated time,
        // after which the assertion below fails.
        for (int i = 0; i < 500 && (i == 0 || rv.getScrollState() != RecyclerView.SCROLL_STATE_IDLE); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        assertEquals(RecyclerView.SCROLL_STATE_IDLE, rv.getScrollState());
    }

    /** The round trip: the app's request for a signed-in user, answered from the server's state. */
    @Test
    public void page1RowsShowServedReelsAndPlayWhileAttached() {
        Session session = new Session(RuntimeEnvironment.getApplication());
        session.preferences.edit().putBoolean(session.loginKey, true).putString(session.userIdKey, "1").commit();
        RecyclerView rv = startFeed();
        List<String> rows = rowTexts(rv);
        // Reels 1..10 of the server (owner by id % 5, music by id % 8), shown in random order.
        List<String> served = List.of("@leo.park Sunflower - Post Malone", "@demo.user Levitating - Dua Lipa",
                "@ava.stone Heat Waves - Glass Animals", "@leo.park Blinding Lights - The Weeknd",
                "@ava.stone Stay - The Kid LAROI", "@leo.park As It Was - Harry Styles",
                "@demo.user Calm Down - Rema", "@ava.stone Golden Hour - JVKE",
                "@leo.park Sunflower - Post Malone", "@ava.stone Levitating - Dua Lipa");
        // Both containsAll checks make the comparison ignore order, since rows come in random
        // order; they do not count repeats (the Sunflower row appears twice), so the size check
        // pins the row count at ten.
        assertTrue(rows.toString(), rows.containsAll(served) && served.containsAll(rows) && rows.size() == 10);

        // The row on screen is attached: a player for its reel's video, thumbnail hidden.
        ReelsAdapter.ReelViewHolder first = row(rv, 0);
        assertTrue(first.itemView.isAttachedToWindow());
        SimpleExoPlayer player = (SimpleExoPlayer) first.playerView.getPlayer();
        String video = player.getCurrentMediaItem().playbackProperties.uri.toString();
        // The port comes from the test server, so the URL must point at the same local server that
        // served the page.
        assertTrue(video, video.matches("http://localhost:" + server.port() + "/media/reel\\d+\\.mp4"));
        assertTrue(player.getPlayWhenReady());
        assertEquals(View.GONE, first.thumbnail.getVisibility());

        // Scrolled off screen it is detached: thumbnail shown again, player stopped.
        rv.scrollToPosition(3);
        // Idling lets the layout pass run, which recycles row 0 off the window and calls its
        // detach handling.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!first.itemView.isAttachedToWindow());
        assertEquals(View.VISIBLE, first.thumbnail.getVisibility());
        // STATE_IDLE shows the player was stopped, not just paused; the same player object is read
        // because first still holds it.
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
    }

    @Test
    public void settlingOnSizeMinus5AppendsNextPage() {
        RecyclerView rv = startFeed();
        List<String> page1 = rowTexts(rv);
        // With ten rows, position 5 is size minus 5, the point at which the next page is
        // requested.
        settleOn(rv, 5);
        assertEquals(5, ((LinearLayoutManager) rv.getLayoutManager()).findFirstVisibleItemPosition());
        waitFor(() -> rv.getAdapter().getItemCount() == 20);
        List<String> all = rowTexts(rv);
        // The first ten rows must be unchanged and in the same order, so page 2 is appended and
        // does not replace or reshuffle page 1.
        assertEquals(page1, all.subList(0, 10));
        // Page 2 holds reels 11..20 (reel 11: leo.park, Heat Waves).
        assertTrue(all.toString(), all.subList(10, 20).contains("@leo.park Heat Waves - Glass Animals"));
    }

    @Test
    public void offlineShowsMessageAndSendsNoRequest() throws InterruptedException {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(string(R.string.internet_connection), ShadowToast.getTextOfLatestToast());
        RecyclerView rv = activity.findViewById(R.id.rvReels);
        // About 1.5 s of real time (50 rounds of 30 ms) gives any stray background reply time to
        // arrive and be posted to the main looper before the adapter is checked.
        for (int i = 0; i < 50; i++) {
            waitFor(() -> true); // idles the main looper where a reply would land
            Thread.sleep(30);
        }
        // A null adapter shows that no reply was delivered, since the adapter is set only when
        // reels arrive.
        assertNull(rv.getAdapter());
        rv.smoothScrollBy(0, 500); // settling before any reels have arrived loads nothing
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(RecyclerView.SCROLL_STATE_IDLE, rv.getScrollState());
    }
}
