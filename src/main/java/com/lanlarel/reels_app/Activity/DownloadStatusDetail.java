/*
 * Shows downloaded images or videos one per page in a ViewPager and lets the user delete the shown
 * file, share it through a chooser, or send it to one fixed messaging app. onCreate reads the
 * "position" and "type" extras, builds a StatusAdapter over the shared ApiConstants.imageFiles or
 * videoFiles list chosen by type, and jumps to the requested page. The page-change listener keeps
 * the position field equal to the visible page, and each button handler reads that field to pick
 * the file. Deleting removes the file from disk and from the shared list, posts a delete event on
 * the bus and closes the screen when the list empties.
 */
package com.lanlarel.reels_app.Activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.MaterialToolbar;
import com.lanlarel.reels_app.R;
import com.lanlarel.reels_app.Util.ApiConstants;
import com.lanlarel.reels_app.Util.BusProvider;
import com.lanlarel.reels_app.Util.ImageDeleteEvent;
import com.lanlarel.reels_app.Util.Session;
import com.lanlarel.reels_app.Util.VideoDeleteEvent;

import app.listener.AppSettings;

import app.status.core.adapter.StatusAdapter;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.File;

public class DownloadStatusDetail extends AppCompatActivity {
    private Animation bounceAnimation;
    public MaterialToolbar toolbar;
    private ViewPager viewPager;
    private StatusAdapter adapter;
    /**
     * Exactly "image" selects the image list; any other string selects the video list, in every
     * method below.
     */
    private String type;
    /**
     * Index into the list that type selects, set first from the intent and then by pageListener on
     * each page change.
     */
    private int position = 0;
    private AppSettings listener;
    private Session session;

    /**
     * On API 21 and up, the draws-system-bar-backgrounds flag is required for setStatusBarColor to
     * take effect; with the layout-fullscreen flags set in onCreate, content draws beneath a
     * transparent status bar. Older versions are left unchanged.
     */
    private void makeStatusBarTransparent() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * Passing false jumps straight to the page instead of animating a scroll from page 0.
     */
    private void showPage(int position) {
        viewPager.setCurrentItem(position, false);
    }

