package ru.calvovel.android.flybook;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
