/*
 * Checks the two fields, then posts a user_login request whose JSON (the Crypto fields plus method
 * name, email and password) travels Base64-encoded in the single "data" form field. A reply
 * carrying the error key goes to Session.showAlert when its status is "-2" and to a toast
 * otherwise. A data reply with success "1" stores the login flag, user id, name and image under
 * the Session key names and closes this screen. Any other outcome ends in a toast with the
 * progress bar hidden.
 */
package com.lanlarel.reels_app.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lanlarel.reels_app.R;
import com.lanlarel.reels_app.Util.ApiConstants;
import com.lanlarel.reels_app.Util.Crypto;
import com.lanlarel.reels_app.Util.Session;

import cz.msebera.android.httpclient.Header;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs the user in with email and password. With Session.loginRequested raised it returns to the
 * screen that sent the user here; otherwise it opens MainActivity.
 */
public class Login extends AppCompatActivity {

    private Session session;
    private TextInputEditText emailInput, passwordInput;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        session = new Session(this);

        emailInput = findViewById(R.id.editText_email_login);
        passwordInput = findViewById(R.id.editText_password_login);
        progressBar = findViewById(R.id.progressbar_login);
        MaterialButton loginButton = findViewById(R.id.button_login);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Old errors are cleared first, so a field the user has corrected does not keep
                // its previous message.
                emailInput.setError(null);
                passwordInput.setError(null);
                String email = emailInput.getText().toString().trim();
                String password = passwordInput.getText().toString();
                // The checks run in order and stop at the first that fails, so only one field gets
                // focus and an error; the network is checked last, so no request is built without
                // a connection.
                if (email.isEmpty()) {
                    emailInput.requestFocus();
                    emailInput.setError(getResources().getString(R.string.please_enter_email_login));
                } else if (password.isEmpty()) {
                    passwordInput.requestFocus();
                    passwordInput.setError(getResources().getString(R.string.please_enter_password_login));
                } else if (session.isNetworkAvailable()) {
                    login(email, password);
                } else {
                    session.showToast(getResources().getString(R.string.internet_connection));
                }
            }
        });
    }

    private void login(String email, String password) {
        // Stays visible for the whole request; onSuccess and onFailure each hide it before doing
        // anything else.
        progressBar.setVisibility(View.VISIBLE);
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        // Gson turns the Crypto instance into a JsonObject holding its package_name field, and the
        // method fields are added beside it.
        JsonObject json = (JsonObject) new Gson().toJsonTree(new Crypto(Login.this));
        json.addProperty("method_name", "user_login");
        json.addProperty("email", email);
        json.addProperty("password", password);
        params.put("data", Crypto.encrypt(json.toString()));
        client.post(ApiConstants.BASE_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                progressBar.setVisibility(View.GONE);
                String response = new String(bytes);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // The server answers in one of two shapes: a top-level error key with status
                    // and message, or a data object with success and msg.
                    if (jsonObject.has(ApiConstants.ERROR_KEY)) {
                        String status = jsonObject.getString("status");
                        String message = jsonObject.getString("message");
                        // Status "-2" means the session has ended, so the alert logs the user out
                        // instead of just showing a toast.
                        if (status.equals("-2")) {
                            session.showAlert(message);
                        } else {
                            session.showToast(message);
                        }
                    } else {
                        JSONObject data = jsonObject.getJSONObject(ApiConstants.DATA_KEY);
                        String message = data.getString("msg");
                        // success is compared as a string; any value other than "1" just shows the
                        // server's msg.
                        if (data.getString("success").equals("1")) {
                            // The four values are written under the Session key names, which other
                            // screens read; apply saves them in the background.
                            session.preferences.edit()
                                    .putBoolean(session.loginKey, true)
                                    .putString(session.userIdKey, data.getString("user_id"))
                                    .putString(session.userNameKey, data.getString("name"))
                                    .putString(session.profileImageKey, data.getString("user_image"))
                                    .apply();
                            if (Session.loginRequested) {
                                // Back to the screen that asked for the login; it now acts as
                                // signed in.
                                Session.loginRequested = false;
                            } else {
                                Intent intent = new Intent(Login.this, MainActivity.class);
                                // Clearing the task leaves MainActivity alone on it, so back from
                                // there cannot reach this screen.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                            // Runs in both branches, so this screen closes after every successful
                            // login.
                            finish();
                        } else {
                            session.showToast(message);
                        }
                    }
                } catch (JSONException e) {
                    // A body that is not JSON or lacks an expected key lands here and gets the
                    // generic failure toast.
                    e.printStackTrace();
                    session.showToast(getResources().getString(R.string.failed_try_again));
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // Reached for connection failures and non-success HTTP statuses; the body is not
                // read.
                progressBar.setVisibility(View.GONE);
                session.showToast(getResources().getString(R.string.failed_try_again));
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so inflation of this screen's layout goes through
        // its interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
