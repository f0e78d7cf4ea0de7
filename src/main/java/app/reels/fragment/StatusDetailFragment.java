/*
 * Shows one status post (an image, gif, quote or video) on a detail screen. onCreateView binds the
 * views and calls loadStatusDetail; a successful reply fills statusData, relatedList and the
 * comment list, sizes the media area, and only then attaches the click listeners for like,
 * favourite, download, share, follow, comment and related browsing. Each request built here
 * serializes Crypto with Gson, adds a method name and arguments, encrypts the result into a "data"
 * form field, and checks the reply for an error key first. Results reach other screens, and this
 * one, as events on the BusProvider bus. The bus is joined in onCreateView and left in
 * onDestroyView.
 */
package app.reels.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textview.MaterialTextView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lanlarel.reels_app.Activity.AllComment;
import com.lanlarel.reels_app.Activity.Login;
import com.lanlarel.reels_app.Activity.MainActivity;
import com.lanlarel.reels_app.Activity.ViewImage;
import com.lanlarel.reels_app.R;
import com.lanlarel.reels_app.Util.ApiConstants;
import com.lanlarel.reels_app.Util.BusProvider;
import com.lanlarel.reels_app.Util.CommentAddedEvent;
import com.lanlarel.reels_app.Util.CommentDeletedEvent;
import com.lanlarel.reels_app.Util.Crypto;
import com.lanlarel.reels_app.Util.DownloadCountEvent;
import com.lanlarel.reels_app.Util.FavoriteRequest;
import com.lanlarel.reels_app.Util.FullscreenEvent;
import com.lanlarel.reels_app.Util.PlayEvent;
import com.lanlarel.reels_app.Util.Session;
import com.lanlarel.reels_app.Util.StatusChangedEvent;

import cz.msebera.android.httpclient.Header;

import de.hdodenhof.circleimageview.CircleImageView;

import app.adapter.CommentAdapter;
import app.adapter.RelatedAdapter;
import app.adapter.PortraitHomeAdapter;
import app.listener.AppSettings;
import app.listener.FavoriteCallback;
import app.listener.OnActionListener;
import app.listener.OnFullscreenListener;
import app.model.CommentItem;
import app.model.FeedItem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * statusData is null until the first successful load. getNotify(StatusChangedEvent) and getPlay
 * test for that before reading it; the other readers are listeners attached inside the load's
 * success path.
 */
public class StatusDetailFragment extends Fragment {

    /**
     * Both come from the fragment arguments. statusId is compared with the loaded post id before
     * this fragment posts StatusChangedEvent. statusType picks the gif or the generic image MIME
     * type in the image shares.
     */
    private String statusId, statusType;

    /**
     * relatedRecycler scrolls horizontally over relatedList, and commentRecycler lists the
     * status's comments vertically. Both have nested scrolling turned off, so they move with the
     * enclosing layout instead of scrolling on their own.
     */
    private RecyclerView relatedRecycler, commentRecycler;

    /**
     * A load creates only one of the two related adapters, chosen by the status layout ("Portrait"
     * picks the portrait one); the other stays null. getNotify(FavoriteRequest) notifies whichever
     * of them is non-null.
     */
    private RelatedAdapter relatedLandscapeAdapter;
    private PortraitHomeAdapter relatedPortraitAdapter;
    /**
     * Created on the first load that has comments, or by addComment when the first comment
     * arrives. It is given statusData.getComments(), and later edits to that list are followed by
     * notifyDataSetChanged.
     */
    private CommentAdapter commentAdapter;

    /**
     * relatedList is filled by loadStatusDetail and handed to the related adapter; the related
     * click listener indexes it with the clicked position to tag the next fragment. statusData
     * holds the parsed detail of the status on screen.
     */
    private List<FeedItem> relatedList;
    private FeedItem statusData;

    /**
     * parentLayout stays hidden until a load succeeds. detailLayout is hidden in fullscreen and
     * restored by resetPlayerUi. commentLayout shows only when there is at least one comment, and
     * downloadLayout is hidden for quotes.
     */
    private LinearLayout parentLayout, detailLayout, commentLayout, downloadLayout;

    /**
     * imageContainer is hidden while the player is fullscreen, and shown again by resetPlayerUi.
     * relatedContainer is hidden when the related list is empty.
     */
    private RelativeLayout relatedContainer, imageContainer;

    /**
     * loadingBar covers the detail request and is hidden after any reply. playerLoadingBar shows
     * from playVideo until the player reports playWhenReady.
     */
    private ProgressBar loadingBar, playerLoadingBar;
    private MaterialTextView noDataText, quoteText, viewCountText, likeCountText, downloadCountText, userNameText,
            followText, viewAllCommentsText;
    /**
     * Opens the full related list for the status's category in RelatedStatusFragment.
     */
    private MaterialButton relatedButton;

    /**
     * Icon buttons. Their listeners are attached in the load's success path, except
     * fullscreenButton's, which onCreateView sets. facebookButton switches to a messenger icon
     * when the status is a quote.
     */
    private ImageView mainImage, downloadButton, favButton, facebookButton, instagramButton, whatsappButton, twitterButton, moreButton,
            playButton, likeButton, commentButton, fullscreenButton;

    /**
     * profileImage shows the status owner. commentProfileImage shows the logged-in user's saved
     * profile image beside the comment input.
     */
    private CircleImageView profileImage, commentProfileImage;
    private MaterialCardView userCardView;
    private TextInputEditText commentInput;

    /**
     * screenWidth and screenHeight come from Session and size the media box. position is the
     * argument given by the opener, and it is passed unchanged into each StatusChangedEvent this
     * fragment posts.
     */
    private int screenWidth, screenHeight, position;
    /**
     * bounceAnimation is replayed on whichever button is tapped. progressDialog blocks the screen
     * while a follow request is in flight.
     */
    private Animation bounceAnimation;
    private Session session;
    private InputMethodManager inputMethodManager;
    private ProgressDialog progressDialog;
    /**
     * Opens a related status. It is kept as a field because the related adapters receive it later,
     * when loadStatusDetail builds them.
     */
    private AppSettings relatedItemListener;

