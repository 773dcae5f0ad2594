/*
 * Stand-in for the Facebook SDK's Session. The Facebook sign-in service is not rebuilt here:
 * openActiveSession does what a sign-in leaves behind, an open active session for the signed-in
 * person's profile.
 */
package com.facebook;

import org.json.JSONObject;

public class Session {

    private static Session mActiveSession = null;

    private final JSONObject mProfile;
    private boolean mOpened = true;

    private Session(JSONObject profile){
        mProfile = profile;
    }

    public static Session openActiveSession(JSONObject profile){
        mActiveSession = new Session(profile);
        return mActiveSession;
    }

    public static Session getActiveSession(){
        return mActiveSession;
    }

    public boolean isOpened(){
        return mOpened;
    }

    public void closeAndClearTokenInformation(){
        mOpened = false;
    }

    JSONObject getProfile(){
        return mProfile;
    }
}
