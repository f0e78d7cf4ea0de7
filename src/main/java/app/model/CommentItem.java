/*
 * Holds one comment's eight string fields, set once through the constructor and read through
 * getters, with no setters and no equals override, so lists find an item by identity.
 * CommentAdapter reads commentId, postId and statusType from it to build the delete request and
 * the deletion event.
 */
package app.model;

/**
 * One comment on a status, as the server sends it.
 */
public class CommentItem {

    /**
     * All values, ids included, are kept as strings; CommentAdapter compares userId to the
     * signed-in id with equals, so both must use the same text form.
     */
    private String commentId, userId, userName, userImage, postId, statusType, commentText, commentDate;

    public CommentItem(String commentId, String userId, String userName, String userImage, String postId,
                       String statusType, String commentText, String commentDate) {
        this.commentId = commentId;
        this.userId = userId;
        this.userName = userName;
        this.userImage = userImage;
        this.postId = postId;
        this.statusType = statusType;
        this.commentText = commentText;
        this.commentDate = commentDate;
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
}
