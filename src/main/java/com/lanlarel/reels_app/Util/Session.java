/*
 * Wraps a Context and the "reels_session" preferences; the three constructors chain, each adding
 * listeners that stay null unless given, and every listener call checks for null first.
 * toggleFavorite sends the same Base64 "data" request as Login and reports to its callback once
 * per reply, while "-2" replies go through showAlert, which logs the user out. saveStatus
 * downloads and watermarks on a worker thread, then returns to the main thread before touching the
 * shared file lists, canDownload or toasts.
 */
package com.lanlarel.reels_app.Util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lanlarel.reels_app.Activity.Login;
import com.lanlarel.reels_app.R;

import cz.msebera.android.httpclient.Header;

import app.listener.AppSettings;
import app.listener.FavoriteCallback;
import app.listener.OnActionListener;
import app.listener.OnFullscreenListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login preferences and the helpers every screen shares: network check, toasts, the session-ended
 * alert, counts, favourites, share-app checks and saving a status to the download folder. The
 * listeners given to the constructors receive item clicks, counted actions and fullscreen changes.
 */
public class Session {

    /**
     * Set before a screen opens Login, so Login goes back instead of opening MainActivity.
     */
    public static boolean loginRequested = false;
    /**
     * False while saveStatus is downloading.
     */
    public static boolean canDownload = true;

    /**
     * Public so Login and other screens write and read the same key names; showAlert removes the
     * id, name and image keys and sets the login key false, leaving langIdsKey and the fullscreen
     * value in place.
     */
    public SharedPreferences preferences;
    public String loginKey = "is_login";
    public String userIdKey = "user_id";
    public String userNameKey = "user_name";
    public String profileImageKey = "user_image";
    public String langIdsKey = "lang_ids";
    private String fullscreenKey = "fullscreen";

    /**
     * Used for preferences, toasts, system services and dialogs; showAlert builds an AlertDialog,
     * which needs an Activity context to show.
     */
    private Context context;
    private AppSettings appSettings;
    private OnActionListener actionListener;
    private OnFullscreenListener fullscreenListener;

    public Session(Context context) {
        this.context = context;
        // Every instance opens the same private file, so values written through one Session are
        // seen by all.
        this.preferences = context.getSharedPreferences("reels_session", Context.MODE_PRIVATE);
    }

    public Session(Activity activity, AppSettings appSettings) {
        this(activity);
        this.appSettings = appSettings;
    }

    public Session(Activity activity, AppSettings appSettings, OnActionListener actionListener,
                   OnFullscreenListener fullscreenListener) {
        this(activity, appSettings);
        this.actionListener = actionListener;
        this.fullscreenListener = fullscreenListener;
    }

    /**
     * Stand-in: ads are not served here, so there is nothing to start.
     */
    public void initialize() {
    }

    /**
     * Stand-in: ads are not served here, so the container is left as it is.
     */
    public void loadAdView(ViewGroup container) {
    }

    /**
     * Hands the six values to the AppSettings listener given to the constructor.
     */
    public void openDetail(int position, String title, String type, String statusType, String id, String extra) {
        // The six values go to onItemClick in the order received; without an AppSettings listener
        // the call does nothing.
        if (appSettings != null) {
            appSettings.onItemClick(position, title, type, statusType, id, extra);
        }
    }

    /**
     * Counts one action toward the next interstitial (none is shown here), then passes the action
     * name to the OnActionListener.
     */
    public void logAction(String action, String extra) {
        // adCounter is static, so counts from every Session add up; with adInterval 3 it goes 1,
        // 2, then back to 0 on the third action.
        ApiConstants.adCounter++;
        if (ApiConstants.adCounter >= ApiConstants.adInterval) {
            // An interstitial ad would show here.
            ApiConstants.adCounter = 0;
        }
        if (actionListener != null) {
            actionListener.onAction(action);
        }
    }

    public void saveFullscreenState(boolean fullscreen) {
        // apply saves in the background; the listener is told at once, without waiting for the
        // write.
        preferences.edit().putBoolean(fullscreenKey, fullscreen).apply();
        if (fullscreenListener != null) {
            fullscreenListener.onFullscreenChanged(fullscreen);
        }
    }

