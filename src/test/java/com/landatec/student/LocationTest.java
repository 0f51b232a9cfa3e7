/*
 * Tests StudentLocation.getPosition against a shadowed LocationManager: the call needs a location
 * permission and an enabled provider, resolves at once from a cached fix under a minute old, and
 * otherwise listens for a live fix for up to 25 seconds. Only one request may be pending; cancel,
 * an activity pause or destroy, and the timeout each reject it, and the tests expect the listeners
 * gone after resolving and after the timeout. Coarse permission alone limits listening to the
 * network provider, while fine adds GPS.
 */
package com.landatec.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private final ShadowLocationManager locations = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
    private final WebApp app = new WebApp();

    /**
     * Fixed position 52.5, 13.4 with 20 m accuracy, timestamped ageMillis in the past so a cached
     * fix can sit on either side of the one-minute limit.
     */
    private static Location fix(String provider, long ageMillis) {
        Location location = new Location(provider);
        location.setLatitude(52.5);
        location.setLongitude(13.4);
        location.setAccuracy(20f);
        location.setTime(System.currentTimeMillis() - ageMillis);
        return location;
    }

    private WebApp.Answer getPosition(String options) throws Exception {
        return app.call("StudentLocation", "getPosition", options);
    }

    /**
     * Both providers on; without this getPosition fails on disabled Location services.
     */
    private void providersOn() {
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @Test
    public void getPositionResolvesWithTheFirstLiveFix() throws Exception {
        app.grant(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        providersOn();
        WebApp.Answer answer = getPosition("{}");
        // Fine permission is granted, so a GPS listener is registered while the call waits.
        assertEquals(1, locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        // A second request while one is pending is rejected, and the first stays pending.
        assertEquals("A location request is already in progress.", getPosition("{}").error);
        Location live = fix(LocationManager.NETWORK_PROVIDER, 0);
        locations.simulateLocation(live);
        WebApp.idle();
        assertEquals(52.5, answer.data.getDouble("latitude"), 0);
        assertEquals(13.4, answer.data.getDouble("longitude"), 0);
        assertEquals(20.0, answer.data.getDouble("accuracy"), 0);
        // captured_at is the fix's own time, not the moment of resolving.
        assertEquals(live.getTime(), answer.data.getLong("captured_at"));
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void permissionIsOffOrAskedFor() throws Exception {
        // Without permission and without requestPermission the call fails at once instead of
        // prompting.
        assertEquals("Location permission is off. Open location sharing to allow it.", getPosition("{}").error);
        WebApp.Answer refused = getPosition("{\"requestPermission\":true}");
        app.answerPrompt(false);
        assertEquals("Location permission was not allowed. Sharing has not started.", refused.error);
        providersOn();
        WebApp.Answer answer = getPosition("{\"requestPermission\":true}");
        app.answerPrompt(true);
        assertEquals(1, locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        assertNull(answer.error);
    }

    @Test
    public void cachedFixOfAMinuteResolvesAtOnceAndGpsNeedsFine() throws Exception {
        app.grant(Manifest.permission.ACCESS_COARSE_LOCATION);
        providersOn();
        // A 61 s old cached fix is past the one-minute limit, so the call keeps listening, on the
        // network provider only because just coarse is granted.
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 61_000));
        getPosition("{}");
        assertEquals(1, locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
        assertTrue(locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        // Cancelling clears the pending call so the next getPosition is not refused as a
        // duplicate.
        app.call("StudentLocation", "cancel", "{}");
        // A 30 s old fix is fresh enough and resolves within the call itself.
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 30_000));
        assertEquals(52.5, getPosition("{}").data.getDouble("latitude"), 0);
    }

    @Test
    public void failsWithoutProvidersOrAFixIn25Seconds() throws Exception {
        app.grant(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals("Turn on device Location services, then try again.", getPosition("{}").error);
        providersOn();
        WebApp.Answer answer = getPosition("{}");
        // The timeout fires at 25 s: still pending after 24, then rejected with its listeners
        // removed one second later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(24));
        assertNull(answer.error);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Could not get a location. Try again near a window or outdoors.", answer.error);
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void cancelPauseAndDestroyRejectThePendingCall() throws Exception {
        app.grant(Manifest.permission.ACCESS_COARSE_LOCATION);
        providersOn();
        // Cancel with nothing pending still resolves without error.
        assertNull(app.call("StudentLocation", "cancel", "{}").error);
        WebApp.Answer cancelled = getPosition("{}");
        assertNull(app.call("StudentLocation", "cancel", "{}").error);
        assertEquals("Location collection paused.", cancelled.error);

        WebApp.Answer paused = getPosition("{}");
        // Pause rejects the pending call, and while paused a new request fails as well.
        app.controller.pause();
        WebApp.idle();
        assertEquals("Location sharing pauses when the app is not visible.", paused.error);
        assertNotNull(getPosition("{}").error);
        app.controller.resume();
        WebApp.Answer destroyed = getPosition("{}");
        assertNull(destroyed.error);
        // Destroyed before a pause could reject it.
        app.controller.destroy();
        WebApp.idle();
        assertEquals("Location collection stopped.", destroyed.error);
    }
}
