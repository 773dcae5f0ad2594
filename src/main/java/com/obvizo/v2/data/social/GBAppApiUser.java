/*
 * Holds the signed-in user's id, location, password flag and profile picture URL in one
 * process-wide instance. refreshUserFromJson fills it from an API answer, and restoreFromCache
 * copies another instance's fields in. resetUser empties it by copying from a fresh object, and
 * isValid tells whether a non-empty id is held.
 */
package com.obvizo.v2.data.social;

import com.obvizo.v2.utils.Utils;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * The signed-in user of the user API, kept in GBApiUserManager's disk cache.
 */
public class GBAppApiUser implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Synchronized so that two threads can't both see null and build two instances.
     */
    public static synchronized GBAppApiUser instance(){
        if(mInstance == null){
            mInstance = new GBAppApiUser();
        }
        return mInstance;
    }

    private static GBAppApiUser mInstance = null;

    /**
     * A null or empty id means no one is signed in, which is how isValid reads it.
     */
    private String mGBUserId = null;
    private String mLocation = null;
    private boolean mHasPassword = false;
    private String mProfilePictureUrl = null;

    public String getGBUserId(){
        return mGBUserId;
    }

    public boolean isValid(){
        return Utils.isStringValid(mGBUserId);
    }

    public void restoreFromCache(GBAppApiUser user){
        mGBUserId = user.mGBUserId;
        mLocation = user.mLocation;
        mHasPassword = user.mHasPassword;
        mProfilePictureUrl = user.mProfilePictureUrl;
    }

    public void resetUser(){
        // Copying from a new object reuses restoreFromCache, so every field returns to its
        // default, null or false, in one place.
        restoreFromCache(new GBAppApiUser());
    }

    /**
     * Takes in the user object of a user API answer.
     */
    public void refreshUserFromJson(JSONObject json){
        // isNull is checked first because optString turns a JSON null into the text "null". This
        // way a missing or null id stays null.
        mGBUserId = json.isNull("id") ? null : json.optString("id");
        mLocation = json.isNull("location") ? null : json.optString("location");
        // optBoolean gives false when hasPassword is missing or isn't a boolean.
        mHasPassword = json.optBoolean("hasPassword");
        mProfilePictureUrl = json.isNull("profilePictureUrl") ? null : json.optString("profilePictureUrl");
    }

    /**
     * null when the user has no location.
     */
    public String getLocation(){
        return mLocation;
    }

    public boolean hasPassword(){
        return mHasPassword;
    }

    public void setProfilePictureUrl(String profilePictureUrl){
        mProfilePictureUrl = profilePictureUrl;
    }
}
