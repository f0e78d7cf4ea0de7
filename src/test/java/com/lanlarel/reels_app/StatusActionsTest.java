/*
 * Opens MainActivity with the id, type and status type extras that show a status detail. It then
 * exercises that detail's buttons signed in, signed out or as a chosen user. Each test starts with
 * cleared preferences and reset static flags, and registers this class on the event bus, so every
 * bus event delivered to on() lands in events. The activity is built only in open(), which waits
 * until the detail's parent layout is visible, meaning the status has loaded. Results are checked
 * through toasts, started intents, fragments found by tag, icons by resource id, and the posted
 * events.
 */
package com.lanlarel.reels_app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.lanlarel.reels_app.R.id.*;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lanlarel.reels_app.Activity.*;
import com.lanlarel.reels_app.Util.*;

import app.reels.fragment.*;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

/** The actions of a loaded status detail and where its buttons lead. */
@RunWith(RobolectricTestRunner.class)
public class StatusActionsTest extends TestSupport {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Session session;
    public final List<Object> events = new ArrayList<>();

    @Subscribe
    public void on(Object event) {
        events.add(event);
    }

    @Before
    public void reset() {
        // loginRequested and adCounter are static, so they are reset here or they would carry
        // values from earlier tests.
        Session.loginRequested = false;
        ApiConstants.adCounter = 0;
        session = new Session(RuntimeEnvironment.getApplication());
        // Clearing preferences makes each test start signed out unless it signs in.
        session.preferences.edit().clear().commit();
        BusProvider.getInstance().register(this);
    }

    @After
    public void close() {
        BusProvider.getInstance().unregister(this);
        // controller is null when a test failed before open(), hence the check.
        if (controller != null) controller.pause().stop().destroy();
    }

