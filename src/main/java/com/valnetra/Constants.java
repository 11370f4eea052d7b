/*
 * Compile-time values shared across the app: an app name, a playlist identifier for uploads, a
 * default keyword, and a keyword length cap of 30.
 */
package com.valnetra;

/**
 * Constants used by the APP.
 */
public class Constants {

    public static final String APP_NAME = "ytd-android";

    public static final String UPLOAD_PLAYLIST = "Replace me with the playlist ID you want to upload into";

    public static final String DEFAULT_KEYWORD = "ytdl";
    public static final int MAX_KEYWORD_LENGTH = 30;
}
