package com.lanlarel.reels_app.Util;

/**
 * Posted by the detail screen when a status' counts change. action is "view" (views set), "like"
 * (likes and like status set) or "all" (all three).
 */
public class StatusChangedEvent {

    private String postId, action, layout, type, views, likes, likeStatus;
    private int position;

    public StatusChangedEvent(String postId, String action, String layout, String type, String views,
                              String likes, String likeStatus, int position) {
        this.postId = postId;
        this.action = action;
        this.layout = layout;
        this.type = type;
        this.views = views;
        this.likes = likes;
        this.likeStatus = likeStatus;
        this.position = position;
    }

    public String getPostId() {
        return postId;
    }

    public String getAction() {
        return action;
    }

    /** The status type. */
    public String getType() {
        return type;
    }

    public String getViews() {
        return views;
    }

    public String getLikes() {
        return likes;
    }

    public String getLikeStatus() {
        return likeStatus;
    }
}
