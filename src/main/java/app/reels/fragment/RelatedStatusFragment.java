/*
 * Lists statuses related to one post and category, loading them page by page, and keeps the listed
 * rows in step with like, view and favourite events from the bus. onCreateView reads the
 * arguments, sets up the list, registers on the bus and calls loadStatuses for page 1.
 * loadStatuses chooses the user id and calls requestStatuses, which posts a related_status request
 * for the current page and appends the parsed items to statuses, a list the adapter shares. The
 * first non-empty reply creates the adapter, and later replies only notify it. When the adapter
 * exists and a page comes back empty, reachedEnd stops further loads. Tapping a row stacks
 * StatusDetailFragment on top, and submitting a search replaces the screen with
 * SearchResultFragment.
 */
package app.reels.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ProgressBar;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.StatusAdapter;
import app.model.FeedItem;
import app.listener.AppSettings;

import com.google.android.material.textview.MaterialTextView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lanlarel.reels_app.Activity.MainActivity;
import com.lanlarel.reels_app.R;
import com.lanlarel.reels_app.Util.ApiConstants;
import com.lanlarel.reels_app.Util.BusProvider;
import com.lanlarel.reels_app.Util.Crypto;
import com.lanlarel.reels_app.Util.EndlessScrollListener;
import com.lanlarel.reels_app.Util.FavoriteRequest;
import com.lanlarel.reels_app.Util.Session;
import com.lanlarel.reels_app.Util.StatusChangedEvent;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.greenrobot.eventbus.Subscribe;

public class RelatedStatusFragment extends Fragment {
    /**
     * A new list is made in onCreateView and handed to the adapter, so items added here appear
     * after a notify call.
     */
    private List<FeedItem> statuses;
    private RecyclerView recyclerView;
    /**
     * Null until the first non-empty page. requestStatuses and both bus handlers use null to mean
     * "nothing is shown yet".
     */
    private StatusAdapter statusAdapter;
    private Session session;
    private AppSettings itemClickListener;

    private ProgressBar progressBar;
    private LayoutAnimationController layoutAnimation;

    /**
     * type is passed to the adapter and to row clicks, and layoutType is sent as filter_value.
     */
    private String type, postId, catId, layoutType;
    private MaterialTextView emptyText;
    /**
     * One-based page number. The scroll listener raises it before a load, and offline or failed
     * loads lower it again, but never below 1.
     */
    private int page = 1;

    /**
     * Set only when an empty page arrives after the adapter exists. From then on, scrolling marks
     * the end instead of loading.
     */
    private Boolean reachedEnd = false;

