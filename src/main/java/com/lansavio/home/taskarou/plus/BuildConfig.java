package com.lansavio.home.taskarou.plus;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