    private void shareFile(String path) {

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("*/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_to)));

    }

    private void shareToWhatsApp(String path) {
        Uri fileUri = Uri.fromFile(new File(path));
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("*/*");
        // This restricts the share to that one app. If it is not installed, startActivity throws
        // ActivityNotFoundException, and the user is asked to install it.
        shareIntent.setPackage("com.whatsapp");
        // Lets the receiving app read the Uri carried by this intent.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        try {
            startActivity(shareIntent);
        } catch (ActivityNotFoundException e) {
            session.showToast(getResources().getString(R.string.please_install_whatsapp));
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's Up arrow behaves exactly like Back.
        onBackPressed();
        return true;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump's interceptors act on every view this activity
        // inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Requires position to be a valid index in the current list; the delete button checks for an
     * empty list before calling. Example: with one video at position 0, the file and entry are
     * removed, size becomes 0 and the activity finishes.
     */
    public void deleteCurrent() {
        if (type.equals("image")) {
            // The disk file is deleted before the entry is removed, because removing first would
            // shift the list and the same index would name a different file.
            new File(ApiConstants.imageFiles.get(position).toString()).delete();
            ApiConstants.imageFiles.remove(position);
            // Posts the delete event with an empty string as its payload.
            BusProvider.getInstance().post(new ImageDeleteEvent(""));

        } else {
            new File(ApiConstants.videoFiles.get(position).toString()).delete();
            ApiConstants.videoFiles.remove(position);

            BusProvider.getInstance().post(new VideoDeleteEvent(""));
        }
        // Makes the pager re-read the now shorter list so the removed page disappears.
        adapter.notifyDataSetChanged();
        // Close the screen once the last file of the current type is gone
        if(type.equals("image")) {
            if (ApiConstants.imageFiles.size() == 0) {
                finish();
            }
        }else {
            if (ApiConstants.videoFiles.size() == 0) {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status_detail);
        // One bounce animation is shared by all three buttons.
        bounceAnimation = AnimationUtils.loadAnimation(this, R.anim.bounce);

        toolbar = findViewById(R.id.toolbar_status_detail);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Stable fullscreen layout lets the content extend under the status bar made
            // transparent just after.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        makeStatusBarTransparent();
        Intent intent = getIntent();
        // Without a "position" extra the pager opens on the first item.
        position = intent.getIntExtra("position", 0);
        type = intent.getStringExtra("type");

        // Opens the selected downloaded video in the player
        listener = new AppSettings() {
            @Override
            public void onItemClick(int position, String name, String path, String thumb, String kind, String extra) {
                startActivity(new Intent(DownloadStatusDetail.this, VideoPlayer.class).putExtra("Video_url", "file://" + ApiConstants.videoFiles.get(position).toString()).putExtra("video_type","abcd"));
            }
        };
        // The Session gets the click listener, and initialize runs before loadAdView fills
        // mediaContainer below.
        session = new Session(DownloadStatusDetail.this, listener);
        session.initialize();
        viewPager = findViewById(R.id.viewpager_status_detail);
        LinearLayout download_btn, share_btn, whatsapp_btn;


        download_btn = findViewById(R.id.ll_download_sd);
        whatsapp_btn = findViewById(R.id.ll_whatsapp_sd);
        share_btn = findViewById(R.id.ll_share_sd);
        ImageView download_img = findViewById(R.id.imageView_download_sd);
        ImageView whatsapp_btn_img = findViewById(R.id.imageView_whatsapp_sd);
        ImageView share_btn_img = findViewById(R.id.imageView_share_sd);
        TextView download_txt = findViewById(R.id.textView_download_sd);
        // The download button is reused as a delete button by swapping its icon and label.
        download_img.setImageDrawable(getResources().getDrawable(R.drawable.del_ic));
        download_txt.setText(getResources().getString(R.string.delete));
        LinearLayout mediaContainer = findViewById(R.id.linearLayout_status_detail);
        session.loadAdView(mediaContainer);
        // The adapter is handed the same shared list that deleteCurrent later shrinks before
        // notifying it.
        if (type.equals("image"))
            adapter = new StatusAdapter(this, ApiConstants.imageFiles, listener, type);
        else
            adapter = new StatusAdapter(this, ApiConstants.videoFiles, listener, type);
        viewPager.setAdapter(adapter);
        // Without this listener position would stay at its starting value while the user swipes.
        viewPager.addOnPageChangeListener(pageListener);
        showPage(position);


        download_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                download_img.startAnimation(bounceAnimation);
                if(type.equals("image")) {
                    // Guards deleteCurrent from indexing an empty list.
                    if (ApiConstants.imageFiles.size() != 0) {
                        deleteCurrent();
                    }
                }
                else {
                    if (ApiConstants.videoFiles.size() != 0)
                    deleteCurrent();
                }
            }
        });
        whatsapp_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                whatsapp_btn_img.startAnimation(bounceAnimation);
                // Chooses the path from the list that type selects, at the current page.
                shareToWhatsApp(type.equals("image") ? ApiConstants.imageFiles.get(position).toString() : ApiConstants.videoFiles.get(position).toString());
            }

        });
        share_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share_btn_img.startAnimation(bounceAnimation);
                // Same path lookup as the messaging button, but offered to every app through the
                // chooser.
                shareFile(type.equals("image") ? ApiConstants.imageFiles.get(position).toString() : ApiConstants.videoFiles.get(position).toString());

            }
        });

    }

    /**
     * Only onPageSelected does any work; scroll progress and scroll state are ignored.
     */
    ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageSelected(int pos) {
            // The parameter is named pos so the assignment writes the activity's field rather than
            // itself.
            position = pos;

        }
    };
}
