/*
 * Gson fills these classes from the reply by their @SerializedName keys. A key missing from the
 * JSON leaves its field null. The classes have no setters, so objects only carry what parsing put
 * in them.
 */
package app.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply of reels_status: {"data": [reel, ...]}.
 */
public class ReelResponse {

    /**
     * This is null when the reply has no data key, so callers must check it before iterating.
     */
    @SerializedName("data")
    private List<Reel> reels;

    public List<Reel> getReels() {
        return reels;
    }

    public static class Reel {

        /**
         * The nested user object of each reel entry maps to User below.
         */
        @SerializedName("user")
        private User user;
        @SerializedName("music_title")
        private String musicTitle;
        @SerializedName("thumbnail")
        private String thumbnail;
        @SerializedName("video_url")
        private String videoUrl;

        public User getUser() {
            return user;
        }

        public String getMusicTitle() {
            return musicTitle;
        }

        public String getThumbnail() {
            return thumbnail;
        }

        public String getVideoUrl() {
            return videoUrl;
        }
    }

    public static class User {

        @SerializedName("username")
        private String username;
        @SerializedName("profile_pic")
        private String profilePic;

        public String getUsername() {
            return username;
        }

        public String getProfilePic() {
            return profilePic;
        }
    }
}
