/*
 * Carries one status that list screens and the detail screen build from the server's JSON and
 * adapters read back through getters. Only the view count, like count, like status and favourite
 * flag have setters, so those are the only values that can change after construction. The short
 * constructor delegates to the long one, so both share a single assignment path.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One status (image, gif, quote or video). List rows use the 16-argument constructor; the detail
 * screen uses the 28-argument one, which adds the video, owner, counts, watermark and comments.
 * Every value is kept as the server's string.
 */
public class FeedItem {

    /**
     * 27 strings plus the comment list; none is parsed to a number, so counts such as likeCount
     * are shown and replaced as text.
     */
    private String extra, postId, categoryId, statusType, title, videoUrl, layout, imageUrl, thumbnailUrl,
            viewCount, likeCount, downloadCount, likeStatus, categoryName, backgroundColor, fontName,
            ownerId, ownerName, ownerImage, followStatus, verified, commentCount, watermarkImage,
            watermarkOnOff, favStatus, extra2, extra3;
    private List<CommentItem> comments;

    /**
     * List row. Fields a list reply does not carry (video, owner, download and comment counts,
     * watermark) are empty strings and the comment list is empty.
     */
    public FeedItem(String extra, String postId, String statusType, String title, String layout, String imageUrl,
                    String thumbnailUrl, String viewCount, String likeCount, String likeStatus, String categoryName,
                    String backgroundColor, String fontName, String favStatus, String extra2, String extra3) {
        // This is a positional call: the empty strings are, in order, categoryId, videoUrl,
        // downloadCount and then the eight from ownerId through watermarkOnOff. Adding or
        // reordering a parameter of the long constructor means recounting them here.
        this(extra, postId, "", statusType, title, "", layout, imageUrl, thumbnailUrl, viewCount, likeCount, "",
                likeStatus, categoryName, backgroundColor, fontName, "", "", "", "", "", "", "", "", favStatus,
                extra2, extra3, new ArrayList<CommentItem>());
    }

    /**
     * Stores every argument as given, with no null checks; the comments list is kept by reference,
     * so getComments returns the caller's own list.
     */
    public FeedItem(String extra, String postId, String categoryId, String statusType, String title, String videoUrl,
                    String layout, String imageUrl, String thumbnailUrl, String viewCount, String likeCount,
                    String downloadCount, String likeStatus, String categoryName, String backgroundColor,
                    String fontName, String ownerId, String ownerName, String ownerImage, String followStatus,
                    String verified, String commentCount, String watermarkImage, String watermarkOnOff,
                    String favStatus, String extra2, String extra3, List<CommentItem> comments) {
        this.extra = extra;
        this.postId = postId;
        this.categoryId = categoryId;
        this.statusType = statusType;
        this.title = title;
        this.videoUrl = videoUrl;
        this.layout = layout;
        this.imageUrl = imageUrl;
        this.thumbnailUrl = thumbnailUrl;
        this.viewCount = viewCount;
        this.likeCount = likeCount;
        this.downloadCount = downloadCount;
        this.likeStatus = likeStatus;
        this.categoryName = categoryName;
        this.backgroundColor = backgroundColor;
        this.fontName = fontName;
        this.ownerId = ownerId;
        this.ownerName = ownerName;
        this.ownerImage = ownerImage;
        this.followStatus = followStatus;
        this.verified = verified;
        this.commentCount = commentCount;
        this.watermarkImage = watermarkImage;
        this.watermarkOnOff = watermarkOnOff;
        this.favStatus = favStatus;
        this.extra2 = extra2;
        this.extra3 = extra3;
        this.comments = comments;
    }

    /**
     * extra, extra2 and extra3 hold whatever the building screen puts there; search results pass
     * empty strings for all three.
     */
    public String getExtra() {
        return extra;
    }

    public String getPostId() {
        return postId;
    }

    public String getCategoryId() {
        return categoryId;
    }

    /** "image", "gif", "quote" or "video". */
    public String getStatusType() {
        return statusType;
    }

    public String getTitle() {
        return title;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    /** "Portrait" or "Landscape". */
    public String getLayout() {
        return layout;
    }

    /** The big image (status_thumbnail_b). */
    public String getImageUrl() {
        return imageUrl;
    }

    /** The small thumbnail (status_thumbnail_s). */
    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getViewCount() {
        return viewCount;
    }

    /**
     * One of only four setters; a row that is bound again after an update reads the new value from
     * here.
     */
    public void setViewCount(String viewCount) {
        this.viewCount = viewCount;
    }

    public String getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(String likeCount) {
        this.likeCount = likeCount;
    }

    public String getDownloadCount() {
        return downloadCount;
    }

    public String getLikeStatus() {
        return likeStatus;
    }

    public void setLikeStatus(String likeStatus) {
        this.likeStatus = likeStatus;
    }

    public String getCategoryName() {
        return categoryName;
    }

    /** Quote background colour (quote_bg). */
    public String getBackgroundColor() {
        return backgroundColor;
    }

    /** Quote font file name under assets/text_font/ (quote_font). */
    public String getFontName() {
        return fontName;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public String getOwnerImage() {
        return ownerImage;
    }

    public String getFollowStatus() {
        return followStatus;
    }

    public String getVerified() {
        return verified;
    }

    public String getCommentCount() {
        return commentCount;
    }

    public String getWatermarkImage() {
        return watermarkImage;
    }

    public String getWatermarkOnOff() {
        return watermarkOnOff;
    }

    public String getFavStatus() {
        return favStatus;
    }

    public void setFavStatus(String favStatus) {
        this.favStatus = favStatus;
    }

    public String getExtra2() {
        return extra2;
    }

    public String getExtra3() {
        return extra3;
    }

    /**
     * Returns the stored list itself; the short constructor gives each item its own empty
     * ArrayList, so items built that way never return null here.
     */
    public List<CommentItem> getComments() {
        return comments;
    }
}
