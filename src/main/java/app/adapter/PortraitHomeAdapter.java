/*
 * Binds a list of feed items to a row layout that shows a thumbnail, a media-type badge and a
 * favourite heart. The constructor builds one Session and one bounce animation, and every row
 * shares them. Each bind picks the badge and the Glide loader from the item's status type, and the
 * heart from its favourite status. Tapping the thumbnail hands the item to Session.openDetail.
 * Tapping the heart either calls Session.toggleFavorite, whose callback writes the new state back
 * into the item, or, when no login flag is stored, sets Session.loginRequested and opens Login.
 */
package app.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.makeramen.roundedimageview.RoundedImageView;
import com.lanlarel.reels_app.Activity.Login;
import com.lanlarel.reels_app.R;
import com.lanlarel.reels_app.Util.Session;

import app.listener.AppSettings;
import app.listener.FavoriteCallback;
import app.model.FeedItem;

import java.util.List;

public class PortraitHomeAdapter extends RecyclerView.Adapter<PortraitHomeAdapter.PortraitViewHolder> {

    /**
     * Used for inflation, resources, Glide and starting Login, and also handed to the Session.
     */
    private Activity activity;
    /**
     * Held by reference, not copied; favourite results are written into its items.
     */
    private List<FeedItem> items;
    private Session session;
    /**
     * One bounce animation, started on whichever heart is tapped.
     */
    private Animation animation;
    /**
     * Passed to openDetail unchanged.
     */
    private String screenName;

    public PortraitHomeAdapter(Activity activity, List<FeedItem> items, AppSettings appSettings, String screenName) {
        this.activity = activity;
        this.screenName = screenName;
        this.items = items;
        this.session = new Session(activity, appSettings);
        this.animation = AnimationUtils.loadAnimation(activity, R.anim.bounce);
    }


    /**
     * Inflates with attachToRoot false so the RecyclerView can attach the row itself; the view
     * type is ignored because there is only one layout.
     */
    @Override
    public PortraitViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(activity).inflate(R.layout.portrait_home_adapter, viewGroup, false);
        return new PortraitViewHolder(view);
    }

    /**
     * Each bind sets all three images and replaces both click listeners, so a recycled holder
     * keeps nothing from its previous item.
     */
    @Override
    public void onBindViewHolder(final PortraitViewHolder portraitViewHolder, final int position) {
        String value = items.get(position).getStatusType();
        // Only "video" and "image" have their own badges; any other status type, "gif" included,
        // gets the gif badge.
        if (value.equals("video"))
            portraitViewHolder.typeIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.video_ic));
        else if (value.equals("image"))
            portraitViewHolder.typeIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.img_ic));
        else
            portraitViewHolder.typeIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.gif_ic));

        // For "gif" the request uses asGif so the thumbnail animates; any other type loads as a
        // still image, with the placeholder shown until the load finishes.
        RequestBuilder<?> builder = value.equals("gif") ? Glide.with(activity).asGif().load(items.get(position).getThumbnailUrl()) : Glide.with(activity).load(items.get(position).getThumbnailUrl());
        builder.placeholder(R.drawable.placeholder_portable).into(portraitViewHolder.thumbnail);


        // The favourite state is the string "true", not a boolean; any other value shows the
        // outline heart.
        if (items.get(position).getFavStatus().equals("true"))
            portraitViewHolder.favIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_fav_hov));
        else
            portraitViewHolder.favIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_fav));

        portraitViewHolder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The post id fills both the second and the fifth argument, and the last argument
                // is an empty string.
                session.openDetail(position, items.get(position).getPostId(), screenName, items.get(position).getStatusType(), items.get(position).getPostId(),"");
            }
        });

        portraitViewHolder.favContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The bounce plays on every tap, before the login check, so logged-out users see
                // it too.
                portraitViewHolder.favIcon.startAnimation(animation);

                // The stored login flag defaults to false, so a missing preference counts as
                // logged out.
                if (session.preferences.getBoolean(session.loginKey, false)) {
                    FavoriteCallback callback  = new FavoriteCallback() {
                        @Override
                        public void onResult(String res, String msg) {
                            // An empty result leaves the icon unchanged and shows no toast. "true"
                            // fills the heart, and any other value resets it to the outline. The
                            // item keeps the new state, so a rebound row shows it too.
                            if (!res.equals("")) {
                                items.get(position).setFavStatus(res);
                                if (res.equals("true"))
                                    portraitViewHolder.favIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_fav_hov));
                                else
                                    portraitViewHolder.favIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_fav));

                                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                            }
                        }
                    };
                    // The user id is read from preferences with an empty-string default; the post
                    // id and status type identify the item to toggle.
                    session.toggleFavorite(items.get(position).getPostId(), session.preferences.getString(session.userIdKey, ""), items.get(position).getStatusType(), callback);

                } else {
                    // The flag is set before Login starts, so code that reads
                    // Session.loginRequested can tell that login was asked for.
                    Session.loginRequested = true;
                    activity.startActivity(new Intent(activity, Login.class));
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Uses the position as the item id.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Caches the four views that a bind touches, so findViewById runs once per inflated row.
     */
    public class PortraitViewHolder extends RecyclerView.ViewHolder {

        private ImageView typeIcon, favIcon;
        private RoundedImageView thumbnail;
        private RelativeLayout favContainer;

        public PortraitViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.imageView_portrait_home_adapter);
            typeIcon = itemView.findViewById(R.id.imageView_type_portrait_home_adapter);
            favIcon = itemView.findViewById(R.id.imageView_fav_portrait_home_adapter);
            favContainer = itemView.findViewById(R.id.relativeLayout_fav_portrait_home_adapter);
        }
    }
}
