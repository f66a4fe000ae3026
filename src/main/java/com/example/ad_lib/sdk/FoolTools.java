/*
 * Declares native methods backed by a JNI library loaded in the static initializer, so if the load
 * fails the class cannot be used.
 */
package com.example.ad_lib.sdk;

import strings.StringDecoder;

import android.content.Context;

/**
 * JNI本地库方法
 */
public class FoolTools {
    public native static String method01(String secret);
    /**
     * Each check takes a Context and an app key and returns a boolean computed in native code.
     */
    public native static boolean isYou(Context context, String appKey);
    public native static boolean isFool(Context context, String appKey);
    public native static boolean isCute(Context context, String appKey);
    public native static boolean isGarbage(Context context, String appKey);

    static {
        System.loadLibrary(StringDecoder.decode("", ""));
    }

}
