/*
 * Thin static wrappers over android.util.Log that pass the tag, the message and, for errors, the
 * throwable straight through.
 */
package com.obvizo.v2.utils;

import android.util.Log;

public class GBLog {

    public static void d(String tag, String message){
        Log.d(tag, message);
    }

    public static void w(String tag, String message){
        Log.w(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable){
        Log.e(tag, message, throwable);
    }
}
