/*
 * Exposes Wi-Fi, Bluetooth, location and mobile-data controls to a Capacitor web layer as the
 * plugin "StudentConnections". A broadcast receiver registered in load records Bluetooth devices
 * from incoming broadcasts and updates a status message. It then pushes a fresh snapshot to
 * JavaScript listeners as a "changed" event. Most plugin methods do their work on the UI thread
 * and resolve with that same snapshot, so the web side receives the whole state after each action.
 * The discovered map and message field are shared between the receiver and the methods, so
 * pairBluetooth can only find devices that a scan or a broadcast has already added. Joining
 * networks and switching radios require the app to be device owner, while openSystem refuses to
 * run during lock task mode.
 */
package com.landatec.student;

import android.Manifest;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The location alias unlocks Wi-Fi scan results and, below Android 12, Bluetooth discovery; the
 * nearby alias is only consulted on Android 12 (S) and later, as nearbyGranted and scanBluetooth
 * show.
 */
@CapacitorPlugin(
    name = "StudentConnections",
    permissions = {
        @Permission(alias = "location", strings = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        }),
        @Permission(alias = "nearby", strings = {
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT
        })
    }
)
public class StudentConnectionsPlugin extends Plugin {
    // Keyed by hardware address, so repeated broadcasts for one device replace its entry instead
    // of duplicating it; insertion order gives the device list its discovery order. scanBluetooth
    // clears it at the start of each search.
    private final Map<String, BluetoothDevice> discovered = new LinkedHashMap<>();
    // Kept so handleOnDestroy can unregister the same instance that load registered.
    private BroadcastReceiver receiver;
    // Last status text, written by the receiver and by each action and copied into every snapshot;
    // it starts empty, so the first snapshot has no message.
    private String message = "";