    /**
     * Requests one pop per entry counted on the activity's back stack, before a search result
     * replaces the main content.
     */
    private void clearBackStack() {
        for (int i = 0; i < getActivity().getSupportFragmentManager().getBackStackEntryCount(); i++) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Logged-out users are sent as user id "0". When offline, or when the request fails, a message
     * is shown and a raised page counter is rolled back, so the next load asks for that page again.
     */
    private void loadStatuses() {
        if (getActivity() != null) {
            if (session.isNetworkAvailable()) {
                if (session.preferences.getBoolean(session.loginKey, false)) {
                    String userId = session.preferences.getString(session.userIdKey, null);
                    requestStatuses(userId, postId, catId, layoutType);
                } else {
                    requestStatuses("0", postId, catId, layoutType);
                }
            } else {
                if (page > 1) {
                    page--;
                }
                session.showToast(getResources().getString(R.string.internet_connection));
            }
        }
    }

    /**
     * Until an adapter exists, each call empties statuses and shows the spinner, so a retried
     * first load does not keep rows from an earlier attempt. page is added as a JSON number, and
     * null ids become JSON nulls.
     */
    private void requestStatuses(String userId, String post_id, String cat_id, String filterValue) {
        if (statusAdapter == null) {
            statuses.clear();
            progressBar.setVisibility(View.VISIBLE);
        }
        if (getActivity() != null) {
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();

            Gson gson = new Gson();
            JsonObject obj = (JsonObject) gson.toJsonTree(new Crypto(getActivity()));
            obj.addProperty("method_name", "related_status");
            obj.addProperty("post_id", post_id);
            obj.addProperty("cat_id", cat_id);
            obj.addProperty("user_id", userId);
            obj.addProperty("page", page);
            obj.addProperty("filter_value", filterValue);
            obj.addProperty("lang_ids", session.preferences.getString(session.langIdsKey, ""));
            params.put("data", Crypto.encrypt(obj.toString()));

            client.post(ApiConstants.BASE_URL, params, new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Rolling back page lets the next scroll trigger ask for the same page. For
                    // example, a failed page 3 sets page back to 2, and the next onLoadMore raises
                    // it to 3 again.
                    progressBar.setVisibility(View.GONE);
                    if (page > 1) {
                        page--;
                    }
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

                            // Same error shape as the profile call: status "-2" shows an alert,
                            // and any other status shows a toast.
                            if (mainJson.has(ApiConstants.ERROR_KEY)) {
                                String status = mainJson.getString("status");
                                String error = mainJson.getString("message");
                                if (status.equals("-2")) {
                                    session.showAlert(error);
                                } else {
                                    session.showToast(error);
                                }
                            } else {
                                // Every item must carry all thirteen keys. If one is missing, a
                                // JSONException jumps to the catch block, items added before it
                                // stay in statuses, and no notify is made.
                                JSONArray dataArray = mainJson.getJSONArray(ApiConstants.DATA_KEY);
                                for (int i = 0; i < dataArray.length(); i++) {
                                    JSONObject dataObject = dataArray.getJSONObject(i);
                                    String id = dataObject.getString("id");
                                    String statusType = dataObject.getString("status_type");
                                    String statusTitle = dataObject.getString("status_title");
                                    String statusLayout = dataObject.getString("status_layout");
                                    String statusThumbB = dataObject.getString("status_thumbnail_b");
                                    String statusThumbS = dataObject.getString("status_thumbnail_s");
                                    String totalLikes = dataObject.getString("total_likes");
                                    String totalViewer = dataObject.getString("total_viewer");
                                    String categoryName = dataObject.getString("category_name");
                                    String alreadyLike = dataObject.getString("already_like");
                                    String quoteBackground = dataObject.getString("quote_bg");
                                    String quoteFont = dataObject.getString("quote_font");
                                    String isFavourite = dataObject.getString("is_favourite");

                                    statuses.add(new FeedItem("", id, statusType, statusTitle, statusLayout, statusThumbB, statusThumbS, totalViewer, totalLikes, alreadyLike, categoryName, quoteBackground, quoteFont, isFavourite, "", ""));
                                }
                                // An empty first page cannot set reachedEnd, because the adapter
                                // is still null. It falls through to the empty-text branch
                                // instead.
                                if (dataArray.length() == 0) {
                                    if (statusAdapter != null) {
                                        reachedEnd = true;
                                        statusAdapter.markEndReached();
                                    }
                                }

                                // With zero items the adapter stays null, so the next load is
                                // again treated as a first load. The layout animation is set only
                                // when the adapter is created.
                                if (statusAdapter == null) {
                                    if (statuses.size() == 0)
                                        emptyText.setVisibility(View.VISIBLE);
                                    else {
                                        emptyText.setVisibility(View.GONE);
                                        statusAdapter = new StatusAdapter(getActivity(), statuses, itemClickListener, type);
                                        recyclerView.setAdapter(statusAdapter);
                                        recyclerView.setLayoutAnimation(layoutAnimation);
                                    }
                                } else {
                                    // Later pages refresh the whole list, because rows were
                                    // appended directly to the shared list.
                                    statusAdapter.notifyDataSetChanged();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            session.showToast(getResources().getString(R.string.failed_try_again));
                        }
                    }
                    // Hides the spinner on every success path, including a detached fragment and a
                    // parse error.
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the register call in onCreateView, so events reach this fragment only while
        // its view exists.
        BusProvider.getInstance().unregister(this);
    }

    @Subscribe
    public void getMessage(StatusChangedEvent event) {
        // Events that arrive before the adapter exists are dropped. Rows match on both post id and
        // status type, and every matching row is updated, not just the first.
        if (statusAdapter == null) {
            return;
        }
        for (int i = 0; i < statuses.size(); i++) {
            if (statuses.get(i).getPostId().equals(event.getPostId()) && statuses.get(i).getStatusType().equals(event.getType())) {
                switch (event.getAction()) {
                    // "all" falls through into "like", so it updates the viewer count and the like
                    // fields. "view" updates only the viewer count. For any other action no field
                    // changes, but statusAdapter.notifyItemChanged(i) still runs for the matched row.
                    case "all":
                        statuses.get(i).setViewCount(event.getViews());
                    case "like":
                        statuses.get(i).setLikeStatus(event.getLikeStatus());
                        statuses.get(i).setLikeCount(event.getLikes());
                        break;
                    case "view":
                        statuses.get(i).setViewCount(event.getViews());
                        break;
                }
                statusAdapter.notifyItemChanged(i);
            }
        }
    }

    @Subscribe
    public void getNotify(FavoriteRequest favoriteRequest) {
        // Like getMessage, events that arrive before the adapter exists are ignored.
        if (statusAdapter == null) {
            return;
        }
        for (int i = 0; i < statuses.size(); i++) {
            // Each row with the same post id and type gets the new favourite flag and is redrawn
            // on its own.
            if (statuses.get(i).getPostId().equals(favoriteRequest.getPostId()) && statuses.get(i).getStatusType().equals(favoriteRequest.getType())) {
                statuses.get(i).setFavStatus(favoriteRequest.getFav());
                statusAdapter.notifyItemChanged(i);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first leaves only the search menu in the toolbar while this fragment is shown.
        menu.clear();
        inflater.inflate(R.menu.search_menu, menu);

        MenuItem searchItem = menu.findItem(R.id.ic_searchView);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // Returning true for text changes means typing triggers nothing, and only a submit
                // acts.
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                if (session.isNetworkAvailable()) {
                    // Pops the back stack, then replaces the main frame with SearchResultFragment.
                    // The query is passed as "search_menu" and also used as the fragment tag, and
                    // the layout is fixed to "Landscape".
                    clearBackStack();
                    Fragment fragment = new SearchResultFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("search_menu", query);
                    bundle.putString("typeLayout", "Landscape");
                    fragment.setArguments(bundle);
                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.frameLayout_main, fragment, query);
                    fragmentTransaction.commit();
                } else {
                    session.showToast(getResources().getString(R.string.internet_connection));
                }
                return false;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.portrait_fragment, container, false);

        // Registered here and unregistered in onDestroyView, so each created view has one
        // registration.
        BusProvider.getInstance().register(this);
        MainActivity.toolbar.setTitle(getResources().getString(R.string.related_status));

        statuses = new ArrayList<>();

        // Row taps add the detail fragment on top of this one instead of replacing it, and push it
        // on the back stack under the item name, so Back returns to this list as it was.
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
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.frameLayout_main, fragment, item);
                fragmentTransaction.addToBackStack(item);
                fragmentTransaction.commit();
            }
        };

        session = new Session(getActivity(), itemClickListener);

        // getArguments() must be non-null here. A missing key yields null, and that null is then sent in the
        // request.
        type = getArguments().getString("type");
        postId = getArguments().getString("post_id");
        catId = getArguments().getString("cat_id");
        layoutType = getArguments().getString("typeLayout");

        // Used only once, when the first non-empty page creates the adapter.
        layoutAnimation = AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.layout_animation_fall_down);

        progressBar = view.findViewById(R.id.progressbar_portrait_fragment);
        emptyText = view.findViewById(R.id.textView_portrait_fragment);

        recyclerView = view.findViewById(R.id.recyclerView_portrait_fragment);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        // The listener's own page argument is ignored, and the fragment's page field drives
        // requests instead. The next page is raised and loaded one second later on the thread that
        // created the Handler.
        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if (!reachedEnd) {
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ++RelatedStatusFragment.this.page;
                            loadStatuses();
                        }
                    }, 1000);
                } else {
                    // statusAdapter is non-null here, because reachedEnd is only ever set after
                    // the adapter exists.
                    statusAdapter.markEndReached();
                }
            }
        });

        // First load with page 1. From here on, further pages come only from the scroll listener.
        loadStatuses();

        // The search menu is requested after session is set, because onQueryTextSubmit reads it.
        setHasOptionsMenu(true);
        return view;
    }
}
