package com.zenvora.market2;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
