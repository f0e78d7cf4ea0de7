/*
 * Launches MainActivity once, waits for a first feed reply and prints every visible text on
 * screen. It then prints each feed row's account handle and music title. A missed wait is reported
 * instead of failing, so the screen is printed either way.
 */
package com.lanlarel.reels_app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanlarel.reels_app.Activity.MainActivity;
import com.lanlarel.reels_app.Util.ApiConstants;

import app.adapter.ReelsAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: the README's start. Runs MainActivity under Robolectric against the API server at
 * -Dreels.api.url (default http://localhost:8080/) and prints what the screen shows.
 * Left out of the normal test run (pom.xml); run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        System.out.println("API server: " + ApiConstants.BASE_URL);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView feed = activity.findViewById(R.id.rvReels);
        try {
            // waitFor signals a timeout by throwing AssertionError; catching it turns a missing
            // server into a printed hint instead of a failed run.
            TestSupport.waitFor(() -> feed.getAdapter() != null && feed.getAdapter().getItemCount() > 0);
        } catch (AssertionError e) {
            System.out.println("No reels arrived: is the server running at " + ApiConstants.BASE_URL + " ?");
        }
        System.out.println("Screen:");
        printTexts(activity.getWindow().getDecorView(), "  ");
        // The adapter stays null when no reels arrived, in which case only the screen texts are
        // printed.
        if (feed.getAdapter() != null) {
            ReelsAdapter adapter = (ReelsAdapter) feed.getAdapter();
            System.out.println("Reels feed (" + adapter.getItemCount() + " rows):");
            for (int i = 0; i < adapter.getItemCount(); i++) {
                // Each row is built and bound fresh, so all rows print, including those never laid
                // out on screen.
                ReelsAdapter.ReelViewHolder row = adapter.createViewHolder(feed, adapter.getItemViewType(i));
                adapter.bindViewHolder(row, i);
                System.out.println("  " + (i + 1) + ". " + row.accountHandle.getText() + "  music: " + row.musicTitle.getText());
            }
        }
    }

    private static void printTexts(View view, String indent) {
        // isShown is false when the view or any ancestor is not visible, so whole hidden subtrees
        // are pruned here.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        // RecyclerView children are skipped because the feed rows are printed separately from the
        // adapter below.
        if (view instanceof ViewGroup && !(view instanceof RecyclerView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
