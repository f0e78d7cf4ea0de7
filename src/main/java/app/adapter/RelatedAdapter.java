/*
 * Binds related feed items in two layouts. One is a media card with a thumbnail, a type badge, a
 * title and a category. The other is a quote card drawn with a custom font and background colour.
 * getItemViewType picks the layout from the status type, and onCreateViewHolder and
 * onBindViewHolder branch on the same numbers. Both cards open the item through Session.openDetail
 * and toggle favourites through Session.toggleFavorite. A non-empty toggle result redraws the
 * heart and posts a FavoriteRequest on the bus from BusProvider. The heart has three looks: filled
 * when the item is a favourite, otherwise white in dark mode or the plain outline.
 */
package app.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.google.android.material.textview.MaterialTextView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.lanlarel.reels_app.Activity.Login;
import com.lanlarel.reels_app.R;
import com.lanlarel.reels_app.Util.BusProvider;
import com.lanlarel.reels_app.Util.FavoriteRequest;
import com.lanlarel.reels_app.Util.Session;

import app.listener.AppSettings;
import app.listener.FavoriteCallback;
import app.model.FeedItem;

import java.util.List;

/**
 * Uses the untyped adapter so one list can hold two holder classes; onBindViewHolder casts each
 * holder according to its view type.
 */
public class RelatedAdapter extends RecyclerView.Adapter {

    private Activity activity;
    /**
     * Held by reference and only read; favourite results update the icon and the bus but are not
     * written into these items.
     */
    private List<FeedItem> items;
    /**
     * One Session serves binds, dark-mode checks, detail navigation and favourite toggles.
     */
    private Session session;
    /**
     * One bounce animation shared by every heart in both layouts.
     */
    private Animation animation;
    private String screenName;

    public RelatedAdapter(Activity activity, List<FeedItem> items, AppSettings appSettings, String screenName) {
        this.activity = activity;
        this.screenName = screenName;
        this.items = items;
        session = new Session(activity, appSettings);
        animation = AnimationUtils.loadAnimation(activity, R.anim.bounce);
    }


