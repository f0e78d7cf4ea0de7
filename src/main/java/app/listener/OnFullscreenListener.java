package app.listener;

/**
 * Told by Session.saveFullscreenState whenever the player enters or leaves fullscreen.
 */
public interface OnFullscreenListener {
    void onFullscreenChanged(boolean isFullscreen);
}
