package com.cytefen.commando;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
