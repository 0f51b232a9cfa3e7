/*
 * Lets the web layer read and change tablet settings (screen brightness, media volume,
 * orientation, keep-screen-on and torch), but only where an admin allow flag stored in private
 * shared preferences permits it. configure writes those allow flags and reverts any setting whose
 * flag is now off. set checks the flag before any permission prompt and again on the UI thread,
 * applies the change and answers with a fresh state snapshot. Brightness, orientation and
 * keep-awake values are saved so load can reapply them at startup, while torchOn follows a camera
 * torch callback. getState and readBluetooth return the same snapshot, which also covers battery,
 * network, Bluetooth, storage and app version.
 */
package com.landatec.student;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;
import android.view.WindowManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(name = "StudentDeviceSettings", permissions = {
    @Permission(alias = "camera", strings = { android.Manifest.permission.CAMERA }),
    @Permission(alias = "bluetooth", strings = { android.Manifest.permission.BLUETOOTH_CONNECT })
})
public class StudentDeviceSettingsPlugin extends Plugin {
  // configure writes an allow flag only for these names, so any other setting name never gets a
  // stored flag and allowed() reports it as disabled.
  private static final String[] CONTROLS = { "brightness", "volume", "orientation", "keep_awake", "torch" };
  // Last known torch state, written by torch() and by the torch callback, so changes made outside
  // this plugin are also seen.
  private boolean torchOn = false;
  private CameraManager.TorchCallback torchCallback;

  private SharedPreferences prefs() {
    return getContext().getSharedPreferences("student_device_settings", Context.MODE_PRIVATE);
  }

  private boolean allowed(String control) {
    // Flags default to false, so every control stays disabled until configure has stored true for
    // it.
    return prefs().getBoolean("allow_" + control, false);
  }

