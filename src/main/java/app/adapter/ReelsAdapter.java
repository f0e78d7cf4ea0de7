/*
 * Shows a feed of reels; each row has a video player, a thumbnail cover, the poster's handle and
 * picture, and the music title. Binding fills in the text and images and registers an attach
 * listener on the player view. When the view attaches, preparePlayer builds a fresh ExoPlayer and
 * the cover hides. When it detaches, the cover shows again and the player is stopped and released.
 * getItemViewType returns the position, so every position has its own view type and holders are
 * never reused between positions.
 */
package app.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.material.imageview.ShapeableImageView;
import com.lanlarel.reels_app.R;

import app.api.model.ReelResponse.Reel;

import java.util.List;

public class ReelsAdapter extends RecyclerView.Adapter<ReelsAdapter.ReelViewHolder> {
    /**
     * Held by reference; each listener reads it again at the bound position when it fires.
     */
    private List<Reel> reels;
    private Context context;

    /**
     * The context is used for Glide, inflation, building players and reading the app name string.
     */
    public ReelsAdapter(Context context, List<Reel> reels) {
        this.context = context;
        this.reels = reels;
        LayoutInflater.from(context);
    }

    @Override
    public void onBindViewHolder(final ReelViewHolder holder, final int position) {
        // The description is always cleared; the handle is the username with "@" in front, e.g.
        // "user1" becomes "@user1".
        holder.description.setText("");
        holder.accountHandle.setText("@".concat(reels.get(position).getUser().getUsername()));
        holder.musicTitle.setText(reels.get(position).getMusicTitle());

        // Glide centre-crops both images to fill their views.
        Glide.with(context).load(reels.get(position).getUser().getProfilePic()).centerCrop().into(holder.profilePic);
        Glide.with(context).load(reels.get(position).getThumbnail()).centerCrop().into(holder.thumbnail);

        // Playback starts when the player view is attached and stops when it is detached. A row
        // bound again drops its earlier listener, so one attach builds one player.
        holder.playerView.removeOnAttachStateChangeListener(holder.attachListener);
        // Kept on the holder because removeOnAttachStateChangeListener needs the same instance on
        // the next bind.
        holder.attachListener = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                // The app name string is turned into the user agent for the video request.
                preparePlayer(context, holder.playerView, reels.get(position).getVideoUrl(), position, context.getString(R.string.app_name));
                // The cover hides at once, before the first frame is ready.
                holder.thumbnail.setVisibility(View.GONE);
            }
            @Override
            public void onViewDetachedFromWindow(View view) {
                holder.thumbnail.setVisibility(View.VISIBLE);
                // Stopping halts playback and loading for this player before it is released.
                holder.playerView.getPlayer().stop();
                // The next attach builds a new player, so this one is released.
                holder.playerView.getPlayer().release();
            }
        };
        holder.playerView.addOnAttachStateChangeListener(holder.attachListener);
    }

    /**
     * One view type per position means the pool only hands a holder back to the position it was
     * created for, e.g. a holder made for position 5 serves only position 5.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public ReelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // All rows share one layout, so the viewType, which equals the position, is not read here.
        View view = LayoutInflater.from(context).inflate(R.layout.inflater_all_reels, parent, false);
        return new ReelViewHolder(view);
    }



    /**
     * Builds a new player on every call and only sets it on the view; the detach listener releases
     * it. The user agent comes from appName, and the media source is prepared before the player is
     * attached.
     */
    public void preparePlayer(Context context, PlayerView exoPlayerView, String videoURL,int position, String appName) {
        SimpleExoPlayer player = new SimpleExoPlayer.Builder(context).setTrackSelector(new DefaultTrackSelector()).build();
        String userAgent = Util.getUserAgent(context, appName);
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context, userAgent);
        Uri videoUri = Uri.parse(videoURL);

        // ProgressiveMediaSource plays a single media file, such as an MP4, rather than an
        // adaptive stream manifest.
        player.prepare(new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(videoUri));
        // Playback starts on its own once enough has buffered.
        player.setPlayWhenReady(true);
        exoPlayerView.setPlayer(player);
    }


    @Override
    public int getItemCount() {
        return reels.size();
    }

    /**
     * Holds the views that the bind writes to, plus the attach listener from the latest bind.
     */
    public class ReelViewHolder extends RecyclerView.ViewHolder {

        public AppCompatTextView description, musicTitle, accountHandle;
        public ShapeableImageView profilePic;
        public AppCompatImageView thumbnail;
        public PlayerView playerView;
        private View.OnAttachStateChangeListener attachListener;

        public ReelViewHolder(View view) {
            super(view);
            playerView = view.findViewById(R.id.player_view_story);
            accountHandle = view.findViewById(R.id.text_view_account_handle);
            description = view.findViewById(R.id.text_view_video_description);
            AppCompatImageView musicIcon = view.findViewById(R.id.image_view_music_icon);
            musicTitle = view.findViewById(R.id.text_view_music_title);
            profilePic = view.findViewById(R.id.image_view_profile_pic);
            thumbnail = view.findViewById(R.id.player_view_thumb);
            ConstraintLayout profileContainer = view.findViewById(R.id.container_profile);
            AppCompatImageView imgLikeIcon = view.findViewById(R.id.image_view_option_like);
            AppCompatTextView imgLikeTitle = view.findViewById(R.id.image_view_option_like_title);
            AppCompatImageView imgCommentIcon = view.findViewById(R.id.image_view_option_comment);
            AppCompatTextView imgCommentTitle = view.findViewById(R.id.image_view_option_comment_title);
            AppCompatImageView imgShareIcon = view.findViewById(R.id.image_view_option_share);
            AppCompatTextView imgShareTitle = view.findViewById(R.id.image_view_option_share_title);
            ConstraintLayout layoutOptions = view.findViewById(R.id.recycler_view_options);
            ShapeableImageView albumView = view.findViewById(R.id.album_view);
            ConstraintLayout optionsContainer = view.findViewById(R.id.options_container);

        }
    }
}
