/*
 * Exercises the StudentDeviceSettings plugin: configure stores admin allow flags, set changes one
 * allowed control on the window, audio stream, orientation or camera torch, and getState and
 * readBluetooth report device status. Flags and chosen values share the student_device_settings
 * preferences as allow_<control> keys plus stored values, and a new WebApp applies a stored value
 * at start only while its flag is on. A set is refused until configure has allowed that control,
 * and revoking a control through configure also undoes what it changed.
 */
package com.landatec.student;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.BatteryManager;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {
    /**
     * Allows all five controls; most tests configure with this before calling set.
     */
    private static final String ALL = "{\"permissions\":{\"brightness\":true,\"volume\":true,\"orientation\":true,\"keep_awake\":true,\"torch\":true}}";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the plugin writes, read directly to check stored flags and values.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("student_device_settings", Context.MODE_PRIVATE);
    private final CameraManager camera = context.getSystemService(CameraManager.class);

    /**
     * Builds the options with JSObject so numbers, strings and booleans keep their JSON types.
     */
    private WebApp.Answer set(WebApp app, String setting, Object value) throws Exception {
        return app.call("StudentDeviceSettings", "set", new JSObject().put("setting", setting).put("value", value).toString());
    }

    private int flags(WebApp app) {
        return app.activity.getWindow().getAttributes().flags;
    }

    /**
     * FLASH_INFO_AVAILABLE decides whether this camera can serve as the torch.
     */
    private void addCamera(String id, boolean flash) {
        CameraCharacteristics info = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(info).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        shadowOf(camera).addCamera(id, info);
    }

    @Test
    public void configureStoresAllowFlagsAndRevokes() throws Exception {
        WebApp app = new WebApp();
        // configure without a permissions object is rejected.
        assertEquals("Permissions are required", app.call("StudentDeviceSettings", "configure", "{}").error);
        app.call("StudentDeviceSettings", "configure", ALL);
        set(app, "brightness", 40);
        set(app, "orientation", "landscape");
        set(app, "keep_awake", true);
        // Reconfiguring with only volume allowed revokes the other four controls.
        assertNull(app.call("StudentDeviceSettings", "configure", "{\"permissions\":{\"volume\":true}}").error);
        assertTrue(prefs.getBoolean("allow_volume", false));
        for (String control : new String[] { "brightness", "orientation", "keep_awake", "torch" }) {
            // The default of true would hide a missing key, so reading false proves each flag was
            // written as false.
            assertFalse(prefs.getBoolean("allow_" + control, true));
        }
        // Brightness -1 hands control back to the system; the stored values go too, along with the
        // orientation lock and the keep-awake flag.
        assertEquals(-1f, app.activity.getWindow().getAttributes().screenBrightness, 0);
        assertFalse(prefs.contains("brightness"));
        assertEquals(SCREEN_ORIENTATION_UNSPECIFIED, app.activity.getRequestedOrientation());
        assertFalse(prefs.contains("orientation"));
        assertEquals(0, flags(app) & FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void getStateReadsTheDevice() throws Exception {
        // Sticky battery broadcast read by getState: level 45 of scale 50 gives 45 × 100 / 50 = 90
        // percent, and AC plugged counts as charging.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50)
            .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        WebApp app = new WebApp();
        JSObject state = app.call("StudentDeviceSettings", "getState", "{}").data;
        assertEquals(90, state.getInt("battery"));
        assertTrue(state.getBoolean("charging"));
        assertEquals("1.0.0", state.getString("version"));
        // With no orientation stored the state reads auto.
        assertEquals("auto", state.getString("orientation"));
        // These values depend on the shadowed device, so only their presence is checked.
        for (String key : new String[] { "brightness", "volume", "keep_awake", "torch_available", "torch", "internet",
                "wifi", "wifi_connected", "bluetooth", "storage_free", "storage_total" }) {
            assertTrue(key, state.has(key));
        }
    }

    @Test
    public void readBluetoothAsksForPermissionThenResolves() throws Exception {
        WebApp app = new WebApp();
        WebApp.Answer answer = app.call("StudentDeviceSettings", "readBluetooth", "{}");
        assertNull(answer.data);
        // Even with the prompt refused the call resolves, still carrying a bluetooth entry.
        app.answerPrompt(false);
        assertTrue(answer.data.has("bluetooth"));
    }

    @Test
    public void setChangesEachControl() throws Exception {
        WebApp app = new WebApp();
        app.call("StudentDeviceSettings", "configure", ALL);
        AudioManager audio = context.getSystemService(AudioManager.class);
        // A maximum of 15 makes the conversion visible: 50 percent is 7.5 steps, which comes out
        // as 8.
        shadowOf(audio).setStreamMaxVolume(15);
        // Brightness 40 percent becomes window brightness 0.4 and is stored as that fraction.
        assertEquals(40, set(app, "brightness", 40).data.getInt("brightness"));
        assertEquals(0.4f, app.activity.getWindow().getAttributes().screenBrightness, 0.001);
        assertEquals(0.4f, prefs.getFloat("brightness", 0), 0.001);
        set(app, "volume", 50);
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        set(app, "orientation", "landscape");
        assertEquals(SCREEN_ORIENTATION_SENSOR_LANDSCAPE, app.activity.getRequestedOrientation());
        assertEquals("landscape", prefs.getString("orientation", null));
        set(app, "keep_awake", true);
        assertEquals(FLAG_KEEP_SCREEN_ON, flags(app) & FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void setRejectsDisallowedAndInvalidValues() throws Exception {
        WebApp app = new WebApp();
        // Checked before configure: with no allow flag a set is refused whatever its value.
        assertEquals("This setting is disabled by your admin", set(app, "brightness", 40).error);
        app.call("StudentDeviceSettings", "configure", ALL);
        // Accepted ranges are brightness 10 to 100, volume 0 to 100 and orientation from a fixed
        // set of names.
        assertEquals("Brightness must be 10–100", set(app, "brightness", 5).error);
        assertEquals("Volume must be 0–100", set(app, "volume", 101).error);
        assertEquals("Choose a valid orientation", set(app, "orientation", "upside").error);
    }

    @Test
    public void torchAsksForTheCameraThenSwitchesTheFlash() throws Exception {
        // Camera 0 has no flash and camera 1 does, so the torch has to use camera 1.
        addCamera("0", false);
        addCamera("1", true);
        WebApp app = new WebApp();
        // A disallowed torch is refused before any camera permission is requested.
        assertEquals("This setting is disabled by your admin", set(app, "torch", true).error);
        assertNull(shadowOf(app.activity).getLastRequestedPermission());
        app.call("StudentDeviceSettings", "configure", ALL);
        WebApp.Answer refused = set(app, "torch", true);
        app.answerPrompt(false);
        assertEquals("Camera permission is needed for the torch", refused.error);
        // With the camera granted, the flash of camera 1 turns on and the resolve reports torch
        // true.
        WebApp.Answer answer = set(app, "torch", true);
        app.answerPrompt(true);
        assertNull(answer.error);
        assertTrue(answer.data.getBoolean("torch"));
        assertTrue(shadowOf(camera).getTorchMode("1"));
        // An empty permissions object revokes everything, which also switches the torch off.
        app.call("StudentDeviceSettings", "configure", "{\"permissions\":{}}");
        assertFalse(shadowOf(camera).getTorchMode("1"));
    }

    @Test
    public void torchNeedsAFlashCamera() throws Exception {
        addCamera("0", false);
        WebApp app = new WebApp();
        // The camera is granted up front so the failure comes from the missing flash, not from a
        // prompt.
        app.grant(Manifest.permission.CAMERA);
        app.call("StudentDeviceSettings", "configure", ALL);
        assertEquals("This tablet has no torch", set(app, "torch", true).error);
    }

    @Test
    public void storedValuesApplyAtStartWhileAllowed() {
        // Written before the app starts: brightness and orientation are allowed and get applied,
        // while keep_awake is stored true with its flag false, so the screen-on flag stays clear.
        prefs.edit().putBoolean("allow_brightness", true).putFloat("brightness", 0.3f)
            .putBoolean("allow_orientation", true).putString("orientation", "landscape")
            .putBoolean("allow_keep_awake", false).putBoolean("keep_awake", true).apply();
        WebApp app = new WebApp();
        assertEquals(0.3f, app.activity.getWindow().getAttributes().screenBrightness, 0.001);
        assertEquals(SCREEN_ORIENTATION_SENSOR_LANDSCAPE, app.activity.getRequestedOrientation());
        assertEquals(0, flags(app) & FLAG_KEEP_SCREEN_ON);
    }
}
