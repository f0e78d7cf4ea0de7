/*
 * Tests the saved-status viewer using real files in a temporary folder, listed in ApiConstants'
 * static image and video lists. Each test fills a list, starts DownloadStatusDetail with a type
 * and position, idles the looper, then clicks pager pages or the bottom actions: delete, share,
 * send to a set package, and play. The test registers itself on the event bus and records the
 * delete events the activity posts, in order, so assertions can check them by index.
 */
package com.lanlarel.reels_app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.google.android.exoplayer2.ui.PlayerView;
import com.lanlarel.reels_app.Activity.DownloadStatusDetail;
import com.lanlarel.reels_app.Activity.VideoPlayer;
import com.lanlarel.reels_app.Util.ApiConstants;
import com.lanlarel.reels_app.Util.BusProvider;
import com.lanlarel.reels_app.Util.ImageDeleteEvent;
import com.lanlarel.reels_app.Util.VideoDeleteEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The saved statuses viewer (DownloadStatusDetail, its pager adapter, VideoPlayer). */
@RunWith(RobolectricTestRunner.class)
public class DownloadStatusDetailTest extends TestSupport {
    /**
     * A fresh folder is created for each test and removed afterwards, so deleted or leftover files
     * never carry over.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    /**
     * Events are kept in arrival order: index 0 is the first delete and index 2 the third.
     */
    private final List<Object> events = new ArrayList<>();

    @Before
    public void setUp() {
        // Both lists are static and read directly by the activity, so they are replaced before
        // every test.
        ApiConstants.imageFiles = new ArrayList<>();
        ApiConstants.videoFiles = new ArrayList<>();
        BusProvider.getInstance().register(this);
    }

    @After
    public void tearDown() {
        // Unregistering lets the bus release this test instance, so the next test's instance can
        // register on its own.
        BusProvider.getInstance().unregister(this);
    }

    @Subscribe
    public void onImage(ImageDeleteEvent e) {
        events.add(e);
    }

    @Subscribe
    public void onVideo(VideoDeleteEvent e) {
        events.add(e);
    }

