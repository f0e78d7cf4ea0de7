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
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ReelsAdapter;
import app.api.ReelApi;
import app.api.model.ReelResponse;
import app.api.model.ReelResponse.Reel;

import com.lanlarel.reels_app.Activity.MainActivity;
import com.lanlarel.reels_app.R;
import com.lanlarel.reels_app.Util.Crypto;
import com.lanlarel.reels_app.Util.Session;

import java.util.Collections;
import java.util.List;

/**
 * Shows reels in a vertical list with a snap helper, loading pages through ReelApi as scrolling
 * settles near the end.
 */
public class ReelFragment extends Fragment implements View.OnClickListener {
    private View rootView;
    private RecyclerView recyclerView;
    private androidx.recyclerview.widget.n snapHelper;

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
     * isRefresh shows the progress bar before the request and hides it on a successful response. A
     * failure is only logged and nothing is retried. pageNo is sent as a string.
     */
    private void loadReels(boolean isRefresh, String pageNo) {
        if (isRefresh) {
            progressBar.setVisibility(View.VISIBLE);
        }

        e.c.c.f_2 gson = new e.c.c.f_2();
        e.c.c.o obj = (e.c.c.o) gson.x(new Crypto(k()));
        obj.t("user_id", userId);
        obj.t("page", pageNo);
        obj.t("method_name", "reels_status");
        obj.t("lang_ids", session.preferences.getString(session.langIdsKey, ""));

        // The JSON request is encrypted into a single string before it is handed to ReelApi.
        ReelApi.fetchReels(activity, Crypto.encrypt(obj.toString()), new k.f_2<ReelResponse>() {
            @Override
            public void b(k.d_2<ReelResponse> call, k.t<ReelResponse> response) {
                if (response.a() != null) {
                    reels = response.a().getReels();
                    if (reels != null) {
                        // Each response is shown in random order, not in server order.
                        Collections.shuffle(reels);
                        if (!isRefresh) {
                            reels.addAll(reels.size() - 1, reels);
                            adapter.o(0, reels.size() - 1);
                        }
                        if (isRefresh)
                            progressBar.setVisibility(View.GONE);
                        // A new adapter replaces the previous one on every non-null response, so
                        // the list shows what reels holds at this point.
                        adapter = new ReelsAdapter(activity, reels);
                        recyclerView.setAdapter(adapter);
                    }
                }
            }

            @Override
            public void a(k.d_2<ReelResponse> call, Throwable t) {
                Log.e("ReelFragment", "onFailure: " + t.getLocalizedMessage());
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        recyclerView.setLayoutManager(layoutManager);
        snapHelper.b(recyclerView);
        recyclerView.l(new RecyclerView.u() {
            @Override
            public void a(RecyclerView recyclerView, int newState) {
                super.a(recyclerView, newState);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        // The check is for equality, so it fires only when the value is exactly
                        // reels.size() - 5 (15 when 20 reels are loaded). Settling on any other
                        // position loads nothing.
                        if (layoutManager.Y1() == reels.size() - 5) {
                            page++;
                            loadReels(false, String.valueOf(page));
                        }
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        layoutManager.Z1();
                        break;
                }
            }

            @Override
            public void b(RecyclerView recyclerView, int dx, int dy) {
                super.b(recyclerView, dx, dy);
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
        this.session = new Session(k(), null, null, null);
        this.activity = (MainActivity) activity;
    }

    @Override
    public void u0(Bundle savedInstanceState) {
        super.u0(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_reel, container, false);
        recyclerView = rootView.findViewById(R.id.rvReels);
        progressBar = rootView.findViewById(R.id.pbReels);
        layoutManager = new LinearLayoutManager(activity);
        snapHelper = new androidx.recyclerview.widget.j_2();
        // The request starts only when k() is non-null and the network is available.
        if (k() != null) {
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
                session.showMessage(N().getString(R.string.internet_connection));
            }
        }
        return rootView;
    }
}
