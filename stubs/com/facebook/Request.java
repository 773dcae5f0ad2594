/*
 * Stand-in for the Facebook SDK's Graph Request. The Facebook sign-in service is not rebuilt
 * here: "/me" answers the session's profile, and only while the session is open.
 */
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphObject;

import java.util.ArrayList;
import java.util.List;

public class Request {

    public interface Callback {
        void onCompleted(Response response);
    }

    private final Session mSession;
    private final String mGraphPath;
    private final Callback mCallback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback){
        mSession = session;
        mGraphPath = graphPath;
        mCallback = callback;
    }

    /**
     * Completes each request on the calling thread, in order.
     */
    public static List<Response> executeBatchAndWait(Request... requests){
        List<Response> responses = new ArrayList<>();
        for(Request request : requests){
            boolean answered = request.mSession.isOpened() && "/me".equals(request.mGraphPath);
            Response response = new Response(answered ? new GraphObject(request.mSession.getProfile()) : null);
            responses.add(response);
            request.mCallback.onCompleted(response);
        }
        return responses;
    }
}
