/*
 * Backs a RecyclerView of comments with the caller's own list, so removals made here after a
 * delete reach whoever owns that list. Positions 0 to size-1 are comment rows, and position size
 * is the end row, which exists only once the marker flag is set. Binding decides for each row
 * whether the delete icon is live by comparing the row's user id with the signed-in id in Session
 * preferences. A click checks connectivity and then sends the encrypted request. The reply handler
 * edits the list, refreshes the view and notifies other screens through the bus.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.textview.MaterialTextView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lanlarel.reels_app.Activity.AllComment;
import com.lanlarel.reels_app.R;
import com.lanlarel.reels_app.Util.ApiConstants;
import com.lanlarel.reels_app.Util.BusProvider;
import com.lanlarel.reels_app.Util.CommentDeletedEvent;
import com.lanlarel.reels_app.Util.Crypto;
import com.lanlarel.reels_app.Util.Session;

import app.model.CommentItem;

import cz.msebera.android.httpclient.Header;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Comment rows: avatar, name, text and date. The signed-in author of a comment may delete it
 * (delete_status_comment); the deletion is posted as CommentDeletedEvent, with action
 * "all_comment" when this list belongs to AllComment. showEndOfList() adds the end marker row.
 */
public class CommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The two row kinds; getItemViewType maps only the position just past the last comment to
     * VIEW_TYPE_END.
     */
    private static final int VIEW_TYPE_COMMENT = 0, VIEW_TYPE_END = 1;

    private Context context;
    private List<CommentItem> comments;
    private Session session;
    /**
     * Set once by showEndOfList and never cleared here, so from then on getItemCount adds one row.
     */
    private boolean endShown = false;

    public CommentAdapter(Context context, List<CommentItem> comments) {
        this.context = context;
        // The list is kept by reference, so deleteComment removes from the same list the caller
        // passed in.
        this.comments = comments;
        this.session = new Session(context);
    }

    /**
     * Adds the end-of-list marker after the last comment, once.
     */
    public void showEndOfList() {
        // After the first call, further calls change nothing and trigger no refresh.
        if (!endShown) {
            endShown = true;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        // Example: 5 comments give 5 rows, or 6 once the end marker is shown.
        return comments.size() + (endShown ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // A position equal to comments.size() exists only when the end row is shown, e.g. position
        // 5 of 6 rows with 5 comments.
        return position == comments.size() ? VIEW_TYPE_END : VIEW_TYPE_COMMENT;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_END) {
            // End rows reuse StatusAdapter's empty holder with the shared end_of_list_row layout.
            return new StatusAdapter.EndViewHolder(LayoutInflater.from(context).inflate(R.layout.end_of_list_row, parent, false));
        }
        return new CommentViewHolder(LayoutInflater.from(context).inflate(R.layout.comment_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The end row has nothing to bind, and returning here keeps comments.get from being called
        // with position equal to size, which would throw.
        if (!(viewHolder instanceof CommentViewHolder)) {
            return;
        }
        final CommentViewHolder holder = (CommentViewHolder) viewHolder;
        final CommentItem item = comments.get(position);
        holder.name.setText(item.getUserName());
        holder.comment.setText(item.getCommentText());
        holder.date.setText(item.getCommentDate());
        Glide.with(context).load(item.getUserImage()).placeholder(R.drawable.user_profile).dontAnimate().into(holder.avatar);

        // Logged-out users never see the icon; logged-in users see it only on comments whose user
        // id equals their stored id.
        boolean loggedIn = session.preferences.getBoolean(session.loginKey, false);
        String userId = session.preferences.getString(session.userIdKey, "");
        if (loggedIn && userId.equals(item.getUserId())) {
            holder.delete.setVisibility(View.VISIBLE);
            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (session.isNetworkAvailable()) {
                        deleteComment(item, userId);
                    } else {
                        session.showToast(context.getResources().getString(R.string.internet_connection));
                    }
                }
            });
        } else {
            // Both visibility and listener are reset because holders are recycled; without this, a
            // holder that once showed the user's own comment would keep a live delete button on
            // someone else's.
            holder.delete.setVisibility(View.GONE);
            holder.delete.setOnClickListener(null);
        }
    }

    private void deleteComment(final CommentItem item, String userId) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        // The request body starts as the JSON form of a Crypto object's fields, then gets the call
        // name and the comment's ids; the whole string is encrypted and sent as the single form
        // field data.
        JsonObject json = (JsonObject) new Gson().toJsonTree(new Crypto(context));
        json.addProperty("method_name", "delete_status_comment");
        json.addProperty("comment_id", item.getCommentId());
        json.addProperty("post_id", item.getPostId());
        json.addProperty("user_id", userId);
        json.addProperty("type", item.getStatusType());
        params.put("data", Crypto.encrypt(json.toString()));
        client.post(ApiConstants.BASE_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                try {
                    JSONObject mainJson = new JSONObject(response);
                    // An error reply carries status and message at the top level; status "-2" is
                    // shown as an alert dialog and any other status as a toast.
                    if (mainJson.has(ApiConstants.ERROR_KEY)) {
                        String status = mainJson.getString("status");
                        String message = mainJson.getString("message");
                        if (status.equals("-2")) {
                            session.showAlert(message);
                        } else {
                            session.showToast(message);
                        }
                    } else {
                        JSONObject data = mainJson.getJSONObject(ApiConstants.DATA_KEY);
                        String message = data.getString("msg");
                        // msg is toasted whether or not success is "1"; only success "1" changes
                        // the list.
                        if (data.getString("success").equals("1")) {
                            String totalComment = data.getString("total_comment");
                            // CommentItem has no equals of its own, so indexOf matches this exact
                            // object; it returns -1 if the object has already left the list, and
                            // then nothing is removed but the refresh and the event still happen.
                            int index = comments.indexOf(item);
                            if (index != -1) {
                                comments.remove(index);
                            }
                            // A whole-list refresh, because every position after the removed row
                            // shifts down by one.
                            notifyDataSetChanged();
                            // The hosting screen chooses the event's action so listeners can tell
                            // where the delete came from; total_comment is the server's new count
                            // for the post.
                            String action = context instanceof AllComment ? "all_comment" : "status_detail";
                            BusProvider.getInstance().post(new CommentDeletedEvent(item.getCommentId(), item.getPostId(),
                                    item.getStatusType(), totalComment, action));
                        }
                        session.showToast(message);
                    }
                } catch (JSONException e) {
                    // A reply that is not the expected JSON, or lacks a key, ends here and is
                    // reported as a generic failure.
                    e.printStackTrace();
                    session.showToast(context.getResources().getString(R.string.failed_try_again));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A network or HTTP failure leaves the list and the rows untouched.
                session.showToast(context.getResources().getString(R.string.failed_try_again));
            }
        });
    }

    /**
     * Holds the five views of comment_row, looked up once per holder so that binding does no
     * findViewById.
     */
    public class CommentViewHolder extends RecyclerView.ViewHolder {

        private CircleImageView avatar;
        private MaterialTextView name, comment, date;
        private ImageView delete;

        public CommentViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.imageView_comment_row);
            name = itemView.findViewById(R.id.textView_name_comment_row);
            comment = itemView.findViewById(R.id.textView_comment_comment_row);
            date = itemView.findViewById(R.id.textView_date_comment_row);
            delete = itemView.findViewById(R.id.imageView_delete_comment_row);
        }
    }
}
