/*
 * Runs a paged title search against the server and shows the results in a StatusAdapter, appending
 * each new page to the same list. page counts up from 1 as the endless scroll listener asks for
 * more. reachedEnd stops further requests once a later page comes back empty. statusAdapter
 * doubles as the first-page flag: while it is null, the next reply builds the adapter or shows the
 * no-data text, and after that replies only refresh it. The fields outlive the view, so returning
 * from a detail screen reattaches the kept adapter instead of searching again.
 */
package app.reels.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.StatusAdapter;
import app.listener.AppSettings;
import app.model.FeedItem;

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
import com.lanlarel.reels_app.Util.EndlessScrollListener;
import com.lanlarel.reels_app.Util.Session;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the statuses whose titles match the "search_menu" argument (search_status), a page at a
 * time, in RelatedAdapter rows; a row opens StatusDetailFragment.
 */
public class SearchResultFragment extends Fragment {

    /**
     * Shared by reference with the adapter; search appends to it and then notifies, and never
     * replaces it.
     */
    private List<FeedItem> statuses = new ArrayList<>();
    private StatusAdapter statusAdapter;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private MaterialTextView noDataText;
    private Session session;
    private AppSettings itemClickListener;
    private String searchText, layoutType;
    /**
     * The page number sent with the next request; it is raised just before each scroll-triggered
     * load and never lowered.
     */
    private int page = 1;
    /**
     * Set only when a later page returns no rows; from then on, scroll callbacks show the end
     * marker instead of loading.
     */
    private boolean reachedEnd = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_result_fragment, container, false);

        // Both arguments must be set before the fragment is shown; search_menu is also the toolbar
        // title.
        searchText = getArguments().getString("search_menu");
        layoutType = getArguments().getString("typeLayout");
        if (MainActivity.toolbar != null) {
            MainActivity.toolbar.setTitle(searchText);
        }

        // A row click replaces the main frame with a detail screen for the clicked status and puts
        // it on the back stack under the row's first string as tag, so Back returns here with this
        // fragment's fields intact.
        itemClickListener = new AppSettings() {
            @Override
            public void onItemClick(int position, String item, String type, String statusType, String statusId, String extra) {
                Fragment fragment = new StatusDetailFragment();
                Bundle bundle = new Bundle();
                bundle.putString("id", statusId);
                bundle.putString("type", type);
                bundle.putString("status_type", statusType);
                bundle.putInt("position", position);
                fragment.setArguments(bundle);
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.frameLayout_main, fragment, item)
                        .addToBackStack(item)
                        .commit();
            }
        };
        session = new Session(getActivity(), itemClickListener);

        progressBar = view.findViewById(R.id.progressbar_search_result);
        noDataText = view.findViewById(R.id.textView_noData_search_result);
        recyclerView = view.findViewById(R.id.recyclerView_search_result);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int nextPage, int totalItemsCount) {
                // No adapter means the first page has not arrived or was empty, so no further page
                // is requested.
                if (statusAdapter == null) {
                    return;
                }
                if (!reachedEnd) {
                    // Requests the next page one second after the scroll callback; page rises only
                    // when the runnable runs, and a fragment that has detached by then is caught
                    // by the activity check in loadStatuses.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            page++;
                            loadStatuses();
                        }
                    }, 1000);
                } else {
                    // Scrolling after the end keeps reaching this line; markEndReached ignores
                    // repeats.
                    statusAdapter.markEndReached();
                }
            }
        });

        if (statusAdapter != null) {
            // Back from a detail: the view is new, the results are kept.
            recyclerView.setAdapter(statusAdapter);
            progressBar.setVisibility(View.GONE);
        } else {
            loadStatuses();
        }
        return view;
    }

    private void loadStatuses() {
        // The delayed runnable can fire after the fragment has detached; with no activity, the
        // load is dropped.
        if (getActivity() == null) {
            return;
        }
        if (session.isNetworkAvailable()) {
            // Logged-out searches send "0"; a missing stored id also falls back to "0".
            String userId = "0";
            if (session.preferences.getBoolean(session.loginKey, false)) {
                userId = session.preferences.getString(session.userIdKey, "0");
            }
            search(userId);
        } else {
            progressBar.setVisibility(View.GONE);
            // The no-data text is only for an empty first load; an offline later page keeps the
            // rows already shown.
            if (statusAdapter == null) {
                noDataText.setVisibility(View.VISIBLE);
            }
            session.showToast(getResources().getString(R.string.internet_connection));
        }
    }

    private void search(String userId) {
        // Only the first load clears old rows and shows the spinner; later pages append below what
        // is already shown.
        if (statusAdapter == null) {
            statuses.clear();
            progressBar.setVisibility(View.VISIBLE);
        }
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        JsonObject json = (JsonObject) new Gson().toJsonTree(new Crypto(getActivity()));
        json.addProperty("method_name", "search_status");
        json.addProperty("search_text", searchText);
        json.addProperty("user_id", userId);
        // The page goes as a string inside the encrypted JSON, e.g. "3" for the third page.
        json.addProperty("page", String.valueOf(page));
        params.put("data", Crypto.encrypt(json.toString()));
        client.post(ApiConstants.BASE_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Replies can arrive after the user has left; without an attached activity,
                // getResources would throw.
                if (getActivity() == null) {
                    return;
                }
                String response = new String(responseBody);
                try {
                    JSONObject mainJson = new JSONObject(response);
                    if (mainJson.has(ApiConstants.ERROR_KEY)) {
                        String status = mainJson.getString("status");
                        String message = mainJson.getString("message");
                        if (status.equals("-2")) {
                            session.showAlert(message);
                        } else {
                            session.showToast(message);
                        }
                    } else {
                        JSONArray dataArray = mainJson.getJSONArray(ApiConstants.DATA_KEY);
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject item = dataArray.getJSONObject(i);
                            // Search rows use the short constructor. A missing key throws
                            // JSONException, which drops the rest of the page into the catch
                            // below, while rows parsed before it stay appended.
                            statuses.add(new FeedItem("", item.getString("id"), item.getString("status_type"),
                                    item.getString("status_title"), item.getString("status_layout"),
                                    item.getString("status_thumbnail_b"), item.getString("status_thumbnail_s"),
                                    item.getString("total_viewer"), item.getString("total_likes"),
                                    item.getString("already_like"), item.getString("category_name"),
                                    item.getString("quote_bg"), item.getString("quote_font"),
                                    item.getString("is_favourite"), "", ""));
                        }
                        // Only an empty later page ends paging; an empty first page shows the
                        // no-data text.
                        if (dataArray.length() == 0 && statusAdapter != null) {
                            reachedEnd = true;
                            statusAdapter.markEndReached();
                        }
                        // Example: a first reply with 0 rows shows the no-data text and leaves
                        // statusAdapter null; with 12 rows it creates the adapter, and page 2 with
                        // 10 rows then only notifies, giving 22 rows.
                        if (statusAdapter == null) {
                            if (statuses.size() == 0) {
                                noDataText.setVisibility(View.VISIBLE);
                            } else {
                                noDataText.setVisibility(View.GONE);
                                statusAdapter = new StatusAdapter(getActivity(), statuses, itemClickListener, "search");
                                recyclerView.setAdapter(statusAdapter);
                            }
                        } else {
                            statusAdapter.notifyDataSetChanged();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    session.showToast(getResources().getString(R.string.failed_try_again));
                }
                // Placed after the try and catch, so the spinner clears whether the reply parsed
                // or not.
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (getActivity() == null) {
                    return;
                }
                // Rows already loaded stay on screen; only the spinner and a toast change.
                progressBar.setVisibility(View.GONE);
                session.showToast(getResources().getString(R.string.failed_try_again));
            }
        });
    }
}
