package com.lanlarel.reels_app.Util;

/**
 * A comment the server has deleted, with the post's new comment total. action names the screen
 * that deleted it ("all_comment" for the full comment list).
 */
public class CommentDeletedEvent {

    private String commentId, postId, type, totalComments, action;

    public CommentDeletedEvent(String commentId, String postId, String type, String totalComments, String action) {
        this.commentId = commentId;
        this.postId = postId;
        this.type = type;
        this.totalComments = totalComments;
        this.action = action;
    }

    public String getCommentId() {
        return commentId;
    }

    public String getPostId() {
        return postId;
    }

    /** The status type. */
    public String getType() {
        return type;
    }

    public String getTotalComments() {
        return totalComments;
    }

    public String getAction() {
        return action;
    }
}
