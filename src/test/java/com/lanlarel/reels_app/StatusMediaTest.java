/*
 * Robolectric tests for what the status detail screen does with its media: saving to Downloads
 * with the download counter and watermark, video playback with its view count and fullscreen
 * toggle, and sharing to other apps. Each test opens MainActivity through open(), which first
 * tears down the previous controller, so only one screen is alive at a time and close() destroys
 * the last. reset() puts back the static state the app keeps (Session.canDownload,
 * ApiConstants.adCounter and the saved file lists), which would otherwise carry over from one test
 * to the next. Expected counts and sizes follow from the seeded ReelsServer data.
 */
package com.lanlarel.reels_app;

import static org.junit.Assert.*;
import static com.lanlarel.reels_app.R.id.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.*;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.karumi.dexter.DexterActivity;
import com.lanlarel.reels_app.Activity.MainActivity;
import com.lanlarel.reels_app.Util.*;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class StatusMediaTest extends TestSupport {
    /**
     * The share buttons in the same order as APPS and the install prompts in shareQuote, so one
     * index picks all three.
     */
    static final int[] SHARE = {imageView_whatsapp_scd, imageView_facebook_scd,
            imageView_instagram_scd, imageView_twitter_scd};
    /**
     * The packages the media shares target; quotes use com.facebook.orca for the Facebook button
     * instead of the second one.
     */
    static final String[] APPS = {"com.whatsapp", "com.facebook.katana", "com.instagram.android", "com.twitter.android"};
    static final String PERM = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every test must call open() before it ends, because close() uses this without a null check.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void reset() {
        Session.canDownload = true;
        ApiConstants.adCounter = 0;
        ApiConstants.imageFiles.clear();
        ApiConstants.videoFiles.clear();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    private void signIn(String id) {
        Session s = new Session(app);
        // Passing null signs out: the flag becomes false, and a null string removes the stored
        // user id.
        s.preferences.edit().putBoolean(s.loginKey, id != null).putString(s.userIdKey, id).commit();
    }

    private void open(String id, String type) {
        if (controller != null) close();
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra("id", id).putExtra("type", "").putExtra("status_type", type)).setup();
        activity = controller.get();
        // isShown needs the parent and all its ancestors visible, which is only true once the
        // reply has been applied.
        waitFor(() -> v(linearLayout_parent_scd).isShown());
    }

    private <T extends View> T v(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) v(id)).getText().toString();
    }

    private void tap(int id, int toast) {
        // Clearing first means that an identical toast from an earlier step cannot end the wait.
        ShadowToast.reset();
        v(id).performClick();
        waitForToast(string(toast));
    }

    private File save() {
        // Granting the permission up front lets the click save directly instead of starting
        // Dexter's permission screen.
        shadowOf(app).grantPermissions(PERM);
        tap(ll_download_scd, R.string.download_done);
        // Returned so callers can build the expected path; files are named by type and id, such as
        // image_1.jpg.
        return app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }

    private void install(String... packages) {
        for (String p : packages) {
            PackageInfo info = new PackageInfo();
            // A bare PackageInfo is enough for the shadow package manager to report the app as
            // installed.
            info.packageName = p;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
    }

    private Intent sent(int click) {
        v(click).performClick();
        // A one-element array lets the lambda store the intent it polled, since a lambda cannot
        // assign a local variable.
        Intent[] i = new Intent[1];
        // getNextStartedActivity consumes the intent, so each call to sent sees only the next
        // start.
        waitFor(() -> (i[0] = shadowOf(activity).getNextStartedActivity()) != null);
        // Shares wrapped in a chooser are unwrapped so that callers check the inner intent; a
        // direct start is returned as it is.
        return Intent.ACTION_CHOOSER.equals(i[0].getAction()) ? i[0].getParcelableExtra(Intent.EXTRA_INTENT) : i[0];
    }

    @Test
    public void downloadSavesEachTypeCountedForASignedInNonOwner() {
        signIn("1");
        // Status 1 belongs to user 2, so a download by user 1 counts.
        open("1", "image");
        File folder = save();
        assertEquals(new File(folder, "image_1.jpg"), ApiConstants.imageFiles.get(0));
        // The counter goes from the seeded (1*13) % 90 = 13 to 14 once the server records the
        // download.
        waitFor(() -> text(textView_download_scd).equals("14"));
        signIn("2"); // the owner
        open("4", "video");
        save();
        assertEquals(new File(folder, "video_4.mp4"), ApiConstants.videoFiles.get(0));
        open("4", "video");
        // Reopening reads the count from the server again and finds the seeded (4*13) % 90 = 52,
        // so the owner's own download was not recorded.
        assertEquals("52", text(textView_download_scd));
        signIn(null);
        open("2", "gif");
        save();
        // A signed-out gif download still saves, as gif_2.gif, and joins imageFiles rather than a
        // list of its own.
        assertEquals(new File(folder, "gif_2.gif"), ApiConstants.imageFiles.get(1));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void downloadDrawsTheWatermarkWhenTheServerTurnsItOn() {
        open("13", "image"); // watermark, ad flags on; 640x360, mark 128x38, 12 px from the corner
        save();
        assertEquals(1, ApiConstants.adCounter); // through Session.logAction
        Bitmap saved = BitmapFactory.decodeFile(ApiConstants.imageFiles.get(0).getPath());
        // The server image is a solid colour with a lighter band at y 144 to 215 (h*2/5 and h/5 of
        // 360), so at y 315 both points share one colour unless something is drawn over one of
        // them. (520,315) lies in x 500–628, y 310–348, where a 128x38 mark 12 px in from the
        // bottom-right corner falls.
        assertNotEquals(saved.getPixel(120, 315), saved.getPixel(520, 315));
    }

    @Test
    public void downloadRefusedWhileSavingDeniedOrOffline() {
        open("1", "image");
        Session.canDownload = false;
        shadowOf(app).grantPermissions(PERM);
        // With canDownload false the tap is refused with the later toast, even though the
        // permission is granted.
        tap(ll_download_scd, R.string.download_later);
        Session.canDownload = true;
        shadowOf(app).denyPermissions(PERM);
        // With the permission denied, the click starts Dexter's activity; sent() captures that
        // intent so the test can build the activity and answer the request.
        DexterActivity asking = Robolectric.buildActivity(DexterActivity.class, sent(ll_download_scd)).setup().get();
        waitFor(() -> shadowOf(asking).getLastRequestedPermission() != null);
        // -1 is PackageManager.PERMISSION_DENIED, and that denial should give the cannot-use
        // toast.
        asking.onRequestPermissionsResult(shadowOf(asking).getLastRequestedPermission().requestCode,
                new String[]{PERM}, new int[]{-1});
        waitForToast(string(R.string.cannot_use_save_permission));
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // The permission is still denied here, yet the expected toast is the connection one.
        tap(ll_download_scd, R.string.internet_connection);
        assertTrue(ApiConstants.imageFiles.isEmpty());
    }

    @Test
    public void playStreamsRecordsViewWhenEndedStopsBeforeNavigation() {
        signIn("1");
        // Status 4 is a portrait video owned by user 2, seeded with 20 + (4*37) % 480 = 168 views.
        open("4", "video");
        v(imageView_play_scd).performClick();
        PlayerView view = v(player_view);
        Player player = view.getPlayer();
        assertTrue(view.isShown() && player.getPlayWhenReady());
        assertEquals("http://localhost:" + server.port() + "/media/status4.mp4",
                player.getCurrentMediaItem().playbackProperties.uri.toString());
        waitFor(() -> { // the 1 s mp4 (no tracks) plays out as the clock advances
            // Each pass moves the paused looper's clock on 200 ms, so the 1 s file ends after
            // about five passes; the view recorded at the end raises the count to 169.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return text(textView_view_scd).equals("169"); // was 168
        });
        assertEquals(Player.STATE_ENDED, player.getPlaybackState());
        v(cardView_user_scd).performClick(); // opens the owner's profile
        // Leaving for the profile hides the player, stops it and returns it to idle.
        assertFalse(view.isShown() || player.getPlayWhenReady());
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
    }

    @Test
    public void playStopsWhenTheMainMenuReplacesTheDetail() {
        open("4", "video");
        v(imageView_play_scd).performClick();
        Player player = ((PlayerView) v(player_view)).getPlayer();
        v(imageView_play_scd).performClick(); // a second play releases the first player
        assertFalse(player.getPlayWhenReady());
        player = ((PlayerView) v(player_view)).getPlayer();
        // Choosing this item replaces the detail screen, and idling lets that change run before
        // the check.
        shadowOf(activity).clickMenuItem(action_reference_code_main);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player.getPlayWhenReady());
    }

    @Test
    public void fullscreenTogglesSizeAndToolbarBackRestoresStopped() {
        open("16", "video"); // Landscape; play-ad flag: through logAction
        v(imageView_play_scd).performClick();
        // Status 16 has the ad flags on, so one play adds one to adCounter.
        assertEquals(1, ApiConstants.adCounter);
        PlayerView view = v(player_view);
        // The normal height is kept so the test can check that leaving fullscreen puts it back.
        int height = view.getLayoutParams().height;
        // Three clicks go to fullscreen, back and to fullscreen again. In fullscreen the height is
        // -1 (MATCH_PARENT), the toolbar is hidden and the orientation is 0 (landscape); after the
        // middle click the height, the toolbar and orientation 1 (portrait) come back.
        for (int k = 0; k < 3; k++) {
            v(imageView_fullscreen_scd).performClick();
            assertEquals(k == 1 ? height : -1, view.getLayoutParams().height);
            assertEquals(k == 1, MainActivity.toolbar.isShown());
            assertEquals(k == 1 ? 1 : 0, activity.getRequestedOrientation());
        }
        // Back from fullscreen restores the layout and, unlike the fullscreen button, also stops
        // and hides the player.
        activity.onBackPressed();
        assertTrue(MainActivity.toolbar.isShown() && v(rel_image_scd).isShown());
        assertEquals(height, view.getLayoutParams().height);
        assertFalse(view.isShown() || view.getPlayer().getPlayWhenReady());
    }

    @Test
    public void shareQuoteSendsTextToEachAppOrAsksToInstallIt() {
        int[] asks = {R.string.please_install_whatsapp, R.string.please_install_fb_messenger,
                R.string.please_install_instagram, R.string.please_install_twitter};
        open("3", "quote");
        for (int k = 0; k < 4; k++) {
            // Nothing is installed yet, so each button first asks for its app.
            tap(SHARE[k], asks[k]);
            String pkg = k == 1 ? "com.facebook.orca" : APPS[k]; // Messenger takes quotes
            install(pkg);
            Intent sent = sent(SHARE[k]);
            assertEquals(pkg, sent.getPackage());
            // Quotes are shared as plain text equal to the quote on screen.
            assertEquals(text(textView_quotes_scd), sent.getStringExtra(Intent.EXTRA_TEXT));
        }
        open("1", "image");
        // For media, the Facebook button needs com.facebook.katana, which the quote loop never
        // installed, so it asks for it.
        tap(imageView_facebook_scd, R.string.please_install_facebook);
    }

    @Test
    public void shareMediaDownloadsToCacheThenSendsFile() throws Exception {
        install(APPS);
        for (String id : new String[]{"4", "1"}) {
            open(id, id.equals("4") ? "video" : "image");
            // The shared file is kept in the external cache dir as "file", the id and the
            // extension, and sent by its file Uri.
            File file = new File(activity.getExternalCacheDir(), "file" + id + (id.equals("4") ? ".mp4" : ".jpg"));
            for (int k = 0; k < 4; k++) {
                if (id.equals("4") && k == 2) continue; // Instagram takes a video only as a story
                Intent sent = sent(SHARE[k]);
                assertEquals(APPS[k], sent.getPackage());
                assertEquals(Uri.fromFile(file), sent.getParcelableExtra(Intent.EXTRA_STREAM));
                // The fetched mp4 alone is 24 bytes of ftyp plus a 116-byte moov, 140 in all; the
                // ProgressDialog is expected to be shown for the fetch.
                assertTrue(file.length() >= 140 && ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            }
        }
        open("2", "gif");
        File gif = new File(activity.getExternalCacheDir(), "file2.gif");
        Files.write(gif.toPath(), "cached".getBytes()); // present: reused, not fetched
        Intent sent = sent(imageView_facebook_scd);
        // A gif is sent with the image/gif type.
        assertEquals("image/gif", sent.getType());
        assertEquals(Uri.fromFile(gif), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        // The contents are unchanged, so the app did not fetch over the existing file.
        assertEquals("cached", new String(Files.readAllBytes(gif.toPath())));
        open("16", "video");
        server.stop(); // the download fails: a toast, nothing shared or kept
        tap(imageView_whatsapp_scd, R.string.failed_try_again);
        // No share intent was started after the failed fetch.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(new File(activity.getExternalCacheDir(), "file16.mp4").exists());
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Offline, the share is refused with the connection toast.
        tap(imageView_whatsapp_scd, R.string.internet_connection);
    }
}
