package com.obvizo.v2.utils.network;

import java.io.InputStream;

/**
 * The status and body of an HTTP answer.
 */
public class HttpResult {

    private final int mStatusCode;
    private final InputStream mDownloadStream;

    public HttpResult(int statusCode, InputStream downloadStream){
        mStatusCode = statusCode;
        mDownloadStream = downloadStream;
    }

    public boolean is2XX(){
        return mStatusCode / 100 == 2;
    }

    /**
     * The body; the error body on a non-2XX status.
     */
    public InputStream getDownloadStream(){
        return mDownloadStream;
    }
}
