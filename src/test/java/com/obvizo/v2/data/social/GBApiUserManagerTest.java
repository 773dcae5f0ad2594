/*
 * Checks each GBApiUserManager job end to end against a UserApiServer started for each test, with
 * gb.api.root pointing HttpClient2 at it and cleared afterwards. The helpers call one job with a
 * Listener, and await drives the main looper until that listener records success or failure.
 * restart clears the manager's static instance and the shared user object. Results are checked on
 * the server through getUser, and in the app through GBAppApiUser or its private picture field.
 */
package com.obvizo.v2.data.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.facebook.Session;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obvizo.v2.GBApplication;
import com.obvizo.v2.data.sharing.TwitterSharer;
import com.obvizo.v2.utils.DiskCache;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import userapi.UserApiServer;

/**
 * Each job called as the app's screens call it, against the user API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GBApiUserManagerTest {

    private UserApiServer mServer;
    private Activity mActivity;
    private GBApiUserManager mManager;

    @Before
    public void setUp() throws Exception {
        // A new server for each test, so every test begins with its own server; restart then
        // builds the first manager.
        mServer = UserApiServer.start();
        System.setProperty("gb.api.root", mServer.getRoot());
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        restart();
    }

    @After
    public void tearDown(){
        mServer.stop();
        System.clearProperty("gb.api.root");
    }

    @Test
    public void createLogsInAndRefusesATakenEmail() throws Exception {
        // Creating an account logs in at once, and the server keeps the name and email it was
        // sent.
        assertTrue(create());
        assertTrue(mManager.isLoggedIn());
        JSONObject user = mServer.getUser(userId());
        assertEquals("Ann", user.getString("name"));
        assertEquals("ann@example.com", user.getString("email"));

        // A second create with the same email must fail.
        assertFalse(create());
    }

    @Test
    public void loginNeedsTheRightPassword(){
        create();
        // The restart means the login results come only from the password check: a wrong password
        // leaves isLoggedIn false, and only the right one turns it true.
        restart();
        assertFalse(login("ann@example.com", "wrong"));
        assertFalse(mManager.isLoggedIn());
        assertTrue(login("ann@example.com", "secret"));
        assertTrue(mManager.isLoggedIn());
    }

    @Test
    public void updateUserAndPhoto() throws Exception {
        create();
        ObjectMapper mapper = new ObjectMapper();
        // fields {"age":30} must reach the server as a nested object, read back below with
        // getJSONObject, and socialAccounts goes as an array.
        assertTrue(update(mapper.readTree("{\"age\":30}"), mapper.readTree("[\"twitter\"]"), null));
        JSONObject user = mServer.getUser(userId());
        assertEquals("Ann B", user.getString("name"));
        assertEquals("Hello", user.getString("description"));
        assertEquals("Paris", user.getString("location"));
        assertEquals(30, user.getJSONObject("fields").getInt("age"));
        assertEquals("Paris", GBAppApiUser.instance().getLocation());
        // With a null photo path no photo is sent, so neither the server nor the app holds a
        // picture URL.
        assertFalse(user.has("profilePictureUrl"));
        assertNull(pictureUrl());

        File photo = new File(mActivity.getFilesDir(), "photo.jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        // With a photo path the helper passes a null location, and afterwards the app's picture
        // URL must equal the server's.
        assertTrue(update(null, null, photo.getPath()));
        assertEquals(mServer.getUser(userId()).getString("profilePictureUrl"), pictureUrl());

        // An unreadable photo fails the call, but the profile update before it stays.
        assertFalse(update(null, null, new File(mActivity.getFilesDir(), "none.jpg").getPath()));
        // The profile part of the failing call sent the null location from update, so the kept
        // location is null now.
        assertNull(GBAppApiUser.instance().getLocation());

        restart();
        Listener listener = new Listener();
        // After a restart, and with a single idle of the main looper, this call must have reported
        // neither success nor failure.
        mManager.doUpdateUserAndUpdatePhoto(mActivity, "X", "Y", "Z", null, null, null, listener);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(listener.mSuccess);
    }

    @Test
    public void updateLoginLetsTheNewLoginIn(){
        create();
        Listener listener = new Listener();
        // The new login must work after a restart with the unchanged password.
        mManager.doUpdateLogin(mActivity, "annie", listener);
        assertTrue(await(listener));
        restart();
        assertTrue(login("annie", "secret"));
    }

    @Test
    public void updatePasswordNeedsTheOldOne(){
        create();
        // A wrong old password fails and leaves "secret" in force; once the right one succeeds,
        // only "better" logs in after a restart.
        assertFalse(updatePassword("wrong", "better"));
        assertTrue(updatePassword("secret", "better"));
        restart();
        assertFalse(login("ann@example.com", "secret"));
        assertTrue(login("ann@example.com", "better"));
    }

    @Test
    public void logoutClearsTheUserAndItsCache(){
        create();
        Listener listener = new Listener();
        mManager.doLogout(mActivity, listener);
        // isLoggedIn is already false when doLogout returns, before the listener answers. After
        // the answer, both the id and the cached user under "userInfos.serial" in the "social"
        // folder are gone.
        assertFalse(mManager.isLoggedIn());
        assertTrue(await(listener));
        assertNull(userId());
        assertNull(new DiskCache(GBApplication.getSandboxDirPrefix() + "social").getObject("userInfos.serial"));
    }

    @Test
    public void deleteRemovesTheAccount() throws Exception {
        create();
        String id = userId();
        Listener listener = new Listener();
        mManager.doDelete(mActivity, listener);
        assertTrue(await(listener));
        // The server no longer knows the old id, and after a restart no id comes back from the
        // cache.
        assertNull(mServer.getUser(id));
        assertFalse(mManager.isLoggedIn());
        restart();
        assertNull(userId());
    }

    @Test
    public void forgotPasswordToastsTheOutcome(){
        create();
        // The toast texts are Languages' success and error titles; an unknown email and an empty
        // one both give "Error".
        assertEquals("Success", forgot("ann@example.com"));
        assertEquals("Error", forgot("bob@example.com"));
        assertEquals("Error", forgot(""));
    }

    @Test
    public void loginStateSurvivesARestartLoggedOut(){
        // showLoginView is true until setHasSkipped(true), and logging out makes it true again
        // even though skipped was set just before.
        assertTrue(mManager.showLoginView());
        mManager.setHasSkipped(true);
        assertFalse(mManager.showLoginView());
        create();
        String id = userId();
        mManager.setHasSkipped(true);
        Listener listener = new Listener();
        mManager.doLogout(mActivity, listener);
        assertTrue(mManager.showLoginView());
        await(listener);

        login("ann@example.com", "secret");
        // After a login and a restart, the manager reports logged out, yet the kept id is still
        // the one from create.
        restart();
        assertFalse(mManager.isLoggedIn());
        assertEquals(id, userId());
    }

    @Test
    public void twitterLoginNeedsASignedInPerson() throws Exception {
        // With nothing in the twitter cache the login fails, and the server has no user under id
        // "1".
        assertFalse(socialLogin(false));
        assertNull(mServer.getUser("1"));

        new DiskCache(GBApplication.getSandboxDirPrefix() + "twitter").saveObject(new TwitterSharer.TwitterPerson("42", "ann", "token", "secret"), TwitterSharer.PERSON_CACHE_KEY);
        assertTrue(socialLogin(false));
        assertTrue(mManager.isLoggedIn());
        String id = userId();
        // A second Twitter login for the same person keeps the same user id.
        assertTrue(socialLogin(false));
        assertEquals(id, userId());
    }

    @Test
    public void facebookLoginNeedsAnOpenSession() throws Exception {
        // A closed session fails. So does an open one whose profile lacks an id, since
        // getHttpEntityForFacebookLogin gives null for such a profile.
        Session.openActiveSession(new JSONObject().put("id", "1001").put("name", "Ann")).closeAndClearTokenInformation();
        assertFalse(socialLogin(true));
        Session.openActiveSession(new JSONObject().put("name", "No id"));
        assertFalse(socialLogin(true));

        Session.openActiveSession(new JSONObject().put("id", "1001").put("name", "Ann"));
        assertTrue(socialLogin(true));
        assertTrue(mManager.isLoggedIn());
        JSONObject user = mServer.getUser(userId());
        // The server keeps the network and socialId that the Facebook login body carried.
        assertEquals("facebook", user.getString("network"));
        assertEquals("1001", user.getString("socialId"));
    }

    /** A new start of the app: a new GBApiUserManager, which restores what is cached. */
    private void restart(){
        try{
            // Reflection is needed because the field is private; set(null, null) clears a static
            // field.
            Field instance = GBApiUserManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }catch (ReflectiveOperationException e){
            throw new AssertionError(e);
        }
        // The user object is a separate singleton that the clear doesn't touch, so it is emptied
        // too, and state comes back only through what the new manager restores.
        GBAppApiUser.instance().resetUser();
        mManager = GBApiUserManager.instance();
    }

    private boolean create(){
        Listener listener = new Listener();
        mManager.doInternCreate(mActivity, "Ann", "ann@example.com", "secret", listener);
        return await(listener);
    }

    private boolean login(String login, String password){
        Listener listener = new Listener();
        mManager.doInternLogin(mActivity, login, password, listener);
        return await(listener);
    }

    private boolean update(JsonNode fields, JsonNode socialAccounts, String photoPath){
        Listener listener = new Listener();
        // The location is "Paris" only when there is no photo path, so photo calls send a null
        // location, which updateUserAndPhoto relies on.
        String location = photoPath == null ? "Paris" : null;
        mManager.doUpdateUserAndUpdatePhoto(mActivity, "Ann B", "Hello", location, fields, socialAccounts, photoPath, listener);
        return await(listener);
    }

    private boolean updatePassword(String oldPassword, String newPassword){
        Listener listener = new Listener();
        mManager.doUpdatePassword(mActivity, oldPassword, newPassword, listener);
        return await(listener);
    }

    private boolean socialLogin(boolean facebook){
        Listener listener = new Listener();
        if(facebook){
            mManager.doFacebookLogin(mActivity, listener);
        }else{
            mManager.doTwitterLogin(mActivity, listener);
        }
        return await(listener);
    }

    private String forgot(String typed){
        // Counting toasts before the dialog opens makes waitFor wait for this call's toast, not
        // one left from an earlier forgot call.
        int shown = ShadowToast.shownToastCount();
        mManager.showAndManageForgotPasswordDialog(mActivity);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(typed);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    private static String userId(){
        return GBAppApiUser.instance().getGBUserId();
    }

    private static String pictureUrl() throws ReflectiveOperationException {
        // Read by reflection because GBAppApiUser offers a setter for this field but no getter.
        Field url = GBAppApiUser.class.getDeclaredField("mProfilePictureUrl");
        url.setAccessible(true);
        return (String) url.get(GBAppApiUser.instance());
    }

    private static boolean await(Listener listener){
        waitFor(() -> listener.mSuccess != null);
        // If 10 seconds pass with no answer, mSuccess is still null and unboxing it throws
        // NullPointerException, which fails the test.
        return listener.mSuccess;
    }

    /** Runs the main looper, where the tasks answer, until done or 10 seconds have passed. */
    private static void waitFor(BooleanSupplier done){
        long end = System.currentTimeMillis() + 10000;
        while(!done.getAsBoolean() && System.currentTimeMillis() < end){
            // Each idle runs the tasks posted to the main looper so far, and Thread.yield gives
            // background threads a turn between idles.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }

    private static class Listener implements GBApiUserManager.GBApiUserListener {
        /**
         * volatile, so a write from another thread is seen by the waiting loop; null means no
         * answer yet.
         */
        volatile Boolean mSuccess;

        @Override
        public void onRequestSuccess(){
            mSuccess = true;
        }

        @Override
        public void onRequestFailed(){
            mSuccess = false;
        }
    }
}
