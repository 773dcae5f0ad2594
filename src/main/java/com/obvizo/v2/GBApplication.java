package com.obvizo.v2;

import android.app.Application;

import java.io.File;

/**
 * The app's Application, created by Android from the manifest.
 */
public class GBApplication extends Application {

    private static GBApplication mInstance = null;

    @Override
    public void onCreate(){
        super.onCreate();
        mInstance = this;
    }

    /**
     * The app's own files folder, with a trailing separator.
     */
    public static String getSandboxDirPrefix(){
        return mInstance.getFilesDir().getAbsolutePath() + File.separator;
    }
}
