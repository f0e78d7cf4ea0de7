/*
 * Extends RelatedAdapter so that, once paging has ended, one marker row follows the feed items;
 * every other position goes to the parent's view types, holders and binding. It keeps the same
 * list it passes to the parent, so its row count follows whatever the caller appends to that list.
 */
package app.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.lanlarel.reels_app.R;

import app.listener.AppSettings;
import app.model.FeedItem;

import java.util.List;

/**
 * RelatedAdapter rows plus an end-of-list marker row that markEndReached() adds after the last
 * item.
 */
public class StatusAdapter extends RelatedAdapter {

    /**
     * Must differ from every type RelatedAdapter.getItemViewType returns; otherwise a feed row
     * would get an empty end holder and be skipped at bind time.
     */
    private static final int VIEW_TYPE_END = 3;

    private Activity activity;
    private List<FeedItem> items;
    private boolean endReached = false;

    public StatusAdapter(Activity activity, List<FeedItem> items, AppSettings appSettings, String screenName) {
        super(activity, items, appSettings, screenName);
        this.activity = activity;
        this.items = items;
    }

    /**
     * Shows the end-of-list marker, once; later calls change nothing.
     */
    public void markEndReached() {
        if (!endReached) {
            endReached = true;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        // Example: 20 items give 20 rows, or 21 after markEndReached.
        return items.size() + (endReached ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (position == items.size()) {
            return VIEW_TYPE_END;
        }
        return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == VIEW_TYPE_END) {
            View view = LayoutInflater.from(activity).inflate(R.layout.end_of_list_row, viewGroup, false);
            return new EndViewHolder(view);
        }
        return super.onCreateViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The check uses the holder's type rather than its position, so the parent never binds the
        // marker row, which has no item behind it.
        if (viewHolder.getItemViewType() == VIEW_TYPE_END) {
            return;
        }
        super.onBindViewHolder(viewHolder, position);
    }

    /**
     * An empty holder; CommentAdapter also uses it for its own end row.
     */
    public static class EndViewHolder extends RecyclerView.ViewHolder {

        public EndViewHolder(View itemView) {
            super(itemView);
        }
    }
}
