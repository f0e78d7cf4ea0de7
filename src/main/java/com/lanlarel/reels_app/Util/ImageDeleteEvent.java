package com.lanlarel.reels_app.Util;

/**
 * A saved image was deleted from ApiConstants.imageFiles.
 */
public class ImageDeleteEvent {

    private String message;

    public ImageDeleteEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
