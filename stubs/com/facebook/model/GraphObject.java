/*
 * Stand-in for the Facebook SDK's GraphObject. The Facebook sign-in service is not rebuilt here.
 */
package com.facebook.model;

import org.json.JSONObject;

public class GraphObject {

    private final JSONObject mInnerJSONObject;

    public GraphObject(JSONObject innerJSONObject){
        mInnerJSONObject = innerJSONObject;
    }

    public JSONObject getInnerJSONObject(){
        return mInnerJSONObject;
    }
}
