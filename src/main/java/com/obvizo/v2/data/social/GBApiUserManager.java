/*
 * Keeps the app's signed-in state for the backend user account and runs every account request
 * against the backend: password, Twitter and Facebook login, account creation, profile and photo
 * update, login and password change, logout, deletion and password reset. Each request builds its
 * form entity through GBApiUserRequestUtils and posts it from an AsyncTask background thread while
 * a non-cancelable progress dialog shows. The JSON reply counts as success only when its "stat"
 * field is exactly "ok", and the outcome reaches a GBApiUserListener on the UI thread; the
 * password-reset request shows a toast instead. Replies that carry a "user" object are merged into
 * the shared GBAppApiUser singleton and written to a DiskCache under "userInfos.serial", which the
 * constructor reads back on the next start. Being logged in takes both the mIsLoggedIn flag and a
 * valid GBAppApiUser id, while mHasSkipped only decides whether the login view is offered.
 */
package com.obvizo.v2.data.social;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.fasterxml.jackson.databind.JsonNode;
import com.obvizo.v2.GBApplication;
import com.obvizo.v2.data.Languages;
import com.obvizo.v2.data.sharing.FacebookSharer;
import com.obvizo.v2.data.sharing.TwitterSharer;
import com.obvizo.v2.utils.DiskCache;
import com.obvizo.v2.utils.GBLog;
import com.obvizo.v2.utils.Utils;
import com.obvizo.v2.utils.network.HttpClient2;
import com.obvizo.v2.utils.network.HttpResult;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Process-wide singleton: the constructor is private and instance() hands out the one lazily
 * created object, so the login flags and the cache handle below are shared by every screen that
 * uses it.
 */
public class GBApiUserManager {

    //////////////// SINGLETON METHODS
    public static synchronized GBApiUserManager instance(){
        // The method is synchronized, so two threads making the first call at once still create
        // only one manager and one cache-restore pass.
        if(mInstance == null){
            mInstance = new GBApiUserManager();
        }
        return mInstance;
    }

    private static GBApiUserManager mInstance = null;
    /**
     * Runs once per process, on whichever thread makes the first instance() call, and does disk
     * reads there through restoreGBUserFromCache.
     */
    private GBApiUserManager(){
        // The cache must be assigned before the restore call on the next line, because
        // restoreGBUserFromCache reads from it.
        mSocialCache = new DiskCache(GBApplication.getSandboxDirPrefix() + "social");
        // Restoring fills GBAppApiUser but leaves mIsLoggedIn false, and only the login and create
        // tasks set it true. After a restart, isLoggedIn() therefore reports false until one of
        // them succeeds in this process, even when a cached user was loaded.
        restoreGBUserFromCache();
    }

    //////////////// CACHE METHODS
    private DiskCache mSocialCache = null;

    //////////////// MEMBERS AND LOGIN METHODS
    private boolean mIsLoggedIn = false;
    /**
     * Set only through setHasSkipped, and cleared by both putInLogoutState and putInLoggedInState,
     * so a skip lasts only until the next login-state change.
     */
    private boolean mHasSkipped = false;

    /**
     * The flag alone is not enough. If GBAppApiUser holds an id that Utils.isStringValid rejects,
     * this returns false even right after putInLoggedInState.
     */
    public boolean isLoggedIn(){
        return mIsLoggedIn && Utils.isStringValid(GBAppApiUser.instance().getGBUserId());
    }

    /**
     * Example: not logged in and mHasSkipped true gives false, so no login view. Not logged in and
     * not skipped gives true. Logged in always gives false, whatever the skip flag holds.
     */
    public boolean showLoginView(){
        return !isLoggedIn() && !mHasSkipped;
    }

    /**
     * Clearing mHasSkipped here means the login view is offered again after a logout or deletion,
     * even if the user had skipped it before.
     */
    private void putInLogoutState(){
        mHasSkipped = false;
        mIsLoggedIn = false;
    }

    /**
     * Called only from onPostExecute of the login and create tasks, so it runs on the UI thread
     * before the listener's onRequestSuccess.
     */
    private void putInLoggedInState(){
        mHasSkipped = false;
        mIsLoggedIn = true;
    }

    //////////////// CACHE METHOD

    private void restoreGBUserFromCache(){
        // Every exception is swallowed, and GBAppApiUser then stays as it was. That covers a cast
        // failure and, if getObject returns null for a missing or nulled entry, the null
        // dereference on the isValid call.
        try {
            GBAppApiUser user = (GBAppApiUser)mSocialCache.getObject("userInfos.serial");
            // Only a cached user that passes isValid is copied into the shared singleton. An
            // invalid one is ignored without touching the current state.
            if(user.isValid()){
                GBAppApiUser.instance().restoreFromCache(user);
            }
        }catch (Exception e){}
    }

