/*
 * Stand-in for the Facebook SDK's Response. The Facebook sign-in service is not rebuilt here.
 */
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {

    private final GraphObject mGraphObject;

    Response(GraphObject graphObject){
        mGraphObject = graphObject;
    }

    /**
     * null when the request got no answer, as when its session isn't open.
     */
    public GraphObject getGraphObject(){
        return mGraphObject;
    }
}
