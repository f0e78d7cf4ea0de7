package com.lanlarel.reels_app.Util;

/**
 * A comment the server has just added, with the post's new comment total.
 */
public class CommentAddedEvent {

    private String commentId, userId, userName, userImage, postId, statusType, commentText, commentDate,
            totalComments;

    public CommentAddedEvent(String commentId, String userId, String userName, String userImage, String postId,
                             String statusType, String commentText, String commentDate, String totalComments) {
        this.commentId = commentId;
        this.userId = userId;
        this.userName = userName;
        this.userImage = userImage;
        this.postId = postId;
        this.statusType = statusType;
        this.commentText = commentText;
        this.commentDate = commentDate;
        this.totalComments = totalComments;
    }

    public String getCommentId() {
        return commentId;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserImage() {
        return userImage;
    }

    public String getPostId() {
        return postId;
    }

    public String getStatusType() {
        return statusType;
    }

    public String getCommentText() {
        return commentText;
    }

    public String getCommentDate() {
        return commentDate;
    }

    public String getTotalComments() {
        return totalComments;
    }
}
