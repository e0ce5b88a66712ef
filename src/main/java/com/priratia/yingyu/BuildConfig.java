package com.priratia.yingyu;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
