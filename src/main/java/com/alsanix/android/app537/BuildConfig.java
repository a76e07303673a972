package com.alsanix.android.app537;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
