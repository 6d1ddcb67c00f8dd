package com.skt.RInstallAgent;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
