/*
 * Shows the signed-in user's reference code and lets them copy or share it. onCreateView builds
 * the Session, then picks one of three paths: offline shows a no-data message and a toast, signed
 * out shows a not-logged-in message, and signed in calls fetchReferenceCode. A successful response
 * stores the code in referenceCode, puts it on screen and only then gives the copy row its click
 * listener. The share menu item is visible only to signed-in users, and sharing does nothing until
 * a fetch has set referenceCode.
 */
package app.reels.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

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

import org.json.JSONException;
import org.json.JSONObject;

public class ReferenceCodeFragment extends Fragment {


    private TextView referenceCodeText;
    /**
     * Null until a response with success "1" arrives, and both copy and share read it at the
     * moment they run.
     */
    private String referenceCode;
    private ProgressBar progressBar;
    private RelativeLayout contentLayout;
    private LinearLayout copyLayout;
    private MaterialTextView noDataText;

    private Session session;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_share) {
            // Sharing only happens once a code is known. The shared text is the
            // your_reference_code label, ":-", the code, a blank line, and a store page address
            // built from the app's package name.
            if (referenceCode != null && !referenceCode.equals("")) {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.your_reference_code) + ":-" + referenceCode + "\n\n" + "https://play.google.com/store/apps/details?id=" + getActivity().getApplication().getPackageName());
                startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_to)));
            }
        }

        // Returns the superclass result even when share was handled.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The request body starts as the JSON form of a Crypto built for the activity, then gains
     * method_name and user_id. The whole string is encrypted and sent as the single "data" form
     * field. A null userID is added as a JSON null.
     */
    public void fetchReferenceCode(final String userID) {
        progressBar.setVisibility(View.VISIBLE);
        if (getActivity() != null) {
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();

            Gson gson = new Gson();
            JsonObject obj = (JsonObject) gson.toJsonTree(new Crypto(getActivity()));
            obj.addProperty("method_name", "user_profile");
            obj.addProperty("user_id", userID);
            params.put("data", Crypto.encrypt(obj.toString()));

            client.post(ApiConstants.BASE_URL, params, new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // The toast needs getResources(), so it is shown only while the fragment still
                    // has a host.
                    progressBar.setVisibility(View.GONE);
                    if (getActivity() != null) {
                        session.showToast(getResources().getString(R.string.failed_try_again));
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    if (getActivity() != null) {
                        String response = new String(responseBody);
                        try {
                            JSONObject mainJson = new JSONObject(response);

                            // An error reply carries ERROR_KEY plus "status" and "message". Status
                            // "-2" is shown as an alert, and any other status as a toast. If
                            // either field is missing, the JSONException path shows the generic
                            // failure toast.
                            if (mainJson.has(ApiConstants.ERROR_KEY)) {
                                String status = mainJson.getString("status");
                                String error = mainJson.getString("message");
                                if (status.equals("-2")) {
                                    session.showAlert(error);
                                } else {
                                    session.showToast(error);
                                }
                            } else {
                                JSONObject dataObject = mainJson.getJSONObject(ApiConstants.DATA_KEY);
                                // Any value other than "1" leaves the screen as it is and shows no
                                // message.
                                if (dataObject.getString("success").equals("1")) {
                                    referenceCode = dataObject.getString("user_code");
                                    referenceCodeText.setText(referenceCode);
                                    // The listener is attached only after a successful fetch, so
                                    // before that tapping the copy row does nothing.
                                    copyLayout.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                            ClipData clip = ClipData.newPlainText("label", referenceCode);
                                            clipboard.setPrimaryClip(clip);
                                            Toast.makeText(getActivity(), getResources().getString(R.string.copy_text), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            session.showToast(getResources().getString(R.string.failed_try_again));
                        }
                    }
                    // Runs on every success path, including a detached fragment and a parse error,
                    // so the spinner is always cleared.
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first removes items added by the activity or other fragments, so only the share
        // menu shows.
        menu.clear();
        inflater.inflate(R.menu.share_menu, menu);
        MenuItem item = menu.findItem(R.id.action_share);
        // Visibility follows the login flag read at the time the menu is created.
        if (session.preferences.getBoolean(session.loginKey, false))
            item.setVisible(true);
        else
            item.setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.reference_code_fragment, container, false);

        MainActivity.toolbar.setTitle(getResources().getString(R.string.reference_code));

        // Must be set before setHasOptionsMenu below, because onCreateOptionsMenu reads session.
        session = new Session(getActivity());

        progressBar = view.findViewById(R.id.progressbar_reference_code);
        contentLayout = view.findViewById(R.id.relativeLayout_reference_code_fragment);
        copyLayout = view.findViewById(R.id.linearLayout_copy_reference_code);
        referenceCodeText = view.findViewById(R.id.textView_reference_code);
        noDataText = view.findViewById(R.id.textView_noDataFound_reference_code);

        // Only the signed-in, online path starts a request and leaves the content visible. The
        // other two paths hide the content and the spinner and set the no-data text instead.
        if (session.isNetworkAvailable()) {
            if (session.preferences.getBoolean(session.loginKey, false)) {
                noDataText.setVisibility(View.GONE);
                String userID = session.preferences.getString(session.userIdKey, null);
                fetchReferenceCode(userID);
            } else {
                noDataText.setText(getResources().getString(R.string.you_have_not_login));
                contentLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }
        } else {
            noDataText.setText(getResources().getString(R.string.no_data_found));
            contentLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            session.showToast(getResources().getString(R.string.internet_connection));
        }

        setHasOptionsMenu(true);
        return view;
    }
}