    /**
     * player is null until the first playVideo. stopPlayer releases it but keeps the reference,
     * and playVideo builds a fresh player on every call.
     */
    private SimpleExoPlayer player;
    private PlayerView playerView;
    /**
     * Replaces the activity's menu with the search menu. Typing does nothing. Submitting with a
     * network connection clears the back stack and replaces the main frame with
     * SearchResultFragment in landscape layout, tagged with the query text; without a connection
     * only a toast appears.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items that other screens added, so only search_menu's items appear
        // while this screen is shown.
        menu.clear();
        inflater.inflate(R.menu.search_menu, menu);
        SearchView searchView =
                (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.ic_searchView));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String text) {
                // Returning true tells SearchView the change was handled, so it shows no
                // suggestions for partial text.
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String text) {
                if (session.isNetworkAvailable()) {
                    // Back-stacked screens are popped first, so the search result replaces the
                    // base screen instead of piling on top of detail screens.
                    clearBackStack();
                    Fragment fragment = new SearchResultFragment();
                    Bundle args = new Bundle();
                    args.putString("search_menu", text);
                    args.putString("typeLayout", "Landscape");
                    fragment.setArguments(args);
                    // replace, not add: the search screen takes the main frame's place without
                    // keeping this view underneath.
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.frameLayout_main, fragment, text);
                    transaction.commit();
                } else {
                    session.showToast(getResources().getString(R.string.internet_connection));
                }
                // false lets SearchView also run its default submit action after this listener.
                return false;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }
    /**
     * fullscreen mirrors the fullscreen button's state, and getPlay resets it to false.
     * autoPlayPending starts true and is cleared the first time a video reaches STATE_ENDED, so
     * that path records one view per fragment.
     */
    private boolean fullscreen = false, autoPlayPending = true;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, final ViewGroup container, Bundle savedInstanceState) {
        // FLAG_KEEP_SCREEN_ON is set on the host activity's window, not on this fragment's view.
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.scdetail_fragment, container, false);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Paired with the unregister in onDestroyView, so the @Subscribe handlers receive events
        // only while this view exists.
        BusProvider.getInstance().register(this);
        // getArguments() must be non-null. The related click listener below shows the keys an
        // opener supplies: "id", "type", "status_type" and "position".
        statusId = getArguments().getString("id");
        statusType = getArguments().getString("type");
        // This second read replaces the first. statusType therefore ends up as the "status_type"
        // argument, which loadStatusDetail sends as "type" and the image shares use to pick the
        // MIME type.
        statusType = getArguments().getString("status_type");
        // getInt gives 0 when "position" is absent.
        position = getArguments().getInt("position");
        progressDialog = new ProgressDialog(getActivity());
        bounceAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.bounce);

        // Stops playback, pops the top back-stack entry, then adds a new detail fragment for the
        // clicked item, tagged and back-stacked under that item's title. The position parameter
        // here is the clicked index and shadows the field of the same name.
        relatedItemListener = new AppSettings() {
            @Override
            public void onItemClick(int position, String title, String type, String status_type, String id, String extra) {
                resetPlayerUi();
                stopPlayer();
                // popBackStack only queues the pop. It runs before the transaction committed
                // below, so when this screen is the top entry it is replaced rather than stacked
                // under the new one.
                getActivity().getSupportFragmentManager().popBackStack();
                Fragment fragment = new StatusDetailFragment();
                Bundle args = new Bundle();
                args.putString("id", id);
                args.putString("type", type);
                args.putString("status_type", status_type);
                args.putInt("position", position);
                fragment.setArguments(args);
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                // relatedList.get(position) must be within the list the adapter was given; it is
                // read twice, for the tag and for the back-stack name.
                transaction.add(R.id.frameLayout_main, fragment, relatedList.get(position).getTitle());
                transaction.addToBackStack(relatedList.get(position).getTitle());
                transaction.commit();
            }
        };

        // Handed to Session. It maps "like" to likeStatus and "download" to downloadStatus, and
        // any other action string, such as the "video_play" sent by the play button, to playVideo.
        OnActionListener onActionListener = new OnActionListener() {
            @Override
            public void onAction(String action) {
                switch (action) {
                    case "like":
                        likeStatus();
                        break;
                    case "download":
                        downloadStatus();
                        break;
                    default:
                        playVideo();
                }
            }
        };

        // Turns fullscreen changes reported through Session into a FullscreenEvent on the bus.
        OnFullscreenListener onFullscreenListener = new OnFullscreenListener() {
            @Override
            public void onFullscreenChanged(boolean isFullscreen) {
                FullscreenEvent event = new FullscreenEvent(isFullscreen);
                BusProvider.getInstance().post(event);
            }
        };

        // Session receives the three listeners above along with the activity. The screen sizes
        // read next come from it.
        session = new Session(getActivity(), relatedItemListener, onActionListener, onFullscreenListener);
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Keeps the soft keyboard hidden when the screen opens, even though the comment input can
        // take focus.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        screenWidth = session.getScreenWidth();
        screenHeight = session.getScreenHeight();
        // A fresh list for each view. loadStatusDetail clears and refills it, and the related
        // adapters are given this same list.
        relatedList = new ArrayList<>();

        loadingBar = root.findViewById(R.id.progressbar_scd_fragment);
        playerLoadingBar = root.findViewById(R.id.progressbar_player_scd_fragment);
        relatedButton = root.findViewById(R.id.button_related_scd);
        mainImage = root.findViewById(R.id.imageView_scd);
        playButton = root.findViewById(R.id.imageView_play_scd);
        downloadButton = root.findViewById(R.id.imageView_download_scd);
        fullscreenButton = root.findViewById(R.id.imageView_fullscreen_scd);
        favButton = root.findViewById(R.id.imageView_fav_scd);
        likeButton = root.findViewById(R.id.imageView_like_scd);
        facebookButton = root.findViewById(R.id.imageView_facebook_scd);
        instagramButton = root.findViewById(R.id.imageView_instagram_scd);
        whatsappButton = root.findViewById(R.id.imageView_whatsapp_scd);
        twitterButton = root.findViewById(R.id.imageView_twitter_scd);
        moreButton = root.findViewById(R.id.imageView_more_scd);
        commentProfileImage = root.findViewById(R.id.imageView_commentPro_scd);
        commentButton = root.findViewById(R.id.imageView_comment_scd);
        quoteText = root.findViewById(R.id.textView_quotes_scd);
        viewCountText = root.findViewById(R.id.textView_view_scd);
        likeCountText = root.findViewById(R.id.textView_like_scd);
        downloadCountText = root.findViewById(R.id.textView_download_scd);
        userNameText = root.findViewById(R.id.textView_userName_scd);
        followText = root.findViewById(R.id.textView_follow_scd);
        viewAllCommentsText = root.findViewById(R.id.textView_comment_scd);
        noDataText = root.findViewById(R.id.textView_noData_main_scd_fragment);
        imageContainer = root.findViewById(R.id.rel_image_scd);
        relatedContainer = root.findViewById(R.id.relativeLayout_related_scd);
        downloadLayout = root.findViewById(R.id.ll_download_scd);
        commentLayout = root.findViewById(R.id.ll_data_comment_scd);
        detailLayout = root.findViewById(R.id.ll_detail_scd);
        commentInput = root.findViewById(R.id.editText_comment_scd);
        commentRecycler = root.findViewById(R.id.recyclerView_comment_scd);
        relatedRecycler = root.findViewById(R.id.recyclerView_scd_fragment);
        profileImage = root.findViewById(R.id.imageView_profile_scd);
        userCardView = root.findViewById(R.id.cardView_user_scd);
        parentLayout = root.findViewById(R.id.linearLayout_parent_scd);
        // Hidden until loadStatusDetail succeeds, so no half-filled layout shows while the request
        // runs or after it fails.
        parentLayout.setVisibility(View.GONE);

        // The comment list is laid out vertically; setFocusable(false) keeps it from taking focus
        // from the comment input when it is filled.
        LinearLayoutManager commentLayoutManager = new LinearLayoutManager(getActivity());
        commentRecycler.setLayoutManager(commentLayoutManager);
        commentRecycler.setFocusable(false);
        commentRecycler.setNestedScrollingEnabled(false);

        // Toggles between the inline and the fullscreen player. Entering stretches playerView to
        // MATCH_PARENT and hides the image and detail sections; only non-"Portrait" layouts also
        // set FLAG_FULLSCREEN and lock landscape. Leaving locks portrait, clears the flag and
        // re-applies the inline sizes.
        fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SourceLockedOrientationActivity")
            @Override
            public void onClick(View view) {
                fullscreenButton.startAnimation(bounceAnimation);
                if (fullscreen) {
                    fullscreen = false;
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    fullscreenButton.setImageDrawable(getResources().getDrawable(R.drawable.full_screen));
                    // Inline sizes: portrait statuses get half the screen height plus 140, so a
                    // height of 1920 gives 960 + 140 = 1100. Other layouts get a 2:1 box, so a
                    // width of 1080 gives 540.
                    if(statusData.getLayout().equals("Portrait")) {
                        mainImage.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, screenHeight / 2 + 140));
                        playerView.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, screenHeight / 2 + 140));
                    } else {
                        mainImage.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, screenWidth / 2));
                        playerView.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, screenWidth / 2));
                    }
                    imageContainer.setVisibility(View.VISIBLE);
                    detailLayout.setVisibility(View.VISIBLE);
                } else {
                    fullscreen = true;
                    fullscreenButton.setImageDrawable(getResources().getDrawable(R.drawable.exitfull_screen));
                    // In fullscreen only the player is resized; mainImage keeps its inline size,
                    // and its container is hidden below.
                    playerView.setLayoutParams(new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT));
                    // Portrait videos keep portrait orientation and the status bar; only other
                    // layouts rotate to landscape and hide the status bar.
                    if(!statusData.getLayout().equals("Portrait")) {
                        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                    imageContainer.setVisibility(View.GONE);
                    detailLayout.setVisibility(View.GONE);
                }
                // Stored in Session after every toggle, in both directions.
                session.saveFullscreenState(fullscreen);
            }
        });

        // The player view and its spinner start hidden; playVideo shows them.
        playerView = root.findViewById(R.id.player_view);
        playerView.setVisibility(View.GONE);
        playerLoadingBar.setVisibility(View.GONE);

        // Related items scroll sideways.
        LinearLayoutManager relatedLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        relatedRecycler.setLayoutManager(relatedLayoutManager);
        relatedRecycler.setFocusable(false);
        relatedRecycler.setNestedScrollingEnabled(false);

        // A logged-in user sends the stored user id, and anyone else sends "0". Without a network
        // only a toast appears, and parentLayout stays hidden.
        if (session.isNetworkAvailable()) {
            if (session.preferences.getBoolean(session.loginKey, false)) {
                loadStatusDetail(statusId, session.preferences.getString(session.userIdKey, null), statusType);
            } else {
                loadStatusDetail(statusId, "0", statusType);
            }
        } else {
            session.showToast(getResources().getString(R.string.internet_connection));
        }

        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);

        return root;
    }

    private void shareImageToFacebook(File downloadFile) {
        Intent fbIntent = new Intent(Intent.ACTION_SEND);
        if (statusType.equals("gif")) {
            fbIntent.setType("image/gif");
        } else {
            fbIntent.setType("image/*");
        }
        // setPackage limits the send to that one package, while the chooser still wraps the
        // intent.
        fbIntent.setPackage("com.facebook.katana");
        Uri fileUri = Uri.fromFile(downloadFile);
        fbIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        fbIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        Intent chooser = Intent.createChooser(fbIntent, getResources().getString(R.string.share_to));
        startActivity(chooser);
    }

    /**
     * Video counterpart of the Facebook image share. fileUrl is the local path of the downloaded
     * mp4, which Uri.fromFile turns into a file Uri.
     */
    private void shareVideoToFacebook(String fileUrl) {
        Intent fbIntent = new Intent(Intent.ACTION_SEND);
        fbIntent.setType("video/*");
        fbIntent.setPackage("com.facebook.katana");
        Uri fileUri = Uri.fromFile(new File(fileUrl));

        fbIntent.putExtra(Intent.EXTRA_STREAM, fileUri);

        Intent chooser = Intent.createChooser(fbIntent, getResources().getString(R.string.share_to));
        startActivity(chooser);

    }

    /**
     * Same as the Facebook image share but aimed at Instagram. Any exception while starting the
     * activity is shown as a toast with the exception's text.
     */
    private void shareImageToInstagram(File downloadFile) {
        try {
            Intent instagramIntent = new Intent(Intent.ACTION_SEND);
            if (statusType.equals("gif")) {
                instagramIntent.setType("image/gif");
            } else {
                instagramIntent.setType("image/*");
            }
            instagramIntent.setPackage("com.instagram.android");
            Uri fileUri = Uri.fromFile(downloadFile);
            instagramIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            instagramIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            Intent chooser = Intent.createChooser(instagramIntent, getResources().getString(R.string.share_to));

            startActivity(chooser);
        } catch (Exception e) {
            Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uses Instagram's add-to-story action, with the file set as the intent data rather than as a
     * stream extra. resolveActivity checks that an installed activity answers the intent; when
     * none does, nothing is shown. The request is started on the host activity with request code
     * 0, and any exception becomes a toast.
     */
    private void shareVideoToInstagramStory(File storyFile) {
        try {
            Intent shareIntent = new Intent("com.instagram.share.ADD_TO_STORY");
            shareIntent.setDataAndType(Uri.fromFile(storyFile), "video/*");
            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.putExtra("content_url", "");

            Activity activity = getActivity();

            // resolveActivity returns null when no installed activity matches the action, data and
            // type.
            if (activity.getPackageManager().resolveActivity(shareIntent, 0) != null) {
                activity.startActivityForResult(shareIntent, 0);
            }
        } catch (Exception e) {
            Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Besides the file, adds as text a Play Store link built from this app's package name.
     */
    private void shareImageToWhatsapp(File downloadFile) {

        Intent whatsappIntent = new Intent(Intent.ACTION_SEND);
        if (statusType.equals("gif")) {
            whatsappIntent.setType("image/gif");
        } else {
            whatsappIntent.setType("image/*");
        }
        whatsappIntent.setPackage("com.whatsapp");
        Uri fileUri = Uri.fromFile(downloadFile);
        whatsappIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        whatsappIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        whatsappIntent.putExtra(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=" + getActivity().getApplication().getPackageName());
        Intent chooser = Intent.createChooser(whatsappIntent, getResources().getString(R.string.share_to));

        startActivity(chooser);
    }

    private void shareVideoToWhatsapp(String fileUrl) {
        // A file:// Uri like the other shares (a bare path has no scheme the app can open).
        Uri videoUrl = Uri.fromFile(new File(fileUrl));

        Intent whatsappIntent = new Intent(Intent.ACTION_SEND);
        whatsappIntent.setType("*/*");
        whatsappIntent.setPackage("com.whatsapp");
        whatsappIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        whatsappIntent.putExtra(Intent.EXTRA_STREAM, videoUrl);
        whatsappIntent.putExtra(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=" + getActivity().getApplication().getPackageName());

        startActivity(whatsappIntent);
    }

    private void shareImageToTwitter(String fileUrl) {
        Intent twitterIntent = new Intent(Intent.ACTION_SEND);
        twitterIntent.setType("image/*");
        twitterIntent.setPackage("com.twitter.android");
        Uri fileUri = Uri.fromFile(new File(fileUrl));
        twitterIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        Intent chooser = Intent.createChooser(twitterIntent,
                getResources().getString(R.string.share_to));
        startActivity(chooser);
    }

    /**
     * Video counterpart of shareImageToTwitter, given the downloaded mp4 path.
     */
    private void shareVideoToTwitter(String fileUrl) {
        Intent twitterIntent = new Intent(Intent.ACTION_SEND);
        twitterIntent.setType("video/*");
        twitterIntent.setPackage("com.twitter.android");
        Uri fileUri = Uri.fromFile(new File(fileUrl));
        twitterIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        Intent chooser = Intent.createChooser(twitterIntent,
                getResources().getString(R.string.share_to));
        startActivity(chooser);
    }

    /**
     * Toggles the current user's like on the server. The reply's activity_status gives the new
     * state ("1" liked, anything else not) and total_likes the new count. Both go into statusData
     * and onto the screen, and when the loaded post is the one this fragment was opened for, they
     * are posted as a "like" StatusChangedEvent. getNotify(StatusChangedEvent) here receives that
     * event too.
     */
    private void likeStatus() {
        if (getActivity() != null) {
            // Read from preferences at call time, not cached, so it reflects the current login.
            String userId = session.preferences.getString(session.userIdKey, null);
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            // The Crypto object's fields, serialized by Gson, form the base of the request. The
            // method name and arguments are added as extra properties, and the whole JSON string
            // is passed through Crypto.encrypt into the "data" form field.
            JsonObject object = (JsonObject) new Gson().toJsonTree(new Crypto(getActivity()));
            object.addProperty("method_name", "user_status_like");
            object.addProperty("user_id", userId);
            object.addProperty("post_id", statusData.getPostId());
            object.addProperty("type", statusData.getStatusType());
            params.put("data", Crypto.encrypt(object.toString()));
            client.post(ApiConstants.BASE_URL, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] response) {
                    // The reply can arrive after the fragment has been detached. Without this
                    // check, getResources() and the views would be used with no host activity.
                    if (getActivity() != null) {
                        String result = new String(response);
                        try {
                            JSONObject mainJson = new JSONObject(result);

                            // Error replies carry "status" and "message". A status of "-2" gets an
                            // alert from Session, and any other status a toast.
                            if (mainJson.has(ApiConstants.ERROR_KEY)) {
                                String statusError = mainJson.getString("status");
                                String msg = mainJson.getString("message");

                                if (statusError.equals("-2")) {
                                    session.showAlert(msg);
                                } else {
                                    session.showToast(msg);
                                }
                            } else {
                                // Normal replies nest the result under the data key, with "msg"
                                // and "success" inside it.
                                JSONObject firstJson = mainJson.getJSONObject(ApiConstants.DATA_KEY);
                                String msg = firstJson.getString("msg");
                                String success = firstJson.getString("success");

                                // A success value other than "1" leaves the screen unchanged and
                                // shows nothing.
                                if (success.equals("1")) {
                                    String likeStatus = firstJson.getString("activity_status");
                                    String totalLikes = firstJson.getString("total_likes");
                                    // Both branches store the server's count; they differ only in
                                    // the like flag written to statusData.
                                    if (likeStatus.equals("1")) {
                                        statusData.setLikeCount(totalLikes);
                                        statusData.setLikeStatus("true");
                                        // The count is parsed as a double only to feed
                                        // formatCount; for example "12" is shown through
                                        // formatCount(12.0).
                                        likeCountText.setText(session.formatCount(Double.parseDouble(statusData.getLikeCount())));
                                    } else {
                                        statusData.setLikeCount(totalLikes);
                                        statusData.setLikeStatus("false");
                                        likeCountText.setText(session.formatCount(Double.parseDouble(statusData.getLikeCount())));
                                    }
                                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                                    // Broadcasts only when the loaded post id matches the id this
                                    // fragment was opened with.
                                    if (statusId.equals(statusData.getPostId())) {
                                        StatusChangedEvent event = new StatusChangedEvent(statusData.getPostId(), "like",
                                                statusData.getLayout(), statusData.getStatusType(),"", statusData.getLikeCount(),
                                                statusData.getLikeStatus(), position);
                                        BusProvider.getInstance().post(event);
                                    }

                                    // The liked icon is the same in both themes; the unliked icon
                                    // is like_ic in light mode and like_white in dark mode.
                                    if (likeStatus.equals("1")) {
                                        likeButton.setImageDrawable(getResources().getDrawable(R.drawable.like_hov));
                                    } else if (!session.isDarkMode()) {
                                        likeButton.setImageDrawable(getResources().getDrawable(R.drawable.like_ic));
                                    } else {
                                        likeButton.setImageDrawable(getResources().getDrawable(R.drawable.like_white));
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A malformed reply becomes a retry toast instead of an exception.
                            session.showToast(getResources().getString(R.string.failed_try_again));
                        }
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    if (getActivity() != null) {
                        session.showToast(getResources().getString(R.string.failed_try_again));
                    }
                }
            });
        }
    }

    /**
     * Reports one view of the status. On success the local count is raised by one rather than read
     * from the reply, so "41" becomes "42". The new count is shown and, when the post id matches
     * statusId, posted as a "view" StatusChangedEvent.
     */
    private void recordViewCount(String user_id) {
        if (getActivity() != null) {
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            JsonObject object = (JsonObject) new Gson().toJsonTree(new Crypto(getActivity()));
            object.addProperty("method_name", "single_status_view_count");
            object.addProperty("post_id", statusData.getPostId());
            object.addProperty("user_id", user_id);
            object.addProperty("owner_id", statusData.getOwnerId());
            // The status type goes with every per-post request, alongside the post id.
            object.addProperty("type", statusData.getStatusType());
            params.put("data", Crypto.encrypt(object.toString()));
            client.post(ApiConstants.BASE_URL, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] response) {
                    if (getActivity() != null) {
                        String result = new String(response);
                        try {
                            JSONObject mainJson = new JSONObject(result);
                            if (mainJson.has(ApiConstants.ERROR_KEY)) {
                                String statusError = mainJson.getString("status");
                                String msg = mainJson.getString("message");

                                if (statusError.equals("-2")) {
                                    session.showAlert(msg);
                                } else {
                                    session.showToast(msg);
                                }
                            } else {
                                JSONObject firstJson = mainJson.getJSONObject(ApiConstants.DATA_KEY);
                                String msg = firstJson.getString("msg");
                                String success = firstJson.getString("success");

                                if (success.equals("1")) {
                                    // The stored count must be an integer string for
                                    // Integer.parseInt; the result is written back to statusData
                                    // so later events carry it.
                                    int totalViews = Integer.parseInt(statusData.getViewCount());
                                    totalViews = totalViews + 1;
                                    statusData.setViewCount(String.valueOf(totalViews));
                                    viewCountText.setText(session.formatCount((double) totalViews));

                                    // Same guard as in likeStatus: only the status this fragment
                                    // was opened for is broadcast.
                                    if (statusId.equals(statusData.getPostId())) {
                                        StatusChangedEvent event = new StatusChangedEvent(statusData.getPostId(), "view",
                                                statusData.getLayout(), statusData.getStatusType(), statusData.getViewCount(),"","", position);
                                        BusProvider.getInstance().post(event);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            session.showToast(getResources().getString(R.string.failed_try_again));
                        }
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    if (getActivity() != null) {
                        session.showToast(getResources().getString(R.string.failed_try_again));
                    }
                }
            });
        }
    }

    /**
     * Posts a comment. On success it clears the input, inserts the returned comment at index 0 of
     * statusData's comment list so it shows first, and sets the "view all" label from
     * total_comment. Unlike the other requests here, "msg", "success" and the comment fields are
     * read from the top level of the reply, not from under the data key.
     */
    private void addComment(String user_id, String comment_text) {
        if (getActivity() != null) {
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            JsonObject object = (JsonObject) new Gson().toJsonTree(new Crypto(getActivity()));
            object.addProperty("method_name", "add_status_comment");
            object.addProperty("comment_text", comment_text);
            object.addProperty("user_id", user_id);
            object.addProperty("post_id", statusData.getPostId());
            object.addProperty("type", statusData.getStatusType());
            params.put("data", Crypto.encrypt(object.toString()));
            client.post(ApiConstants.BASE_URL, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] response) {
                    if (getActivity() != null) {
                        String result = new String(response);
                        try {
                            final JSONObject firstJson = new JSONObject(result);

                            if (firstJson.has(ApiConstants.ERROR_KEY)) {
                                String statusError = firstJson.getString("status");
                                String msg = firstJson.getString("message");

                                if (statusError.equals("-2")) {
                                    session.showAlert(msg);
                                } else {
                                    session.showToast(msg);
                                }
                            } else {
                                String msg = firstJson.getString("msg");
                                String success = firstJson.getString("success");

                                if (success.equals("1")) {
                                    // The input is cleared only after the server accepts the
                                    // comment, so a failed post keeps the text for another try.
                                    commentInput.setText("");
                                    String totalComment = firstJson.getString("total_comment");
                                    String comment_id = firstJson.getString("comment_id");
                                    String user_id = firstJson.getString("user_id");
                                    String user_name = firstJson.getString("user_name");
                                    String user_image = firstJson.getString("user_image");
                                    String post_id = firstJson.getString("post_id");
                                    String type = firstJson.getString("status_type");
                                    String comment_text = firstJson.getString("comment_text");
                                    String comment_date = firstJson.getString("comment_date");

                                    // Built from the fields the server sends back, not from the
                                    // local input, so the id, user data and date are the server's.
                                    statusData.getComments().add(0,
                                            new CommentItem(comment_id, user_id, user_name, user_image, post_id,
                                                    type, comment_text, comment_date));

                                    // After the insert the list has at least one item, so the
                                    // section is shown. The adapter is created here when the
                                    // initial load had no comments.
                                    if (statusData.getComments().size() == 0) {
                                        commentLayout.setVisibility(View.GONE);
                                    } else {
                                        commentLayout.setVisibility(View.VISIBLE);
                                        if (commentAdapter == null) {
                                            commentAdapter = new CommentAdapter(getActivity(), statusData.getComments());
                                            commentRecycler.setAdapter(commentAdapter);
                                        } else {
                                            commentAdapter.notifyDataSetChanged();
                                        }
                                    }
                                    // The label is the view_all string followed by the count in
                                    // brackets; a total_comment of "5" gives view_all + " (5)".
                                    String viewAll = getResources().getString(R.string.view_all) + " (" + totalComment + ")";
                                    viewAllCommentsText.setText(viewAll);

                                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                                } else {
                                    session.showToast(msg);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            session.showToast(getResources().getString(R.string.failed_try_again));
                        }
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    if (getActivity() != null) {
                        session.showToast(getResources().getString(R.string.failed_try_again));
                    }
                }
            });
        }
    }

    /**
     * Reports a download. The reply's total_download is not written here; it is posted as a
     * DownloadCountEvent, which this fragment's getNotify(DownloadCountEvent) receives to update
     * downloadCountText.
     */
    private void recordDownload(String user_id) {
        if (getActivity() != null) {
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            JsonObject object = (JsonObject) new Gson().toJsonTree(new Crypto(getActivity()));
            object.addProperty("method_name", "single_status_download");
            object.addProperty("user_id", user_id);
            object.addProperty("post_id", statusData.getPostId());
            object.addProperty("type", statusData.getStatusType());
            params.put("data", Crypto.encrypt(object.toString()));
            client.post(ApiConstants.BASE_URL, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] response) {
                    if (getActivity() != null) {
                        String result = new String(response);
                        try {
                            JSONObject mainJson = new JSONObject(result);
                            if (mainJson.has(ApiConstants.ERROR_KEY)) {
                                String statusError = mainJson.getString("status");
                                String msg = mainJson.getString("message");

                                if (statusError.equals("-2")) {
                                    session.showAlert(msg);
                                } else {
                                    session.showToast(msg);
                                }
                            } else {
                                JSONObject firstJson = mainJson.getJSONObject(ApiConstants.DATA_KEY);
                                String msg = firstJson.getString("msg");
                                String success = firstJson.getString("success");

                                if (success.equals("1")) {
                                    String downloadCount = firstJson.getString("total_download");

                                    // Carries the post id and type so that receivers can match the
                                    // right item.
                                    DownloadCountEvent event = new DownloadCountEvent(statusData.getPostId(),
                                            statusData.getStatusType(), downloadCount);
                                    BusProvider.getInstance().post(event);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            session.showToast(getResources().getString(R.string.failed_try_again));
                        }
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    if (getActivity() != null) {
                        session.showToast(getResources().getString(R.string.failed_try_again));
                    }
                }
            });
        }
    }

    /**
     * Fills the owner card from statusData and wires the follow text. The label reads "unfollow"
     * only when the user is logged in and already_follow is "true". A tap by a logged-in user goes
     * to toggleFollow unless the owner is that same user, who gets a toast; guests have the player
     * stopped and are sent to Login.
     */
    private void bindUserInfo() {
        // An empty image string skips Glide, so the layout's own image stays.
        if (!statusData.getOwnerImage().equals("")) {
            Glide.with(getActivity().getApplicationContext())
                    .load(statusData.getOwnerImage())
                    .placeholder(R.drawable.user_profile)
                    .into(profileImage);
        }
        userNameText.setText(statusData.getOwnerName());
        // The verified badge is drawn at the end of the name.
        if (statusData.getVerified().equals("true")) {
            userNameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_verification, 0);
        }

        if (session.preferences.getBoolean(session.loginKey, false)) {
            if (statusData.getFollowStatus().equals("true")) {
                followText.setText(getResources().getString(R.string.unfollow));
            } else {
                followText.setText(getResources().getString(R.string.follow));
            }
        } else {
            followText.setText(getResources().getString(R.string.follow));
        }

        followText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (session.preferences.getBoolean(session.loginKey, false)) {
                    String follower_id = session.preferences.getString(session.userIdKey, null);

                    // follower_id is the stored id of the logged-in user, compared with the owner
                    // id to stop self-follows.
                    if (follower_id.equals(statusData.getOwnerId())) {
                        session.showToast(getResources().getString(R.string.you_have_not_onFollow));
                    } else {
                        toggleFollow(follower_id, statusData.getOwnerId());
                    }
                } else {
                    resetPlayerUi();
                    stopPlayer();
                    // loginRequested is static, so it is shared rather than stored per Session
                    // instance.
                    Session.loginRequested = true;
                    Intent intent = new Intent(getActivity(), Login.class);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Shows a non-cancelable progress dialog, then asks the server to flip the follow relation,
     * with follower_id the current user and user_id the owner. An activity_status of "1" means the
     * user now follows, so the label becomes unfollow; otherwise it becomes follow. onFailure
     * dismisses the dialog whether or not the fragment is attached.
     */
    private void toggleFollow(String follower_id, String user_id) {
        progressDialog.show();
        progressDialog.setMessage(getResources().getString(R.string.loading));
        // Non-cancelable, so Back does not close it while the request runs; only the reply
        // handlers dismiss it.
        progressDialog.setCancelable(false);
        if (getActivity() != null) {
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            JsonObject object = (JsonObject) new Gson().toJsonTree(new Crypto(getActivity()));
            object.addProperty("method_name", "user_follow");
            object.addProperty("user_id", user_id);
            object.addProperty("follower_id", follower_id);
            params.put("data", Crypto.encrypt(object.toString()));
            client.post(ApiConstants.BASE_URL, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] response) {
                    if (getActivity() != null) {
                        String result = new String(response);
                        try {
                            JSONObject mainJson = new JSONObject(result);
                            if (mainJson.has(ApiConstants.ERROR_KEY)) {
                                String statusError = mainJson.getString("status");
                                String msg = mainJson.getString("message");

                                if (statusError.equals("-2")) {
                                    session.showAlert(msg);
                                } else {
                                    session.showToast(msg);
                                }
                            } else {
                                JSONObject firstJson = mainJson.getJSONObject(ApiConstants.DATA_KEY);
                                String msg = firstJson.getString("msg");
                                String success = firstJson.getString("success");

                                // Both outcomes show the server's msg; only success "1" changes
                                // the label.
                                if (success.equals("1")) {
                                    String followStatus = firstJson.getString("activity_status");
                                    if (followStatus.equals("1")) {
                                        followText.setText(getResources().getString(R.string.unfollow));
                                    } else {
                                        followText.setText(getResources().getString(R.string.follow));
                                    }
                                    session.showToast(msg);
                                } else {
                                    session.showToast(msg);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            session.showToast(getResources().getString(R.string.failed_try_again));
                        }
                        // The dialog is dismissed after success or parse errors, but only when
                        // getActivity() is non-null.
                        progressDialog.dismiss();
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    progressDialog.dismiss();
                    if (getActivity() != null) {
                        session.showToast(getResources().getString(R.string.failed_try_again));
                    }
                }
            });
        }
    }

    /**
     * Fetches one status with its related list and comments, then builds the whole screen.
     * relatedList is cleared before the request, so a reload does not append to old items. On
     * success "1", statusData is rebuilt, media is sized by content type and layout, counts and
     * icons are set, and every listener that needs the loaded data is attached.
     */
    private void loadStatusDetail(String status_id, String user_id, String type) {
        relatedList.clear();
        loadingBar.setVisibility(View.VISIBLE);
        if (getActivity() != null) {
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            JsonObject object = (JsonObject) new Gson().toJsonTree(new Crypto(getActivity()));
            object.addProperty("method_name", "single_status");
            object.addProperty("status_id", status_id);
            object.addProperty("user_id", user_id);
            object.addProperty("type", type);
            // A Gson JsonObject keeps one value per property name. This value is replaced on the
            // next line by the saved language ids, or by "" when none are saved.
            object.addProperty("lang_ids", type);
            object.addProperty("lang_ids", session.preferences.getString(session.langIdsKey, ""));
            params.put("data", Crypto.encrypt(object.toString()));
            client.post(ApiConstants.BASE_URL, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] response) {
                    if (getActivity() != null) {
                        String result = new String(response);
                        try {
                            JSONObject mainJson = new JSONObject(result);

                            if (mainJson.has(ApiConstants.ERROR_KEY)) {
                                String statusError = mainJson.getString("status");
                                String msg = mainJson.getString("message");

                                if (statusError.equals("-2")) {
                                    session.showAlert(msg);
                                } else {
                                    session.showToast(msg);
                                }
                            } else {
                                // Every field is read with getString, so a missing key throws
                                // JSONException. All of these reads come before parentLayout is
                                // shown, so a parse error leaves the screen hidden and shows a
                                // retry toast.
                                JSONObject jsonObject = mainJson.getJSONObject(ApiConstants.DATA_KEY);
                                String success = jsonObject.getString("success");
                                // Any other success value leaves the screen hidden, with no
                                // message.
                                if (success.equals("1")) {
                                    String id = jsonObject.getString("id");
                                    String type = jsonObject.getString("status_type");
                                    String status_layout = jsonObject.getString("status_layout");
                                    String category_name = jsonObject.getString("category_name");
                                    String category_id = jsonObject.getString("cat_id");
                                    String title = jsonObject.getString("status_title");
                                    String video_url = jsonObject.getString("video_url");
                                    String thumbnail_big = jsonObject.getString("status_thumbnail_b");
                                    String thumbnail_small = jsonObject.getString("status_thumbnail_s");
                                    String quote_bg = jsonObject.getString("quote_bg");
                                    String quote_font = jsonObject.getString("quote_font");
                                    String total_likes = jsonObject.getString("total_likes");
                                    String total_download = jsonObject.getString("total_download");
                                    String total_viewer = jsonObject.getString("total_viewer");
                                    String already_like = jsonObject.getString("already_like");
                                    String user_id = jsonObject.getString("user_id");
                                    String user_name = jsonObject.getString("user_name");
                                    String user_image = jsonObject.getString("user_image");
                                    String already_follow = jsonObject.getString("already_follow");
                                    String is_verified = jsonObject.getString("is_verified");
                                    String total_comment = jsonObject.getString("total_comment");
                                    String watermark_image = jsonObject.getString("watermark_image");
                                    String watermark_on_off = jsonObject.getString("watermark_on_off");
                                    String is_favourite = jsonObject.getString("is_favourite");

                                    // Boolean.parseBoolean gives true only for "true" in any
                                    // letter case; any other string, "1" included, is false. Each
                                    // flag decides whether the matching action goes to
                                    // session.logAction or runs directly.
                                    boolean videoViewsAdStatus = Boolean.parseBoolean(jsonObject.getString("video_views_status_ad"));
                                    boolean likeVideoStatusAd = Boolean.parseBoolean(jsonObject.getString("like_video_status_ad"));
                                    boolean downloadVideoStatusAd = Boolean.parseBoolean(jsonObject.getString("download_video_status_ad"));
                                    boolean likeImageStatusAd = Boolean.parseBoolean(jsonObject.getString("like_image_status_ad"));
                                    boolean downloadImageStatusAd = Boolean.parseBoolean(jsonObject.getString("download_image_status_ad"));
                                    boolean likeGifStatusAd = Boolean.parseBoolean(jsonObject.getString("like_gif_points_status_ad"));
                                    boolean downloadGifStatusAd = Boolean.parseBoolean(jsonObject.getString("download_gif_status_ad"));
                                    boolean likeQuotesStatusAd = Boolean.parseBoolean(jsonObject.getString("like_quotes_status_ad"));

                                    // Each related entry becomes a FeedItem appended to
                                    // relatedList, in reply order.
                                    JSONArray relatedArray = jsonObject.getJSONArray("related");
                                    for (int index = 0; index < relatedArray.length(); index++) {
                                        JSONObject relatedJson = relatedArray.getJSONObject(index);
                                        String related_id = relatedJson.getString("id");
                                        String related_type = relatedJson.getString("status_type");
                                        String related_title = relatedJson.getString("status_title");
                                        String related_layout = relatedJson.getString("status_layout");
                                        String related_img_b = relatedJson.getString("status_thumbnail_b");
                                        String related_img_s = relatedJson.getString("status_thumbnail_s");
                                        String related_total_likes = relatedJson.getString("total_likes");
                                        String related_total_views = relatedJson.getString("total_viewer");
                                        String related_category_name = relatedJson.getString("category_name");
                                        String related_already_like = relatedJson.getString("already_like");
                                        String related_quote_bg = relatedJson.getString("quote_bg");
                                        String related_quote_font = relatedJson.getString("quote_font");
                                        String related_is_favourite = relatedJson.getString("is_favourite");

                                        relatedList.add(new FeedItem("", related_id, related_type, related_title, related_layout,
                                                related_img_b, related_img_s, related_total_views, related_total_likes,
                                                related_already_like, related_category_name, related_quote_bg, related_quote_font,
                                                related_is_favourite, "", ""));
                                    }

                                    // Comments keep reply order, and this list becomes
                                    // statusData's comment list.
                                    JSONArray jsonArray = jsonObject.getJSONArray("user_comments");
                                    List<CommentItem> commentList = new ArrayList<>();
                                    for (int index = 0; index < jsonArray.length(); index++) {
                                        JSONObject commentJson = jsonArray.getJSONObject(index);
                                        String comment_id = commentJson.getString("comment_id");
                                        String comment_user_id = commentJson.getString("user_id");
                                        String comment_user_name = commentJson.getString("user_name");
                                        String comment_user_image = commentJson.getString("user_image");
                                        String post_id = commentJson.getString("post_id");
                                        String comment_type = commentJson.getString("status_type");
                                        String comment_text = commentJson.getString("comment_text");
                                        String comment_date = commentJson.getString("comment_date");

                                        commentList.add(new CommentItem(comment_id, comment_user_id, comment_user_name, comment_user_image, post_id, comment_type,
                                                comment_text, comment_date));
                                    }

                                    // statusData is assigned only here. The listeners below read
                                    // it at click time, so they always see the most recent load.
                                    statusData = new FeedItem("", id, category_id, type, title, video_url, status_layout,
                                            thumbnail_big, thumbnail_small, total_viewer, total_likes, total_download, already_like,
                                            category_name, quote_bg, quote_font, user_id, user_name, user_image, already_follow,
                                            is_verified, total_comment, watermark_image, watermark_on_off, is_favourite, "", "",
                                            commentList);

                                    // The no-data text is hidden and the content shown only after
                                    // statusData exists.
                                    noDataText.setVisibility(View.GONE);
                                    parentLayout.setVisibility(View.VISIBLE);
                                    // contentType is final so the anonymous listeners below can
                                    // capture it. "image", "gif" and "quote" are handled as still
                                    // content; any other value is handled as video.
                                    final String contentType = statusData.getStatusType();
                                    // MainActivity.toolbar is a static field and may be null, so
                                    // the title is set only when it exists.
                                    if (MainActivity.toolbar != null) {
                                        MainActivity.toolbar.setTitle(statusData.getTitle());
                                    }
                                    // Still content has no play button; quotes also drop the image
                                    // and the download area and show styled text instead.
                                    if (contentType.equals("image") || contentType.equals("gif") || contentType.equals("quote")) {
                                        playButton.setVisibility(View.GONE);
                                        if (contentType.equals("quote")) {
                                            // The quote box is at least as tall as the screen is
                                            // wide, so with a width of 1080 it is at least 1080
                                            // tall, square or taller.
                                            quoteText.setMinHeight(screenWidth);
                                            mainImage.setVisibility(View.GONE);
                                            downloadLayout.setVisibility(View.GONE);
                                            quoteText.setVisibility(View.VISIBLE);
                                            quoteText.setText(statusData.getTitle());
                                            // The typeface is loaded from the app assets under
                                            // text_font/, by the name sent in quote_font. quote_bg
                                            // must be a colour string that Color.parseColor
                                            // accepts, such as "#RRGGBB".
                                            Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "text_font/" + statusData.getFontName());
                                            quoteText.setTypeface(typeface);
                                            quoteText.setBackgroundColor(Color.parseColor(statusData.getBackgroundColor()));
                                        } else {
                                            mainImage.setVisibility(View.VISIBLE);
                                            quoteText.setVisibility(View.GONE);
                                            // Images and gifs use the same portrait and 2:1 sizes
                                            // as the player.
                                            if (statusData.getLayout().equals("Portrait")) {
                                                mainImage.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, screenHeight / 2 + 140));
                                            } else {
                                                mainImage.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, screenWidth / 2));
                                            }
                                        }
                                    } else {
                                        // Videos give the still image and the player the same box,
                                        // so the player covers the thumbnail exactly when it
                                        // appears.
                                        quoteText.setVisibility(View.GONE);
                                        if (statusData.getLayout().equals("Portrait")) {
                                            mainImage.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, screenHeight / 2 + 140));
                                            playerView.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, screenHeight / 2 + 140));
                                        } else {
                                            mainImage.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, screenWidth / 2));
                                            playerView.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, screenWidth / 2));
                                        }
                                    }

                                    // Still content counts a view as soon as it loads, for
                                    // logged-in users. Videos count theirs in playVideo, when
                                    // playback ends.
                                    if ((contentType.equals("quote") || contentType.equals("image") || contentType.equals("gif"))
                                            && session.preferences.getBoolean(session.loginKey, false)) {

                                        String currentUserId = session.preferences.getString(session.userIdKey, null);
                                        recordViewCount(currentUserId);
                                    }

                                    // Quotes are shared as text through Messenger, so the first
                                    // share button shows Messenger's icon for them.
                                    if (contentType.equals("quote")) {
                                        facebookButton.setImageDrawable(getResources().getDrawable(R.drawable.messanger_ic));
                                    } else {
                                        facebookButton.setImageDrawable(getResources().getDrawable(R.drawable.facebook));
                                    }
                                    bindUserInfo();
                                    // Lets the opening screen pick up the fresh counts and like
                                    // state as one "all" event.
                                    broadcastStatusUpdate();

                                    // The favourite icon follows the same theme rule as the like
                                    // icon: a single active icon, and separate inactive icons for
                                    // light and dark mode.
                                    if (statusData.getFavStatus().equals("true")) {
                                        favButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_fav_hov));
                                    } else if (!session.isDarkMode()) {
                                        favButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_fav));
                                    } else {
                                        favButton.setImageDrawable(getResources().getDrawable(R.drawable.fav_white_ic));
                                    }

                                    if (statusData.getLikeStatus().equals("true")) {
                                        likeButton.setImageDrawable(getResources().getDrawable(R.drawable.like_hov));
                                    } else if (!session.isDarkMode()) {
                                        likeButton.setImageDrawable(getResources().getDrawable(R.drawable.like_ic));
                                    } else {
                                        likeButton.setImageDrawable(getResources().getDrawable(R.drawable.like_white));
                                    }

                                    // The related adapter follows the current status's layout, not
                                    // each related item's layout.
                                    if (relatedList.size() == 0) {
                                        relatedContainer.setVisibility(View.GONE);
                                    } else {
                                        relatedContainer.setVisibility(View.VISIBLE);
                                        if (statusData.getLayout().equals("Portrait")) {
                                            relatedPortraitAdapter = new PortraitHomeAdapter(getActivity(), relatedList, relatedItemListener, "related_single");
                                            relatedRecycler.setAdapter(relatedPortraitAdapter);
                                        } else {
                                            relatedLandscapeAdapter = new RelatedAdapter(getActivity(), relatedList, relatedItemListener, "related_single");
                                            relatedRecycler.setAdapter(relatedLandscapeAdapter);
                                        }
                                    }

                                    // A fresh adapter for each successful load, given this load's
                                    // comment list.
                                    if (statusData.getComments().size() == 0) {
                                        commentLayout.setVisibility(View.GONE);
                                    } else {
                                        commentLayout.setVisibility(View.VISIBLE);
                                        commentAdapter = new CommentAdapter(getActivity(), statusData.getComments());
                                        commentRecycler.setAdapter(commentAdapter);
                                    }
                                    viewCountText.setText(session.formatCount(Double.parseDouble(statusData.getViewCount())));
                                    likeCountText.setText(session.formatCount(Double.parseDouble(statusData.getLikeCount())));
                                    // Quotes have no download area, so their download count is not
                                    // set.
                                    if (!contentType.equals("quote")) {
                                        downloadCountText.setText(
                                                session.formatCount(
                                                        Double.parseDouble(statusData.getDownloadCount())));
                                    }
                                    // For quotes mainImage is hidden, but the image URL is still
                                    // loaded into it.
                                    Glide.with(getActivity().getApplicationContext())
                                            .load(statusData.getImageUrl())
                                            .placeholder(R.drawable.placeholder_landscape)
                                            .into(mainImage);
                                    // Uses the comment count from the reply, which can be larger
                                    // than the number of comments the reply included.
                                    String viewAll = getResources().getString(R.string.view_all) + " (" + statusData.getCommentCount() + ")";
                                    viewAllCommentsText.setText(viewAll);

                                    // Tapping the image opens the full image viewer for images and
                                    // gifs; taps on quotes and videos are ignored.
                                    mainImage.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (contentType.equals("image") || contentType.equals("gif")) {
                                                Intent intent = new Intent(getActivity(), ViewImage.class);
                                                intent.putExtra("path", statusData.getImageUrl());
                                                startActivity(intent);
                                            }
                                        }
                                    });

                                    // Each content type has its own download flag. When the flag
                                    // is set, the tap becomes session.logAction("download", ""),
                                    // which the onActionListener maps back to downloadStatus;
                                    // otherwise downloadStatus runs at once. Quotes have no branch
                                    // here, and their download area is hidden.
                                    downloadLayout.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            downloadButton.startAnimation(bounceAnimation);
                                            if (contentType.equals("image")) {

                                                if (downloadImageStatusAd) {
                                                    session.logAction("download", "");
                                                } else {
                                                    downloadStatus();
                                                }
                                            } else if (contentType.equals("gif")) {

                                                if (downloadGifStatusAd) {
                                                    session.logAction("download", "");
                                                } else {
                                                    downloadStatus();
                                                }
                                            } else if (contentType.equals("video")) {
                                                if (downloadVideoStatusAd) {
                                                    // When the next counter step reaches the interval,
                                                    // for example adCounter 4 with adInterval 5, the
                                                    // video is stopped and hidden before the action is
                                                    // logged.
                                                    if (ApiConstants.adCounter + 1 == ApiConstants.adInterval) {
                                                        stopPlayer();
                                                        resetPlayerUi();
                                                    }
                                                    session.logAction("download", "");
                                                } else {
                                                    downloadStatus();
                                                }
                                            }
                                        }
                                    });

                                    // With the video-views flag set, the tap becomes
                                    // session.logAction("video_play", ""); the onActionListener
                                    // sends that action to playVideo through its default case.
                                    playButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            playButton.startAnimation(bounceAnimation);
                                            if (videoViewsAdStatus) {
                                                session.logAction("video_play", "");
                                            } else {
                                                playVideo();
                                            }
                                        }
                                    });

                                    // Guests are sent to Login with the player stopped, and owners
                                    // get a toast instead of liking their own status. For anyone
                                    // else the flag of the content type chooses between
                                    // session.logAction("like", "") and likeStatus; any type other
                                    // than image, gif or quote uses the video flag and its counter
                                    // check.
                                    likeButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            likeButton.startAnimation(bounceAnimation);
                                            if (session.preferences.getBoolean(session.loginKey, false)) {
                                                if (!statusData.getOwnerId().equals(session.preferences.getString(session.userIdKey, null))) {
                                                    if (contentType.equals("image")) {
                                                        if (likeImageStatusAd) {
                                                            session.logAction("like", "");
                                                        } else {
                                                            likeStatus();
                                                        }
                                                    } else if (contentType.equals("gif")) {
                                                        if (likeGifStatusAd) {
                                                            session.logAction("like", "");
                                                        } else {
                                                            likeStatus();
                                                        }
                                                    } else if (contentType.equals("quote")) {
                                                        if (likeQuotesStatusAd) {
                                                            session.logAction("like", "");
                                                        } else {
                                                            likeStatus();
                                                        }
                                                    } else {
                                                        if (likeVideoStatusAd) {
                                                            if(ApiConstants.adCounter + 1 == ApiConstants.adInterval) {
                                                                stopPlayer();
                                                                resetPlayerUi();
                                                            }
                                                            session.logAction("like", "");
                                                        } else {
                                                            likeStatus();
                                                        }
                                                    }
                                                } else {
                                                    session.showToast(getResources().getString(R.string.you_have_not_like_video));
                                                }
                                            } else {
                                                resetPlayerUi();
                                                stopPlayer();
                                                Session.loginRequested = true;
                                                Intent intent = new Intent(getActivity(), Login.class);
                                                startActivity(intent);
                                            }
                                        }
                                    });

                                    favButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            favButton.startAnimation(bounceAnimation);
                                            // Only logged-in users can favourite; guests go to
                                            // Login.
                                            if (session.preferences.getBoolean(session.loginKey, false)) {
                                                FavoriteCallback callback = new FavoriteCallback() {
                                                    @Override
                                                    public void onResult(String result, String msg) {
                                                        // result is the new state: "true" draws the active
                                                        // icon, other non-empty values the theme's inactive
                                                        // icon, and "" changes nothing.
                                                        if (!result.equals("")) {
                                                            if (result.equals("true")) {
                                                                favButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_fav_hov));
                                                            } else if (!session.isDarkMode()) {
                                                                favButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_fav));
                                                            } else {
                                                                favButton.setImageDrawable(getResources().getDrawable(R.drawable.fav_white_ic));
                                                            }
                                                        }

                                                        // The request is posted only for a non-empty result,
                                                        // and getNotify(FavoriteRequest) in this class
                                                        // handles the same event type.
                                                        if (!result.equals("")) {
                                                            FavoriteRequest request = new FavoriteRequest(statusData.getPostId(),
                                                                    statusData.getLayout(), result, statusData.getStatusType());
                                                            BusProvider.getInstance().post(request);
                                                        }
                                                    }
                                                };
                                                // The user id falls back to "" here, where the other
                                                // requests fall back to null.
                                                session.toggleFavorite(statusData.getPostId(),
                                                        session.preferences.getString(session.userIdKey, ""),
                                                        statusData.getStatusType(), callback);
                                            } else {
                                                Session.loginRequested = true;
                                                Intent intent = new Intent(getActivity(), Login.class);
                                                startActivity(intent);
                                            }
                                        }
                                    });

                                    // Each share button plays its bounce and passes a fixed app
                                    // key to shareToApp, which stops playback and checks the
                                    // network.
                                    whatsappButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            whatsappButton.startAnimation(bounceAnimation);
                                            shareToApp("whatsapp");
                                        }
                                    });

                                    facebookButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            facebookButton.startAnimation(bounceAnimation);
                                            shareToApp("facebook");

                                        }
                                    });

                                    instagramButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            instagramButton.startAnimation(bounceAnimation);
                                            shareToApp("instagram");
                                        }
                                    });

                                    twitterButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            twitterButton.startAnimation(bounceAnimation);
                                            shareToApp("twitter");
                                        }
                                    });

                                    // The share sheet gets, under "url", the image URL for images
                                    // and gifs, the video URL for videos, and the title text for
                                    // quotes and any other type, along with the post id and
                                    // content type.
                                    moreButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            resetPlayerUi();
                                            stopPlayer();
                                            moreButton.startAnimation(bounceAnimation);
                                            String url;
                                            if (contentType.equals("image") || contentType.equals("gif")) {
                                                url = statusData.getImageUrl();
                                            } else if (contentType.equals("video")) {
                                                url = statusData.getVideoUrl();
                                            } else {
                                                url = statusData.getTitle();
                                            }
                                            // Shown on the activity's fragment manager, so it sits
                                            // above this screen rather than inside it.
                                            ShareBottomSheetFragment dialog = new ShareBottomSheetFragment();
                                            Bundle args = new Bundle();
                                            args.putString("id", statusData.getPostId());
                                            args.putString("url", url);
                                            args.putString("status_type", contentType);
                                            dialog.setArguments(args);
                                            dialog.show(getActivity().getSupportFragmentManager(), "Bottom Sheet Dialog Fragment");
                                        }
                                    });

                                    // Opens the owner's profile as "other_user" on top of this
                                    // screen, back-stacked under the profile string so Back
                                    // returns here.
                                    userCardView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            resetPlayerUi();
                                            stopPlayer();
                                            Fragment fragment = new UserProfileFragment();
                                            Bundle args = new Bundle();
                                            args.putString("type", "other_user");
                                            args.putString("id", statusData.getOwnerId());
                                            fragment.setArguments(args);
                                            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                            transaction.add(R.id.frameLayout_main, fragment, getResources().getString(R.string.profile));
                                            transaction.addToBackStack(getResources().getString(R.string.profile));
                                            transaction.commit();
                                        }
                                    });

                                    // Stops playback and stacks RelatedStatusFragment over this
                                    // screen under the related_status tag, passing the post id and
                                    // category id along with the layout.
                                    relatedButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            resetPlayerUi();
                                            stopPlayer();
                                            String tag = getResources().getString(R.string.related_status);
                                            Fragment fragment;
                                            // Only "Landscape" opens RelatedStatusFragment as a
                                            // landscape list; any other layout value opens it as
                                            // the portrait list.
                                            if (statusData.getLayout().equals("Landscape")) {
                                                fragment = new RelatedStatusFragment();
                                                Bundle args = new Bundle();
                                                args.putString("type", "related");
                                                args.putString("post_id", statusData.getPostId());
                                                args.putString("cat_id", statusData.getCategoryId());
                                                args.putString("typeLayout", "Landscape");
                                                fragment.setArguments(args);
                                            } else {
                                                fragment = new RelatedStatusFragment();
                                                Bundle args = new Bundle();
                                                args.putString("type", "related");
                                                args.putString("post_id", statusData.getPostId());
                                                args.putString("cat_id", statusData.getCategoryId());
                                                args.putString("typeLayout", "Portrait");
                                                fragment.setArguments(args);
                                            }
                                            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                            transaction.add(R.id.frameLayout_main, fragment, tag);
                                            transaction.addToBackStack(tag);
                                            transaction.commit();
                                        }
                                    });

                                    // The commenter avatar is loaded only for a logged-in user
                                    // whose saved image is non-null and non-empty.
                                    if (session.preferences.getBoolean(session.loginKey, false)) {
                                        String image = session.preferences.getString(session.profileImageKey, null);
                                        if (image != null && !image.equals("")) {
                                            Glide.with(getActivity().getApplicationContext())
                                                    .load(image)
                                                    .placeholder(R.drawable.user_profile)
                                                    .into(commentProfileImage);
                                        }
                                    }

                                    // Opens the full comment list in the AllComment activity, with
                                    // the post id and status type, after stopping playback.
                                    viewAllCommentsText.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            resetPlayerUi();
                                            stopPlayer();
                                            Intent intent = new Intent(getActivity(), AllComment.class);
                                            intent.putExtra("post_id", statusData.getPostId());
                                            intent.putExtra("type", statusData.getStatusType());
                                            startActivity(intent);
                                        }
                                    });

                                    // Playback stops before the login and input checks, so even an
                                    // empty submit or a guest's tap stops the video.
                                    commentButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            resetPlayerUi();
                                            stopPlayer();
                                            if (session.preferences.getBoolean(session.loginKey, false)) {
                                                commentInput.setError(null);
                                                String comment = commentInput.getText().toString();
                                                // Both tests reject the same case, an empty string;
                                                // text of only spaces passes.
                                                if (!comment.equals("") && !comment.isEmpty()) {
                                                    if (session.isNetworkAvailable()) {
                                                        commentInput.clearFocus();
                                                        // The keyboard is hidden before the request, so it
                                                        // does not cover the comment list when the reply
                                                        // adds a comment.
                                                        inputMethodManager.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
                                                        String user_id = session.preferences.getString(session.userIdKey, null);
                                                        addComment(user_id, comment);
                                                    } else {
                                                        session.showToast(getResources().getString(R.string.internet_connection));
                                                    }
                                                } else {
                                                    // Empty input puts focus back on the field and shows
                                                    // an inline error instead of sending.
                                                    commentInput.requestFocus();
                                                    commentInput.setError(getResources().getString(R.string.please_enter_comment));
                                                }
                                            } else {
                                                // Guests are sent to Login without any comment being
                                                // sent.
                                                Session.loginRequested = true;
                                                Intent intent = new Intent(getActivity(), Login.class);
                                                startActivity(intent);
                                            }
                                        }
                                    });
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            session.showToast(getResources().getString(R.string.failed_try_again));
                        }
                    }
                    // Runs for any success reply, attached or not, so the spinner stops even when
                    // the parse fails.
                    loadingBar.setVisibility(View.GONE);
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    // Network failures hide the spinner and, when attached, show a retry toast;
                    // the layout stays hidden.
                    loadingBar.setVisibility(View.GONE);
                    if (getActivity() != null) {
                        session.showToast(getResources().getString(R.string.failed_try_again));
                    }
                }
            });
        }
    }

    /**
     * Undoes the bus registration made in onCreateView; after this, events no longer reach the
     * handlers that touch the views.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A screen that replaces this one (search, the main menu) leaves no video playing.
        stopPlayer();
        BusProvider.getInstance().unregister(this);
    }

    /**
     * popBackStack only queues a pop, so the entry count in the loop condition stays the same
     * during the loop, and one pop is queued for each entry present at the start.
     */
    private void clearBackStack() {
        for (int i = 0; i < getActivity().getSupportFragmentManager().getBackStackEntryCount(); i++) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Both the post id and the status type must match before the shown download count is replaced
     * by the event's count.
     */
    @Subscribe
    public void getNotify(DownloadCountEvent event) {
        if (statusData.getPostId().equals(event.getPostId())) {
            if (statusData.getStatusType().equals(event.getType())) {
                if (downloadCountText != null) {
                    downloadCountText.setText(session.formatCount(Double.parseDouble(event.getCount())));
                }
            }
        }
    }

    /**
     * Inserts a comment announced on the bus for this post at the top of the local list. The count
     * label changes only when an adapter exists. Section visibility is recomputed for any event,
     * matching post or not.
     */
    @Subscribe
    public void getNotify(CommentAddedEvent event) {
        if (statusData.getPostId().equals(event.getPostId())) {
            statusData.getComments().add(0,
                    new CommentItem(event.getCommentId(), event.getUserId(), event.getUserName(),
                            event.getUserImage(), event.getPostId(), event.getStatusType(), event.getCommentText(),
                            event.getCommentDate()));
            if (commentAdapter != null) {
                commentAdapter.notifyDataSetChanged();
                String viewAll = getResources().getString(R.string.view_all) + " (" + event.getTotalComments() + ")";
                viewAllCommentsText.setText(viewAll);
            }

        }
        if (statusData.getComments().size() == 0) {
            commentLayout.setVisibility(View.GONE);
        } else {
            commentLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Any deletion on this post updates the count label. Only events whose action is "all_comment"
     * also remove matching comments from the local list. Visibility is recomputed afterwards, so
     * deleting the last comment hides the section.
     */
    @Subscribe
    public void getNotify(CommentDeletedEvent event) {
        if (statusData.getPostId().equals(event.getPostId())) {
            if (viewAllCommentsText != null) {
                String viewAll = getResources().getString(R.string.view_all) + " (" + event.getTotalComments() + ")";
                viewAllCommentsText.setText(viewAll);
            }
        }

        if (event.getAction().equals("all_comment")) {
            if (statusData.getPostId().equals(event.getPostId())) {
                // Each index is compared with the event's comment id, and a match is removed by
                // index, with the adapter refreshed after each removal.
                for (int i = 0; i < statusData.getComments().size(); i++) {
                    if (event.getCommentId().equals(statusData.getComments().get(i).getCommentId())) {
                        statusData.getComments().remove(i);

                        if (commentAdapter != null) {
                            commentAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        if (statusData.getComments().size() == 0) {
            commentLayout.setVisibility(View.GONE);
        } else {
            commentLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies view, like or combined changes for the same post and type, including events this
     * fragment posted itself. "view" sets the view count, "like" the like count and icon, and
     * "all" both counts and the icon; other actions do nothing.
     */
    @Subscribe
    public void getNotify(StatusChangedEvent event) {
        if (statusData != null) {
            if (statusData.getPostId().equals(event.getPostId())) {
                if (statusData.getStatusType().equals(event.getType())) {
                    switch (event.getAction()) {
                        case "view":
                            viewCountText.setText(session.formatCount(Double.parseDouble(event.getViews())));
                            break;
                        case "like":
                            likeCountText.setText(session.formatCount(Double.parseDouble(event.getLikes())));
                            // The inactive icon follows the theme, as in likeStatus.
                            if (event.getLikeStatus().equals("true")) {
                                likeButton.setImageDrawable(getResources().getDrawable(R.drawable.like_hov));
                            } else if (session.isDarkMode()){
                                likeButton.setImageDrawable(getResources().getDrawable(R.drawable.like_white));
                            } else {
                                likeButton.setImageDrawable(getResources().getDrawable(R.drawable.like_ic));
                            }
                            break;
                        case "all":
                            viewCountText.setText(session.formatCount(Double.parseDouble(event.getViews())));
                            likeCountText.setText(session.formatCount(Double.parseDouble(event.getLikes())));
                            if (event.getLikeStatus().equals("true")) {
                                likeButton.setImageDrawable(getResources().getDrawable(R.drawable.like_hov));
                            } else if (session.isDarkMode()){
                                likeButton.setImageDrawable(getResources().getDrawable(R.drawable.like_white));
                            } else {
                                likeButton.setImageDrawable(getResources().getDrawable(R.drawable.like_ic));
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * Sets the favourite flag on matching related items and notifies the adapter at that index.
     * When the event is for the loaded post, it also stores the new state and redraws favButton.
     * The loaded post is matched on id alone, while related items must match both id and type.
     */
    @Subscribe
    public void getNotify(FavoriteRequest request) {
        // A related item that matches both fields is changed in place in relatedList, which the
        // adapter was given.
        for (int i = 0; i < relatedList.size(); i++) {
            if (relatedList.get(i).getPostId().equals(request.getPostId())) {
                if (relatedList.get(i).getStatusType().equals(request.getType())) {
                    relatedList.get(i).setFavStatus(request.getFav());
                    if (relatedLandscapeAdapter != null) {
                        relatedLandscapeAdapter.notifyItemChanged(i);
                    }
                    if (relatedPortraitAdapter != null) {
                        relatedPortraitAdapter.notifyItemChanged(i);
                    }
                }
            }
        }
        if (statusData.getPostId().equals(request.getPostId())) {
            statusData.setFavStatus(request.getFav());
            if (statusData.getFavStatus().equals("true")) {
                favButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_fav_hov));
            } else if (!session.isDarkMode()) {
                favButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_fav));
            } else {
                favButton.setImageDrawable(getResources().getDrawable(R.drawable.fav_white_ic));
            }
        }
    }

    /**
     * On a PlayEvent this screen leaves fullscreen: the flag is reset, the inline sizes are
     * restored when a status is loaded, and the player is then hidden and released.
     */
    @Subscribe
    public void getPlay(PlayEvent event) {
        // A non-null fullscreenButton means the views have been bound.
        if (fullscreenButton != null) {
            fullscreen = false;
            if (statusData != null) {
                fullscreenButton.setImageDrawable(getResources().getDrawable(R.drawable.full_screen));
                if (statusData.getLayout().equals("Portrait")) {
                    mainImage.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, screenHeight / 2 + 140));
                    playerView.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, screenHeight / 2 + 140));
                } else {
                    mainImage.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, screenWidth / 2));
                    playerView.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, screenWidth / 2));
                }
            }
        }
        resetPlayerUi();
        stopPlayer();
    }

    /**
     * Stops playback, then routes by app key and content type. Quotes are sent as plain text, with
     * the facebook key going to Messenger; images and gifs go through DownloadAndShareImageTask,
     * and any other type through DownloadAndShareVideoTask. Each target app is checked as
     * installed first, and an unknown key does nothing.
     */
    private void shareToApp(String app) {
        resetPlayerUi();
        stopPlayer();
        if(session.isNetworkAvailable()) {
            String contentType = statusData.getStatusType();
            switch (app) {
                case "facebook":
                    // Quotes skip the download and go to Messenger as text, if Messenger is
                    // installed.
                    if (contentType.equals("quote")) {
                        if (session.isMessengerInstalled()) {
                            Intent messengerIntent = new Intent(Intent.ACTION_SEND);
                            messengerIntent.setType("text/plain");
                            messengerIntent.setPackage("com.facebook.orca");
                            messengerIntent.putExtra(Intent.EXTRA_TEXT, statusData.getTitle());
                            startActivity(messengerIntent);
                        } else {
                            session.showToast(getResources().getString(R.string.please_install_fb_messenger));
                        }
                    } else  {
                        if (session.isFacebookInstalled()) {
                            if (contentType.equals("image") || contentType.equals("gif")) {
                                // The content type goes first so the task can name the cache file
                                // .jpg or .gif; the app key goes second.
                                new DownloadAndShareImageTask().execute(contentType, "facebook");
                            } else {
                                // The video task takes only the app key, since video files always
                                // use the .mp4 name.
                                new DownloadAndShareVideoTask().execute("facebook");
                            }
                        } else {
                            session.showToast(getResources().getString(R.string.please_install_facebook));
                        }
                    }
                    break;
                case "whatsapp":
                    if (session.isWhatsappInstalled()) {
                        if (contentType.equals("quote")) {
                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.setPackage("com.whatsapp");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, statusData.getTitle());
                            startActivity(sendIntent);
                        } else {
                            if (contentType.equals("image") || contentType.equals("gif")) {
                                new DownloadAndShareImageTask().execute(contentType, "whatsapp");
                            } else {
                                new DownloadAndShareVideoTask().execute("whatsapp");
                            }
                        }
                    } else {
                        session.showToast(getResources().getString(R.string.please_install_whatsapp));
                    }
                    break;
                case "instagram":
                    if (session.isInstagramInstalled()) {
                        // Instagram quotes are sent as plain text, and any exception from starting
                        // the activity becomes a toast.
                        if (contentType.equals("quote")) {
                            try {
                                Intent localIntent = new Intent(Intent.ACTION_SEND);
                                localIntent.setType("text/plain");
                                localIntent.setPackage("com.instagram.android");
                                localIntent.putExtra(Intent.EXTRA_TEXT, statusData.getTitle());
                                startActivity(localIntent);
                            } catch (Exception e) {
                                Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            if (contentType.equals("image") || contentType.equals("gif")) {
                                new DownloadAndShareImageTask().execute(contentType, "instagram");
                            } else {
                                new DownloadAndShareVideoTask().execute("instagram");
                            }
                        }
                    } else {

                        session.showToast(getResources().getString(R.string.please_install_instagram));
                    }
                    break;
                case "twitter":
                    if (session.isTwitterInstalled()) {
                        if (contentType.equals("quote")) {
                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.setPackage("com.twitter.android");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, statusData.getTitle());
                            Intent chooser = Intent.createChooser(sendIntent, "Share to");
                            startActivity(chooser);
                        } else {
                            if (contentType.equals("image") || contentType.equals("gif")) {
                                new DownloadAndShareImageTask().execute(contentType, "twitter");
                            } else {
                                new DownloadAndShareVideoTask().execute("twitter");
                            }
                        }
                    } else {
                        session.showToast(getResources().getString(R.string.please_install_twitter));
                    }
                    break;
            }
        }
        else {
            session.showToast(getResources().getString(R.string.internet_connection));
        }
    }

    /**
     * Downloads the status video into the external cache as "file" + postId + ".mp4", for example
     * "file57.mp4", reusing a file already there. onPostExecute then hands the path to the share
     * method for the app key given as the first parameter. onPreExecute shows a horizontal percent
     * dialog with a cancel button.
     */
    @SuppressLint("StaticFieldLeak")
    public class DownloadAndShareVideoTask extends AsyncTask<String, String, String> {

        /**
         * app and downloadFile are set in doInBackground and read in onPostExecute, which runs on
         * the main thread after it.
         */
        private String cacheDirPath, app;
        private File downloadFile;
        private ProgressDialog progress;

        @Override
        protected String doInBackground(String... params) {
            try {
                // The URL and post id are read from statusData on the background thread when the
                // task starts.
                URL url = new URL(statusData.getVideoUrl());
                String postId = statusData.getPostId();
                app = params[0];

                // getExternalCacheDir() can return null when external storage is unavailable; the
                // exception that follows is caught below.
                cacheDirPath = getActivity().getExternalCacheDir().getAbsolutePath();

                String filename = "file" + postId + ".mp4";

                downloadFile = new File(cacheDirPath, filename);
                // A file cached by an earlier share of the same post is reused without downloading
                // again.
                if (!downloadFile.exists()) {
                    URLConnection connection = url.openConnection();
                    // "identity" asks for an uncompressed body, so Content-Length counts the same
                    // bytes that the loop below reads.
                    connection.setRequestProperty("Accept-Encoding", "identity");
                    connection.connect();
                    int lengthOfFile = connection.getContentLength();
                    try (InputStream input = new BufferedInputStream(connection.getInputStream(), 8192);
                         OutputStream output = new FileOutputStream(downloadFile)) {
                        // Reads in 1 KB chunks from an 8 KB buffered stream, writing each chunk as
                        // it arrives.
                        byte data[] = new byte[1024];

                        long total = 0;
                        int count;
                        while ((count = input.read(data)) != -1) {
                            total += count;
                            // Percentage of bytes so far: 512 of 2048 bytes gives 25. total is a
                            // long so that total * 100 does not overflow for large files.
                            progress.setProgress((int) ((total * 100) / lengthOfFile));
                            output.write(data, 0, count);
                        }
                        output.flush();
                    }
                } else {
                    Log.d("File_name", "File_name");
                }
            } catch (Exception e) {
                Log.e("Error: ", e.getMessage());
                // A part-written file would be shared now and reused by the exists() check later.
                if (downloadFile != null) {
                    downloadFile.delete();
                }
            }

            return null;

        }

        @Override
        protected void onPostExecute(String file_url) {
            progress.dismiss();
            // A failed download leaves no file, and nothing is shared.
            if (downloadFile == null || !downloadFile.exists()) {
                session.showToast(getResources().getString(R.string.failed_try_again));
                return;
            }
            // An app key that is not listed leaves the file downloaded but not shared.
            switch (app) {
                case "facebook":
                    shareVideoToFacebook(downloadFile.toString());
                    break;
                case "twitter":
                    shareVideoToTwitter(downloadFile.toString());
                    break;
                case "whatsapp":
                    shareVideoToWhatsapp(downloadFile.toString());
                    break;
                case "instagram":
                    shareVideoToInstagramStory(downloadFile);
                    break;
            }
        }

        @Override
        protected void onPreExecute() {
            // The dialog is created on the main thread before doInBackground runs, so progress is
            // set before the loop writes to it.
            progress = new ProgressDialog(getActivity());
            progress.setIndeterminate(false);
            progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progress.setMessage(getResources().getString(R.string.please_wait));
            // Not cancelable, so Back and outside taps do not close it; only the cancel button
            // does.
            progress.setCancelable(false);
            progress.setMax(100);
            // The cancel button deletes whatever has been written and cancels the task. AsyncTask
            // then calls onCancelled instead of onPostExecute, so no share starts.
            progress.setButton(Dialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel_dialog), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (downloadFile != null) {
                        downloadFile.delete();
                    }

                    dialogInterface.dismiss();
                    cancel(true);
                }
            });
            progress.show();
            super.onPreExecute();
        }
    }

    /**
     * The same flow for images and gifs. The parameters are the content type and the app key, and
     * the cache file is "file" + postId + ".jpg" for "image" or ".gif" for any other type, so an
     * image and a gif with the same post id get separate files.
     */
    @SuppressLint("StaticFieldLeak")
    public class DownloadAndShareImageTask extends AsyncTask<String, String, String> {

        private String cacheDirPath, app, type;
        private File downloadFile;
        private ProgressDialog progress;

        @Override
        protected String doInBackground(String... params) {
            String file_name;
            try {
                // The image URL is downloaded for gifs as well; the type only picks the file
                // extension.
                URL url = new URL(statusData.getImageUrl());
                String postId = statusData.getPostId();
                type = params[0];
                app = params[1];

                cacheDirPath = getActivity().getExternalCacheDir().getAbsolutePath();

                if (type.equals("image")) {
                    file_name = "file" + postId + ".jpg";
                } else {
                    file_name = "file" + postId + ".gif";
                }

                downloadFile = new File(cacheDirPath, file_name);
                // An existing file is reused as in the video task, skipping the network.
                if (!downloadFile.exists()) {
                    URLConnection connection = url.openConnection();
                    connection.setRequestProperty("Accept-Encoding", "identity");
                    connection.connect();
                    int lengthOfFile = connection.getContentLength();
                    try (InputStream input = new BufferedInputStream(connection.getInputStream(), 8192);
                         OutputStream output = new FileOutputStream(downloadFile)) {
                        byte data[] = new byte[1024];

                        long total = 0;
                        int count;
                        while ((count = input.read(data)) != -1) {
                            total += count;
                            // Same percentage rule as the video task: 1024 of 4096 bytes gives 25.
                            progress.setProgress((int) ((total * 100) / lengthOfFile));
                            output.write(data, 0, count);
                        }
                        output.flush();
                    }
                } else {
                    Log.d("File_name", "File_name");
                }
            } catch (Exception e) {
                Log.e("Error: ", e.getMessage());
                // A part-written file would be shared now and reused by the exists() check later.
                if (downloadFile != null) {
                    downloadFile.delete();
                }
            }

            return null;

        }

        @Override
        protected void onPostExecute(String file_url) {
            progress.dismiss();
            // A failed download leaves no file, and nothing is shared.
            if (downloadFile == null || !downloadFile.exists()) {
                session.showToast(getResources().getString(R.string.failed_try_again));
                return;
            }
            // The Facebook, WhatsApp and Instagram shares receive the File, and the Twitter share
            // its path string.
            switch (app) {
                case "facebook":
                    shareImageToFacebook(downloadFile);
                    break;
                case "twitter":
                    shareImageToTwitter(downloadFile.toString());
                    break;
                case "whatsapp":
                    shareImageToWhatsapp(downloadFile);
                    break;
                case "instagram":
                    shareImageToInstagram(downloadFile);
                    break;
            }
        }

        @Override
        protected void onPreExecute() {
            progress = new ProgressDialog(getActivity());
            progress.setIndeterminate(false);
            progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progress.setMessage(getResources().getString(R.string.please_wait));
            progress.setCancelable(false);
            progress.setMax(100);
            progress.setButton(Dialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel_dialog), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (downloadFile != null) {
                        downloadFile.delete();
                    }

                    dialogInterface.dismiss();
                    cancel(true);
                }
            });
            progress.show();
            super.onPreExecute();
        }
    }

    /**
     * Requests the storage write permission through Dexter, then saves the status through Session
     * when Session.canDownload allows it. A logged-in user who is not the owner also has the
     * download reported through recordDownload. Without a network only a toast appears.
     */
    private void downloadStatus() {
        if (session.isNetworkAvailable()) {
            Dexter.withActivity(getActivity())
                    .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .withListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse response) {
                            // canDownload is a static gate; when it is false the user is told to
                            // try later and nothing is saved.
                            if (Session.canDownload) {
                                // Passes both the image and the video URL along with the layout,
                                // type and watermark fields.
                                session.saveStatus(statusData.getPostId(), statusData.getTitle(),
                                        statusData.getCategoryName(), statusData.getThumbnailUrl(),
                                        statusData.getImageUrl(), statusData.getVideoUrl(),
                                        statusData.getLayout(), statusData.getStatusType(),
                                        statusData.getWatermarkImage(), statusData.getWatermarkOnOff());

                                if (session.preferences.getBoolean(session.loginKey, false)) {
                                    String user_id = session.preferences.getString(session.userIdKey, null);
                                    // Downloads by the owner of their own status are not reported.
                                    if (!user_id.equals(statusData.getOwnerId())) {
                                        recordDownload(user_id);
                                    }
                                }
                            } else {
                                Toast.makeText(getActivity(), getResources().getString(R.string.download_later), Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onPermissionDenied(PermissionDeniedResponse response) {
                            response.isPermanentlyDenied();
                            // Any denial gets the same toast.
                            session.showToast(getResources().getString(R.string.cannot_use_save_permission));
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                            // Goes straight on to the system permission dialog without showing a
                            // rationale.
                            token.continuePermissionRequest();
                        }
                    }).check();
        } else {
            session.showToast(getResources().getString(R.string.internet_connection));
        }
    }

    /**
     * Builds a new SimpleExoPlayer for the status video, using a DefaultTrackSelector and a
     * progressive source whose user agent comes from the app name. It attaches the player to
     * playerView and starts playback as soon as the player is ready. The listener hides the
     * loading bar and records one view at the first STATE_ENDED, for a logged-in user who is not
     * the owner.
     */
    private void playVideo() {
        // A second play releases the player of the first.
        stopPlayer();

        // Shown over the image, which stays underneath in the same container.
        playerView.setVisibility(View.VISIBLE);

        playerLoadingBar.setVisibility(View.VISIBLE);

        DefaultTrackSelector trackSelector = new DefaultTrackSelector();

        player = new SimpleExoPlayer.Builder(getActivity()).setTrackSelector(trackSelector).build();
        playerView.setPlayer(player);

        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getActivity()
                , Util.getUserAgent(getActivity(), getResources().getString(R.string.app_name)));
        // The URL string is parsed into a Uri and wrapped as a MediaItem for the progressive
        // source.
        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(Uri.parse(statusData.getVideoUrl())));

        player.prepare(mediaSource);

        // playWhenReady is true from here on, so the first state change the listener sees hides
        // the spinner.
        player.setPlayWhenReady(true);
        player.addListener(new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                if(playWhenReady) {
                    playerLoadingBar.setVisibility(View.GONE);
                }
                // The view is counted once per fragment, when playback ends.
                if (playbackState == Player.STATE_ENDED) {
                    // autoPlayPending is a fragment field, so replaying the video does not count a
                    // second view.
                    if(autoPlayPending) {
                        autoPlayPending = false;
                        if (session.preferences.getBoolean(session.loginKey, false)) {
                            // The stored user id is compared with the owner id, so owners do not
                            // add views to their own video.
                            if (!session.preferences.getString(session.userIdKey, null).equals(statusData.getOwnerId())) {
                                recordViewCount(session.preferences.getString(session.userIdKey, null));
                            }
                        }
                    }
                }
                // Passes the callback on to the interface's default method.
                Player.EventListener.super.onPlayerStateChanged(playWhenReady, playbackState);
            }
        });
    }

    /**
     * Does nothing before the first playVideo; otherwise it pauses, stops and releases the current
     * player.
     */
    private void stopPlayer() {
        if (player != null) {
            player.setPlayWhenReady(false);
            player.stop();
            player.release();
        }
    }

    /**
     * Posts the freshly loaded counts and like state as one "all" event, but only when the loaded
     * post id equals statusId. getNotify(StatusChangedEvent) in this fragment receives it too.
     */
    private void broadcastStatusUpdate() {
        if (statusId.equals(statusData.getPostId())) {
            StatusChangedEvent event = new StatusChangedEvent(statusData.getPostId(), "all",
                    statusData.getLayout(), statusData.getStatusType(), statusData.getViewCount(),
                    statusData.getLikeCount(), statusData.getLikeStatus(), position);
            BusProvider.getInstance().post(event);
        }
    }

    /**
     * Hides the player and shows the image and detail sections again, without changing orientation
     * or the fullscreen flag.
     */
    private void resetPlayerUi() {
        // A non-null fullscreenButton means onCreateView has bound the views that are touched
        // below.
        if (fullscreenButton != null) {
            playerView.setVisibility(View.GONE);
            imageContainer.setVisibility(View.VISIBLE);
            detailLayout.setVisibility(View.VISIBLE);
        }
    }
}
