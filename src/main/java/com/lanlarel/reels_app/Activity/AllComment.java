/*
 * Shows a post's comments as a paged list and lets a signed-in user add a new one. onCreate reads
 * the post id and type from the intent, then wires the toolbar, the ad, the profile image, endless
 * scrolling and the send button, and finally calls loadComments for page 1. loadComments picks the
 * user id and calls fetchComments, which posts an encrypted request for the current page and
 * appends the results to the shared comments list. addComment posts a new comment, puts the
 * server's copy at the top of that same list and announces it on the event bus. The page counter,
 * the endReached flag and the lazily created adapter are state shared between the scroll callbacks
 * and the network responses.
 */
package com.lanlarel.reels_app.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textview.MaterialTextView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lanlarel.reels_app.R;
import com.lanlarel.reels_app.Util.ApiConstants;
import com.lanlarel.reels_app.Util.BusProvider;
import com.lanlarel.reels_app.Util.CommentAddedEvent;
import com.lanlarel.reels_app.Util.Crypto;
import com.lanlarel.reels_app.Util.EndlessScrollListener;
import com.lanlarel.reels_app.Util.Session;

import cz.msebera.android.httpclient.Header;

import app.adapter.CommentAdapter;
import app.model.CommentItem;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllComment extends AppCompatActivity {

    private Session session;
    private MaterialToolbar toolbar;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    /**
     * Set to true only when a later page comes back empty while an adapter exists. After that,
     * scrolling no longer sends requests and only asks the adapter to show its end marker.
     */
    private Boolean endReached = Boolean.FALSE;
    private MaterialTextView noCommentText;
    /**
     * Stays null until the first non-empty page or the first added comment. fetchComments treats
     * null as the first load: it clears the list and shows the spinner.
     */
    private CommentAdapter adapter;
    private TextInputEditText commentInput;
    private ImageView sendButton;
    private InputMethodManager inputMethodManager;
    /**
     * Backing list handed to the adapter. Fetched pages are appended at the end and new comments
     * are inserted at index 0, each followed by notifyDataSetChanged.
     */
    private List<CommentItem> comments;
    /**
     * Starts at 1 and is raised before each load-more request, so it holds the page number being
     * sent. It is lowered again when that request fails or is not sent.
     */
    private int page = 1;
    /**
     * Read from the intent extras "post_id" and "type", and sent unchanged with every fetch and
     * every added comment.
     */
    private String postId, postType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_comment);

        session = new Session(this);
        session.initialize();

        comments = new ArrayList<>();

        Intent intent = getIntent();
        postId = intent.getStringExtra("post_id");
        postType = intent.getStringExtra("type");

        toolbar = findViewById(R.id.toolbar_all_comment);
        toolbar.setTitle(getResources().getString(R.string.allcomment));
        setSupportActionBar(toolbar);
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Keeps the keyboard closed when the screen opens, so the list is visible until the user
        // taps the input.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        progressBar = findViewById(R.id.progressbar_all_Comment);
        noCommentText = findViewById(R.id.textView_noComment_all_Comment);
        commentInput = findViewById(R.id.EditText_comment_allComment);
        ImageView profileImage = findViewById(R.id.imageView_allComment);
        sendButton = findViewById(R.id.imageView_send_allComment);
        recyclerView = findViewById(R.id.recyclerView_all_comment);
        LinearLayout adContainer = findViewById(R.id.linearLayout_adView_all_comment);
        session.loadAdView(adContainer);
        // The profile image is loaded only for a signed-in user with a non-empty URL; otherwise
        // the layout's own image is left in place.
        if (session.preferences.getBoolean(session.loginKey, false)) {
            String profileUrl = session.preferences.getString(session.profileImageKey, null);
            if (profileUrl != null && !profileUrl.equals("")) {
                Glide.with(this).load(profileUrl).placeholder(R.drawable.user_profile).into(profileImage);
            }
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The listener's nextPage argument is ignored; the activity counts pages itself in the
        // page field.
        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int nextPage, int totalItemsCount) {
                if (!endReached) {
                    // The counter is raised inside the delayed runnable, just before the request.
                    // Example: after page 1 has loaded, the first onLoadMore raises page to 2 one
                    // second later, and fetchComments sends page 2.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            page++;
                            loadComments();
                        }
                    }, 1000);
                } else {
                    // The adapter is non-null here, because endReached only becomes true in a
                    // branch that requires an adapter.
                    adapter.showEndOfList();
                }
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Signed-out users are sent to Login with Session.loginRequested set, and nothing
                // is posted.
                if (session.preferences.getBoolean(session.loginKey, false)) {
                    commentInput.setError(null);
                    String comment = commentInput.getText().toString();
                    // Both checks test for empty text only, so whitespace-only text passes and is
                    // sent.
                    if (!comment.equals("") && !comment.isEmpty()) {
                        if (session.isNetworkAvailable()) {
                            commentInput.clearFocus();
                            inputMethodManager.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
                            String userId = session.preferences.getString(session.userIdKey, null);
                            addComment(userId, comment, postId, postType);
                        } else {
                            Toast.makeText(AllComment.this, getResources().getString(R.string.internet_connection), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        commentInput.requestFocus();
                        commentInput.setError(getResources().getString(R.string.please_enter_comment));
                    }
                } else {
                    Session.loginRequested = true;
                    startActivity(new Intent(AllComment.this, Login.class));
                }
            }
        });

        // First load: page is 1 and the adapter is null, so fetchComments clears the list and
        // shows the spinner.
        loadComments();
    }

    private void loadComments() {
        if (session.isNetworkAvailable()) {
            if (session.preferences.getBoolean(session.loginKey, false)) {
                String userId = session.preferences.getString(session.userIdKey, null);
                fetchComments(postId, userId, postType);
            } else {
                // Signed-out users are identified to the server as user "0".
                fetchComments(postId, "0", postType);
            }
        } else {
            // No request is sent offline, so the spinner must be hidden here or it would stay on.
            // A raised page counter is rolled back, so the next load asks for that page again.
            progressBar.setVisibility(View.GONE);
            if (page > 1) {
                page--;
            }
            session.showToast(getResources().getString(R.string.internet_connection));
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Serializes a Crypto object with Gson, adds the method fields, encrypts the whole JSON string
     * and posts it as the single "data" parameter. The send button only calls this after the
     * login, non-empty text and network checks have passed.
     */
    public void addComment(final String userId, final String comment, final String postId, final String type) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        JsonObject json = (JsonObject) new Gson().toJsonTree(new Crypto(AllComment.this));
        json.addProperty("method_name", "add_status_comment");
        json.addProperty("comment_text", comment);
        json.addProperty("user_id", userId);
        json.addProperty("post_id", postId);
        json.addProperty("type", type);
        String data = Crypto.encrypt(json.toString());
        params.put("data", data);
        client.post(ApiConstants.BASE_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String response = new String(bytes);
                try {
                    String message;
                    JSONObject jsonObject = new JSONObject(response);
                    // Responses containing ERROR_KEY carry "status" and "message". Status "-2" is
                    // shown as an alert and any other status as a toast. In both cases the typed
                    // text stays in the input, so the user can send it again.
                    if (jsonObject.has(ApiConstants.ERROR_KEY)) {
                        String status = jsonObject.getString("status");
                        message = jsonObject.getString("message");
                        if (status.equals("-2")) {
                            session.showAlert(message);
                            return;
                        }
                        session.showToast(message);
                    } else {
                        message = jsonObject.getString("msg");
                        String success = jsonObject.getString("success");
                        // On "1" the input is cleared, and the item built from the server's
                        // fields, not the locally typed text, is inserted at the top. Any missing
                        // key throws before the item is added.
                        if (success.equals("1")) {
                            commentInput.setText("");
                            String countComment = jsonObject.getString("total_comment");
                            String commentId = jsonObject.getString("comment_id");
                            String userId = jsonObject.getString("user_id");
                            String userName = jsonObject.getString("user_name");
                            String userImage = jsonObject.getString("user_image");
                            String postId = jsonObject.getString("post_id");
                            String type = jsonObject.getString("status_type");
                            String comment = jsonObject.getString("comment_text");
                            String date = jsonObject.getString("comment_date");
                            noCommentText.setVisibility(View.GONE);
                            comments.add(0, new CommentItem(commentId, userId, userName, userImage, postId, type, comment, date));
                            // If the post had no comments, no adapter exists yet, so one is
                            // created here. Later fetches then treat the list as already loaded
                            // and append to it.
                            if (adapter == null) {
                                adapter = new CommentAdapter(AllComment.this, comments);
                                recyclerView.setAdapter(adapter);
                            } else {
                                adapter.notifyDataSetChanged();
                            }
                            // The event also carries total_comment, which is used nowhere else in
                            // this class, so subscribers on the bus can update their comment
                            // counts.
                            CommentAddedEvent event = new CommentAddedEvent(commentId, userId, userName, userImage, postId, type, comment, date, countComment);
                            BusProvider.getInstance().post(event);
                            Toast.makeText(AllComment.this, message, Toast.LENGTH_SHORT).show();
                        } else {
                            session.showToast(message);
                        }
                    }
                } catch (JSONException e) {
                    // Malformed JSON or a missing key falls through to the generic failure toast.
                    e.printStackTrace();
                    session.showToast(getResources().getString(R.string.failed_try_again));
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                session.showToast(getResources().getString(R.string.failed_try_again));
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so that view inflation in this activity goes
        // through its interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Request body is built the same way as in addComment, with method "get_all_comments" and the
     * current page number. Results always go through the shared comments list and the adapter
     * field.
     */
    public void fetchComments(String postId, final String userId, final String type) {
        if (adapter == null) {
            comments.clear();
            progressBar.setVisibility(View.VISIBLE);
        }
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        JsonObject json = (JsonObject) new Gson().toJsonTree(new Crypto(AllComment.this));
        json.addProperty("method_name", "get_all_comments");
        json.addProperty("post_id", postId);
        json.addProperty("user_id", userId);
        json.addProperty("type", type);
        json.addProperty("page", page);
        String data = Crypto.encrypt(json.toString());
        params.put("data", data);
        client.post(ApiConstants.BASE_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String response = new String(bytes);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.has(ApiConstants.ERROR_KEY)) {
                        String status = jsonObject.getString("status");
                        String message = jsonObject.getString("message");
                        if (status.equals("-2")) {
                            session.showAlert(message);
                        } else {
                            session.showToast(message);
                        }
                    } else {
                        // Items are appended in server order after the items already loaded.
                        JSONArray jsonArray = jsonObject.getJSONArray(ApiConstants.DATA_KEY);
                        for (int j = 0; j < jsonArray.length(); j++) {
                            jsonObject = jsonArray.getJSONObject(j);
                            String commentId = jsonObject.getString("comment_id");
                            String userId = jsonObject.getString("user_id");
                            String userName = jsonObject.getString("user_name");
                            String userImage = jsonObject.getString("user_image");
                            String postId = jsonObject.getString("post_id");
                            String type = jsonObject.getString("status_type");
                            String comment = jsonObject.getString("comment_text");
                            String date = jsonObject.getString("comment_date");
                            comments.add(new CommentItem(commentId, userId, userName, userImage, postId, type, comment, date));
                        }
                        // An empty page ends paging only once an adapter exists. An empty first
                        // page instead shows the no-comment text and leaves endReached false.
                        if (jsonArray.length() == 0 && adapter != null) {
                            adapter.showEndOfList();
                            endReached = Boolean.TRUE;
                        }

                        if (adapter == null) {
                            // Example: a first page with zero items shows the no-comment text and
                            // creates no adapter; a first page with ten items hides that text and
                            // creates the adapter over those ten.
                            if (comments.size() == 0) {
                                noCommentText.setVisibility(View.VISIBLE);
                            } else {
                                noCommentText.setVisibility(View.GONE);
                                adapter = new CommentAdapter(AllComment.this, comments);
                                recyclerView.setAdapter(adapter);
                            }
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    session.showToast(getResources().getString(R.string.failed_try_again));
                }
                // Placed outside the try, so the spinner is hidden after both a parsed response
                // and a parse failure.
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                progressBar.setVisibility(View.GONE);
                // Rolling back makes the next scroll ask for the failed page again. Example: page
                // 3 fails, so page drops to 2, and the next onLoadMore raises it back to 3. Page 1
                // is never lowered.
                if (page > 1) {
                    page--;
                }
                session.showToast(getResources().getString(R.string.failed_try_again));
            }
        });
    }
}
