/*
 * Opens the reference-code screen from the main menu and checks each outcome of its request.
 * Signed in, the code is shown, copied to the clipboard and shared through a chooser. Signed out,
 * it shows the login hint and hides share; offline, it shows no data and the connection toast. It
 * also covers the ended-session alert, a server error message and a failed connection. The session
 * is written to shared preferences before open() builds the activity, so the screen reads it on
 * first load.
 */
package com.lanlarel.reels_app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.*;
import android.net.ConnectivityManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.lanlarel.reels_app.Activity.*;
import com.lanlarel.reels_app.Util.*;

import java.net.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class ReferenceCodeTest extends TestSupport {
    private MainActivity activity;

    private Session signIn(String userId) {
        Session s = new Session(RuntimeEnvironment.getApplication());
        // putString with a null value removes the key, so signing out both clears the login flag
        // and removes the user id.
        s.preferences.edit().putBoolean(s.loginKey, userId != null).putString(s.userIdKey, userId).commit();
        return s;
    }

    private void open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clearing toasts here means a later toast check sees only what the reference-code screen
        // raised, not toasts from the main screen's startup.
        ShadowToast.reset();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_reference_code_main));
        // One idle pass lets the menu click's fragment transaction and the first request start
        // before the tests assert.
        waitFor(() -> true);
    }

    private int shown(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private String noData() {
        return ((TextView) activity.findViewById(R.id.textView_noDataFound_reference_code)).getText().toString();
    }

    private MenuItem shareItem() {
        return MainActivity.toolbar.getMenu().findItem(R.id.action_share);
    }

    @Test
    public void signedInShowsCodeCopiesAndShares() {
        signIn("1");
        open();
        waitFor(() -> "RS4137".contentEquals(((TextView) activity.findViewById(R.id.textView_reference_code)).getText()));
        // The bitwise AND of two visibilities equals GONE (8) only if both are GONE: VISIBLE is 0
        // and INVISIBLE is 4, and each ANDs with 8 to 0.
        assertEquals(View.GONE, shown(R.id.progressbar_reference_code) & shown(R.id.textView_noDataFound_reference_code));
        activity.findViewById(R.id.linearLayout_copy_reference_code).performClick();
        assertEquals("RS4137", ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(string(R.string.copy_text), ShadowToast.getTextOfLatestToast());

        assertTrue(shareItem().isVisible());
        // The menu item is passed straight to onMenuItemSelected because it lives on the static
        // toolbar, not in a menu a shadow click can reach.
        activity.onMenuItemSelected(0, shareItem());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the localized label, ":-", the code, a blank line, then the store
        // link built from this package name.
        assertEquals(string(R.string.your_reference_code) + ":-RS4137\n\nhttps://play.google.com/store/apps/details?id="
                + activity.getPackageName(), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void signedOutShowsLoginHintWithoutShare() {
        signIn(null);
        open();
        assertEquals(string(R.string.you_have_not_login), noData());
        // Both the code layout and the progress bar must be GONE; the AND works as explained in
        // the signed-in test.
        assertEquals(View.GONE, shown(R.id.relativeLayout_reference_code_fragment) & shown(R.id.progressbar_reference_code));
        assertFalse(shareItem().isVisible());
    }

    @Test
    public void offlineShowsNoDataAndConnectionToast() {
        signIn("1");
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        open();
        assertEquals(string(R.string.no_data_found), noData());
        assertEquals(View.GONE, shown(R.id.relativeLayout_reference_code_fragment));
        assertEquals(string(R.string.internet_connection), ShadowToast.getTextOfLatestToast());
    }

    // OK signs out and opens Login.
    @Test
    public void expiredSessionAlertSignsOutAndOpensLogin() {
        // User 3 is the id whose request ends in the session alert awaited below.
        Session s = signIn("3");
        open();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your session has ended, please sign in again", shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        // Default true makes the check fail if the key was simply removed instead of set to false.
        assertFalse(s.preferences.getBoolean(s.loginKey, true));
        assertNull(s.preferences.getString(s.userIdKey, null));
        assertEquals(Login.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void otherErrorShowsItsMessage() throws Exception {
        // A 200 reply with status 0 and a message other than the ended-session one must show that
        // message as a toast, with no alert.
        fakeReply(200, "{\"error\":\"x\",\"status\":\"0\",\"message\":\"Profile is closed\"}");
        signIn("1");
        open();
        waitForToast("Profile is closed");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void failedRequestShowsTryAgain() throws Exception {
        // Binding port 0 gets a free port, and closing the socket at the end of the block leaves
        // nothing listening there, so every request fails with a refused connection.
        try (ServerSocket closed = new ServerSocket(0)) {
            ApiConstants.BASE_URL = "http://localhost:" + closed.getLocalPort() + "/";
        }
        signIn("1");
        open();
        waitForToast(string(R.string.failed_try_again));
        assertEquals(View.GONE, shown(R.id.progressbar_reference_code));

        // A failure that lands after back has left the screen is dropped.
        holdFailures();
        open();
        View bar = activity.findViewById(R.id.progressbar_reference_code);
        activity.onBackPressed();
        // The held failure is let through only after back has left the screen, which is the case
        // the comment above describes.
        release.countDown();
        waitFor(() -> bar.getVisibility() == View.GONE);
        // No toast at all: open() reset toasts, and the dropped failure must not raise one, though
        // its progress bar still ends GONE.
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
