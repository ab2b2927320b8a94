package com.valbefen.t62a;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
