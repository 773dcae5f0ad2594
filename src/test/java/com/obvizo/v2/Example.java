/*
 * Runs the whole user API flow once against a local UserApiServer, with gb.api.root pointing
 * HttpClient2 at it, and prints each job's outcome. call wraps a job with a listener that records
 * which callback fired. idleUntil drives the main looper until that happens or 10 seconds pass.
 * The jobs share one server and one manager, so each job runs on the state the earlier ones left.
 */
package com.obvizo.v2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.facebook.Session;
import com.obvizo.v2.data.sharing.TwitterSharer;
import com.obvizo.v2.data.social.GBApiUserManager;
import com.obvizo.v2.utils.DiskCache;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import userapi.UserApiServer;

/**
 * The host's part: starts the user API stand-in, points the API root at it and calls each job as
 * the app's screens would, printing what each listener or toast reported.
 * Run with: mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        UserApiServer server = UserApiServer.start();
        // Set before any request so that HttpClient2 rewrites every URL starting with API_ROOT to
        // this server.
        System.setProperty("gb.api.root", server.getRoot());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GBApiUserManager manager = GBApiUserManager.instance();

        call("create account", listener -> manager.doInternCreate(activity, "Ann", "ann@example.com", "secret", listener));
        call("login", listener -> manager.doInternLogin(activity, "ann@example.com", "secret", listener));
        // The request builder reads the photo's bytes from this path, so the file must exist;
        // three bytes are enough.
        File photo = new File(activity.getFilesDir(), "photo.jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        call("update profile with a photo", listener -> manager.doUpdateUserAndUpdatePhoto(activity, "Ann B", "Hello", "Paris", null, null, photo.getPath(), listener));
        call("change login", listener -> manager.doUpdateLogin(activity, "annie", listener));
        call("change password", listener -> manager.doUpdatePassword(activity, "secret", "better", listener));
        call("logout", listener -> manager.doLogout(activity, listener));

        // This outcome comes as a toast, not through a listener. So the dialog is driven through
        // Robolectric shadows: the email is typed into its view, the positive button is pressed,
        // and the loop waits for a toast.
        manager.showAndManageForgotPasswordDialog(activity);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("ann@example.com");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> ShadowToast.shownToastCount() > 0);
        System.out.println("forgot password: toast " + ShadowToast.getTextOfLatestToast());

        // TwitterSharer reads back an object saved under PERSON_CACHE_KEY in the "twitter" cache,
        // so the Twitter job finds a signed-in person.
        new DiskCache(GBApplication.getSandboxDirPrefix() + "twitter").saveObject(new TwitterSharer.TwitterPerson("42", "ann", "token", "secret"), TwitterSharer.PERSON_CACHE_KEY);
        call("sign in with Twitter", listener -> manager.doTwitterLogin(activity, listener));
        // An open active Session whose profile has an id gives the Facebook job a profile to send.
        Session.openActiveSession(new JSONObject().put("id", "1001").put("name", "Ann"));
        call("sign in with Facebook", listener -> manager.doFacebookLogin(activity, listener));
        call("delete", listener -> manager.doDelete(activity, listener));
        server.stop();
    }

    private static void call(String job, Consumer<GBApiUserManager.GBApiUserListener> call){
        // A one-element array is used because an anonymous class can only capture effectively
        // final locals; null means no callback has fired yet.
        String[] outcome = {null};
        call.accept(new GBApiUserManager.GBApiUserListener(){
            @Override
            public void onRequestSuccess(){
                outcome[0] = "onRequestSuccess";
            }

            @Override
            public void onRequestFailed(){
                outcome[0] = "onRequestFailed";
            }
        });
        // Answers arrive through the main looper, which Robolectric runs only when idled. After 10
        // seconds with no answer, the line prints null.
        idleUntil(() -> outcome[0] != null);
        System.out.println(job + ": " + outcome[0]);
    }

    private static void idleUntil(BooleanSupplier done){
        long end = System.currentTimeMillis() + 10000;
        // Thread.yield gives background threads a turn between idles, and the deadline stops a job
        // that never answers.
        while(!done.getAsBoolean() && System.currentTimeMillis() < end){
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }
}
