/*
 * Covers two plugins: SchoolKiosk.setPolicy, which pins the app in lock task mode only when it is
 * device owner and saves the choice in KioskPlugin.PREFS, and ReaderOrientation, which sets a
 * sensor orientation and later restores what the activity had before. Kiosk state shows in three
 * places that the tests expect to agree: the lock task packages held by DevicePolicyManager, the
 * saved enabled flag and the activity's lock task state.
 */
package com.landatec.student;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KioskAndOrientationTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Admin component whose device-owner status decides whether setPolicy can lock.
     */
    private final ComponentName admin = new ComponentName(context, KioskAdminReceiver.class);
    private final DevicePolicyManager dpm = context.getSystemService(DevicePolicyManager.class);
    private final SharedPreferences prefs = context.getSharedPreferences(KioskPlugin.PREFS, Context.MODE_PRIVATE);

    @Test
    public void kioskLocksAsDeviceOwnerAndUnlocks() throws Exception {
        shadowOf(dpm).setDeviceOwner(admin);
        WebApp app = new WebApp();
        assertEquals("locked", app.call("SchoolKiosk", "setPolicy", "{\"enabled\":true}").data.getString("status"));
        // Locking lists only this app's package for lock task and saves enabled as true.
        assertArrayEquals(new String[] { context.getPackageName() }, dpm.getLockTaskPackages(admin));
        assertTrue(prefs.getBoolean("enabled", false));
        assertTrue(shadowOf(app.activity).isLockTask());

        // Unlocking empties the package list, saves false and leaves lock task.
        assertEquals("off", app.call("SchoolKiosk", "setPolicy", "{\"enabled\":false}").data.getString("status"));
        assertEquals(0, dpm.getLockTaskPackages(admin).length);
        assertFalse(prefs.getBoolean("enabled", true));
        assertFalse(shadowOf(app.activity).isLockTask());
    }

    @Test
    public void kioskNeedsDeviceOwnerAndABoolean() throws Exception {
        WebApp app = new WebApp();
        // Without device owner the call resolves with setup_required and saves nothing, while a
        // non-boolean enabled is rejected outright.
        assertEquals("setup_required", app.call("SchoolKiosk", "setPolicy", "{\"enabled\":true}").data.getString("status"));
        assertFalse(prefs.contains("enabled"));
        assertEquals("enabled must be a boolean", app.call("SchoolKiosk", "setPolicy", "{\"enabled\":\"yes\"}").error);
    }

    @Test
    public void savedFlagLocksAgainOnResume() {
        shadowOf(dpm).setDeviceOwner(admin);
        // The flag is saved before start; idling lets the start-up lifecycle run so the activity
        // enters lock task again.
        prefs.edit().putBoolean("enabled", true).apply();
        WebApp app = new WebApp();
        WebApp.idle();
        assertTrue(shadowOf(app.activity).isLockTask());
    }

    @Test
    public void orientationSetsEachModeAndRestoresTheOriginal() throws Exception {
        WebApp app = new WebApp();
        // The orientation held before any plugin call is the one restore must bring back.
        app.activity.setRequestedOrientation(SCREEN_ORIENTATION_PORTRAIT);
        app.call("ReaderOrientation", "set", "{\"orientation\":\"portrait\"}");
        // portrait and landscape map to the sensor variants, so the screen can still flip within
        // that axis; no orientation at all means full sensor.
        assertEquals(SCREEN_ORIENTATION_SENSOR_PORTRAIT, app.activity.getRequestedOrientation());
        app.call("ReaderOrientation", "set", "{\"orientation\":\"landscape\"}");
        assertEquals(SCREEN_ORIENTATION_SENSOR_LANDSCAPE, app.activity.getRequestedOrientation());
        app.call("ReaderOrientation", "set", "{}");
        assertEquals(SCREEN_ORIENTATION_FULL_SENSOR, app.activity.getRequestedOrientation());
        // restore returns to PORTRAIT, the value held before the first set, not the one before the
        // latest set.
        assertNull(app.call("ReaderOrientation", "restore", "{}").error);
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, app.activity.getRequestedOrientation());
    }

    @Test
    public void orientationRejectsUnknownAndRestoresNothingWithoutSet() throws Exception {
        WebApp app = new WebApp();
        app.activity.setRequestedOrientation(SCREEN_ORIENTATION_PORTRAIT);
        // A rejected set records nothing, so restore succeeds and leaves the orientation alone.
        assertEquals("Unknown screen orientation", app.call("ReaderOrientation", "set", "{\"orientation\":\"sideways\"}").error);
        assertNull(app.call("ReaderOrientation", "restore", "{}").error);
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, app.activity.getRequestedOrientation());
    }
}
