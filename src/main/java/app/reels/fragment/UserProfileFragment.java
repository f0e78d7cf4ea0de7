/*
 * Loads one user's profile from the server each time its view is created. The same layout switches
 * among three states: a spinner while the request runs, the name and image block on success, or
 * the no-data text on an error reply, an offline start or a bad reply. No result is kept in
 * fields, so each new view, for example after returning via Back, sends the request again.
 */
package app.reels.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.android.material.textview.MaterialTextView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lanlarel.reels_app.Activity.MainActivity;
import com.lanlarel.reels_app.R;
import com.lanlarel.reels_app.Util.ApiConstants;
import com.lanlarel.reels_app.Util.Crypto;
import com.lanlarel.reels_app.Util.Session;

import cz.msebera.android.httpclient.Header;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the name and image of the user named by the "id" argument (user_profile).
 */
public class UserProfileFragment extends Fragment {

    private Session session;
    private ProgressBar progressBar;
    private LinearLayout contentLayout;
    private MaterialTextView nameText, noDataText;
    private CircleImageView profileImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_profile_fragment, container, false);
        if (MainActivity.toolbar != null) {
            MainActivity.toolbar.setTitle(getResources().getString(R.string.profile));
        }
        session = new Session(getActivity());

        progressBar = view.findViewById(R.id.progressbar_user_profile);
        contentLayout = view.findViewById(R.id.linearLayout_user_profile);
        nameText = view.findViewById(R.id.textView_name_user_profile);
        noDataText = view.findViewById(R.id.textView_noData_user_profile);
        profileImage = view.findViewById(R.id.imageView_user_profile);

        // The id argument must be set; it is sent unchanged as user_id.
        String userId = getArguments().getString("id");
        // Offline, no request is sent and nothing retries later; the user sees the no-data text
        // and a toast.
        if (session.isNetworkAvailable()) {
            fetchProfile(userId);
        } else {
            progressBar.setVisibility(View.GONE);
            contentLayout.setVisibility(View.GONE);
            noDataText.setVisibility(View.VISIBLE);
            session.showToast(getResources().getString(R.string.internet_connection));
        }
        return view;
    }

    private void fetchProfile(String userId) {
        // The content block stays hidden until a reply with success "1" arrives.
        progressBar.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        // Same request form as the other calls: Crypto's fields as JSON plus the method name and
        // user id, encrypted and posted as data.
        JsonObject json = (JsonObject) new Gson().toJsonTree(new Crypto(getActivity()));
        json.addProperty("method_name", "user_profile");
        json.addProperty("user_id", userId);
        params.put("data", Crypto.encrypt(json.toString()));
        client.post(ApiConstants.BASE_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // A reply after the fragment has detached is dropped; getResources and
                // Glide.with(getActivity()) both need the activity.
                if (getActivity() == null) {
                    return;
                }
                // The spinner clears before parsing, so every path below, including the catch,
                // ends with either the content or the no-data text.
                progressBar.setVisibility(View.GONE);
                String response = new String(responseBody);
                try {
                    JSONObject mainJson = new JSONObject(response);
                    if (mainJson.has(ApiConstants.ERROR_KEY)) {
                        String status = mainJson.getString("status");
                        String message = mainJson.getString("message");
                        // Status "-2" is shown as an alert and other errors as a toast; either way
                        // the profile block stays hidden.
                        if (status.equals("-2")) {
                            session.showAlert(message);
                        } else {
                            session.showToast(message);
                        }
                        noDataText.setVisibility(View.VISIBLE);
                    } else {
                        JSONObject data = mainJson.getJSONObject(ApiConstants.DATA_KEY);
                        // success is compared as the string "1"; any other value, e.g. "0", shows
                        // the no-data text and toasts msg only if the key is present.
                        if (data.getString("success").equals("1")) {
                            nameText.setText(data.getString("name"));
                            // The placeholder shows until the image loads and stays if loading
                            // fails; dontAnimate skips Glide's fade-in.
                            Glide.with(getActivity()).load(data.getString("user_image"))
                                    .placeholder(R.drawable.user_profile).dontAnimate().into(profileImage);
                            contentLayout.setVisibility(View.VISIBLE);
                            noDataText.setVisibility(View.GONE);
                        } else {
                            noDataText.setVisibility(View.VISIBLE);
                            if (data.has("msg")) {
                                session.showToast(data.getString("msg"));
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A missing user_image key also ends here after the name has been set; the
                    // block stays hidden because it is made visible only after both reads.
                    e.printStackTrace();
                    noDataText.setVisibility(View.VISIBLE);
                    session.showToast(getResources().getString(R.string.failed_try_again));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (getActivity() == null) {
                    return;
                }
                // A network or HTTP failure ends in the same no-data state as an error reply.
                progressBar.setVisibility(View.GONE);
                noDataText.setVisibility(View.VISIBLE);
                session.showToast(getResources().getString(R.string.failed_try_again));
            }
        });
    }
}
