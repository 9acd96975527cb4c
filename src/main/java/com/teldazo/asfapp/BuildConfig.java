package com.teldazo.asfapp;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