    /**
     * Serializes the whole current GBAppApiUser singleton under the same key that
     * restoreGBUserFromCache reads.
     */
    private void saveUserInCache(){
        mSocialCache.saveObject(GBAppApiUser.instance(), "userInfos.serial");
    }

    /**
     * Overwrites the key with null rather than deleting it. If getObject later returns that null,
     * the restore fails inside its try and loads nothing.
     */
    private void removeUserFromCache(){
        mSocialCache.saveObject(null, "userInfos.serial");
    }

    /////////////// API REQUESTS METHODS & LISTENER

    public interface GBApiUserListener{
        public void onRequestSuccess();
        public void onRequestFailed();
    }

    /**
     * Password login. The login and password travel through execute() as varargs, so inside the
     * task params[0] is the login and params[1] the password. On success the user is merged and
     * cached on the background thread, and the logged-in flag is set on the UI thread before the
     * listener is told.
     */
    public void doInternLogin(final Context context, String login, String password, final GBApiUserListener apiUserListener){

        // The dialog is built on the calling thread from the given context and cannot be
        // cancelled. It is dismissed in onPostExecute on both outcomes, so it stays up for the
        // whole request.
        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(Languages.getPullToRefreshLoading());
        dialog.setCancelable(false);

        AsyncTask<String, Void, Boolean> loginAsync = new AsyncTask<String, Void, Boolean>(){
            @Override
            protected void onPreExecute(){
                dialog.show();
            }
            @Override
            protected Boolean doInBackground(String... params){
                // A null entity ends the task with false before any network traffic, which the
                // listener sees as onRequestFailed.
                HttpEntity httpEntity = GBApiUserRequestUtils.getHttpEntityForLogin(params[0], params[1]);

                if(httpEntity == null){
                    return false;
                }

                try{
                    // The post and the is2XX check sit inside the outer try, so a network
                    // exception is logged below and the task falls through to return false.
                    HttpResult httpResult = HttpClient2.instance().post("https://api.backend.example/userapi/user/login", httpEntity);

                    if(!httpResult.is2XX()){
                        GBLog.w(TAG, "Impossible to do login");
                        return false;
                    }

                    JSONObject json;

                    try{
                        // Any failure to read or parse the body is turned into {"stat":"ko"}, so
                        // the next block takes the refused branch instead of throwing. Example: an
                        // empty body makes the JSONObject constructor throw, stat becomes "ko",
                        // and the task returns false.
                        String content = Utils.getTextFromStream(httpResult.getDownloadStream());
                        json = new JSONObject(content);
                    }catch (Exception e){
                        json = new JSONObject("{\"stat\" : \"ko\"}");
                    }

                    try{
                        GBLog.d(TAG, json.toString());
                        // getString throws when "stat" is missing, and the catch below returns
                        // false. contentEquals with "ok" is an exact, case-sensitive match, so
                        // "OK" counts as refused.
                        String stat = json.getString("stat");
                        if("ok".contentEquals(stat)){
                            // getJSONObject throws if the reply has no "user" object, and that
                            // exception is caught below, so an "ok" reply without a user still
                            // ends in failure.
                            refreshUserWithJson(json.getJSONObject("user"));
                            return true;
                        }else{
                            // Every call site in this class passes an empty token, and the method
                            // body does nothing, so a refused request shows no message from here.
                            // The caller learns of it only through onRequestFailed.
                            displayLocalizedMessage("");
                            return false;
                        }
                    }catch(Exception e){
                        GBLog.e(TAG, "error while parsing json while doInternCreate", e);
                        return false;
                    }

                }catch (Exception e){
                    GBLog.e(TAG, "Error while doInternCreate ", e);
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean success){
                dialog.dismiss();
                if(success){
                    // Setting the flag before the callback means the listener already sees
                    // isLoggedIn() true, provided the merged user has a valid id.
                    putInLoggedInState();
                    apiUserListener.onRequestSuccess();
                }else{
                    apiUserListener.onRequestFailed();
                }
            }
        };
        // The argument order here fixes the params indexes used in doInBackground.
        loginAsync.execute(login, password);
    }

    /**
     * Twitter login. It follows the same path as the password login, but takes its identity from
     * TwitterSharer on the background thread and posts to the social-login endpoint.
     */
    public void doTwitterLogin(final Context context, final GBApiUserListener apiUserListener){
        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(Languages.getPullToRefreshLoading());
        dialog.setCancelable(false);

        AsyncTask<Void, Void, Boolean> twitterLoginAsync = new AsyncTask<Void, Void, Boolean>(){
            @Override
            protected void onPreExecute(){
                dialog.show();
            }
            @Override
            protected Boolean doInBackground(Void... params){
                TwitterSharer.TwitterPerson twitterPerson = TwitterSharer.getInstance().retrieveTwitterPersonForGBUserApi();

                // A null person, meaning TwitterSharer could not supply an account, fails the
                // request before any entity is built.
                if(twitterPerson == null){
                    return false;
                }

                HttpEntity httpEntity = GBApiUserRequestUtils.getHttpEntityForTwitterLogin(twitterPerson);

                if(httpEntity == null){
                    return false;
                }

                try{
                    // Reads the entity body for the debug log before the post. An IOException here
                    // is caught by the outer handler and returns false without posting.
                    GBLog.d(TAG, EntityUtils.toString(httpEntity));

                    HttpResult httpResult = HttpClient2.instance().post("https://api.backend.example/userapi/user/socialLogin", httpEntity);

                    if(!httpResult.is2XX()){
                        GBLog.w(TAG, "Impossible to do create");
                        return false;
                    }

                    JSONObject json;

                    try{
                        String content = Utils.getTextFromStream(httpResult.getDownloadStream());
                        json = new JSONObject(content);
                    }catch (Exception e){
                        json = new JSONObject("{\"stat\" : \"ko\"}");
                    }

                    try{
                        GBLog.d(TAG, json.toString());
                        String stat = json.getString("stat");
                        if("ok".contentEquals(stat)){
                            refreshUserWithJson(json.getJSONObject("user"));
                            return true;
                        }else{
                            displayLocalizedMessage("");
                            return false;
                        }
                    }catch(Exception e){
                        GBLog.e(TAG, "error while parsing json while doInternCreate", e);
                        return false;
                    }

                }catch (Exception e){
                    GBLog.e(TAG, "Error while doInternCreate ", e);
                }
                return false;
            }
            @Override
            protected void onPostExecute(Boolean success){
                dialog.dismiss();
                if(success){
                    putInLoggedInState();
                    apiUserListener.onRequestSuccess();
                }else{
                    apiUserListener.onRequestFailed();
                }
            }
        };
        twitterLoginAsync.execute();
    }

    /**
     * Facebook login in two steps on one background thread. A blocking Graph "/me" request first
     * fetches the profile JSON, which is then turned into an entity and posted to the social-login
     * endpoint. From there on it follows the same stat, user and login-state handling as the other
     * logins.
     */
    public void doFacebookLogin(final Context context, final GBApiUserListener apiUserListener){
        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(Languages.getPullToRefreshLoading());
        dialog.setCancelable(false);

        AsyncTask<Void, Void, Boolean> facebookLoginAsync = new AsyncTask<Void, Void, Boolean>(){
            // Written by the Graph callback and read only after executeBatchAndWait returns. It
            // stays null when the response carries no graph object, for example on an error
            // response.
            private JSONObject mFacebookJson;

            @Override
            protected void onPreExecute(){
                dialog.show();
            }
            @Override
            protected Boolean doInBackground(Void... params){
                Session facebookSession = FacebookSharer.getInstance().retrieveFacebookUserForGBUserApi();
                if(facebookSession == null){
                    return false;
                }

                Bundle aBundle = new Bundle();
                // The requested fields decide what the JSON handed to
                // getHttpEntityForFacebookLogin contains. A field missing here is absent from the
                // login entity too.
                aBundle.putString("fields", "picture.type(large),id,name,link,gender,locale,location,birthday,email,friends");

                Request request = new Request(facebookSession, "/me", aBundle, HttpMethod.GET, new Request.Callback(){
                    @Override
                    public void onCompleted(Response response) {
                        GraphObject graphObject = response.getGraphObject();
                        if(graphObject!=null) {
                            mFacebookJson = graphObject.getInnerJSONObject();
                        }
                    }
                });

                // Blocks this background thread until the batch completes, which is why
                // mFacebookJson can be checked right after.
                Request.executeBatchAndWait(request);

                if(mFacebookJson == null){
                    return false;
                }

                HttpEntity httpEntity = GBApiUserRequestUtils.getHttpEntityForFacebookLogin(mFacebookJson);

                if(httpEntity == null){
                    return false;
                }

                try{
                    GBLog.d(TAG, EntityUtils.toString(httpEntity));

                    HttpResult httpResult = HttpClient2.instance().post("https://api.backend.example/userapi/user/socialLogin", httpEntity);

                    if(!httpResult.is2XX()){
                        GBLog.w(TAG, "Impossible to do create");
                        return false;
                    }

                    JSONObject json;

                    try{
                        String content = Utils.getTextFromStream(httpResult.getDownloadStream());
                        json = new JSONObject(content);
                    }catch (Exception e){
                        json = new JSONObject("{\"stat\" : \"ko\"}");
                    }

                    try{
                        GBLog.d(TAG, json.toString());
                        String stat = json.getString("stat");
                        if("ok".contentEquals(stat)){
                            refreshUserWithJson(json.getJSONObject("user"));
                            return true;
                        }else{
                            displayLocalizedMessage("");
                            return false;
                        }
                    }catch(Exception e){
                        GBLog.e(TAG, "error while parsing json while doInternCreate", e);
                        return false;
                    }

                }catch (Exception e){
                    GBLog.e(TAG, "Error while doInternCreate ", e);
                }
                return false;
            }
            @Override
            protected void onPostExecute(Boolean success){
                dialog.dismiss();
                if(success){
                    putInLoggedInState();
                    apiUserListener.onRequestSuccess();
                }else{
                    apiUserListener.onRequestFailed();
                }
            }
        };
        facebookLoginAsync.execute();
    }

    /**
     * Account creation. On success it logs the new user in exactly like a login: the user is
     * merged and cached, the logged-in flag is set, then the listener is called.
     */
    public void doInternCreate(final Context context, String name, String email, String password, final GBApiUserListener apiUserListener){

        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(Languages.getPullToRefreshLoading());
        dialog.setCancelable(false);

        AsyncTask<String, Void, Boolean> createAsync = new AsyncTask<String, Void, Boolean>(){
            @Override
            protected void onPreExecute(){
                dialog.show();
            }
            @Override
            protected Boolean doInBackground(String... params){
                // params[0] is the email, params[1] the password and params[2] the name. This
                // follows the execute call below, not this method's own parameter order.
                HttpEntity httpEntity = GBApiUserRequestUtils.getHttpEntityForCreate(params[0], params[1], params[2]);

                if(httpEntity == null){
                    return false;
                }

                try{
                    HttpResult httpResult = HttpClient2.instance().post("https://api.backend.example/userapi/user/create", httpEntity);

                    if(!httpResult.is2XX()){
                        GBLog.w(TAG, "Impossible to do create");
                        return false;
                    }

                    JSONObject json;

                    try{
                        String content = Utils.getTextFromStream(httpResult.getDownloadStream());
                        json = new JSONObject(content);
                    }catch (Exception e){
                        json = new JSONObject("{\"stat\" : \"ko\"}");
                    }

                    try{
                        GBLog.d(TAG, json.toString());
                        String stat = json.getString("stat");
                        if("ok".contentEquals(stat)){
                            refreshUserWithJson(json.getJSONObject("user"));
                            return true;
                        }else{
                            displayLocalizedMessage("");
                            return false;
                        }
                    }catch(Exception e){
                        GBLog.e(TAG, "error while parsing json while doInternCreate", e);
                        return false;
                    }

                }catch (Exception e){
                    GBLog.e(TAG, "Error while doInternCreate ", e);
                }
                return false;
            }
            @Override
            protected void onPostExecute(Boolean success){
                dialog.dismiss();
                if(success){
                    putInLoggedInState();
                    apiUserListener.onRequestSuccess();
                }else{
                    apiUserListener.onRequestFailed();
                }
            }
        };
        // Passed as email, password, name, matching the indexes used in doInBackground. Reordering
        // either side changes which value reaches which field of the create entity.
        createAsync.execute(email, password, name);
    }

    /**
     * Updates the profile fields and then, if a photo path is given, uploads the photo as a second
     * request in the same task. A false result after the first step succeeded still leaves the
     * updated user merged and cached. Unlike the logins, this method never changes the login
     * flags.
     */
    public void doUpdateUserAndUpdatePhoto(final Context context, String name, String description, String location, final JsonNode jsonFields, final JsonNode jsonSocialAccounts, String newPhotoPath, final GBApiUserListener apiUserListener){

        // When not logged in the method returns at once: no dialog, no request and no listener
        // callback.
        if(!isLoggedIn()){
            return;
        }
        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(Languages.getPullToRefreshLoading());
        dialog.setCancelable(false);

        AsyncTask<String, Void, Boolean> updateUserAsync = new AsyncTask<String, Void, Boolean>(){
            @Override
            protected void onPreExecute(){
                dialog.show();
            }
            @Override
            protected Boolean doInBackground(String... params){
                // The text fields come from params[0..2] (name, description, location), and the
                // two JsonNode values are captured directly. The last argument is true when the
                // stored user has no location yet; how it shapes the request is decided in
                // GBApiUserRequestUtils.
                HttpEntity httpEntity = GBApiUserRequestUtils.getHttpEntityForUpdateuser(GBAppApiUser.instance().getGBUserId(), params[0], params[1], params[2], jsonFields, jsonSocialAccounts, (GBAppApiUser.instance().getLocation() == null));

                if(httpEntity == null){
                    return false;
                }

                try{
                    GBLog.d(TAG, EntityUtils.toString(httpEntity));

                    HttpResult httpResult = HttpClient2.instance().post("https://api.backend.example/userapi/user/updateUser", httpEntity);

                    if(!httpResult.is2XX()){
                        GBLog.w(TAG, "Impossible to do create");
                        return false;
                    }

                    JSONObject json;

                    try{
                        String content = Utils.getTextFromStream(httpResult.getDownloadStream());
                        json = new JSONObject(content);
                    }catch (Exception e){
                        json = new JSONObject("{\"stat\" : \"ko\"}");
                    }

                    try{
                        GBLog.d(TAG, json.toString());
                        String stat = json.getString("stat");
                        if("ok".contentEquals(stat)){
                            // The user refresh and cache write happen here, before the photo step,
                            // so they persist even if the upload fails afterwards.
                            refreshUserWithJson(json.getJSONObject("user"));
                        }else{
                            displayLocalizedMessage("");
                            return false;
                        }

                        // Upload the new photo only when a path was given
                        if(!Utils.isStringValid(params[3])){
                            return true;
                        }

                        httpEntity = GBApiUserRequestUtils.getHttpEntityForUpdatephoto(GBAppApiUser.instance().getGBUserId(), params[3]);

                        if(httpEntity == null){
                            return false;
                        }

                        try{
                            GBLog.d(TAG, EntityUtils.toString(httpEntity));

                            // The upload uses postWithExtendedTimeout with the value 10000 instead
                            // of the plain post used by the other requests. From here on,
                            // httpResult holds the photo response.
                            httpResult = HttpClient2.instance().postWithExtendedTimeout("https://api.backend.example/userapi/user/updatePhoto", httpEntity, 10000);

                            if(!httpResult.is2XX()){
                                GBLog.w(TAG, "Impossible to do update photo");
                                String content = Utils.getTextFromStream(httpResult.getDownloadStream());
                                json = new JSONObject(content);
                                return false;
                            }
                        }catch(Exception e){
                            GBLog.e(TAG, "error while parsing json while updating photo", e);
                            return false;
                        }
                    }catch(Exception e){
                        GBLog.e(TAG, "error while parsing json while doUpdateUser", e);
                        return false;
                    }

                    // Reached only after a photo upload with a 2XX status, because every other
                    // path above has already returned. The body read here is therefore the photo
                    // reply.
                    try{
                        String content = Utils.getTextFromStream(httpResult.getDownloadStream());
                        json = new JSONObject(content);
                    }catch (Exception e){
                        json = new JSONObject("{\"stat\" : \"ko\"}");
                    }

                    try{
                        GBLog.d(TAG, json.toString());
                        String stat = json.getString("stat");
                        if("ok".contentEquals(stat)){
                            // A missing "url" still counts as success. The url goes only into the
                            // in-memory GBAppApiUser here; the cache keeps what
                            // refreshUserWithJson saved earlier in this task.
                            if(json.has("url")) {
                                GBAppApiUser.instance().setProfilePictureUrl(json.getString("url"));
                            }
                        }else{
                            displayLocalizedMessage("");
                            return false;
                        }
                        return true;
                    }catch(Exception e){
                        GBLog.e(TAG, "error while parsing json while updating photo", e);
                        return false;
                    }

                }catch (Exception e){
                    GBLog.e(TAG, "Error while doInternCreate ", e);
                }
                return false;
            }
            @Override
            protected void onPostExecute(Boolean success){
                dialog.dismiss();
                if(success){
                    apiUserListener.onRequestSuccess();
                }else{
                    apiUserListener.onRequestFailed();
                }
            }
        };
        updateUserAsync.execute(name, description, location, newPhotoPath);
    }

    /**
     * Changes the account login. It needs the logged-in guard, sends the current user id with the
     * new login, and merges the returned user; the login flags are left alone.
     */
    public void doUpdateLogin(final Context context, String newLogin, final GBApiUserListener apiUserListener){

        if(!isLoggedIn()){
            return;
        }

        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(Languages.getPullToRefreshLoading());
        dialog.setCancelable(false);

        AsyncTask<String, Void, Boolean> updateLoginAsync = new AsyncTask<String, Void, Boolean>(){
            @Override
            protected void onPreExecute(){
                dialog.show();
            }
            @Override
            protected Boolean doInBackground(String... params){
                HttpEntity httpEntity = GBApiUserRequestUtils.getHttpEntityForUpdatelogin(GBAppApiUser.instance().getGBUserId(), params[0]);

                if(httpEntity == null){
                    return false;
                }

                try{
                    GBLog.d(TAG, EntityUtils.toString(httpEntity));

                    HttpResult httpResult = HttpClient2.instance().post("https://api.backend.example/userapi/user/updateLogin", httpEntity);

                    if(!httpResult.is2XX()){
                        GBLog.w(TAG, "Impossible to do logout");
                        return false;
                    }

                    JSONObject json;

                    try{
                        String content = Utils.getTextFromStream(httpResult.getDownloadStream());
                        json = new JSONObject(content);
                    }catch (Exception e){
                        json = new JSONObject("{\"stat\" : \"ko\"}");
                    }

                    try{
                        GBLog.d(TAG, json.toString());
                        String stat = json.getString("stat");
                        if("ok".contentEquals(stat)){
                            refreshUserWithJson(json.getJSONObject("user"));
                            return true;
                        }else{
                            displayLocalizedMessage("");
                            return false;
                        }
                    }catch(Exception e){
                        GBLog.e(TAG, "error while parsing json while doLogout", e);
                        return false;
                    }

                }catch (Exception e){
                    GBLog.e(TAG, "Error while doLogout ", e);
                }
                return false;
            }
            @Override
            protected void onPostExecute(Boolean success){
                dialog.dismiss();
                if(success){
                    apiUserListener.onRequestSuccess();
                }else{
                    apiUserListener.onRequestFailed();
                }
            }
        };
        updateLoginAsync.execute(newLogin);
    }


    /**
     * Changes the password. Besides the id and both passwords it passes
     * GBAppApiUser.hasPassword(), and GBApiUserRequestUtils decides how that flag shapes the
     * request.
     */
    public void doUpdatePassword(final Context context, String oldPassword, String newPassword, final GBApiUserListener apiUserListener){

        if(!isLoggedIn()){
            return;
        }

        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(Languages.getPullToRefreshLoading());
        dialog.setCancelable(false);

        AsyncTask<String, Void, Boolean> updatePasswordAsync = new AsyncTask<String, Void, Boolean>(){
            @Override
            protected void onPreExecute(){
                dialog.show();
            }
            @Override
            protected Boolean doInBackground(String... params){
                // params[0] is the old password and params[1] the new one, following the execute
                // call below.
                HttpEntity httpEntity = GBApiUserRequestUtils.getHttpEntityForUpdatepassword(GBAppApiUser.instance().getGBUserId(), params[0], params[1], GBAppApiUser.instance().hasPassword());

                if(httpEntity == null){
                    return false;
                }

                try{
                    HttpResult httpResult = HttpClient2.instance().post("https://api.backend.example/userapi/user/updatePassword", httpEntity);

                    if(!httpResult.is2XX()){
                        GBLog.w(TAG, "Impossible to do logout");
                        return false;
                    }

                    JSONObject json;

                    try{
                        String content = Utils.getTextFromStream(httpResult.getDownloadStream());
                        json = new JSONObject(content);
                    }catch (Exception e){
                        json = new JSONObject("{\"stat\" : \"ko\"}");
                    }

                    try{
                        GBLog.d(TAG, json.toString());
                        String stat = json.getString("stat");
                        if("ok".contentEquals(stat)){
                            refreshUserWithJson(json.getJSONObject("user"));
                            return true;
                        }else{
                            displayLocalizedMessage("");
                            return false;
                        }
                    }catch(Exception e){
                        GBLog.e(TAG, "error while parsing json while doLogout", e);
                        return false;
                    }

                }catch (Exception e){
                    GBLog.e(TAG, "Error while doLogout ", e);
                }
                return false;
            }
            @Override
            protected void onPostExecute(Boolean success){
                dialog.dismiss();
                if(success){
                    apiUserListener.onRequestSuccess();
                }else{
                    apiUserListener.onRequestFailed();
                }
            }
        };
        updatePasswordAsync.execute(oldPassword, newPassword);
    }


    /**
     * Logout. The user id is captured when the task starts, and the local logged-in flag is
     * cleared right after starting it. A successful reply also resets GBAppApiUser, clears the
     * flags again and nulls the cache entry on the background thread.
     */
    public void doLogout(final Context context, final GBApiUserListener apiUserListener){

        if(!isLoggedIn()){
            return;
        }

        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(Languages.getPullToRefreshLoading());
        dialog.setCancelable(false);

        AsyncTask<String, Void, Boolean> logoutAsync = new AsyncTask<String, Void, Boolean>(){
            @Override
            protected void onPreExecute(){
                dialog.show();
            }
            @Override
            protected Boolean doInBackground(String... params){
                HttpEntity httpEntity = GBApiUserRequestUtils.getHttpEntityForLogout(params[0]);

                if(httpEntity == null){
                    return false;
                }

                try{
                    GBLog.d(TAG, EntityUtils.toString(httpEntity));

                    HttpResult httpResult = HttpClient2.instance().post("https://api.backend.example/userapi/user/logout", httpEntity);

                    if(!httpResult.is2XX()){
                        GBLog.w(TAG, "Impossible to do logout");
                        return false;
                    }

                    JSONObject json;

                    try{
                        String content = Utils.getTextFromStream(httpResult.getDownloadStream());
                        json = new JSONObject(content);
                    }catch (Exception e){
                        json = new JSONObject("{\"stat\" : \"ko\"}");
                    }

                    try{
                        GBLog.d(TAG, json.toString());
                        String stat = json.getString("stat");
                        if("ok".contentEquals(stat)){
                            // The reset comes before removeUserFromCache. Had the user been saved
                            // instead of removed at this point, the reset state would have been
                            // written.
                            GBAppApiUser.instance().resetUser();
                            putInLogoutState();
                            removeUserFromCache();
                            return true;
                        }else{
                            displayLocalizedMessage("");
                            return false;
                        }
                    }catch(Exception e){
                        GBLog.e(TAG, "error while parsing json while doLogout", e);
                        return false;
                    }

                }catch (Exception e){
                    GBLog.e(TAG, "Error while doLogout ", e);
                }
                return false;
            }
            @Override
            protected void onPostExecute(Boolean success){
                dialog.dismiss();
                if(success){
                    apiUserListener.onRequestSuccess();
                }else{
                    apiUserListener.onRequestFailed();
                }
            }
        };
        // The id is read on the calling thread, before any reset, and reaches the task as
        // params[0].
        logoutAsync.execute(GBAppApiUser.instance().getGBUserId());
        // Runs as soon as execute returns, without waiting for the request. From here isLoggedIn()
        // is false whatever the outcome; a failed logout still keeps the user data and cache
        // entry.
        putInLogoutState();

    }

    /**
     * Account deletion. A successful reply resets GBAppApiUser and the flags on the background
     * thread. onPostExecute then sets the logout state again and nulls the cache entry on the UI
     * thread before calling the listener.
     */
    public void doDelete(final Context context, final GBApiUserListener apiUserListener){
        if(!isLoggedIn()){
            return;
        }

        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(Languages.getPullToRefreshLoading());
        dialog.setCancelable(false);

        AsyncTask<String, Void, Boolean> deleteAsync = new AsyncTask<String, Void, Boolean>(){
            @Override
            protected void onPreExecute(){
                dialog.show();
            }
            @Override
            protected Boolean doInBackground(String... params){
                // The id comes from the execute call below, read on the calling thread when the
                // task starts.
                HttpEntity httpEntity = GBApiUserRequestUtils.getHttpEntityForDelete(params[0]);

                if(httpEntity == null){
                    return false;
                }

                try{
                    GBLog.d(TAG, EntityUtils.toString(httpEntity));

                    HttpResult httpResult = HttpClient2.instance().post("https://api.backend.example/userapi/user/deleteUser", httpEntity);

                    if(!httpResult.is2XX()){
                        GBLog.w(TAG, "Impossible to do delete");
                        return false;
                    }

                    JSONObject json;

                    try{
                        String content = Utils.getTextFromStream(httpResult.getDownloadStream());
                        json = new JSONObject(content);
                    }catch (Exception e){
                        json = new JSONObject("{\"stat\" : \"ko\"}");
                    }

                    try{
                        GBLog.d(TAG, json.toString());
                        String stat = json.getString("stat");
                        if("ok".contentEquals(stat)){
                            GBAppApiUser.instance().resetUser();
                            putInLogoutState();
                            return true;
                        }else{
                            displayLocalizedMessage("");
                            return false;
                        }
                    }catch(Exception e){
                        GBLog.e(TAG, "error while parsing json while doDelete", e);
                        return false;
                    }

                }catch (Exception e){
                    GBLog.e(TAG, "Error while doDelete ", e);
                }
                return false;
            }
            @Override
            protected void onPostExecute(Boolean success){
                dialog.dismiss();
                if(success){
                    putInLogoutState();
                    removeUserFromCache();
                    apiUserListener.onRequestSuccess();
                }else{
                    apiUserListener.onRequestFailed();
                }
            }
        };
        deleteAsync.execute(GBAppApiUser.instance().getGBUserId());
    }

    /**
     * Password reset request without a listener or login guard. The result is shown only as a
     * short toast with the localized success or error title, and the account state is never
     * touched.
     */
    public void doForgotPassword(final Context context, String login){
        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(Languages.getPullToRefreshLoading());
        dialog.setCancelable(false);

        AsyncTask<String, Void, Boolean> forgotAsync = new AsyncTask<String, Void, Boolean>(){
            @Override
            protected void onPreExecute(){
                dialog.show();
            }
            @Override
            protected Boolean doInBackground(String... params){
                HttpEntity httpEntity = GBApiUserRequestUtils.getHttpEntityForForgotpassword(params[0]);

                if(httpEntity == null){
                    return false;
                }

                try{
                    GBLog.d(TAG, EntityUtils.toString(httpEntity));

                    HttpResult httpResult = HttpClient2.instance().post("https://api.backend.example/userapi/user/forgot", httpEntity);

                    if(!httpResult.is2XX()){
                        GBLog.w(TAG, "Impossible to do forgot");
                        return false;
                    }

                    JSONObject json;

                    try{
                        String content = Utils.getTextFromStream(httpResult.getDownloadStream());
                        json = new JSONObject(content);
                    }catch (Exception e){
                        json = new JSONObject("{\"stat\" : \"ko\"}");
                    }

                    try{
                        GBLog.d(TAG, json.toString());
                        String stat = json.getString("stat");
                        // Any reply other than "stat":"ok", including an unreadable body turned
                        // into "ko", gives the error toast. displayLocalizedMessage is not called
                        // here.
                        if("ok".contentEquals(stat)){
                            return true;
                        }else{
                            return false;
                        }
                    }catch(Exception e){
                        GBLog.e(TAG, "error while parsing json while doInternCreate", e);
                        return false;
                    }

                }catch (Exception e){
                    GBLog.e(TAG, "Error while doInternCreate ", e);
                }
                return false;
            }
            @Override
            protected void onPostExecute(Boolean success){
                dialog.dismiss();
                if(success){
                    Toast.makeText(context, Languages.getSuccessTitle(), Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(context, Languages.getErrorTitle(), Toast.LENGTH_SHORT).show();
                }
            }
        };
        forgotAsync.execute(login);
    }

    /**
     * Called from the request tasks' background threads. The merge comes first so the cache always
     * receives the merged state rather than the previous one.
     */
    public void refreshUserWithJson(JSONObject json){
        GBAppApiUser.instance().refreshUserFromJson(json);
        saveUserInCache();
    }

    /**
     * Every call site in this class passes an empty string, and the body does nothing.
     */
    public void displayLocalizedMessage(String languageToken){
        // EMPTY
    }

    /**
     * Its only effect is on showLoginView, and the next login or logout transition resets it to
     * false.
     */
    public void setHasSkipped(boolean hasSkipped){
        mHasSkipped = hasSkipped;
    }

    //////////////// DIALOGS METHODS
    public void showAndManageForgotPasswordDialog(final Context c){
        // Builds a non-cancelable prompt with a single text field. OK sends the text as typed,
        // with no trimming or emptiness check, to doForgotPassword, which reports the outcome with
        // its own toast; Cancel just dismisses.
        AlertDialog.Builder dialog = new AlertDialog.Builder(c);
        dialog.setMessage(Languages.getPleaseEnterEmail());
        dialog.setCancelable(false);
        final EditText input = new EditText(c);
        input.setMaxLines(1);
        dialog.setView(input);
        dialog.setPositiveButton(Languages.getOk(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // An empty value is forwarded unchanged; if getHttpEntityForForgotpassword returns
                // null for it, the task ends with the error toast.
                String value = input.getText().toString();
                GBApiUserManager.instance().doForgotPassword(c, value);
            }
        });
        dialog.setNegativeButton(Languages.getCancel(),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = dialog.create();
        alert.show();
    }

    /////////////// OTHER VARS
    private static final String TAG = GBApiUserManager.class.getSimpleName();
}
