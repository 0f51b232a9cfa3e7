/*
 * Lets the web layer fix the screen to portrait or landscape or let it follow the sensor, and
 * later return to the orientation that was in force before the first change. set and restore share
 * previousOrientation, which holds that saved value between the two calls.
 */
package com.landatec.student;

import android.content.pm.ActivityInfo;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ReaderOrientation")
public class ReaderOrientationPlugin extends Plugin {
    private Integer previousOrientation = null;

    @PluginMethod
    public void set(PluginCall call) {
        // A missing orientation defaults to auto, and any other string is rejected.
        String mode = call.getString("orientation", "auto");
        final int orientation;
        switch (mode) {
            case "portrait":
                orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
                break;
            case "landscape":
                orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                break;
            case "auto":
                orientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
                break;
            default:
                call.reject("Unknown screen orientation");
                return;
        }

        getActivity().runOnUiThread(() -> {
            try {
                // Only the first set since the last restore saves the old value, so set portrait,
                // then set landscape, then restore returns to the starting orientation.
                if (previousOrientation == null) previousOrientation = getActivity().getRequestedOrientation();
                getActivity().setRequestedOrientation(orientation);
                call.resolve();
            } catch (Exception error) {
                call.reject("Could not change orientation", error);
            }
        });
    }

    @PluginMethod
    public void restore(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // Calling restore without an earlier set resolves without changing the orientation.
            if (previousOrientation != null) {
                getActivity().setRequestedOrientation(previousOrientation);
                previousOrientation = null;
            }
            call.resolve();
        });
    }
}
