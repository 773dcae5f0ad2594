/*
 * Hands the user API code the active Facebook session, but only while that session is open; a
 * single lazily built instance is how callers reach it.
 */
package com.obvizo.v2.data.sharing;

import com.facebook.Session;

public class FacebookSharer {

    /**
     * Synchronized so that two threads can't both see null and build two instances.
     */
    public static synchronized FacebookSharer getInstance(){
        if(mInstance == null){
            mInstance = new FacebookSharer();
        }
        return mInstance;
    }

    private static FacebookSharer mInstance = null;

    /**
     * The active Facebook session when it is open, else null.
     */
    public Session retrieveFacebookUserForGBUserApi(){
        Session session = Session.getActiveSession();
        return (session != null && session.isOpened()) ? session : null;
    }
}
