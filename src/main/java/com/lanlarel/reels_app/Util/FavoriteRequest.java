package com.lanlarel.reels_app.Util;

/**
 * Posted after a favourite toggle so every list showing the status can update its heart. fav is
 * "true", "false" or "" (nothing changed).
 */
public class FavoriteRequest {

    private String postId, extra, fav, type;

    public FavoriteRequest(String postId, String extra, String fav, String type) {
        this.postId = postId;
        this.extra = extra;
        this.fav = fav;
        this.type = type;
    }

    public String getPostId() {
        return postId;
    }

    public String getFav() {
        return fav;
    }

    /** The status type. */
    public String getType() {
        return type;
    }
}