  private AudioManager audio() {
    return (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
  }

  private CameraManager camera() {
    return (CameraManager) getContext().getSystemService(Context.CAMERA_SERVICE);
  }

  // Sets the brightness override for this activity's window only, on a 0–1 scale; a negative value
  // such as -1f drops the override and returns to system brightness.
  private void brightness(float value) {
    WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
    params.screenBrightness = value;
    getActivity().getWindow().setAttributes(params);
  }

  private void awake(boolean enabled) {
    if (enabled) getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    else getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  private void orientation(String value) {
    // Any value other than "portrait" or "landscape", including "auto" or null, selects full
    // sensor rotation.
    getActivity().setRequestedOrientation("portrait".equals(value)
      ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
      : "landscape".equals(value)
        ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        : ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
  }

  // Switches the torch of the first camera that reports a flash and records the result; camera
  // access errors propagate to the caller, and a tablet with no flash camera gets an
  // IllegalStateException.
  private void torch(boolean enabled) throws Exception {
    for (String id : camera().getCameraIdList()) {
      CameraCharacteristics info = camera().getCameraCharacteristics(id);
      if (Boolean.TRUE.equals(info.get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
        camera().setTorchMode(id, enabled);
        torchOn = enabled;
        return;
      }
    }
    throw new IllegalStateException("This tablet has no torch");
  }

  @Override
  public void load() {
    // Reapplies saved values on the UI thread because window and activity changes must run there;
    // a brightness never saved reads as -1, meaning system brightness. Volume and torch are not
    // saved, so they are not reapplied.
    getActivity().runOnUiThread(() -> {
      if (allowed("brightness")) brightness(prefs().getFloat("brightness", -1f));
      if (allowed("orientation")) orientation(prefs().getString("orientation", "auto"));
      if (allowed("keep_awake")) awake(prefs().getBoolean("keep_awake", false));
    });
    // A torch that becomes unavailable, for example because another app opened the camera, is
    // recorded as off.
    torchCallback = new CameraManager.TorchCallback() {
      @Override public void onTorchModeChanged(String id, boolean enabled) { torchOn = enabled; }
      @Override public void onTorchModeUnavailable(String id) { torchOn = false; }
    };
    try {
      // A failed registration is swallowed so the plugin still loads; torchOn then changes only
      // through torch().
      camera().registerTorchCallback(torchCallback, new Handler(Looper.getMainLooper()));
    } catch (Exception ignored) {}
  }

  @Override
  protected void handleOnDestroy() {
    // Errors are ignored so teardown always continues.
    try { camera().unregisterTorchCallback(torchCallback); } catch (Exception ignored) {}
  }

  @PluginMethod
  public void configure(PluginCall call) {
    // Expects an object mapping control names to booleans; a missing key counts as false, so
    // leaving a control out disables it.
    JSObject permissions = call.getObject("permissions");
    if (permissions == null) {
      call.reject("Permissions are required");
      return;
    }
    getActivity().runOnUiThread(() -> {
      // Computed before the new flags are written, because only a control that was allowed and is
      // now off has its saved value cleared. Example: brightness was allowed and
      // {brightness:false} arrives, so the window goes back to system brightness and the stored
      // value is removed.
      boolean clearBrightness = allowed("brightness") && !permissions.optBoolean("brightness", false);
      boolean clearOrientation = allowed("orientation") && !permissions.optBoolean("orientation", false);
      SharedPreferences.Editor editor = prefs().edit();
      for (String control : CONTROLS) editor.putBoolean("allow_" + control, permissions.optBoolean(control, false));
      editor.apply();
      if (clearBrightness) {
        brightness(-1f);
        prefs().edit().remove("brightness").apply();
      }
      if (clearOrientation) {
        // Resets to UNSPECIFIED rather than full sensor; with the saved value removed and the flag
        // off, load will not reapply an orientation.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        prefs().edit().remove("orientation").apply();
      }
      // Keep-awake and torch are checked against the new flag alone, so they are switched off
      // whenever they are disallowed, whatever the earlier flag was.
      if (!allowed("keep_awake")) {
        awake(false);
        prefs().edit().putBoolean("keep_awake", false).apply();
      }
      if (!allowed("torch") && torchOn) {
        // Torch errors are ignored so configure still resolves.
        try { torch(false); } catch (Exception ignored) {}
      }
      call.resolve();
    });
  }

  @PluginMethod
  public void getState(PluginCall call) {
    // state() reads window attributes, so it runs on the UI thread; any exception becomes a
    // rejection.
    getActivity().runOnUiThread(() -> {
      try {
        call.resolve(state());
      } catch (Exception error) {
        call.reject("Could not read device settings", error);
      }
    });
  }

  private JSObject state() {
    JSObject value = new JSObject();
    float brightness = getActivity().getWindow().getAttributes().screenBrightness;
    // Falls back to the system setting (0–255, default 128) when the window has no override.
    // Example: system value 204 gives 0.8 and is reported as 80.
    if (brightness < 0) brightness = Settings.System.getInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128) / 255f;
    value.put("brightness", Math.round(brightness * 100));
    // Clamped to at least 1 to avoid dividing by zero. Example: step 7 of 15 gives 46.67, reported
    // as 47.
    int max = Math.max(1, audio().getStreamMaxVolume(AudioManager.STREAM_MUSIC));
    value.put("volume", Math.round(audio().getStreamVolume(AudioManager.STREAM_MUSIC) * 100f / max));
    // Orientation and keep-awake are reported from saved preferences, not read back from the
    // activity.
    value.put("orientation", prefs().getString("orientation", "auto"));
    value.put("keep_awake", prefs().getBoolean("keep_awake", false));
    // Uses the system flash feature flag, not the per-camera check that torch() performs.
    boolean hasTorch = getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    value.put("torch_available", hasTorch);
    value.put("torch", torchOn);
    // Passing a null receiver returns the last sticky battery broadcast without registering
    // anything. Example: level 45 with scale 50 gives 90. If no intent comes back, the battery and
    // charging keys are left out.
    Intent battery = getContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    if (battery != null) {
      int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
      int scale = Math.max(1, battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100));
      value.put("battery", Math.round(level * 100f / scale));
      value.put("charging", battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0);
    }
    ConnectivityManager connectivity = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    // With no active network, capabilities can be null, and then internet and wifi_connected both
    // report false.
    NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
    value.put("internet", capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));
    WifiManager wifi = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    // wifi means the radio is on; wifi_connected means the active network actually uses Wi‑Fi.
    value.put("wifi", wifi != null && wifi.isWifiEnabled());
    value.put("wifi_connected", capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI));
    // Reports "unavailable" when there is no manager or adapter. A SecurityException reports
    // "permission_required", which readBluetooth can avoid by asking for the bluetooth permission
    // first.
    String bluetooth = "unavailable";
    try {
      BluetoothManager manager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
      if (manager != null && manager.getAdapter() != null) bluetooth = manager.getAdapter().isEnabled() ? "on" : "off";
    } catch (SecurityException error) {
      bluetooth = "permission_required";
    }
    value.put("bluetooth", bluetooth);
    // Free and total bytes on the filesystem that holds the app's files directory.
    StatFs storage = new StatFs(getContext().getFilesDir().getAbsolutePath());
    value.put("storage_free", storage.getAvailableBytes());
    value.put("storage_total", storage.getTotalBytes());
    try {
      PackageInfo pkg = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
      value.put("version", pkg.versionName);
    } catch (Exception ignored) {}
    return value;
  }

