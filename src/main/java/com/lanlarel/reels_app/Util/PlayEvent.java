package com.lanlarel.reels_app.Util;

/**
 * Asks the detail screen to leave fullscreen and stop its player (posted on back while
 * fullscreen).
 */
public class PlayEvent {
}
