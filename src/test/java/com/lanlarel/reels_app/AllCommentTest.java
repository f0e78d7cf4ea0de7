/*
 * Robolectric tests for the comment list screen. Each test sets the login state in Session's
 * preferences, may cut the network through a connectivity shadow, then builds AllComment from an
 * intent carrying post_id and type. The tests wait on the main looper for adapter counts, toasts
 * or dialogs and check rows, input errors and started intents. Two tests start the list from
 * MainActivity's status detail, so that sending or deleting a comment can also be checked against
 * the detail's "view all" count and its comment rows.
 */
package com.lanlarel.reels_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.lanlarel.reels_app.Activity.AllComment;
import com.lanlarel.reels_app.Activity.Login;
import com.lanlarel.reels_app.Activity.MainActivity;
import com.lanlarel.reels_app.Util.Session;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AllCommentTest extends TestSupport {

    /**
     * Session.loginRequested is a static field and the login keys live in preferences. Resetting
     * both to a guest state keeps each test independent of the ones run before it.
     */
    @Before
    public void reset() {
        Session.loginRequested = false;
        signIn(null);
    }

    /**
     * A null id stores a false login flag, so signIn(null) signs out. commit() rather than apply()
     * makes the write finish before the activity under test reads the session.
     */
    private static void signIn(String userId) {
        Session s = new Session(RuntimeEnvironment.getApplication());
        s.preferences.edit().putBoolean(s.loginKey, userId != null).putString(s.userIdKey, userId).commit();
    }

    /**
     * With no active network info the screens treat the device as offline, as the
     * internet_connection toasts in the tests show.
     */
    private static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /**
     * setup() runs the activity through create, start and resume, so the first comment load begins
     * before this returns.
     */
    private static AllComment open(String postId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AllComment.class);
        intent.putExtra("post_id", postId).putExtra("type", "image");
        return Robolectric.buildActivity(AllComment.class, intent).setup().get();
    }

    /** MainActivity showing the detail of status 1, then AllComment as its "view all" starts it. */
    private static AllComment openFromDetail(TextView[] viewAll, RecyclerView[] detailRows) {
        Intent main = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        main.putExtra("id", "1").putExtra("type", "image").putExtra("status_type", "image");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        viewAll[0] = activity.findViewById(R.id.textView_comment_scd);
        detailRows[0] = activity.findViewById(R.id.recyclerView_comment_scd);
        // Post 1 has 23 comments, so "(23)" shows the detail has finished loading before its link
        // is clicked.
        waitFor(() -> viewAll[0].getText().toString().endsWith("(23)"));
        viewAll[0].performClick();
        // AllComment is built from the intent the detail actually started, so it gets exactly the
        // extras the detail sends. The one-element arrays hand the detail's views back to the
        // caller alongside the returned activity.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AllComment.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(AllComment.class, started).setup().get();
    }

    private static RecyclerView list(Activity a) {
        return a.findViewById(R.id.recyclerView_all_comment);
    }

    private static String rowText(RecyclerView rv, int position, int id) {
        // Scrolling and then idling lets RecyclerView lay out the row. Without this,
        // findViewHolderForAdapterPosition returns null for an off-screen position.
        rv.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) rv.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /**
     * The result of a send arrives later, so callers wait for a toast or a count rather than
     * asserting right after the click.
     */
    private static void send(AllComment a, String text) {
        ((EditText) a.findViewById(R.id.EditText_comment_allComment)).setText(text);
        a.findViewById(R.id.imageView_send_allComment).performClick();
    }

    /**
     * The first page shows 10 comments, and each scroll to the last row requests the next page.
     */
    @Test
    public void firstPageShowsRowsAndScrollingPagesUntilEmptyPage() {
        RecyclerView rv = list(open("1"));
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 10);
        assertEquals("Ava Stone", rowText(rv, 1, R.id.textView_name_comment_row));
        assertEquals("Love this one #22", rowText(rv, 1, R.id.textView_comment_comment_row));
        assertTrue(rowText(rv, 1, R.id.textView_date_comment_row).length() > 0);
        assertTrue(rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.imageView_comment_row).isShown());
        // The counts go 10 → 20 (a full second page) → 23 (three more comments) → 24, where an
        // empty page adds one end-of-list row instead of a comment. Idling one second gives the
        // scroll listener and the load time to run.
        int[] expected = {20, 23, 24};
        for (int count : expected) {
            rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            waitFor(() -> rv.getAdapter().getItemCount() == count);
        }
        // Position 23 is the extra end-of-list row, not a comment.
        assertEquals(string(R.string.end_of_list), rowText(rv, 23, R.id.textView_end_of_list_row));
        // Scrolling away and back to the end row, then idling two seconds, must leave the count at
        // 24. This shows no further page is requested once the end row is shown.
        rv.scrollToPosition(0);
        rv.scrollToPosition(23);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(24, rv.getAdapter().getItemCount());
    }

    /**
     * Post 3 has no comments, so the no-comment text shows and no adapter is ever attached.
     */
    @Test
    public void postWithoutCommentsShowsNoCommentText() {
        AllComment a = open("3");
        waitFor(() -> a.findViewById(R.id.textView_noComment_all_Comment).isShown());
        assertNull(list(a).getAdapter());
    }

    @Test
    public void loadOfflineShowsMessageAndHidesSpinner() {
        // No request is sent while offline, so the toast and the hidden spinner are checked at
        // once, without waiting.
        offline();
        AllComment a = open("1");
        assertEquals(string(R.string.internet_connection), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.findViewById(R.id.progressbar_all_Comment).getVisibility());
    }

    @Test
    public void loadRefusalsSessionEndedAndFailedRequest() {
        // User "3" loading post 1 gets an alert dialog instead of the list.
        signIn("3");
        open("1");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // After the server stops, the load request fails. The screen shows the retry toast and
        // still hides its spinner.
        server.stop();
        AllComment a = open("1");
        waitForToast(string(R.string.failed_try_again));
        assertEquals(View.GONE, a.findViewById(R.id.progressbar_all_Comment).getVisibility());
    }

    @Test
    public void sendPutsCommentFirstAndUpdatesOpenDetail() {
        // User 1 is signed in, so the send goes through instead of opening Login.
        signIn("1");
        TextView[] viewAll = new TextView[1];
        RecyclerView[] detailRows = new RecyclerView[1];
        AllComment a = openFromDetail(viewAll, detailRows);
        RecyclerView rv = list(a);
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 10);
        send(a, "Hello there");
        waitForToast("Comment added");
        // The new comment is put at position 0, raising the count from 10 to 11, and the input is
        // cleared.
        assertEquals(11, rv.getAdapter().getItemCount());
        assertEquals("Hello there", rowText(rv, 0, R.id.textView_comment_comment_row));
        assertEquals("", ((EditText) a.findViewById(R.id.EditText_comment_allComment)).getText().toString());
        // The detail screen still behind it follows as well: its count goes from 23 to 24 and its
        // first comment row becomes the new text.
        assertEquals(string(R.string.view_all) + " (24)", viewAll[0].getText().toString());
        assertEquals("Hello there", rowText(detailRows[0], 0, R.id.textView_comment_comment_row));
    }

    @Test
    public void sendRefusals() {
        // A guest who sends is sent to Login, and the static request flag is set so Login knows a
        // screen is waiting on it.
        AllComment a = open("1");
        send(a, "Hi");
        Intent login = shadowOf(a).getNextStartedActivity();
        assertEquals(Login.class.getName(), login.getComponent().getClassName());
        assertTrue(Session.loginRequested);

        signIn("1");
        a = open("1");
        // Empty text is rejected on the field itself, with an error and no request.
        send(a, "");
        assertEquals(string(R.string.please_enter_comment),
                ((EditText) a.findViewById(R.id.EditText_comment_allComment)).getError().toString());

        // The same activity is reused with the network cut, so the send stops at the connectivity
        // check.
        offline();
        send(a, "Hi");
        assertEquals(string(R.string.internet_connection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void authorDeletesCommentAndOpenDetailFollows() {
        signIn("1");
        TextView[] viewAll = new TextView[1];
        RecyclerView[] detailRows = new RecyclerView[1];
        AllComment a = openFromDetail(viewAll, detailRows);
        RecyclerView rv = list(a);
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 10);
        // Reading row 2 first forces it to be laid out, so its view holder exists for the checks
        // below.
        rowText(rv, 2, R.id.textView_comment_comment_row);
        // Row 0 is not user 1's comment, so its delete icon stays hidden. Row 2's icon is shown
        // and clickable.
        assertEquals(View.GONE, rv.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.imageView_delete_comment_row).getVisibility());
        View delete = rv.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.imageView_delete_comment_row);
        delete.performClick();
        waitForToast("Comment deleted");
        // One deletion takes the list from 10 to 9 rows and the detail's count from 23 to 22, and
        // the detail's comment list shows 2 rows.
        assertEquals(9, rv.getAdapter().getItemCount());
        assertEquals(string(R.string.view_all) + " (22)", viewAll[0].getText().toString());
        assertEquals(2, detailRows[0].getAdapter().getItemCount());
    }

    @Test
    public void upArrowFinishes() {
        AllComment a = open("1");
        Toolbar toolbar = a.findViewById(R.id.toolbar_all_comment);
        // The toolbar's up arrow is an ImageButton child with no id, so every ImageButton child is
        // clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(a.isFinishing());
    }
}
