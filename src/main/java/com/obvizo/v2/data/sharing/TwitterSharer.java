/*
 * Gives the user API code the signed-in Twitter person by reading it back from a DiskCache folder
 * named "twitter" in the app's files folder. TwitterPerson is the serializable record stored
 * there, holding an id, a screen name, a token and a token secret. The single lazily built
 * TwitterSharer is how callers reach that read.
 */
package com.obvizo.v2.data.sharing;

import com.obvizo.v2.GBApplication;
import com.obvizo.v2.utils.DiskCache;

import java.io.Serializable;

public class TwitterSharer {

    /**
     * Synchronized so that two threads can't both see null and build two instances.
     */
    public static synchronized TwitterSharer getInstance(){
        if(mInstance == null){
            mInstance = new TwitterSharer();
        }
        return mInstance;
    }

    private static TwitterSharer mInstance = null;

    /**
     * The Twitter sign-in leaves the signed-in person under this key in the "twitter" DiskCache.
     */
    public static final String PERSON_CACHE_KEY = "twitterPerson.serial";

    /**
     * The signed-in Twitter person, or null when there is none.
     */
    public TwitterPerson retrieveTwitterPersonForGBUserApi(){
        // A new DiskCache is made on each call, so the file is read again every time. A missing or
        // unreadable file gives null, while an object of any other type under the key makes the
        // cast throw.
        return (TwitterPerson) new DiskCache(GBApplication.getSandboxDirPrefix() + "twitter").getObject(PERSON_CACHE_KEY);
    }

    public static class TwitterPerson implements Serializable {

        /**
         * A fixed version number lets objects saved earlier deserialize after a recompile, as long
         * as the fields stay compatible.
         */
        private static final long serialVersionUID = 1L;

        private final String mId;
        private final String mScreenName;
        private final String mToken;
        private final String mTokenSecret;

        public TwitterPerson(String id, String screenName, String token, String tokenSecret){
            mId = id;
            mScreenName = screenName;
            mToken = token;
            mTokenSecret = tokenSecret;
        }

        public String getId(){
            return mId;
        }

        public String getScreenName(){
            return mScreenName;
        }

        public String getToken(){
            return mToken;
        }

        public String getTokenSecret(){
            return mTokenSecret;
        }
    }
}
