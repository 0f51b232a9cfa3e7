/*
 * Lets the web layer turn Android lock-task mode on or off and returns the outcome as a status
 * string. setPolicy checks the boolean argument and then runs apply on the UI thread, because
 * starting and stopping lock task go through the activity. apply also stores the requested state
 * in shared preferences under PREFS, and MainActivity reads that flag on resume to lock again.
 */
package com.landatec.student;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "SchoolKiosk")
public class KioskPlugin extends Plugin {
    static final String PREFS = "school_kiosk";

    /**
     * Returns setup_required when the package is not permitted to lock, locked or off when the
     * mode ends in the requested state, and error otherwise, including on any thrown exception.
     * The flag is saved before startLockTask, so a failed start still leaves enabled set to true.
     */
    static String apply(Activity activity, boolean enabled) {
        DevicePolicyManager dpm = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        ComponentName admin = new ComponentName(activity, KioskAdminReceiver.class);
        String pkg = activity.getPackageName();
        try {
            if (enabled) {
                if (dpm.isDeviceOwnerApp(pkg)) {
                    // Only possible as device owner: allowlist this package alone, and from API 28
                    // turn off every lock-task feature.
                    dpm.setLockTaskPackages(admin, new String[]{pkg});
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) dpm.setLockTaskFeatures(admin, DevicePolicyManager.LOCK_TASK_FEATURE_NONE);
                }
                if (!dpm.isLockTaskPermitted(pkg)) return "setup_required";
                activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE).edit().putBoolean("enabled", true).apply();
                if (am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_LOCKED) activity.startLockTask();
                return am.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_LOCKED ? "locked" : "error";
            } else {
                if (am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE) activity.stopLockTask();
                // As device owner, the allowlist is emptied on unlock; the next apply(true) fills
                // it again before checking permission.
                if (dpm.isDeviceOwnerApp(pkg)) dpm.setLockTaskPackages(admin, new String[0]);
                activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE).edit().putBoolean("enabled", false).apply();
                return am.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_NONE ? "off" : "error";
            }
        } catch (Exception e) {
            return "error";
        }
    }

    @PluginMethod
    public void setPolicy(PluginCall call) {
        Boolean enabled = call.getBoolean("enabled");
        // A missing value comes back as null and is rejected before any UI-thread work.
        if (enabled == null) { call.reject("enabled must be a boolean"); return; }
        getActivity().runOnUiThread(() -> {
            JSObject result = new JSObject();
            result.put("status", apply(getActivity(), enabled));
            call.resolve(result);
        });
    }
}
