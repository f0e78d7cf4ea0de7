package com.lanlarel.reels_app.Util;

import org.greenrobot.eventbus.EventBus;

/**
 * The one event bus the screens post to and subscribe on.
 */
public class BusProvider {

    public static EventBus getInstance() {
        return EventBus.getDefault();
    }
}