  @PluginMethod
  public void readBluetooth(PluginCall call) {
    // The permission is only requested on Android 12 (S) and later. The callback calls getState
    // whether or not it was granted, so a denial still resolves, possibly with
    // "permission_required".
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && getPermissionState("bluetooth") != PermissionState.GRANTED) {
      requestPermissionForAlias("bluetooth", call, "bluetoothPermission");
      return;
    }
    getState(call);
  }

  @PermissionCallback
  private void bluetoothPermission(PluginCall call) { getState(call); }

  @PluginMethod
  public void set(PluginCall call) {
    // An empty or missing name fails the allow check below.
    String control = call.getString("setting", "");
    if (!allowed(control)) {
      call.reject("This setting is disabled by your admin");
      return;
    }
    // Camera permission is only needed for the torch; torchPermission re-enters set, which repeats
    // every check.
    if ("torch".equals(control) && getPermissionState("camera") != PermissionState.GRANTED) {
      requestPermissionForAlias("camera", call, "torchPermission");
      return;
    }
    getActivity().runOnUiThread(() -> {
      try {
        // Checked again because the flags may have changed through configure, or during a
        // permission prompt, before this runnable runs.
        if (!allowed(control)) throw new IllegalStateException("This setting is disabled by your admin");
        switch (control) {
          case "brightness": {
            Integer value = call.getInt("value");
            // Example: 55 is applied and saved as 0.55. The 10 floor means the saved override is
            // never below 0.1.
            if (value == null || value < 10 || value > 100) throw new IllegalArgumentException("Brightness must be 10–100");
            brightness(value / 100f);
            prefs().edit().putFloat(control, value / 100f).apply();
            break;
          }
          case "volume": {
            Integer value = call.getInt("value");
            if (value == null || value < 0 || value > 100) throw new IllegalArgumentException("Volume must be 0–100");
            int max = audio().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Maps the percentage to stream steps. Example: 50 with a max of 15 gives 7.5, which
            // rounds to 8. Flag 0 shows no volume UI, and nothing is saved.
            audio().setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(value * max / 100f), 0);
            break;
          }
          case "orientation": {
            String value = call.getString("value");
            if (!"auto".equals(value) && !"portrait".equals(value) && !"landscape".equals(value)) throw new IllegalArgumentException("Choose a valid orientation");
            orientation(value);
            prefs().edit().putString(control, value).apply();
            break;
          }
          case "keep_awake": {
            Boolean value = call.getBoolean("value");
            if (value == null) throw new IllegalArgumentException("Choose on or off");
            awake(value);
            prefs().edit().putBoolean(control, value).apply();
            break;
          }
          case "torch": {
            Boolean value = call.getBoolean("value");
            if (value == null) throw new IllegalArgumentException("Choose on or off");
            // The torch state is not saved; the snapshot reads it back from torchOn.
            torch(value);
            break;
          }
          default:
            throw new IllegalArgumentException("Unknown setting");
        }
        // Resolves with a full snapshot so the caller sees the values now in effect.
        call.resolve(state());
      } catch (Exception error) {
        call.reject(error.getMessage(), error);
      }
    });
  }

  @PermissionCallback
  private void torchPermission(PluginCall call) {
    // On a grant, set runs again from the top, including the allow check.
    if (getPermissionState("camera") == PermissionState.GRANTED) set(call);
    else call.reject("Camera permission is needed for the torch");
  }
}
