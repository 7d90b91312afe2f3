package com.torneren.hrm;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
