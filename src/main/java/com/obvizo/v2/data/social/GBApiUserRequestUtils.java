/*
 * Turns the arguments of each user API call into a JSON request body by passing name/value pairs
 * to jsonEntity. jsonEntity builds a JSONObject, reparses Jackson JsonNode values into org.json
 * values and wraps the text in a StringEntity typed as JSON. A JSON error, or a photo file that
 * can't be read, gives null in place of the entity.
 */
package com.obvizo.v2.data.social;

import android.util.Base64;

import com.fasterxml.jackson.databind.JsonNode;
import com.obvizo.v2.data.sharing.TwitterSharer;
import com.obvizo.v2.utils.GBLog;
import com.obvizo.v2.utils.Utils;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Builds the JSON bodies of the user API requests, each a repeatable entity, or null when its
 * input can't make one.
 */
public class GBApiUserRequestUtils {

    public static HttpEntity getHttpEntityForLogin(String login, String password){
        return jsonEntity("login", login, "password", password);
    }

    public static HttpEntity getHttpEntityForCreate(String email, String password, String name){
        return jsonEntity("email", email, "password", password, "name", name);
    }

    /**
     * fields and socialAccounts may be Jackson trees, which jsonEntity turns into nested JSON
     * rather than quoted text; noLocationYet goes in as a boolean.
     */
    public static HttpEntity getHttpEntityForUpdateuser(String userId, String name, String description, String location, JsonNode fields, JsonNode socialAccounts, boolean noLocationYet){
        return jsonEntity("userId", userId, "name", name, "description", description, "location", location,
                "fields", fields, "socialAccounts", socialAccounts, "noLocationYet", noLocationYet);
    }

    /**
     * The photo file's bytes in Base64; null when the file can't be read.
     */
    public static HttpEntity getHttpEntityForUpdatephoto(String userId, String photoPath){
        try{
            // Reads the whole file into memory at once, so the body grows with the photo. For
            // example, the bytes 1, 2, 3 become the four Base64 characters "AQID". NO_WRAP leaves
            // out the line breaks that Android's Base64 would otherwise insert.
            byte[] photo = Files.readAllBytes(new File(photoPath).toPath());
            return jsonEntity("userId", userId, "photo", Base64.encodeToString(photo, Base64.NO_WRAP));
        }catch (IOException e){
            GBLog.e(TAG, "Impossible to read photo " + photoPath, e);
            return null;
        }
    }

    public static HttpEntity getHttpEntityForUpdatelogin(String userId, String login){
        return jsonEntity("userId", userId, "login", login);
    }

    public static HttpEntity getHttpEntityForUpdatepassword(String userId, String oldPassword, String newPassword, boolean hasPassword){
        return jsonEntity("userId", userId, "oldPassword", oldPassword, "newPassword", newPassword, "hasPassword", hasPassword);
    }

    public static HttpEntity getHttpEntityForLogout(String userId){
        return jsonEntity("userId", userId);
    }

    public static HttpEntity getHttpEntityForDelete(String userId){
        return jsonEntity("userId", userId);
    }

    public static HttpEntity getHttpEntityForForgotpassword(String login){
        return jsonEntity("login", login);
    }

    /**
     * A null twitterPerson throws NullPointerException at the first getter.
     */
    public static HttpEntity getHttpEntityForTwitterLogin(TwitterSharer.TwitterPerson twitterPerson){
        return jsonEntity("network", "twitter", "socialId", twitterPerson.getId(), "name", twitterPerson.getScreenName(),
                "token", twitterPerson.getToken(), "tokenSecret", twitterPerson.getTokenSecret());
    }

    /**
     * From the Facebook "/me" profile; null when it has no id.
     */
    public static HttpEntity getHttpEntityForFacebookLogin(JSONObject profile){
        // optString gives an empty string for a missing id, and isStringValid rejects it.
        if(!Utils.isStringValid(profile.optString("id"))){
            return null;
        }
        // opt returns null for a missing name or email, so jsonEntity drops those names rather
        // than sending empty strings.
        return jsonEntity("network", "facebook", "socialId", profile.optString("id"), "name", profile.opt("name"), "email", profile.opt("email"));
    }

    /**
     * A JSON object of the given names and values; a null value leaves its name out.
     */
    private static HttpEntity jsonEntity(Object... namesAndValues){
        try{
            JSONObject json = new JSONObject();
            // Even indexes hold names and odd indexes hold values. An odd count would throw
            // ArrayIndexOutOfBoundsException on the last name, but every caller here passes pairs.
            for(int i = 0; i < namesAndValues.length; i += 2){
                Object value = namesAndValues[i + 1];
                if(value instanceof JsonNode){
                    // JsonNode.toString gives JSON text, which JSONTokener.nextValue parses into a
                    // JSONObject, a JSONArray or a plain value. So {"age":30} nests as an object,
                    // not as a string.
                    value = new JSONTokener(value.toString()).nextValue();
                }
                // JSONObject.put with a null value removes the name, which is how absent values
                // are dropped.
                json.put((String) namesAndValues[i], value);
            }
            // ContentType.APPLICATION_JSON sets the charset to UTF-8 and supplies the Content-Type
            // that HttpClient2 copies onto the connection.
            return new StringEntity(json.toString(), ContentType.APPLICATION_JSON);
        }catch (JSONException e){
            GBLog.e(TAG, "Impossible to build the request", e);
            return null;
        }
    }

    private static final String TAG = GBApiUserRequestUtils.class.getSimpleName();
}
