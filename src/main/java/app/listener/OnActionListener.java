package app.listener;

/**
 * Receives the action name given to Session.logAction once it has been counted.
 */
public interface OnActionListener {
    void onAction(String action);
}
