/*
 * Exercises RelatedStatusFragment in the main frame of a live MainActivity, plus the portrait
 * strip inside StatusDetailFragment. Each test gets a new activity in setUp and has this class
 * registered on the event bus, so posted FavoriteRequest objects land in favs. Fragments are shown
 * by replacing the main frame with arguments given as key/value pairs. Pages arrive asynchronously
 * and are awaited, while timers are advanced by idling the main looper for set times. The tests
 * cover paging and the end marker, empty and failed loads, row clicks, bus updates to rows, heart
 * toggles, drawing order and toolbar search.
 */
package com.lanlarel.reels_app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.*;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.*;
import android.view.View;
import android.widget.*;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lanlarel.reels_app.Activity.*;
import com.lanlarel.reels_app.Util.*;

import app.adapter.PortraitHomeAdapter;
import app.model.FeedItem;
import app.reels.fragment.*;

import java.util.concurrent.TimeUnit;
import java.util.*;

import org.greenrobot.eventbus.Subscribe;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Related statuses list and the list adapters. */
@RunWith(RobolectricTestRunner.class)
public class RelatedStatusTest extends TestSupport {
    private ActivityController<MainActivity> ctl;
    private MainActivity act;
    private final List<FavoriteRequest> favs = new ArrayList<>();

    @Before
    public void setUp() {
        // loginRequested is static and survives between tests, so it is reset before each one for
        // the login checks to mean anything.
        Session.loginRequested = false;
        BusProvider.getInstance().register(this);
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        act = ctl.get();
    }

    @After
    public void tearDown() {
        BusProvider.getInstance().unregister(this);
        // Pausing, stopping and destroying the activity ends its lifecycle so its fragments and
        // bus subscriptions do not carry into the next test.
        ctl.pause().stop().destroy();
    }

    @Subscribe
    public void onFav(FavoriteRequest r) {
        favs.add(r);
    }

    private void signIn(String id) {
        // Writes the session by its literal preference keys rather than through the Session key
        // fields.
        new Session(act).preferences.edit().putBoolean("is_login", true).putString("user_id", id).commit();
    }

