package com.belvenix.mobile.zsxnclient;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