    /** Opens the status as MainActivity does, signed in as user (null: signed out), and waits for it. */
    private void open(String id, String type, String user) {
        if (user != null) signIn(user);
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                MainActivity.class).putExtra("id", id).putExtra("type", "home").putExtra("status_type", type)).setup();
        activity = controller.get();
        // The parent layout becomes visible only after the detail has loaded, so later clicks act
        // on a filled screen.
        waitFor(() -> v(linearLayout_parent_scd).getVisibility() == View.VISIBLE);
    }

    private void signIn(String user) {
        session.preferences.edit().putBoolean(session.loginKey, true).putString(session.userIdKey, user).commit();
    }

    private <T extends View> T v(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        v(id).performClick();
    }

    private String text(int id) {
        return ((TextView) v(id)).getText().toString();
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private int icon(int id) {
        return shadowOf(((ImageView) v(id)).getDrawable()).getCreatedFromResId();
    }

    private Intent started(Class<?> screen) {
        // getNextStartedActivity removes the intent it returns, so each call checks the next
        // launch in order.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private Fragment fragment(String tag) {
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Lets layout run, then gives the row at pos. */
    private View row(RecyclerView list, int pos) {
        // Unlike a scroll, this only lets 100 ms of layout run; the row must already be within
        // view or findViewHolderForAdapterPosition returns null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.findViewHolderForAdapterPosition(pos).itemView;
    }

    @Test
    public void signedOutOpenLoginAndOwnerIsRefused() {
        open("1", "image", null);
        // Each of the four actions, tapped while signed out, must start Login and set
        // loginRequested; the flag is reset each time so every action is checked on its own.
        for (int id : new int[]{imageView_like_scd, imageView_fav_scd, textView_follow_scd, imageView_comment_scd}) {
            Session.loginRequested = false;
            click(id);
            started(Login.class);
            assertTrue(Session.loginRequested);
        }
        // As user 2, like and follow are refused with their toasts instead of sending a request.
        signIn("2");
        click(imageView_like_scd);
        assertEquals(string(R.string.you_have_not_like_video), toast());
        click(textView_follow_scd);
        assertEquals(string(R.string.you_have_not_onFollow), toast());
    }

    @Test
    public void likeFollowsReplyPostsEventAndEndedSessionAlerts() {
        open("1", "image", "1");
        assertEquals("0", text(textView_like_scd));
        click(imageView_like_scd);
        waitFor(() -> text(textView_like_scd).equals("1"));
        assertEquals(R.drawable.like_hov, icon(imageView_like_scd));
        assertTrue(events.stream().anyMatch(o -> o instanceof StatusChangedEvent
                && ((StatusChangedEvent) o).getAction().equals("like") && ((StatusChangedEvent) o).getLikeStatus().equals("true")));
        click(imageView_like_scd);
        waitFor(() -> text(textView_like_scd).equals("0"));
        assertEquals(R.drawable.like_ic, icon(imageView_like_scd));
        // Switching to user 3 makes the next like request end in the ended-session alert.
        signIn("3");
        click(imageView_like_scd);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Your session has ended, please sign in again",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void videoLikeWithAdFlagRunsThroughLogAction() {
        open("4", "video", "1");
        ApiConstants.adCounter = 1;
        click(imageView_like_scd);
        // The counter is already 2 straight after the click, before the like reply, so the
        // increment happens on the click itself.
        assertEquals(2, ApiConstants.adCounter);
        waitFor(() -> text(textView_like_scd).equals("1"));
    }

    @Test
    public void favouriteTogglesIconAndRequestIsHandledHere() {
        open("1", "image", "1");
        click(imageView_fav_scd);
        waitFor(() -> icon(imageView_fav_scd) == R.drawable.ic_fav_hov);
        assertTrue(events.stream().anyMatch(o -> o instanceof FavoriteRequest && ((FavoriteRequest) o).getFav().equals("true")));
        // A FavoriteRequest posted on the bus resets the icon at once, with no idle, so the detail
        // applies it during the post call.
        BusProvider.getInstance().post(new FavoriteRequest("1", "", "false", "image"));
        assertEquals(R.drawable.ic_fav, icon(imageView_fav_scd));
    }

    @Test
    public void followTogglesBehindLoadingDialogEvenOnFailure() {
        open("1", "image", "1");
        assertEquals(string(R.string.follow), text(textView_follow_scd));
        click(textView_follow_scd);
        // The loading dialog is shown as soon as follow is tapped and is dismissed when the reply
        // or the failure arrives.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitFor(() -> text(textView_follow_scd).equals(string(R.string.unfollow)));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        ApiConstants.BASE_URL = "http://localhost:1/";
        click(textView_follow_scd);
        waitForToast(string(R.string.failed_try_again));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // After the failed request the label still reads unfollow, since the failure leaves the
        // earlier state.
        assertEquals(string(R.string.unfollow), text(textView_follow_scd));
    }

    @Test
    public void commentRulesAndPost() {
        open("1", "image", "1");
        TextView input = v(editText_comment_scd);
        click(imageView_comment_scd);
        // An empty comment sets an error on the input and sends nothing.
        assertEquals(string(R.string.please_enter_comment), input.getError().toString());
        input.setText("Lovely");
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        click(imageView_comment_scd);
        // Offline, the comment is not sent and only the connection toast appears; the saved
        // network info is then put back.
        assertEquals(string(R.string.internet_connection), toast());
        shadowOf(cm).setActiveNetworkInfo(net);
        click(imageView_comment_scd);
        // After posting, the link shows the new comment total in brackets, the input is cleared
        // and the new comment heads the list at row 0.
        waitFor(() -> text(textView_comment_scd).equals(string(R.string.view_all) + " (24)"));
        assertEquals("", input.getText().toString());
        TextView head = row(v(recyclerView_comment_scd), 0).findViewById(textView_comment_comment_row);
        assertEquals("Lovely", head.getText().toString());
    }

    @Test
    public void viewAllImageAndUserCardLead() {
        open("1", "image", null);
        click(textView_comment_scd);
        // View all works signed out and passes the post id and status type to AllComment.
        Intent all = started(AllComment.class);
        assertEquals("1", all.getStringExtra("post_id"));
        assertEquals("image", all.getStringExtra("type"));
        click(imageView_scd);
        // ViewImage gets the image path of status 1.
        assertTrue(started(ViewImage.class).getStringExtra("path").endsWith("/status1-360x640.png"));
        click(cardView_user_scd);
        View profile = fragment(string(R.string.profile)).getView();
        TextView name = profile.findViewById(textView_name_user_profile);
        waitFor(() -> name.getText().toString().equals("Ava Stone"));
        ImageView pic = profile.findViewById(imageView_user_profile);
        // The profile picture counts as loaded once the drawable is no longer the user_profile
        // placeholder.
        waitFor(() -> shadowOf(pic.getDrawable()).getCreatedFromResId() != R.drawable.user_profile);
    }

    @Test
    public void relatedButtonAndItemLead() {
        open("13", "image", null);
        click(button_related_scd);
        // For status 13, the related screen's layout type is Landscape, passed in its arguments.
        assertEquals("Landscape", fragment(string(R.string.related_status)).getArguments().getString("typeLayout"));
        row(v(recyclerView_scd_fragment), 0).findViewById(linearLayout_home_adapter).performClick();
        // The detail opened from a related row is tagged with the status title, which also becomes
        // the toolbar title.
        assertTrue(fragment("Love Landscape GIF 1") instanceof StatusDetailFragment);
        waitFor(() -> "Love Landscape GIF 1".contentEquals(MainActivity.toolbar.getTitle()));
    }

    @Test
    public void moreOpensShareSheetThatSharesUrl() {
        open("3", "quote", null);
        click(imageView_more_scd);
        Fragment sheet = fragment("Bottom Sheet Dialog Fragment");
        assertTrue(sheet instanceof ShareBottomSheetFragment);
        assertEquals("3", sheet.getArguments().getString("id"));
        assertEquals("quote", sheet.getArguments().getString("status_type"));
        String quote = "Love is the bridge between two hearts";
        // For a quote the share sheet's url argument holds the quote text itself, and sharing
        // sends that text.
        assertEquals(quote, sheet.getArguments().getString("url"));
        sheet.getView().findViewById(linearLayout_share_bottom_sheet).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(quote, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void searchListsMatchesAndOpensThem() {
        open("1", "image", null);
        // 100 ms lets the toolbar menu and its SearchView be created before the query is set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ((SearchView) MainActivity.toolbar.getMenu().findItem(ic_searchView).getActionView())
                .setQuery("Nature Landscape Clip", true);
        RecyclerView list = fragment("Nature Landscape Clip").getView().findViewById(recyclerView_search_result);
        // The query matches three statuses; tapping row 1 opens the second one, whose title
        // becomes the toolbar title.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        row(list, 1).findViewById(linearLayout_home_adapter).performClick();
        waitFor(() -> "Nature Landscape Clip 2".contentEquals(MainActivity.toolbar.getTitle()));
    }
}
