/*
 * Plays the web app's side in tests. Building one creates MainActivity through Robolectric and
 * adds a bridge listener that collects the data of every plugin event into events. call() sends
 * one plugin call with JSON options and drains the main looper before returning, so work that the
 * plugin posted there has already run when the Answer is read. answerPrompt replays a permission
 * dialog result to the activity, which hands it to the bridge so that the plugin's permission
 * callback runs.
 */
package com.landatec.student;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The web app's side in tests: starts MainActivity, calls plugins through its bridge, hears events. */
class WebApp {
    /** What one call answered: data when resolved, the message when rejected. */
    static class Answer implements PluginCall.Callback {
        /**
         * Both fields stay null until the call is answered, so a call that neither resolves nor
         * rejects also has a null error.
         */
        JSObject data;
        String error;

        @Override
        public void resolved(JSObject value) {
            data = value;
        }

        @Override
        public void rejected(String message) {
            error = message;
        }
    }

    /**
     * setup() takes the activity through create, start and resume, so the bridge and its plugins
     * exist before any test uses them.
     */
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();
    final List<JSObject> events = new ArrayList<>();

    WebApp() {
        activity.getBridge().addEventListener((plugin, event, data) -> events.add(data));
    }

    Answer call(String plugin, String method, String options) throws JSONException {
        Answer answer = new Answer();
        // The options string is parsed here; malformed JSON throws JSONException to the test.
        activity.getBridge().callPluginMethod(plugin, method, new PluginCall(method, new JSObject(options), answer));
        idle();
        return answer;
    }

    static void idle() {
        // Runs the tasks that are due on the main looper, so anything a plugin posted there
        // finishes before the caller looks at the results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void grant(String... permissions) {
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    /** Answers the last permission prompt as Android does: granted grants every permission it asked for. */
    void answerPrompt(boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Granting happens before the result is dispatched, so checkSelfPermission already reports
        // the permissions as granted when the plugin's callback runs.
        if (granted) grant(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // Android sends permission results back under this who prefix, which leads to
        // onRequestPermissionsResult with the request code that the bridge stored.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
        idle();
    }
}
