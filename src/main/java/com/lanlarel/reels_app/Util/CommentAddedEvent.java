package com.lanlarel.reels_app.Util;

import app.model.CommentItem;

/**
 * A comment the server has just added, with the post's new comment total.
 */
public class CommentAddedEvent extends CommentItem {

    private String totalComments;

    public CommentAddedEvent(String commentId, String userId, String userName, String userImage, String postId,
                             String statusType, String commentText, String commentDate, String totalComments) {
        super(commentId, userId, userName, userImage, postId, statusType, commentText, commentDate);
        this.totalComments = totalComments;
    }

    public String getTotalComments() {
        return totalComments;
    }
}
