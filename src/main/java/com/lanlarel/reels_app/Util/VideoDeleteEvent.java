package com.lanlarel.reels_app.Util;

/**
 * A saved video was deleted from ApiConstants.videoFiles.
 */
public class VideoDeleteEvent {

    private String message;

    public VideoDeleteEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
