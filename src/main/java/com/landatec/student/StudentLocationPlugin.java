/*
 * Returns a single location fix per request, and only while the app is in the foreground.
 * getPosition checks coarse permission, optionally requesting it, and locate then runs on the UI
 * thread. It answers at once from a recent cached fix, or starts updates on the network and GPS
 * providers with a 25-second timeout. pending, listener and timeout hold the one request in
 * flight. finish and fail both take pending and end the request through clear, so at most one of
 * them answers the call. Pause, destroy and cancel each fail any request in flight.
 */
package com.landatec.student;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(name = "StudentLocation", permissions = {
  @Permission(alias = "location", strings = { android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION })
})
public class StudentLocationPlugin extends Plugin {
  private final Handler handler = new Handler(Looper.getMainLooper());
  // Non-null while a request is active; a second request is rejected, not queued.
  private PluginCall pending;
  private LocationListener listener;
  private Runnable timeout;
  // Starts true, is set false on pause and true on resume; locate refuses to start while it is
  // false.
  private boolean foreground = true;

  private LocationManager manager() {
    return (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
  }

  private boolean granted(String permission) {
    return ContextCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED;
  }

  @PluginMethod
  public void getPosition(PluginCall call) {
    if (!granted(android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
      // Permission is only requested when the caller passes requestPermission true; otherwise the
      // call is rejected at once.
      if (Boolean.TRUE.equals(call.getBoolean("requestPermission", false))) requestPermissionForAlias("location", call, "permissionResult");
      else call.reject("Location permission is off. Open location sharing to allow it.");
      return;
    }
    getActivity().runOnUiThread(() -> locate(call));
  }

  @PermissionCallback
  private void permissionResult(PluginCall call) {
    if (!granted(android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
      call.reject("Location permission was not allowed. Sharing has not started.");
      return;
    }
    getActivity().runOnUiThread(() -> locate(call));
  }

  private void locate(PluginCall call) {
    if (!foreground) {
      call.reject("Open Scholar Leaf to share your location.");
      return;
    }
    if (pending != null) {
      call.reject("A location request is already in progress.");
      return;
    }
    pending = call;
    listener = new LocationListener() {
      @Override public void onLocationChanged(Location location) { finish(location); }
      @Override public void onProviderEnabled(String provider) {}
      @Override public void onProviderDisabled(String provider) {}
      @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
    };
    try {
      boolean requested = false;
      for (String provider : new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER }) {
        // The network provider is always tried; GPS is tried only with fine permission. Disabled
        // providers are skipped.
        if (!LocationManager.GPS_PROVIDER.equals(provider) || granted(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
          if (!manager().isProviderEnabled(provider)) continue;
          Location last = manager().getLastKnownLocation(provider);
          // A cached fix is used only if it has accuracy and is 0–60 s old. Example: a fix from 30
          // s ago resolves at once and starts no updates.
          if (last != null && last.hasAccuracy() && System.currentTimeMillis() - last.getTime() >= 0 && System.currentTimeMillis() - last.getTime() <= 60000) {
            finish(last);
            return;
          }
          // Zero minimum time and distance, so the first acceptable update ends the request.
          manager().requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper());
          requested = true;
        }
      }
      // No usable provider was found, so the request ends without waiting.
      if (!requested) {
        fail("Turn on device Location services, then try again.");
        return;
      }
      // Runs on the main handler; if no acceptable fix arrives within 25 s, the request is
      // rejected.
      timeout = () -> fail("Could not get a location. Try again near a window or outdoors.");
      handler.postDelayed(timeout, 25000);
    } catch (SecurityException error) {
      fail("Location permission is off. Allow it in device settings.");
    } catch (Exception error) {
      fail("Location is unavailable on this device.");
    }
  }

  private void finish(Location location) {
    // Fixes without accuracy, older than 5 minutes or more than 1 minute in the future are
    // ignored, and the request waits for a later update or the timeout.
    if (pending == null || !location.hasAccuracy()) return;
    long age = System.currentTimeMillis() - location.getTime();
    if (age < -60000 || age > 300000) return;
    // The call is captured before clear() sets pending to null.
    PluginCall call = pending;
    clear();
    JSObject value = new JSObject();
    value.put("latitude", location.getLatitude());
    value.put("longitude", location.getLongitude());
    value.put("accuracy", location.getAccuracy());
    value.put("captured_at", location.getTime());
    call.resolve(value);
  }

  private void clear() {
    // Safe to call repeatedly, because each part is checked for null before it is released.
    if (timeout != null) handler.removeCallbacks(timeout);
    if (listener != null) {
      try { manager().removeUpdates(listener); } catch (Exception ignored) {}
    }
    pending = null; listener = null; timeout = null;
  }

  private void fail(String message) {
    PluginCall call = pending;
    clear();
    if (call != null) call.reject(message);
  }

  @PluginMethod
  public void cancel(PluginCall call) {
    // Rejects any request in flight, then always resolves the cancel call itself.
    getActivity().runOnUiThread(() -> { fail("Location collection paused."); call.resolve(); });
  }

  @Override protected void handleOnResume() { super.handleOnResume(); foreground = true; }
  @Override protected void handleOnPause() {
    foreground = false; super.handleOnPause();
    // Posted to the main handler so it runs on the same thread as locate and the listener.
    handler.post(() -> fail("Location sharing pauses when the app is not visible."));
  }
  @Override protected void handleOnDestroy() {
    handler.post(() -> fail("Location collection stopped.")); super.handleOnDestroy();
  }
}
