/*
 * Carries three strings set once in the constructor and read through getters: the post id, its
 * status type and the new count.
 */
package com.lanlarel.reels_app.Util;

/**
 * The server's new download count of one status.
 */
public class DownloadCountEvent {

    private String postId, type, count;

    public DownloadCountEvent(String postId, String type, String count) {
        this.postId = postId;
        this.type = type;
        this.count = count;
    }

    public String getPostId() {
        return postId;
    }

    public String getType() {
        return type;
    }

    public String getCount() {
        return count;
    }
}
