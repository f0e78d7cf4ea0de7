package app.listener;

/**
 * Answer of Session.toggleFavorite: result is "true" or "false" (the new state), or "" when
 * nothing changed; msg is the server's message.
 */
public interface FavoriteCallback {
    void onResult(String result, String msg);
}
