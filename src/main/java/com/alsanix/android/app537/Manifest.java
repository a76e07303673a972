/*
 * Exposes the app's custom maps-receive permission name as a constant.
 */
package com.alsanix.android.app537;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.alsanix.android.app537.permission.MAPS_RECEIVE";
    }
}