    /**
     * Toggles the favourite on the server (user_favourite). The callback gets the new state,
     * "true" or "false", or "" when nothing changed.
     */
    public void toggleFavorite(String id, String userId, String type, final FavoriteCallback callback) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        // Same request frame as Login: the Crypto fields plus method_name and the three values,
        // Base64-encoded into the single data parameter.
        JsonObject json = (JsonObject) new Gson().toJsonTree(new Crypto(context));
        json.addProperty("method_name", "user_favourite");
        json.addProperty("post_id", id);
        json.addProperty("user_id", userId);
        json.addProperty("type", type);
        params.put("data", Crypto.encrypt(json.toString()));
        client.post(ApiConstants.BASE_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] response) {
                String result = new String(response);
                try {
                    JSONObject mainJson = new JSONObject(result);
                    // On an error reply the callback still gets "", after the alert or toast, so
                    // the caller knows the state did not change.
                    if (mainJson.has(ApiConstants.ERROR_KEY)) {
                        String status = mainJson.getString("status");
                        String msg = mainJson.getString("message");
                        if (status.equals("-2")) {
                            showAlert(msg);
                        } else {
                            showToast(msg);
                        }
                        callback.onResult("", msg);
                    } else {
                        JSONObject data = mainJson.getJSONObject(ApiConstants.DATA_KEY);
                        String msg = data.getString("msg");
                        if (data.getString("success").equals("1")) {
                            callback.onResult(data.getString("is_favourite"), msg);
                        } else {
                            callback.onResult("", msg);
                        }
                    }
                } catch (JSONException e) {
                    // A missing key or non-JSON body ends here, still with one callback call, so a
                    // bad reply also reaches the caller.
                    e.printStackTrace();
                    String msg = context.getString(R.string.failed_try_again);
                    showToast(msg);
                    callback.onResult("", msg);
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                String msg = context.getString(R.string.failed_try_again);
                showToast(msg);
                callback.onResult("", msg);
            }
        });
    }

    public boolean isDarkMode() {
        // Only the night bits of uiMode are kept; both "no" and "undefined" count as not dark.
        int nightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return nightMode == Configuration.UI_MODE_NIGHT_YES;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public void showToast(String msg) {
        // Toasts have to be made on the main thread, which is why saveStatus posts back before
        // calling this.
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * The session has ended (server status "-2"): shows msg; OK logs the user out and opens Login
     * as a new task.
     */
    public void showAlert(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.app_name);
        builder.setMessage(msg);
        // Not cancelable, so back or a tap outside cannot dismiss it; only OK closes it and runs
        // the logout.
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                preferences.edit()
                        .putBoolean(loginKey, false)
                        .remove(userIdKey)
                        .remove(userNameKey)
                        .remove(profileImageKey)
                        .apply();
                // Reset so the Login opened below finishes into MainActivity instead of trying to
                // return.
                loginRequested = false;
                Intent intent = new Intent(context, Login.class);
                // NEW_TASK lets a non-Activity context start it, and CLEAR_TASK removes the
                // screens of the ended session from the back stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
                if (context instanceof Activity) {
                    ((Activity) context).finish();
                }
            }
        });
        builder.show();
    }

    public int getScreenWidth() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    public int getScreenHeight() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }

    /**
     * Short count: 999 stays "999", 1234 becomes "1.2K", 3456789 "3.4M", 2000000000 "2B" (one
     * decimal, cut rather than rounded).
     */
    public String formatCount(Double count) {
        // longValue drops any fraction, so 999.9 counts as 999 and stays below the K range.
        long value = count.longValue();
        // The largest unit is tested first, so 1234 skips B and M and is formatted as K.
        if (value >= 1000000000L) {
            return shortCount(value, 1000000000L) + "B";
        } else if (value >= 1000000L) {
            return shortCount(value, 1000000L) + "M";
        } else if (value >= 1000L) {
            return shortCount(value, 1000L) + "K";
        }
        return String.valueOf(value);
    }

    private String shortCount(long value, long unit) {
        // tenths is the value in tenths of the unit: for 1234 and 1000 it is 1234 / 100 = 12,
        // giving "1.2"; for 2000000000 it is 20, and a zero tenth drops the point, giving "2";
        // 999999 gives 9999 tenths, so "999.9K", not "1M".
        long tenths = value / (unit / 10);
        return tenths % 10 == 0 ? String.valueOf(tenths / 10) : (tenths / 10) + "." + (tenths % 10);
    }

    public boolean isWhatsappInstalled() {
        return isInstalled("com.whatsapp");
    }

    public boolean isFacebookInstalled() {
        return isInstalled("com.facebook.katana");
    }

    public boolean isMessengerInstalled() {
        return isInstalled("com.facebook.orca");
    }

    public boolean isInstagramInstalled() {
        return isInstalled("com.instagram.android");
    }

    public boolean isTwitterInstalled() {
        return isInstalled("com.twitter.android");
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package it cannot see, which is reported
     * as not installed; each of the five checks above passes one package name.
     */
    private boolean isInstalled(String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Downloads the status into the app's download folder on a background thread: the video for
     * "video", else the image (or gif). An image gets the watermark drawn in its bottom right
     * corner when watermarkOnOff is "true". The file is added to ApiConstants.videoFiles or
     * imageFiles and a toast tells when it is done; canDownload is false meanwhile.
     */
    public void saveStatus(final String postId, String title, String category, String thumbnailUrl,
                           final String imageUrl, final String videoUrl, String layout, final String statusType,
                           final String watermarkImage, final String watermarkOnOff) {
        // Cleared on the calling thread before the worker starts, and set back only in the
        // main-thread post, on success and on failure alike.
        canDownload = false;
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = null;
                try {
                    // The app's own external downloads folder; when external storage is
                    // unavailable it is null and an internal "download" folder is used instead.
                    File folder = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                    if (folder == null) {
                        folder = new File(context.getFilesDir(), "download");
                    }
                    folder.mkdirs();
                    boolean video = statusType.equals("video");
                    // Only "video" gives .mp4 and "gif" gives .gif; every other type gets .jpg.
                    // Post 42 of type image becomes image_42.jpg, so saving the same post again
                    // overwrites the same file.
                    String extension = video ? ".mp4" : statusType.equals("gif") ? ".gif" : ".jpg";
                    File target = new File(folder, statusType + "_" + postId + extension);
                    download(video ? videoUrl : imageUrl, target);
                    // Only the exact type "image" is watermarked, and only with a non-empty
                    // watermark URL and watermarkOnOff equal to "true"; the null-tolerant equals
                    // lets watermarkOnOff be null.
                    if (statusType.equals("image") && "true".equals(watermarkOnOff)
                            && watermarkImage != null && !watermarkImage.equals("")) {
                        drawWatermark(target, watermarkImage);
                    }
                    file = target;
                } catch (Exception e) {
                    Log.e("Session", "saveStatus: " + e);
                }
                final File saved = file;
                // The file lists are plain ArrayLists read by the UI, and toasts need the main
                // thread, so both are handled there.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        canDownload = true;
                        if (saved == null) {
                            showToast(context.getString(R.string.failed_try_again));
                            return;
                        }
                        List<File> files = statusType.equals("video") ? ApiConstants.videoFiles : ApiConstants.imageFiles;
                        // File.equals compares paths, so a second save of the same post does not
                        // add a second entry.
                        if (!files.contains(saved)) {
                            files.add(saved);
                        }
                        showToast(context.getString(R.string.download_done));
                    }
                });
            }
        }).start();
    }

    private void download(String url, File target) throws Exception {
        // Copies in 8 KB chunks until read returns -1; both streams are closed in the finally
        // block, output first.
        InputStream input = new BufferedInputStream(new URL(url).openStream(), 8192);
        OutputStream output = new FileOutputStream(target);
        try {
            byte[] data = new byte[8192];
            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }
            output.flush();
        } finally {
            output.close();
            input.close();
        }
    }

    /**
     * Draws the watermark (a fifth of the image width) in the bottom right corner and saves the
     * image over itself as JPEG. An image or watermark that does not decode leaves the file as it
     * is.
     */
    private void drawWatermark(File imageFile, String watermarkUrl) throws Exception {
        Bitmap decoded = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
        InputStream input = new URL(watermarkUrl).openStream();
        Bitmap mark;
        try {
            mark = BitmapFactory.decodeStream(input);
        } finally {
            input.close();
        }
        if (decoded == null || mark == null) {
            return;
        }
        // Canvas drawing needs a mutable bitmap, and the decoded one may not be, so a mutable
        // ARGB_8888 copy is drawn on.
        Bitmap image = decoded.copy(Bitmap.Config.ARGB_8888, true);
        // For a 1080-pixel-wide image and a 400x100 mark: markWidth 216, markHeight 100 * 216 /
        // 400 = 54, margin 21, so the mark's top left lands at x 843 and y height - 75.
        // Multiplying before dividing keeps the ratio in integer math; the max(1, ...) calls keep
        // sizes above zero for tiny images or a zero-width mark.
        int markWidth = Math.max(1, image.getWidth() / 5);
        int markHeight = Math.max(1, mark.getHeight() * markWidth / Math.max(1, mark.getWidth()));
        Bitmap scaled = Bitmap.createScaledBitmap(mark, markWidth, markHeight, true);
        int margin = image.getWidth() / 50;
        Canvas canvas = new Canvas(image);
        canvas.drawBitmap(scaled, image.getWidth() - markWidth - margin, image.getHeight() - markHeight - margin, null);
        OutputStream output = new FileOutputStream(imageFile);
        try {
            // Written back as JPEG at quality 100, whatever the downloaded format was, so any
            // transparency is lost.
            image.compress(Bitmap.CompressFormat.JPEG, 100, output);
        } finally {
            output.close();
        }
    }
}
