package app.reels.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import app.adapter.ReelsAdapter;
import app.api.ReelApi;
import app.api.model.ReelResponse;
import app.api.model.ReelResponse.Reel;

import com.lanlarel.reels_app.Activity.MainActivity;
import com.lanlarel.reels_app.R;
import com.lanlarel.reels_app.Util.Crypto;
import com.lanlarel.reels_app.Util.Session;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.Collections;
import java.util.List;

/**
 * Shows reels in a vertical list with a snap helper, loading pages through ReelApi as scrolling
 * settles near the end.
 */
public class ReelFragment extends Fragment implements View.OnClickListener {
    private View rootView;
    private RecyclerView recyclerView;
    private SnapHelper snapHelper;

    private LinearLayoutManager layoutManager;
    private Session session;
    private MainActivity activity;
    private List<Reel> reels;
    private ReelsAdapter adapter;
    private ProgressBar progressBar;
    /**
     * Starts at 1 and is raised before each next-page request, so the second request sends "2".
     */
    private int page = 1;
    /**
     * Stays empty when no user is logged in, and the request then sends an empty user_id.
     */
    private String userId = "";

    /**
     * isRefresh shows the progress bar before the request and hides it when the request ends. A
     * failure is only logged and nothing is retried; a failed next page lowers page again, so the
     * next trigger asks for it once more. pageNo is sent as a string.
     */
    private void loadReels(boolean isRefresh, String pageNo) {
        if (isRefresh) {
            progressBar.setVisibility(View.VISIBLE);
        }

        Gson gson = new Gson();
        JsonObject obj = (JsonObject) gson.toJsonTree(new Crypto(getActivity()));
        obj.addProperty("user_id", userId);
        obj.addProperty("page", pageNo);
        obj.addProperty("method_name", "reels_status");
        obj.addProperty("lang_ids", session.preferences.getString(session.langIdsKey, ""));

        // The JSON request is encrypted into a single string before it is handed to ReelApi.
        ReelApi.fetchReels(activity, Crypto.encrypt(obj.toString()), new Callback<ReelResponse>() {
            @Override
            public void onResponse(Call<ReelResponse> call, Response<ReelResponse> response) {
                if (isRefresh) {
                    progressBar.setVisibility(View.GONE);
                }
                if (response.body() != null) {
                    List<Reel> pageReels = response.body().getReels();
                    if (pageReels != null) {
                        // Each response is shown in random order, not in server order.
                        Collections.shuffle(pageReels);
                        if (!isRefresh) {
                            // A next page is appended after the reels already shown, and the
                            // adapter, which holds this same list, is told of the new range.
                            reels.addAll(pageReels);
                            adapter.notifyItemRangeInserted(reels.size() - pageReels.size(), pageReels.size());
                        }
                        if (isRefresh) {
                            // A refresh replaces the previous adapter with a new one, so the list
                            // shows what reels holds at this point.
                            reels = pageReels;
                            adapter = new ReelsAdapter(activity, reels);
                            recyclerView.setAdapter(adapter);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<ReelResponse> call, Throwable t) {
                Log.e("ReelFragment", "onFailure: " + t.getLocalizedMessage());
                if (isRefresh) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    page--;
                }
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        recyclerView.setLayoutManager(layoutManager);
        snapHelper.attachToRecyclerView(recyclerView);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        // The check is for equality, so it fires only when the value is exactly
                        // reels.size() - 5 (15 when 20 reels are loaded). Settling on any other
                        // position, or before a page has arrived, loads nothing.
                        if (reels != null && layoutManager.findFirstVisibleItemPosition() == reels.size() - 5) {
                            page++;
                            loadReels(false, String.valueOf(page));
                        }
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        layoutManager.findFirstCompletelyVisibleItemPosition();
                        break;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        this.session = new Session(getActivity(), null, null, null);
        this.activity = (MainActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_reel, container, false);
        recyclerView = rootView.findViewById(R.id.rvReels);
        progressBar = rootView.findViewById(R.id.pbReels);
        layoutManager = new LinearLayoutManager(activity);
        snapHelper = new PagerSnapHelper();
        // The request starts only when getActivity() is non-null and the network is available.
        if (getActivity() != null) {
            if (session.isNetworkAvailable()) {
                if (session.preferences.getBoolean(session.loginKey, false)) {
                    userId = session.preferences.getString(session.userIdKey, null);
                    session.preferences.getString(session.langIdsKey, "");
                    loadReels(true, "1");
                } else {
                    userId = "";
                    loadReels(true, "1");
                }
            } else {
                // When offline, only a message is shown. No request is queued, so the list stays
                // empty until the view is created again.
                session.showToast(getResources().getString(R.string.internet_connection));
            }
        }
        return rootView;
    }
}
