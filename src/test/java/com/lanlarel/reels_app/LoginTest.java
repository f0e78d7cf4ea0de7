/*
 * Tests Login's form checks, the server's answer and where the screen goes after a successful
 * login, reading results from Session's preferences. Before each test, signedOut clears those
 * preferences and the static login-request flag. The last test follows a guest from AllComment to
 * Login and back: when login was requested, Login just finishes instead of opening MainActivity,
 * and the waiting screen then acts as signed in.
 */
package com.lanlarel.reels_app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.lanlarel.reels_app.Activity.*;
import com.lanlarel.reels_app.Util.Session;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends TestSupport {
    private Session session;

    @Before
    public void signedOut() {
        Session.loginRequested = false;
        session = new Session(RuntimeEnvironment.getApplication());
        // commit() clears the stored login before any activity in the test reads it.
        session.preferences.edit().clear().commit();
    }

    private Login submit(Login login, String email, String password) {
        // Passing null builds a new Login. Passing an existing one resubmits on the same screen,
        // so earlier field errors remain to be checked.
        login = login != null ? login : Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.editText_email_login)).setText(email);
        ((EditText) login.findViewById(R.id.editText_password_login)).setText(password);
        login.findViewById(R.id.button_login).performClick();
        return login;
    }

    private static String error(Login login, int id) {
        // String.valueOf gives the text "null" when no error is set, rather than throwing.
        return String.valueOf(((EditText) login.findViewById(id)).getError());
    }

    @Test
    public void emptyFieldGetsErrorAndWrongPasswordServerMessage() {
        // The email check comes first: an empty email gets its field error even though a password
        // is filled in.
        Login login = submit(null, "", "demo123");
        assertEquals(string(R.string.please_enter_email_login), error(login, R.id.editText_email_login));
        submit(login, "demo@example.com", "");
        assertEquals(string(R.string.please_enter_password_login), error(login, R.id.editText_password_login));
        // Field checks stay local and raise no toast.
        assertNull(ShadowToast.getLatestToast());
        // A wrong password reaches the server, whose message is shown as a toast. The stored login
        // stays false and no screen is started.
        submit(login, "demo@example.com", "nope");
        waitForToast("Wrong email or password");
        assertFalse(session.preferences.getBoolean(session.loginKey, false));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void rightPasswordStoresLoginAndOpensMain() {
        // The right password stores the login flag, user id "1", the name and a profile image URL,
        // then starts MainActivity and finishes Login.
        Login login = submit(null, "demo@example.com", "demo123");
        waitFor(login::isFinishing);
        assertTrue(session.preferences.getBoolean(session.loginKey, false));
        assertEquals("1", session.preferences.getString(session.userIdKey, null));
        assertEquals("Demo User", session.preferences.getString(session.userNameKey, null));
        assertTrue(session.preferences.getString(session.profileImageKey, "").startsWith("http"));
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    // AllComment sends a guest to Login; Login then goes back and AllComment's send works.
    @Test
    public void requestedLoginReturnsToSenderWhichActsSignedIn() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AllComment.class)
                .putExtra("post_id", "5").putExtra("type", "image");
        AllComment comments = Robolectric.buildActivity(AllComment.class, intent).setup().get();
        EditText input = comments.findViewById(R.id.EditText_comment_allComment);
        input.setText("Hello there");
        comments.findViewById(R.id.imageView_send_allComment).performClick();
        assertTrue(Session.loginRequested);
        // A guest's send opens Login and sets the static flag.
        assertEquals(Login.class.getName(), shadowOf(comments).getNextStartedActivity().getComponent().getClassName());

        Login login = submit(null, "demo@example.com", "demo123");
        // With the flag set, Login finishes without starting MainActivity and clears the flag.
        waitFor(login::isFinishing);
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(Session.loginRequested);

        // The same comments screen now sends. The input clearing shows the send succeeded, and
        // Login is not started again.
        comments.findViewById(R.id.imageView_send_allComment).performClick();
        waitFor(() -> input.getText().length() == 0);
        assertNull(shadowOf(comments).getNextStartedActivity());
    }
}