    private WifiManager wifi() {
        return (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    // Returns null when the device has no Bluetooth service, and every caller checks for that
    // before using the adapter.
    private BluetoothAdapter bluetooth() {
        BluetoothManager manager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    // True only when this package is the device owner; connectWifi and setRadio refuse to run
    // otherwise.
    private boolean owner() {
        DevicePolicyManager manager = (DevicePolicyManager) getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
        return manager != null && manager.isDeviceOwnerApp(getContext().getPackageName());
    }

    // Any state other than NONE counts, so both pinned and fully locked task modes report true.
    private boolean locked() {
        return ((ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE)).getLockTaskModeState()
            != ActivityManager.LOCK_TASK_MODE_NONE;
    }

    // Below Android 12 the BLUETOOTH_SCAN and BLUETOOTH_CONNECT runtime permissions do not exist,
    // so the check passes without asking.
    private boolean nearbyGranted() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            getPermissionState("nearby") == PermissionState.GRANTED;
    }

    // Before Android 9 location counts as on when either the network or the GPS provider is
    // enabled.
    private boolean locationEnabled() {
        LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? manager.isLocationEnabled()
            : manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ||
              manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    public void load() {
        // Filters by action inside onReceive because one receiver handles all the Wi-Fi and
        // Bluetooth actions registered below.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
                        // A false EXTRA_RESULTS_UPDATED means the scan did not complete, so the
                        // list still shows older results.
                        message = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false)
                            ? "Nearby Wi-Fi networks updated."
                            : "Showing recent networks. Try another scan shortly.";
                    }
                    if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                        message = "Bluetooth search finished.";
                    }
                    // Only Bluetooth device broadcasts carry EXTRA_DEVICE, so Wi-Fi broadcasts
                    // skip this step. Bond and connection events also add their device, which
                    // makes it pairable even without a scan.
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device != null && nearbyGranted()) {
                        discovered.put(device.getAddress(), device);
                    }
                    // Every registered broadcast, including Wi-Fi state changes, sends a full
                    // snapshot to listeners. Any exception is swallowed so a single failing
                    // broadcast does not break the receiver.
                    notifyListeners("changed", snapshot());
                } catch (Exception ignored) {
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Registered as not exported, so other apps cannot send to it while system broadcasts
        // still arrive.
        ContextCompat.registerReceiver(getContext(), receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void handleOnDestroy() {
        // Each step has its own try, so a failed unregister still lets discovery be cancelled.
        try {
            getContext().unregisterReceiver(receiver);
        } catch (Exception ignored) {
        }
        try {
            if (nearbyGranted() && bluetooth() != null) {
                bluetooth().cancelDiscovery();
            }
        } catch (Exception ignored) {
        }
    }

    // Tokens are checked in a fixed order, which decides mixed networks. Example:
    // "[WPA2-PSK-CCMP][RSN-PSK+SAE-CCMP][ESS]" contains PSK, so it returns WPA/WPA2 before SAE is
    // ever tested, while "[RSN-SAE-CCMP][ESS]" reaches the SAE check and returns WPA3.
    private String security(ScanResult scan) {
        String caps = scan.capabilities;
        if (caps.contains("EAP")) return "Enterprise";
        if (caps.contains("WEP")) return "WEP";
        if (caps.contains("PSK")) return "WPA/WPA2";
        if (caps.contains("SAE")) return "WPA3";
        if (caps.contains("OWE")) return "Enhanced open";
        return "Open";
    }

    // Builds the full state sent to the web layer; it is called by the receiver and after every
    // action, so all keys added here appear in every update unless a guard below skips them.
    private JSObject snapshot() {
        JSObject result = new JSObject();
        result.put("device_owner", owner());
        result.put("kiosk", locked());
        TelephonyManager telephony = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        boolean mobileAvailable = getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        result.put("mobile_available", mobileAvailable);
        // On devices without the telephony feature, sim_ready is false and carrier is empty
        // whatever the SIM state.
        result.put("sim_ready", mobileAvailable && telephony != null && telephony.getSimState() == TelephonyManager.SIM_STATE_READY);
        result.put("carrier", mobileAvailable && telephony != null ? telephony.getNetworkOperatorName() : "");
        result.put("internet_panel_available", Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);
        result.put("message", message);
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, network is null, which yields internet false, captive_portal
        // false and transport Offline.
        NetworkCapabilities network = cm.getNetworkCapabilities(cm.getActiveNetwork());
        // VALIDATED means Android has confirmed that this network actually reaches the internet,
        // not just that it is connected.
        result.put("internet", network != null && network.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
        result.put("captive_portal", network != null && network.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL));
        // Wi-Fi is tested before cellular, so a network that reports both transports shows as
        // Wi-Fi.
        result.put("transport", network == null ? "Offline" : network.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "Wi-Fi" :
            network.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "Mobile data" : "Other network");
        result.put("wifi_enabled", wifi() != null && wifi().isWifiEnabled());
        result.put("location_enabled", locationEnabled());
        result.put("location_permission", getPermissionState("location") == PermissionState.GRANTED);
        JSArray networks = new JSArray();
        // Without location permission and Location switched on, networks stays empty and the ssid
        // key is left out of the result entirely.
        if (wifi() != null && getPermissionState("location") == PermissionState.GRANTED && locationEnabled()) {
            WifiInfo info = wifi().getConnectionInfo();
            String ssid = info == null ? "" : info.getSSID();
            // SSIDs arrive wrapped in quotes for named networks, so "Lab" becomes Lab. The
            // "<unknown ssid>" placeholder that Android returns when the name is unreadable
            // becomes an empty string.
            if (ssid != null && ssid.startsWith("\"") && ssid.endsWith("\"")) ssid = ssid.substring(1, ssid.length() - 1);
            result.put("ssid", "<unknown ssid>".equals(ssid) ? "" : ssid);
            // Keep the strongest scan result per network name and security type
            Map<String, ScanResult> unique = new LinkedHashMap<>();
            for (ScanResult scan : wifi().getScanResults()) {
                if (scan.SSID.isEmpty()) continue;
                // Hidden networks with empty names are skipped. A key like "Lab|WPA/WPA2" keeps
                // networks with the same name but different security as separate rows.
                String key = scan.SSID + "|" + security(scan);
                // Levels are negative dBm values, so a reading of -50 replaces a stored -70 for
                // the same key.
                if (!unique.containsKey(key) || unique.get(key).level < scan.level) unique.put(key, scan);
            }
            for (ScanResult scan : unique.values()) {
                JSObject row = new JSObject();
                row.put("ssid", scan.SSID);
                row.put("security", security(scan));
                // Maps the RSSI onto four bars, 0 to 3.
                row.put("signal", WifiManager.calculateSignalLevel(scan.level, 4));
                // Matches by name only, so if one name appears with two security types, both rows
                // are marked connected.
                row.put("connected", network != null && network.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && scan.SSID.equals(ssid));
                // Mirrors the checks in connectWifi: Enterprise and WEP are never supported here,
                // and WPA3 and Enhanced open are only supported on Android 11 (R) and later.
                row.put("supported", !"Enterprise".equals(security(scan)) && !"WEP".equals(security(scan)) &&
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ||
                     (!"WPA3".equals(security(scan)) && !"Enhanced open".equals(security(scan)))));
                networks.put(row);
            }
        }
        result.put("networks", networks);

        BluetoothAdapter adapter = bluetooth();
        result.put("bluetooth_available", adapter != null);
        result.put("bluetooth_permission", nearbyGranted());
        JSArray devices = new JSArray();
        if (adapter != null && nearbyGranted()) {
            // bluetooth_enabled and discovering are only present when an adapter exists and
            // permission is granted, so the web side must handle their absence.
            result.put("bluetooth_enabled", adapter.isEnabled());
            result.put("discovering", adapter.isDiscovering());
            if (adapter.isEnabled()) {
                Map<String, BluetoothDevice> all = new LinkedHashMap<>();
                // Bonded devices are inserted first and discovered ones are put afterwards. A
                // discovered device with the same address replaces the bonded entry but keeps its
                // earlier position.
                for (BluetoothDevice device : adapter.getBondedDevices()) all.put(device.getAddress(), device);
                all.putAll(discovered);
                for (BluetoothDevice device : all.values()) {
                    JSObject row = new JSObject();
                    row.put("address", device.getAddress());
                    // Devices that broadcast no name get a fixed label so the row is never blank.
                    row.put("name", device.getName() == null ? "Unnamed device" : device.getName());
                    row.put("paired", device.getBondState() == BluetoothDevice.BOND_BONDED);
                    row.put("pairing", device.getBondState() == BluetoothDevice.BOND_BONDING);
                    devices.put(row);
                }
            }
        }
        result.put("devices", devices);
        return result;
    }

    @PluginMethod
    public void getState(PluginCall call) {
        // Any exception while building the snapshot becomes a rejection carrying its message.
        getActivity().runOnUiThread(() -> {
            try {
                call.resolve(snapshot());
            } catch (Exception error) {
                call.reject(error.getMessage());
            }
        });
    }

    @PluginMethod
    public void scanWifi(PluginCall call) {
        // Without location permission the call is parked and a permission request is made;
        // wifiPermission later re-enters this method with the same call.
        if (getPermissionState("location") != PermissionState.GRANTED) {
            requestPermissionForAlias("location", call, "wifiPermission");
            return;
        }
        getActivity().runOnUiThread(() -> {
            try {
                if (wifi() == null || !wifi().isWifiEnabled()) throw new IllegalStateException("Turn Wi-Fi on first.");
                if (!locationEnabled()) throw new IllegalStateException("Turn on Location to discover nearby Wi-Fi networks.");
                // startScan returns false when Android throttles scans. Either way the snapshot
                // resolved here holds the earlier results, and new ones arrive later through the
                // receiver.
                message = wifi().startScan()
                    ? "Searching for networks..."
                    : "Showing recent networks. Android limits how often scans can run; try again shortly.";
                call.resolve(snapshot());
            } catch (Exception error) {
                call.reject(error.getMessage());
            }
        });
    }

    @PermissionCallback
    private void wifiPermission(PluginCall call) {
        // Retries the scan only after a grant; a denial rejects the parked call.
        if (getPermissionState("location") == PermissionState.GRANTED) scanWifi(call);
        else call.reject("Precise location permission is required by Android to list Wi-Fi networks.");
    }

    @PluginMethod
    public void connectWifi(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            try {
                if (!owner()) throw new IllegalStateException("Use Android Wi-Fi settings on a tablet that is not enrolled for kiosk.");
                if (getPermissionState("location") != PermissionState.GRANTED) throw new IllegalStateException("Search for networks and allow location first.");
                String ssid = call.getString("ssid", "");
                String mode = call.getString("security", "");
                String password = call.getString("password", "");
                ScanResult selected = null;
                // The match needs both the name and the label produced by security(), so the web
                // side must send the security string exactly as a snapshot row gave it.
                for (ScanResult scan : wifi().getScanResults()) {
                    if (scan.SSID.equals(ssid) && security(scan).equals(mode)) {
                        selected = scan;
                        break;
                    }
                }
                if (selected == null) throw new IllegalArgumentException("Network is no longer in the scan results. Search again.");
                // Checked after the lookup, so an Enterprise or WEP network that has left the scan
                // results gets the search-again error instead.
                if ("Enterprise".equals(mode) || "WEP".equals(mode))
                    throw new IllegalArgumentException("This network needs Android Wi-Fi settings.");
                WifiConfiguration config = new WifiConfiguration();
                config.SSID = quote(ssid);
                if ("Open".equals(mode)) config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                else if ("Enhanced open".equals(mode)) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) throw new IllegalArgumentException("This network needs a newer Android version.");
                    config.setSecurityParams(WifiConfiguration.SECURITY_TYPE_OWE);
                } else {
                    // A 64-digit hex key is passed to WPA/WPA2 unquoted as a raw PSK
                    boolean raw = "WPA/WPA2".equals(mode) && password.matches("[0-9a-fA-F]{64}");
                    // Passphrase length rules: WPA/WPA2 needs 8 to 63 characters unless the key is
                    // raw hex, and WPA3 needs 1 to 63. Example: "abc" is rejected for WPA/WPA2
                    // because 3 < 8, but is accepted for WPA3.
                    if (!raw && (password.length() < ("WPA3".equals(mode) ? 1 : 8) || password.length() > 63))
                        throw new IllegalArgumentException("Enter a valid Wi-Fi password.");
                    if ("WPA3".equals(mode)) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) throw new IllegalArgumentException("This network needs a newer Android version.");
                        config.setSecurityParams(WifiConfiguration.SECURITY_TYPE_SAE);
                    } else config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                    // Passphrases are quoted, and raw hex keys are passed as they are.
                    config.preSharedKey = raw ? password : quote(password);
                }
                // addNetwork returns a negative id on failure. Passing true to enableNetwork asks
                // Android to disable other saved networks so this one is tried.
                int id = wifi().addNetwork(config);
                if (id < 0 || !wifi().enableNetwork(id, true)) throw new IllegalStateException("Android could not start the connection. Check the password and try again.");
                // Success here only means the request was accepted; the actual result shows up in
                // later snapshots from network state broadcasts.
                message = "Connection requested. Wait for Connected; a wrong password will leave the network disconnected.";
                call.resolve(snapshot());
            } catch (Exception error) {
                call.reject(error.getMessage());
            }
        });
    }

    // Android strips only the outer quotes and unescapes nothing, so the value is kept as it is.
    // Example: a"b becomes "a"b".
    private String quote(String value) { return "\"" + value + "\""; }

    @PluginMethod
    public void scanBluetooth(PluginCall call) {
        // Android 12 and later gate discovery on the nearby permissions; earlier versions gate it
        // on location.
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? "nearby" : "location";
        if (getPermissionState(permission) != PermissionState.GRANTED) {
            requestPermissionForAlias(permission, call, "bluetoothPermission");
            return;
        }
        getActivity().runOnUiThread(() -> {
            try {
                BluetoothAdapter adapter = bluetooth();
                if (adapter == null || !adapter.isEnabled()) throw new IllegalStateException("Turn Bluetooth on first.");
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && !locationEnabled())
                    throw new IllegalStateException("Turn on Location to discover Bluetooth devices.");
                // Cancelling any running discovery before clearing the map keeps devices from an
                // earlier search out of this run's list.
                adapter.cancelDiscovery();
                discovered.clear();
                // startDiscovery can return false, for example if the adapter is busy, so the call
                // is rejected rather than claiming a search is running.
                if (!adapter.startDiscovery()) throw new IllegalStateException("Could not start discovery. Try again shortly.");
                message = "Searching for devices. Put your accessory in pairing mode.";
                call.resolve(snapshot());
            } catch (Exception error) {
                call.reject(error.getMessage());
            }
        });
    }

    @PermissionCallback
    private void bluetoothPermission(PluginCall call) {
        // Shared by scanBluetooth and setRadio, and it dispatches on the parked call's method name
        // so the right action resumes after a grant.
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? "nearby" : "location";
        if (getPermissionState(permission) != PermissionState.GRANTED)
            call.reject("Allow nearby-device permission to use Bluetooth.");
        else if ("setRadio".equals(call.getMethodName())) setRadio(call);
        else scanBluetooth(call);
    }

    @PluginMethod
    public void pairBluetooth(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            try {
                if (!nearbyGranted()) throw new IllegalStateException("Search for devices and allow permission first.");
                // Looks only in discovered, so a device known only as bonded, or found before the
                // last scan cleared the map, is reported as not found.
                BluetoothDevice device = discovered.get(call.getString("address", ""));
                if (device == null) throw new IllegalArgumentException("Search again to find this device.");
                // Discovery is stopped before bonding begins.
                bluetooth().cancelDiscovery();
                if (!device.createBond()) throw new IllegalStateException("Pairing could not start. Put the device in pairing mode and try again.");
                message = "Confirm Android's pairing prompt. Compatible accessories may connect automatically after pairing.";
                call.resolve(snapshot());
            } catch (Exception error) {
                call.reject(error.getMessage());
            }
        });
    }

    @PluginMethod
    public void setRadio(PluginCall call) {
        String radio = call.getString("radio", "");
        // Only the Bluetooth radio needs a permission check before switching to the UI thread;
        // below Android 12 nearbyGranted is always true, so no request is made there.
        if ("bluetooth".equals(radio) && !nearbyGranted()) {
            requestPermissionForAlias("nearby", call, "bluetoothPermission");
            return;
        }
        getActivity().runOnUiThread(() -> {
            try {
                if (!owner()) throw new IllegalStateException("Use Android connection settings to switch this on or off on an unenrolled tablet.");
                // getBoolean yields null when the key is missing, which is turned into the
                // choose-on-or-off error.
                Boolean enabled = call.getBoolean("enabled");
                if (enabled == null) throw new IllegalArgumentException("Choose on or off.");
                if ("wifi".equals(radio)) {
                    if (wifi() == null || !wifi().setWifiEnabled(enabled)) throw new IllegalStateException("Android could not change Wi-Fi.");
                } else if ("bluetooth".equals(radio)) {
                    BluetoothAdapter adapter = bluetooth();
                    // When the adapter is already in the requested state, no call is made and no
                    // error is raised. Example: enabled=true with Bluetooth already on makes the
                    // condition false, and the call resolves.
                    if (adapter == null || (adapter.isEnabled() != enabled && !(enabled ? adapter.enable() : adapter.disable())))
                        throw new IllegalStateException("Android could not change Bluetooth.");
                } else if ("location".equals(radio) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    DevicePolicyManager manager = (DevicePolicyManager) getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
                    // The policy call names KioskAdminReceiver as the admin component.
                    manager.setLocationEnabled(new ComponentName(getContext(), KioskAdminReceiver.class), enabled);
                } else throw new IllegalArgumentException("This control is unavailable on this Android version.");
                message = "Updating connection settings...";
                call.resolve(snapshot());
            } catch (Exception error) {
                call.reject(error.getMessage());
            }
        });
    }

    @PluginMethod
    public void openSystem(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            try {
                // While lock task mode is on, this refuses to open system settings at all.
                if (locked()) throw new IllegalStateException("Android settings are outside kiosk. Use the connection controls here.");
                String section = call.getString("section", "");
                // Any section other than wifi, bluetooth or location leaves action null, which is
                // then rejected.
                String action = "wifi".equals(section) ? Settings.ACTION_WIFI_SETTINGS :
                    "bluetooth".equals(section) ? Settings.ACTION_BLUETOOTH_SETTINGS :
                    "location".equals(section) ? Settings.ACTION_LOCATION_SOURCE_SETTINGS : null;
                if (action == null) throw new IllegalArgumentException("Unknown connection section.");
                getActivity().startActivity(new Intent(action));
                // Resolves with no data, unlike the state-changing methods.
                call.resolve();
            } catch (Exception error) {
                call.reject(error.getMessage());
            }
        });
    }

    @PluginMethod
    public void openMobileData(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            try {
                // The internet connectivity panel requires Android 10 (Q) or later.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                    throw new IllegalStateException("Android 10 or later is required for the internet panel.");
                getActivity().startActivity(new Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY));
                call.resolve();
            } catch (Exception error) {
                // Every failure, including the version check above, is reported with this one
                // fixed message, so the original reason is not passed to the caller.
                call.reject("Android could not open its internet panel. This device may block it during kiosk mode.");
            }
        });
    }
}