    /**
     * Type 1 inflates the media card and type 2 the quote card; getItemViewType only ever yields
     * these two values, so the final null is not reached.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        if (i == 1) {
            View view = LayoutInflater.from(activity).inflate(R.layout.related_adapter, viewGroup, false);
            return new RelatedViewHolder(view);
        } else if (i == 2) {
            View view = LayoutInflater.from(activity).inflate(R.layout.related_quotes_adapter, viewGroup, false);
            return new QuoteViewHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        // Branches on the holder's own view type, which RecyclerView set from getItemViewType, so
        // the cast always matches the inflated layout.
        if (viewHolder.getItemViewType() == 1) {
            final RelatedViewHolder holder = (RelatedViewHolder) viewHolder;
            String value = items.get(position).getStatusType();
            // Only "video" and "image" have their own badge; every other status type in this
            // branch, "gif" included, gets the gif badge. Quote items never reach this branch.
            if (value.equals("video"))
                holder.typeIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.video_ic));
            else if (value.equals("image"))
                holder.typeIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.img_ic));
            else
                holder.typeIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.gif_ic));

            // "gif" loads through asGif so the thumbnail animates; any other type loads as a still
            // image behind the placeholder.
            RequestBuilder<?> builder = value.equals("gif") ? Glide.with(activity).asGif().load(items.get(position).getThumbnailUrl()) : Glide.with(activity).load(items.get(position).getThumbnailUrl());
            builder.placeholder(R.drawable.placeholder_portable).into(holder.thumbnail);

            // A favourite shows the filled heart in both themes; only the heart for an item that
            // is not a favourite changes with dark mode.
            if (items.get(position).getFavStatus().equals("true"))
                holder.favIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_fav_hov));
            else if (session.isDarkMode())
                holder.favIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.fav_white_ic));
            else
                holder.favIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_fav));

            holder.title.setText(items.get(position).getTitle());
            holder.subtitle.setText(items.get(position).getCategoryName());

            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The second argument is the item's title here, while the post id goes in as
                    // the fifth argument.
                    session.openDetail(position, items.get(position).getTitle(), screenName, items.get(position).getStatusType(), items.get(position).getPostId(),"");
                }
            });


            // The tap target is the heart itself, not a surrounding container.
            holder.favIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    holder.favIcon.startAnimation(animation);

                    // The stored login flag defaults to false, so a missing preference counts as
                    // logged out.
                    if (session.preferences.getBoolean(session.loginKey, false)) {

                        FavoriteCallback callback = new FavoriteCallback() {
                            @Override
                            public void onResult(String res, String msg) {
                                // An empty result leaves the icon unchanged and posts nothing;
                                // unlike the toggle message in other callers, no toast is shown.
                                if (!res.equals("")) {
                                    if (res.equals("true"))
                                        holder.favIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_fav_hov));
                                    else if (session.isDarkMode())
                                        holder.favIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.fav_white_ic));
                                    else
                                        holder.favIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_fav));

                                    // Built from the item at the bound position when the result
                                    // arrives, with res as the new favourite state.
                                    FavoriteRequest request = new FavoriteRequest(items.get(position).getPostId(),items.get(position).getExtra(),res,items.get(position).getStatusType());
                                    // Posted on the bus from BusProvider, so subscribers to
                                    // FavoriteRequest learn of the change.
                                    BusProvider.getInstance().post(request);
                                }
                            }
                        };

                        // The user id is read from preferences with an empty-string default.
                        session.toggleFavorite(items.get(position).getPostId(), session.preferences.getString(session.userIdKey, ""), items.get(position).getStatusType(), callback);

                    } else {
                        // The flag is set before Login starts, so code that reads
                        // Session.loginRequested can tell that login was asked for.
                        Session.loginRequested = true;
                        activity.startActivity(new Intent(activity, Login.class));
                    }
                }
            });


        } else if (viewHolder.getItemViewType() == 2) {
            // Quote cards have no thumbnail or badge; the heart follows the same three-way rule as
            // media cards.
            final QuoteViewHolder holder = (QuoteViewHolder) viewHolder;
            if (items.get(position).getFavStatus().equals("true"))
                holder.icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_fav_hov));
            else if (session.isDarkMode())
                holder.icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.fav_white_ic));
            else
                holder.icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_fav));

            // The font is loaded from the assets folder text_font/, e.g. a font name "a.ttf" loads
            // text_font/a.ttf. A new Typeface is created on every bind, and createFromAsset throws
            // if the file is missing.
            Typeface face = Typeface.createFromAsset(activity.getAssets(), "text_font/" + items.get(position).getFontName());
            holder.title.setTypeface(face);
            holder.title.setText(items.get(position).getTitle());
            holder.subtitle.setText(items.get(position).getCategoryName());
            // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB", e.g. "#FF0000" for
            // red, and throws IllegalArgumentException on text it cannot parse.
            holder.background.setBackgroundColor(Color.parseColor(items.get(position).getBackgroundColor()));

            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the quote in the same way as a media card, passing the title as the
                    // second argument.
                    session.openDetail(position, items.get(position).getTitle(), screenName, items.get(position).getStatusType(), items.get(position).getPostId(),"");
                }
            });

            holder.icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The bounce plays on every tap, before the login check.
                    holder.icon.startAnimation(animation);

                    if (session.preferences.getBoolean(session.loginKey, false)) {

                        FavoriteCallback callback = new FavoriteCallback() {
                            @Override
                            public void onResult(String res, String msg) {
                                // Same rule as the media card: an empty result changes nothing,
                                // and any other value redraws the heart and posts a
                                // FavoriteRequest.
                                if (!res.equals("")) {
                                    if (res.equals("true"))
                                        holder.icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_fav_hov));
                                    else if (session.isDarkMode())
                                        holder.icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.fav_white_ic));
                                    else
                                        holder.icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_fav));

                                    FavoriteRequest request = new FavoriteRequest(items.get(position).getPostId(),items.get(position).getExtra(),res,items.get(position).getStatusType());
                                    BusProvider.getInstance().post(request);
                                }
                            }
                        };

                        // The toggle request is the same as for media cards: post id, stored user
                        // id and status type.
                        session.toggleFavorite(items.get(position).getPostId(), session.preferences.getString(session.userIdKey, ""), items.get(position).getStatusType(), callback);

                    } else {
                        Session.loginRequested = true;
                        activity.startActivity(new Intent(activity, Login.class));
                    }
                }
            });
        }
    }

    /**
     * Reads the live list size, so the shared list is also the source of the count.
     */
    @Override
    public int getItemCount() {
        return items.size();
    }

    // 2 = quote layout, 1 = media layout
    @Override
    public int getItemViewType(int position) {
        // Only the exact lowercase "quote" selects the quote card; every other status type uses
        // the media card.
        if (items.get(position).getStatusType().equals("quote"))
            return 2;
        return 1;
    }


    /**
     * Caches the media card's views; container takes the open-detail tap and favIcon takes the
     * favourite tap.
     */
    public class RelatedViewHolder extends RecyclerView.ViewHolder {

        private ImageView typeIcon, favIcon;
        private RoundedImageView thumbnail;
        private MaterialTextView title, subtitle;
        private RelativeLayout container;

        public RelatedViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.linearLayout_home_adapter);
            thumbnail = itemView.findViewById(R.id.imageView_home_adapter);
            typeIcon = itemView.findViewById(R.id.imageView_type_home_adapter);
            favIcon = itemView.findViewById(R.id.imageView_fav_home_adapter);
            title = itemView.findViewById(R.id.textView_title_home_adapter);
            subtitle = itemView.findViewById(R.id.textView_subtitle_home_adapter);
        }
    }


    /**
     * Caches the quote card's views; background gets the item's colour, title gets its font, and
     * container and icon take the two taps.
     */
    public class QuoteViewHolder extends RecyclerView.ViewHolder {

        private ImageView icon;
        private RelativeLayout background;
        private MaterialTextView title, subtitle;
        private LinearLayout container;

        public QuoteViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.ll_rel_quotes_adapter);
            title = itemView.findViewById(R.id.textView_relQuotes_adapter);
            subtitle = itemView.findViewById(R.id.textView_cat_relQuotes_adapter);
            background = itemView.findViewById(R.id.rel_relQuotes_adapter);
            icon = itemView.findViewById(R.id.imageView_relQuotes_adapter);
        }
    }
}
