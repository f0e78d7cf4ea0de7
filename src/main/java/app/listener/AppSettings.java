package app.listener;

/**
 * Click on a status row or page. Adapters hand their six values through Session.openDetail; what
 * each String holds depends on the screen (a title or id, the screen name, the status type, the
 * post id and an extra value).
 */
public interface AppSettings {
    void onItemClick(int position, String title, String type, String statusType, String id, String extra);
}
