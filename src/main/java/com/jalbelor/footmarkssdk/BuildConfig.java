package com.jalbelor.footmarkssdk;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
