package com.lanlarel.reels_app.Util;

/**
 * The detail player entered (true) or left (false) fullscreen.
 */
public class FullscreenEvent {

    private boolean fullscreen;

    public FullscreenEvent(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }
}