    private File file(List<File> list, String name) throws Exception {
        // Three bytes are written so each saved file is non-empty. The file is appended to the
        // given list, which is the same list object the activity reads.
        File f = dir.newFile(name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[]{1, 2, 3});
        }
        list.add(f);
        return f;
    }

    private static DownloadStatusDetail start(String type, int position) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), DownloadStatusDetail.class)
                .putExtra("type", type).putExtra("position", position);
        DownloadStatusDetail a = Robolectric.buildActivity(DownloadStatusDetail.class, i).setup().get();
        // Idling after setup lets the ViewPager build its pages before the test looks for their
        // views.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static ViewPager pager(DownloadStatusDetail a) {
        return a.findViewById(R.id.viewpager_status_detail);
    }

    @Test
    public void pagesOpenAtPositionAndUpGoesBack() throws Exception {
        for (int n = 0; n < 3; n++) file(ApiConstants.imageFiles, "img" + n + ".png");
        // Three images, opened at position 1: the pager holds three pages and shows the second
        // one.
        DownloadStatusDetail a = start("image", 1);
        ViewPager pager = pager(a);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // The first child is whichever page was laid out first. Any image page hides the play
        // icon, so this does not depend on which page it is.
        View page = pager.getChildAt(0);
        assertEquals(View.GONE, page.findViewById(R.id.imageView_play_saved_status_page).getVisibility());
        assertEquals(string(R.string.delete), ((android.widget.TextView) a.findViewById(R.id.textView_download_sd)).getText().toString());
        // The home menu item, the toolbar up action, finishes the screen.
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertTrue(a.isFinishing());
    }

    @Test
    public void deleteRemovesCurrentFileAndClosesAfterLast() throws Exception {
        File first = file(ApiConstants.imageFiles, "a.png");
        File second = file(ApiConstants.imageFiles, "b.png");
        DownloadStatusDetail a = start("image", 1);
        // The delete action removes the file on the current page, b.png at position 1, and leaves
        // a.png.
        a.findViewById(R.id.ll_download_sd).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(second.exists());
        assertTrue(first.exists());
        assertEquals(List.of(first), ApiConstants.imageFiles);
        assertTrue(events.get(0) instanceof ImageDeleteEvent);
        // One file is left, and the pager rebuilds to a single page without closing the screen.
        assertEquals(1, pager(a).getAdapter().getCount());
        assertEquals(1, pager(a).getChildCount()); // pages redrawn
        assertFalse(a.isFinishing());
        // Deleting the last remaining file closes the screen.
        a.findViewById(R.id.ll_download_sd).performClick();
        assertFalse(first.exists());
        assertTrue(a.isFinishing());

        File video = file(ApiConstants.videoFiles, "v.mp4");
        ApiConstants.imageFiles = new ArrayList<>(); // the finished screen keeps the old list
        file(ApiConstants.imageFiles, "c.png");
        // One video, opened at position 0, is deleted. This posts a VideoDeleteEvent, closes the
        // screen, and leaves the image list's one file untouched.
        DownloadStatusDetail v = start("video", 0);
        v.findViewById(R.id.ll_download_sd).performClick();
        assertFalse(video.exists());
        assertTrue(events.get(2) instanceof VideoDeleteEvent); // after two ImageDeleteEvents
        assertEquals(1, ApiConstants.imageFiles.size());
        assertTrue(v.isFinishing());
    }

    @Test
    public void shareSendsFileToChooserAndWhatsApp() throws Exception {
        file(ApiConstants.imageFiles, "a.png");
        File shown = file(ApiConstants.imageFiles, "b.png");
        DownloadStatusDetail a = start("image", 1);
        a.findViewById(R.id.ll_share_sd).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(shown), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // This action sends the same file, but targets the package set on the intent instead of a
        // chooser.
        a.findViewById(R.id.ll_whatsapp_sd).performClick();
        Intent wa = shadowOf(a).getNextStartedActivity();
        assertEquals("com.whatsapp", wa.getPackage());
        assertEquals(Intent.ACTION_SEND, wa.getAction());
        assertEquals(Uri.fromFile(shown), wa.getParcelableExtra(Intent.EXTRA_STREAM));

        // With activity checking on, startActivity throws when nothing resolves the intent. The
        // activity catches this and shows the install-app toast.
        shadowOf(a.getApplication()).checkActivities(true); // as on a device: WhatsApp is not installed
        a.findViewById(R.id.ll_whatsapp_sd).performClick();
        assertEquals(string(R.string.please_install_whatsapp), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void videoPagePlaysFileInVideoPlayer() throws Exception {
        file(ApiConstants.videoFiles, "v0.mp4");
        File clip = file(ApiConstants.videoFiles, "v1.mp4");
        DownloadStatusDetail a = start("video", 1);
        ViewPager pager = pager(a);
        List<String> urls = new ArrayList<>();
        Intent intent = null;
        // The pager keeps neighbouring pages, so both video pages exist. Their child order is not
        // fixed, so URLs are collected and the clip's intent is picked out by file name.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View play = pager.getChildAt(i).findViewById(R.id.imageView_play_saved_status_page);
            assertEquals(View.VISIBLE, play.getVisibility());
            play.performClick();
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals(VideoPlayer.class.getName(), next.getComponent().getClassName());
            urls.add(next.getStringExtra("Video_url"));
            if (urls.get(i).endsWith(clip.getName())) intent = next;
        }
        assertTrue(urls.containsAll(List.of("file://" + clip.getPath(), "file://" + ApiConstants.videoFiles.get(0).getPath())));

        VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, intent).setup().get();
        PlayerView view = player.findViewById(R.id.playerView_video_player);
        assertEquals(Uri.parse("file://" + clip.getPath()),
                view.getPlayer().getCurrentMediaItem().playbackProperties.uri);
        assertTrue(view.getPlayer().getPlayWhenReady());
    }
}
