/*
 * Sends a POST with an entity body and returns the status code and response stream as an
 * HttpResult. post uses the 5-second default, and postWithExtendedTimeout takes any timeout. One
 * lazily built instance serves all callers.
 */
package com.obvizo.v2.utils.network;

import org.apache.http.HttpEntity;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts entities over HttpURLConnection. The system property gb.api.root, when set, replaces the
 * user API root in the URLs, so that they reach another server such as one on this machine.
 */
public class HttpClient2 {

    public static synchronized HttpClient2 instance(){
        if(mInstance == null){
            mInstance = new HttpClient2();
        }
        return mInstance;
    }

    private static HttpClient2 mInstance = null;

    public HttpResult post(String url, HttpEntity httpEntity) throws IOException {
        return postWithExtendedTimeout(url, httpEntity, DEFAULT_TIMEOUT);
    }

    /**
     * timeout is in milliseconds and applies separately to connecting and to each read.
     */
    public HttpResult postWithExtendedTimeout(String url, HttpEntity httpEntity, int timeout) throws IOException {
        String apiRoot = System.getProperty("gb.api.root");
        // Only the prefix is swapped: with a root R, API_ROOT + "/user/login" becomes R +
        // "/user/login". URLs that don't start with API_ROOT go out unchanged.
        if(apiRoot != null && url.startsWith(API_ROOT)){
            url = apiRoot + url.substring(API_ROOT.length());
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // The entity must carry a content type; a null getContentType() would throw here.
        connection.setRequestProperty("Content-Type", httpEntity.getContentType().getValue());
        try(OutputStream out = connection.getOutputStream()){
            httpEntity.writeTo(out);
        }
        int statusCode = connection.getResponseCode();
        // From 400 up, getInputStream throws, so the error stream is used instead, and it can be
        // null when the server sent no body. A 3XX status takes the input stream, but
        // HttpResult.is2XX still reports false for it.
        return new HttpResult(statusCode, statusCode < 400 ? connection.getInputStream() : connection.getErrorStream());
    }

    private static final String API_ROOT = "https://api.backend.example";
    private static final int DEFAULT_TIMEOUT = 5000;
}
