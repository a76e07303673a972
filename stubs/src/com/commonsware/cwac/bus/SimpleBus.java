// Stand-in for CommonsWare cwac-bus SimpleBus: Bundle messages carrying a key under KEY; a receiver
// gets the messages whose key equals its filter.
package com.commonsware.cwac.bus;

import android.os.Bundle;

public class SimpleBus extends AbstractBus<Bundle, String> {
    public static final String KEY = "com.commonsware.cwac.bus.SimpleBus.KEY";

    public Bundle createMessage(String key) {
        final Bundle message = new Bundle();
        message.putString(KEY, key);
        return message;
    }

    @Override
    protected boolean matches(String filter, Bundle message) {
        return filter.equals(message.getString(KEY));
    }
}
