/*
 * Robolectric tests that open MainActivity with a status id, layout and status type in the intent
 * and check the detail screen filled from the ReelsServer that TestSupport starts before each
 * test. Each test signs in or not through Session preferences, starts the activity with open() or
 * load(), then pumps the main looper with waitFor until the server reply has been applied. The
 * view helpers read from the field a, which each open() sets, so after a second open() they see
 * only the newer screen. Every controller is kept in opened so that closeAll can pause, stop and
 * destroy it afterwards.
 */
package com.lanlarel.reels_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanlarel.reels_app.Activity.MainActivity;
import com.lanlarel.reels_app.Util.BusProvider;
import com.lanlarel.reels_app.Util.Session;
import com.lanlarel.reels_app.Util.StatusChangedEvent;

import app.adapter.PortraitHomeAdapter;
import app.adapter.RelatedAdapter;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StatusDetailFragmentTest extends TestSupport {
    /**
     * Holds each controller open() has started, so that closeAll can tear each one down; a test
     * that closes one early must remove it from here first, as the last test does.
     */
    private final List<ActivityController<MainActivity>> opened = new ArrayList<>();
    /**
     * Filled by onStatusChanged, but only while the test has registered itself on BusProvider's
     * bus.
     */
    private final List<StatusChangedEvent> events = new ArrayList<>();
    private MainActivity a;

    @Subscribe
    public void onStatusChanged(StatusChangedEvent event) {
        events.add(event);
    }

    @After
    public void closeAll() {
        // Unregistering in every test means a registration made in one test cannot receive posts
        // in the next.
        BusProvider.getInstance().unregister(this);
        for (ActivityController<MainActivity> c : opened) c.pause().stop().destroy();
    }

    /** Starts MainActivity as the app opens one status. */
    private MainActivity open(String id, String layout, String type) {
        // The layout goes in the "type" extra and the media kind in "status_type", and "id" is the
        // status the screen asks the server for.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("id", id).putExtra("type", layout).putExtra("status_type", type);
        // setup() takes the activity through create, start, resume and visible, but the server
        // reply only lands later, when waitFor idles the main looper.
        opened.add(Robolectric.buildActivity(MainActivity.class, intent).setup());
        return a = opened.get(opened.size() - 1).get();
    }

    private void load(String id, String layout, String type) {
        open(id, layout, type);
        // The parent layout turns visible only once a status has loaded, so it marks the reply as
        // applied; the error cases call open() alone, because this wait would time out after 15 s.
        waitFor(() -> shown(R.id.linearLayout_parent_scd));
    }

    private static void signIn(String userId) {
        Session s = new Session(RuntimeEnvironment.getApplication());
        // commit() stores the login flag and user id at once, before the next open() builds the
        // screen that reads them.
        s.preferences.edit().putBoolean(s.loginKey, true).putString(s.userIdKey, userId).commit();
    }

    private int icon(int id) {
        // Gives the resource id the ImageView's drawable was created from, so icons are compared
        // by resource rather than by pixels.
        return shadowOf(a.<ImageView>findViewById(id).getDrawable()).getCreatedFromResId();
    }

    private String text(int id) {
        return a.<TextView>findViewById(id).getText().toString();
    }

    private Drawable badge() {
        // Index 2 of getCompoundDrawables is the right-hand drawable, where the verified badge
        // sits; it is null when the owner is not verified.
        return a.<TextView>findViewById(R.id.textView_userName_scd).getCompoundDrawables()[2];
    }

    private boolean shown(int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Title, play button, download row, image size and related rows by layout. */
    private void assertMedia(String title, boolean portrait, boolean play) {
        assertEquals(title, MainActivity.toolbar.getTitle().toString());
        assertEquals(play, shown(R.id.imageView_play_scd));
        assertTrue(shown(R.id.ll_download_scd) && !shown(R.id.textView_quotes_scd));
        Session s = new Session(a);
        View image = a.findViewById(R.id.imageView_scd);
        // Both layouts use the full screen width; portrait images are half the height plus 140 px,
        // landscape ones half the width. On a 1080x1920 screen that is 1080x1100 portrait and
        // 1080x540 landscape.
        int height = portrait ? s.getScreenHeight() / 2 + 140 : s.getScreenWidth() / 2;
        assertEquals(s.getScreenWidth() + "x" + height, image.getLayoutParams().width + "x" + image.getLayoutParams().height);
        RecyclerView.Adapter<?> related = a.<RecyclerView>findViewById(R.id.recyclerView_scd_fragment).getAdapter();
        // The server sends at most PAGE_SIZE (10) related items of the same category and layout.
        // Status 1 has 11 such neighbours (ids 2 to 12) and status 18 has 11 (ids 13 to 24 without
        // 18), so both lists are cut to 10.
        assertTrue(shown(R.id.relativeLayout_related_scd) && related.getItemCount() == 10);
        assertTrue(portrait ? related instanceof PortraitHomeAdapter : related instanceof RelatedAdapter);
    }

    @Test
    public void imageShowsPortraitImageCountsOwnerAndComments() {
        load("1", "Portrait", "image");
        assertMedia("Love Portrait Photo 1", true, false);
        // Seeded values for status 1: views 20 + (1*37) % 480 = 57, no likes because 1 is not a
        // multiple of 3, 4 or 5, and downloads (1*13) % 90 = 13.
        assertEquals("57 0 13", text(R.id.textView_view_scd) + " " + text(R.id.textView_like_scd)
                + " " + text(R.id.textView_download_scd));
        // Status 1 goes to user 2, because 1 is neither a multiple of 6 nor ends in 7, and user 2
        // is seeded as verified.
        assertEquals("Ava Stone", text(R.id.textView_userName_scd));
        assertEquals(R.drawable.ic_verification, shadowOf(badge()).getCreatedFromResId());
        // With nobody signed in, the owner is not followed, so the button offers Follow.
        assertEquals(string(R.string.follow), text(R.id.textView_follow_scd));
        // Status 1 is seeded with 23 comments; the reply carries only the newest three, and the
        // link shows the full count.
        assertEquals(3, a.<RecyclerView>findViewById(R.id.recyclerView_comment_scd).getAdapter().getItemCount());
        assertEquals(string(R.string.view_all) + " (23)", text(R.id.textView_comment_scd));
        // Not signed in, so the favourite and like icons are the unset ones; media get the
        // Facebook share icon, while quotes get the Messenger one.
        assertEquals(R.drawable.ic_fav, icon(R.id.imageView_fav_scd));
        assertEquals(R.drawable.like_ic, icon(R.id.imageView_like_scd));
        assertEquals(R.drawable.facebook, icon(R.id.imageView_facebook_scd));
    }

    @Test
    public void gifShowsLandscapeImageAndUnfollowForFollowedOwner() {
        // In the seed, user 1 follows user 4, and status 18 belongs to user 4 because 18 is a
        // multiple of 6.
        signIn("1");
        load("18", "Landscape", "gif");
        // Ids 13 to 24 are Love Landscape, with four types per number, so 18 is the gif of number
        // 2.
        assertMedia("Love Landscape GIF 2", false, false);
        assertEquals("Leo Park", text(R.id.textView_userName_scd));
        assertNull(badge());
        assertEquals(string(R.string.unfollow), text(R.id.textView_follow_scd));
        // 18 % 5 is 3, so the seed gives this status no comments and the comment block stays
        // hidden.
        assertFalse(shown(R.id.ll_data_comment_scd));
    }

    @Test
    @Config(qualifiers = "night")
    public void quoteShowsTextOnServerColourWithMessengerAndDarkIcons() {
        // Status 3 is the first quote, and its background is colours[3 % 6], which is #009688.
        load("3", "Portrait", "quote");
        TextView quote = a.findViewById(R.id.textView_quotes_scd);
        // Quotes replace the image and the download row with the text view; isShown also requires
        // every ancestor to be visible.
        assertTrue(quote.isShown() && !shown(R.id.imageView_scd) && !shown(R.id.ll_download_scd));
        assertFalse(shown(R.id.imageView_play_scd));
        assertEquals("Love is the bridge between two hearts", quote.getText().toString());
        assertEquals(0xFF009688, ((ColorDrawable) quote.getBackground()).getColor());
        // The server sends only the font file name, and the typeface path is text_font/ followed
        // by that name.
        assertEquals("text_font/quote_font.ttf", shadowOf(quote.getTypeface()).getFontDescription().getFamilyName());
        assertEquals(R.drawable.messanger_ic, icon(R.id.imageView_facebook_scd));
        assertEquals(R.drawable.fav_white_ic, icon(R.id.imageView_fav_scd));
        assertEquals(R.drawable.like_white, icon(R.id.imageView_like_scd));
    }

    @Test
    public void videoShowsPlayButton() {
        load("4", "Portrait", "video");
        assertMedia("Love Portrait Clip 1", true, true);
    }

    @Test
    public void signedInViewIsRecordedAtLoadAndPosted() {
        signIn("1");
        BusProvider.getInstance().register(this);
        load("5", "Portrait", "image");
        // User 1 likes status 5 (5 is a multiple of 5, and user 2 owns it) and has it among
        // favourites, so both icons show the set state.
        assertEquals(R.drawable.ic_fav_hov, icon(R.id.imageView_fav_scd));
        assertEquals(R.drawable.like_hov, icon(R.id.imageView_like_scd));
        // Views start at 20 + (5*37) % 480 = 205. The signed-in load records one view, and the
        // posted event must carry action "view", post "5" and the new total "206", joined here as
        // view5206.
        waitFor(() -> events.stream().anyMatch(e -> (e.getAction() + e.getPostId() + e.getViews()).equals("view5206")));
        assertEquals("206", text(R.id.textView_view_scd));
    }

    @Test
    public void sessionExpiredReplyShowsAlert() {
        // User 3 is seeded with an ended session, so dispatch answers every call made as that user
        // with status -2 before it looks at the method.
        signIn("3");
        open("1", "Portrait", "image");
        // open() rather than load() is used here, because the parent never becomes visible and
        // only the dialog can be awaited.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Your session has ended, please sign in again",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(shown(R.id.linearLayout_parent_scd));
    }

    @Test
    public void unknownIdErrorFailedRequestAndOfflineKeepScreenHidden() throws Exception {
        // the server answers an unknown id with success "0" and a msg the code does not show
        open("999", "Portrait", "image");
        // On success "0" the screen only hides the progress bar, so that is the moment to check
        // that the parent stayed hidden.
        waitFor(() -> !shown(R.id.progressbar_scd_fragment));
        assertFalse(shown(R.id.linearLayout_parent_scd));

        // From here on, every call goes to a TestSupport HttpServer with this fixed reply; the
        // error object's message is expected as a toast.
        fakeReply(200, "{\"error\":\"x\",\"status\":\"0\",\"message\":\"Bad request\"}");
        open("1", "Portrait", "image");
        waitForToast("Bad request");
        assertFalse(shown(R.id.linearLayout_parent_scd));

        // A 500 with a body that is not JSON is expected to give the generic failure toast.
        fakeReply(500, "oops");
        open("1", "Portrait", "image");
        waitForToast(string(R.string.failed_try_again));

        // Resetting keeps the final assertion from seeing a toast from the earlier steps.
        ShadowToast.reset();
        // The new server holds each failing reply until release is counted down.
        holdFailures();
        open("1", "Portrait", "image");
        // The bar is kept before the screen is destroyed, because the reply only lands afterwards.
        View bar = a.findViewById(R.id.progressbar_scd_fragment);
        // Removing the controller from opened keeps closeAll from destroying it a second time.
        opened.remove(opened.size() - 1).pause().stop().destroy(); // closed before the failure lands
        release.countDown();
        // The held 500 lands after destruction, and the test expects the bar hidden with no toast
        // shown.
        waitFor(() -> bar.getVisibility() == View.GONE);
        assertNull(ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // With no active network info the screen is expected to show the connection toast and stay
        // hidden.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        open("1", "Portrait", "image");
        waitForToast(string(R.string.internet_connection));
        assertFalse(shown(R.id.linearLayout_parent_scd));
    }
}
