// Stand-in for Capacitor's class of the same name, written from this project's callers only.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

/** Base of a native plugin: the bridge gives it the activity, its calls and the lifecycle. */
public class Plugin {
    Bridge bridge;

    public Activity getActivity() {
        return bridge.getActivity();
    }

    public Context getContext() {
        return bridge.getActivity();
    }

    /** Runs once the bridge has created every plugin. */
    public void load() {}

    protected void handleOnResume() {}

    protected void handleOnPause() {}

    protected void handleOnDestroy() {}

    /** Sends an event with its data to the listeners of the web side. */
    protected void notifyListeners(String eventName, JSObject data) {
        bridge.notifyListeners(getClass().getAnnotation(CapacitorPlugin.class).name(), eventName, data);
    }

    String[] permissionsOf(String alias) {
        for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (permission.alias().equals(alias)) return permission.strings();
        }
        throw new IllegalArgumentException("No permission alias " + alias);
    }

    /** GRANTED when every permission of the alias is granted. */
    public PermissionState getPermissionState(String alias) {
        for (String permission : permissionsOf(alias)) {
            if (getContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) return PermissionState.PROMPT;
        }
        return PermissionState.GRANTED;
    }

    /** Asks for the alias's permissions; the answer runs the @PermissionCallback method callbackName with call. */
    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        bridge.requestPermissions(this, permissionsOf(alias), call, callbackName);
    }
}