    private void offline() {
        shadowOf((ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private Fragment top() {
        return act.getSupportFragmentManager().findFragmentById(R.id.frameLayout_main);
    }

    private void show(Fragment f, String... kv) {
        Bundle b = new Bundle();
        // kv must alternate key and value; an odd count throws ArrayIndexOutOfBoundsException when
        // reading the last value.
        for (int i = 0; i < kv.length; i += 2) b.putString(kv[i], kv[i + 1]);
        f.setArguments(b);
        act.getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout_main, f).commit();
        // Idling with zero time runs the pending commit so the new fragment is in place when the
        // caller reads top().
        idle(0);
    }

    /** With the arguments StatusDetailFragment's related button passes for status 1 (category 1). */
    private RecyclerView open(String catId) {
        show(new RelatedStatusFragment(), "type", "related", "post_id", "1", "cat_id", catId, "typeLayout", "Portrait");
        return top().getView().findViewById(R.id.recyclerView_portrait_fragment);
    }

    private void search(String q) {
        ((SearchView) MainActivity.toolbar.getMenu().findItem(R.id.ic_searchView).getActionView()).setQuery(q, true);
        idle(0);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    private RecyclerView loaded() {
        RecyclerView rv = open("1");
        waitFor(() -> count(rv) == 10);
        return rv;
    }

    private static int count(RecyclerView rv) {
        // -1 means no adapter yet, which keeps "not loaded" apart from an empty list of 0 rows.
        return rv.getAdapter() == null ? -1 : rv.getAdapter().getItemCount();
    }

    private static View row(RecyclerView rv, int i) {
        // Scrolling first makes the position laid out, because findViewHolderForAdapterPosition
        // returns null for rows off screen.
        rv.scrollToPosition(i);
        waitFor(() -> rv.findViewHolderForAdapterPosition(i) != null);
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    private static int res(View v, int id) {
        // getCreatedFromResId gives the resource id the ImageView's drawable was made from, so
        // icons are compared by resource rather than by pixels.
        return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void pagesFillRowsThenEndMarkerStopsRequests() {
        RecyclerView rv = loaded();
        View gif = row(rv, 0);
        assertEquals("Love Portrait GIF 1", ((TextView) gif.findViewById(R.id.textView_title_home_adapter)).getText());
        assertEquals("Love", ((TextView) gif.findViewById(R.id.textView_subtitle_home_adapter)).getText());
        assertEquals(R.drawable.gif_ic, res(gif, R.id.imageView_type_home_adapter));
        assertEquals(R.drawable.ic_fav, res(gif, R.id.imageView_fav_home_adapter)); // user "0": no favourites
        assertEquals(R.drawable.video_ic, res(row(rv, 2), R.id.imageView_type_home_adapter));
        View quote = row(rv, 1);
        TextView qt = quote.findViewById(R.id.textView_relQuotes_adapter);
        assertEquals("Love is the bridge between two hearts", qt.getText());
        // A different object from the default typeface shows the quote row sets its own font.
        assertNotSame(Typeface.DEFAULT, qt.getTypeface());
        assertEquals(Color.parseColor("#009688"),
                ((ColorDrawable) quote.findViewById(R.id.rel_relQuotes_adapter).getBackground()).getColor());

        rv.scrollToPosition(9);
        // 900 ms after reaching the last row the count must still be 10; by 1100 ms the next page
        // has been requested.
        idle(900);
        assertEquals(10, count(rv)); // load-more waits a second
        idle(200);
        waitFor(() -> count(rv) == 11); // Portrait only: 11 related
        rv.scrollToPosition(10);
        idle(1000);
        waitFor(() -> count(rv) == 12);
        // Row 11 is the end-of-list row added after the eleventh related status, making 12 rows in
        // all.
        assertNotNull(row(rv, 11).findViewById(R.id.textView_end_of_list_row));

        offline(); // a request now would toast
        ShadowToast.reset();
        // Scrolling back a little and then to the end again triggers the end-of-list check again,
        // this time while offline.
        rv.scrollBy(0, -50);
        rv.scrollToPosition(11);
        idle(2000);
        // Offline, any request would raise the connection toast, so no toast shows that the end
        // marker stopped further requests.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyFirstPageAndFailuresAreShown() throws Exception {
        // Category 9 gives an empty first page, which must show the fragment's message text.
        open("9");
        waitFor(() -> act.findViewById(R.id.textView_portrait_fragment).getVisibility() == View.VISIBLE);

        // Signed in as user 3, the first load must end in the session alert.
        signIn("3");
        open("1");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        ApiConstants.BASE_URL = "http://localhost:1/"; // nothing listens
        open("1");
        waitForToast(string(R.string.failed_try_again));
        holdFailures();
        open("1");
        View bar = top().getView().findViewById(R.id.progressbar_portrait_fragment);
        // Replacing the list before the held failure is released tests that the late failure is
        // handled without the fragment on screen; its progress bar still ends GONE.
        show(new ReelFragment()); // the list is left before its failure lands
        release.countDown();
        waitFor(() -> bar.getVisibility() == View.GONE);

        offline();
        open("1");
        waitForToast(string(R.string.internet_connection));
    }

    @Test
    public void rowOpensDetailAndBackReturns() {
        RecyclerView rv = loaded();
        row(rv, 3).performClick();
        idle(0);
        assertTrue(top() instanceof StatusDetailFragment);
        // Row 3 is status 5, an image, so the detail gets id 5 and type image.
        assertEquals("5 image", top().getArguments().getString("id") + " " + top().getArguments().getString("status_type"));
        act.onBackPressed();
        idle(0);
        // Back returns to the related list, so opening the detail must have kept the list on the
        // back stack.
        assertTrue(top() instanceof RelatedStatusFragment);
    }

    /** The top detail's related strip, once it has loaded. */
    private RecyclerView detailStrip() {
        RecyclerView strip = top().getView().findViewById(R.id.recyclerView_scd_fragment);
        waitFor(() -> strip.getAdapter() instanceof PortraitHomeAdapter);
        return strip;
    }

    /** The screen drawn in the main frame is the top screen's alone: nothing beneath shows through. */
    private void assertOnlyTopDrawn() {
        View frame = act.findViewById(R.id.frameLayout_main), own = top().getView();
        // Two same-size bitmaps: one from drawing the whole frame and one from drawing only the
        // top fragment's view.
        Bitmap all = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
        Bitmap alone = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
        frame.draw(new Canvas(all));
        own.draw(new Canvas(alone));
        // The bitmaps match only if nothing else in the frame adds pixels, so a screen left
        // visible underneath would fail this.
        assertTrue(all.sameAs(alone));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screensAddedOverTheDetailHideIt() {
        show(new StatusDetailFragment(), "id", "1", "type", "home", "status_type", "image");
        detailStrip();
        act.findViewById(R.id.button_related_scd).performClick();
        idle(0);
        RecyclerView rv = top().getView().findViewById(R.id.recyclerView_portrait_fragment);
        waitFor(() -> count(rv) == 10);
        // 100 ms lets layout and transitions finish before drawing.
        idle(100);
        assertOnlyTopDrawn();
        row(rv, 3).performClick();
        idle(0);
        detailStrip();
        idle(100);
        assertOnlyTopDrawn();
    }

    @Test
    public void busEventsUpdateMatchingRows() throws Exception {
        RecyclerView rv = loaded();
        // The last argument of each StatusChangedEvent matches the list index used below: 3 for
        // status 5 and 0 for status 2.
        for (Object e : new Object[]{new StatusChangedEvent("5", "all", "Portrait", "image", "77", "8", "true", 3),
                new StatusChangedEvent("5", "view", "Portrait", "gif", "99", "9", "false", 3),
                new StatusChangedEvent("2", "like", "Portrait", "gif", "99", "4", "true", 0),
                new FavoriteRequest("5", "", "true", "image"), new FavoriteRequest("4", "", "true", "image")}) {
            BusProvider.getInstance().post(e);
        }
        idle(0);
        // The fragment's private statuses list is read by reflection to check the model, not only
        // the bound views.
        java.lang.reflect.Field f = RelatedStatusFragment.class.getDeclaredField("statuses");
        f.setAccessible(true);
        List<?> items = (List<?>) f.get(top());
        FeedItem s5 = (FeedItem) items.get(3), s2 = (FeedItem) items.get(0);
        // The "all" event for status 5 sets views 77, likes 8 and liked true; the later "view"
        // event for status 5 carries type gif and views 99, and the row keeps 77, so it did not
        // apply.
        assertEquals("77 8 true", s5.getViewCount() + " " + s5.getLikeCount() + " " + s5.getLikeStatus());
        assertEquals("4", s2.getLikeCount());
        assertNotEquals("99", s2.getViewCount()); // "like" leaves views
        assertEquals(R.drawable.ic_fav_hov, res(row(rv, 3), R.id.imageView_fav_home_adapter));
        assertEquals(R.drawable.ic_fav, res(row(rv, 2), R.id.imageView_fav_home_adapter)); // 4 is a video
    }

    @Test
    public void relatedHeartLogsInOrToggles() {
        RecyclerView rv = loaded();
        // Setup signs no one in, so this heart tap must ask for login instead of toggling.
        row(rv, 0).findViewById(R.id.imageView_fav_home_adapter).performClick();
        assertTrue(Session.loginRequested);
        assertEquals(Login.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());

        signIn("1");
        RecyclerView rv2 = loaded();
        // After signing in as user 1 and reloading, row 0 is drawn as a favourite from the served
        // data.
        assertEquals(R.drawable.ic_fav_hov, res(row(rv2, 0), R.id.imageView_fav_home_adapter)); // user 1's favourite
        row(rv2, 1).findViewById(R.id.imageView_relQuotes_adapter).performClick(); // quote row's heart
        waitFor(() -> favs.size() == 1);
        // The quote row at position 1 is status 3; its heart posts a FavoriteRequest with fav
        // true, which onFav records.
        assertEquals("3 true", favs.get(0).getPostId() + " " + favs.get(0).getFav());
        assertEquals(R.drawable.ic_fav_hov, res(row(rv2, 1), R.id.imageView_relQuotes_adapter));
    }

    @Test
    public void portraitHeartAndRowInDetail() {
        show(new StatusDetailFragment(), "id", "1", "type", "home", "status_type", "image");
        RecyclerView strip = detailStrip();
        row(strip, 0).findViewById(R.id.relativeLayout_fav_portrait_home_adapter).performClick();
        // The strip's heart obeys the same login rule as the related list's heart.
        assertTrue(Session.loginRequested);

        signIn("1");
        View cell = row(strip, 1); // status 3
        cell.findViewById(R.id.relativeLayout_fav_portrait_home_adapter).performClick();
        waitForToast("Added to favourites");
        assertEquals(R.drawable.ic_fav_hov, res(cell, R.id.imageView_fav_portrait_home_adapter));
        // Rebinding the row still shows the favourite, so the toggle changed the adapter's data
        // and not only the view.
        strip.getAdapter().notifyItemChanged(1); // bound again, the row keeps the new state
        assertEquals(R.drawable.ic_fav_hov, res(row(strip, 1), R.id.imageView_fav_portrait_home_adapter));
        cell.findViewById(R.id.imageView_portrait_home_adapter).performClick();
        idle(0);
        // The image tap opens the detail for status 3, the status in that strip row.
        assertEquals("3", top().getArguments().getString("id"));
    }

    @Test
    public void searchOpensResultsOrSaysOffline() {
        open("1");
        search("nature");
        assertTrue(top() instanceof SearchResultFragment);
        assertEquals("nature", top().getTag());

        open("1");
        offline();
        search("love");
        assertEquals(string(R.string.internet_connection), ShadowToast.getTextOfLatestToast());
        assertTrue(top() instanceof RelatedStatusFragment);
    }
}
