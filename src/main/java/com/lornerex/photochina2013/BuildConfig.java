package com.lornerex.photochina2013;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
