package com.jalrito.www;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
