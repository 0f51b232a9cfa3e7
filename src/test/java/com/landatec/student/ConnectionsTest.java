/*
 * Drives the StudentConnections plugin through WebApp under Robolectric, with system services
 * shadowed in setUp to a fixed scene: Wi-Fi on and connected to "Class" on a validated network,
 * Location on, eight scan results, and Bluetooth on with one bonded device. Each test sends JSON
 * options through call, then checks the resolved data, the reject message or the shadowed service
 * state. A call that needs a permission leaves its Answer empty until answerPrompt decides the
 * prompt, while grant allows permissions up front. Device-owner status and discovered devices are
 * added per test through owner and deviceFound, and broadcasts are followed by WebApp.idle so the
 * plugin handles them before the assertions.
 */
package com.landatec.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.getcapacitor.JSObject;

import java.util.Arrays;
import java.util.Set;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class ConnectionsTest {
    /**
     * Permission groups handed to app.grant: the location pair gates the SSID and the scan list,
     * and the nearby pair gates Bluetooth devices, as the getState tests show.
     */
    private static final String[] LOCATION = { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION };
    private static final String[] NEARBY = { Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT };
    private final Context context = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = context.getSystemService(WifiManager.class);
    private final BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
    private final DevicePolicyManager dpm = context.getSystemService(DevicePolicyManager.class);
    /**
     * bonded is paired in setUp and reported by the adapter, while found only ever arrives through
     * an ACTION_FOUND broadcast, so the tests can tell paired from discovered devices by address.
     */
    private final BluetoothDevice bonded = ShadowBluetoothDevice.newInstance("00:00:00:00:00:01");
    private final BluetoothDevice found = ShadowBluetoothDevice.newInstance("00:00:00:00:00:02");
    private WebApp app;

    @Before
    public void setUp() {
        wifi.setWifiEnabled(true);
        shadowOf(context.getSystemService(LocationManager.class)).setLocationEnabled(true);
        // The results cover the merge and mapping cases: two "Class" entries at -70 and -50 dBm, a
        // hidden network with an empty SSID, and one network for each capability string (EAP, WEP,
        // SAE, OWE, plain ESS); the plugin reduces these eight to six rows.
        shadowOf(wifi).setScanResults(Arrays.asList(
            ShadowScanResult.newInstance("Class", "b1", "[WPA2-PSK-CCMP]", -70, 2412),
            ShadowScanResult.newInstance("Class", "b2", "[WPA2-PSK-CCMP]", -50, 2412),
            ShadowScanResult.newInstance("", "b3", "[ESS]", -40, 2412),
            ShadowScanResult.newInstance("Staff", "b4", "[WPA2-EAP-CCMP]", -60, 2412),
            ShadowScanResult.newInstance("Old", "b5", "[WEP]", -60, 2412),
            ShadowScanResult.newInstance("Lab", "b6", "[RSN-SAE-CCMP]", -60, 2412),
            ShadowScanResult.newInstance("Cafe", "b7", "[RSN-OWE-CCMP]", -60, 2412),
            ShadowScanResult.newInstance("Guest", "b8", "[ESS]", -60, 2412)));
        // The current connection reports SSID "Class", which fills ssid in getState and marks that
        // row connected in scan results.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Class");
        shadowOf(wifi).setConnectionInfo(info);
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        // The active network is Wi-Fi with VALIDATED, which getState reports as internet true and
        // transport "Wi-Fi".
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        shadowOf(adapter).setEnabled(true);
        shadowOf(bonded).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Set.of(bonded));
        // The app is built last so the plugin starts against the shadows configured above.
        app = new WebApp();
    }

    /**
     * options must be a JSON object string; the Answer holds either data or error once the call
     * settles.
     */
    private WebApp.Answer call(String method, String options) throws Exception {
        return app.call("StudentConnections", method, options);
    }

    /**
     * Makes the app device owner through KioskAdminReceiver, which connectWifi and setRadio
     * require before they act.
     */
    private void owner() {
        shadowOf(dpm).setDeviceOwner(new ComponentName(context, KioskAdminReceiver.class));
    }

    /**
     * Idling the main looper lets the plugin's receiver handle the posted broadcast before the
     * test goes on.
     */
    private void deviceFound() {
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        WebApp.idle();
    }

    /**
     * The shadow records the last enableNetwork call as a pair whose first element is the network
     * id; the configuration stored under that id is the one connectWifi added.
     */
    private WifiConfiguration lastEnabledNetwork() {
        return shadowOf(wifi).getWifiConfiguration(shadowOf(wifi).getLastEnabledNetwork().first);
    }

    /**
     * Joins one field of every row with a trailing semicolon, so two rows give "a;b;" and an empty
     * array gives ""; get is used, so booleans print as true or false.
     */
    private static String column(JSONArray rows, String key) throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < rows.length(); i++) text.append(rows.getJSONObject(i).get(key)).append(';');
        return text.toString();
    }

    /**
     * Latest event the plugin emitted; with no events the index is -1 and the list access throws.
     */
    private JSObject lastEvent() {
        return app.events.get(app.events.size() - 1);
    }

    @Test
    public void getStateAndChangedEvents() throws Exception {
        app.grant(LOCATION);
        app.grant(NEARBY);
        // Both groups are granted before the discovery, so the found device is kept and listed
        // after the bonded one.
        deviceFound();
        JSObject state = call("getState", "{}").data;
        assertFalse(state.getBoolean("device_owner"));
        assertFalse(state.getBoolean("kiosk"));
        assertTrue(state.getBoolean("internet"));
        assertEquals("Wi-Fi", state.getString("transport"));
        assertTrue(state.getBoolean("wifi_enabled") && state.getBoolean("location_enabled") && state.getBoolean("location_permission"));
        assertEquals("Class", state.getString("ssid"));
        assertTrue(state.getBoolean("bluetooth_enabled"));
        assertEquals("00:00:00:00:00:01;00:00:00:00:00:02;", column(state.getJSONArray("devices"), "address"));
        assertEquals("true;false;", column(state.getJSONArray("devices"), "paired"));

        // A scan broadcast with EXTRA_RESULTS_UPDATED true emits an event carrying the merged list
        // of six rows.
        context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
        WebApp.idle();
        assertEquals("Nearby Wi-Fi networks updated.", lastEvent().getString("message"));
        assertEquals(6, lastEvent().getJSONArray("networks").length());
        // Without the extra, which reads as false, the event tells the user the list is stale
        // instead.
        context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        WebApp.idle();
        assertEquals("Showing recent networks. Try another scan shortly.", lastEvent().getString("message"));
    }

    @Test
    public void stateHidesWhatPermissionsDoNotAllow() throws Exception {
        // Nothing is granted here, so the discovery is not recorded, ssid is left out of the state
        // and networks comes back empty.
        deviceFound();
        JSObject state = call("getState", "{}").data;
        assertFalse(state.has("ssid"));
        assertEquals(0, state.getJSONArray("networks").length());
        assertFalse(state.getBoolean("bluetooth_permission"));
        // Granting nearby afterwards shows only the bonded device, since the earlier discovery was
        // dropped.
        app.grant(NEARBY);
        assertEquals("00:00:00:00:00:01;", column(call("getState", "{}").data.getJSONArray("devices"), "address"));
    }

    @Test
    public void scanWifiAsksForLocationThenListsNetworks() throws Exception {
        // Location is not granted, so the call waits on a prompt and its Answer has no data until
        // answerPrompt(true).
        WebApp.Answer answer = call("scanWifi", "{}");
        assertNull(answer.data);
        app.answerPrompt(true);
        JSONArray networks = answer.data.getJSONArray("networks");
        // The hidden network is dropped and the two "Class" entries are merged, which turns eight
        // results into six rows.
        assertEquals("Class;Staff;Old;Lab;Cafe;Guest;", column(networks, "ssid"));
        // Security follows the capability string: PSK gives WPA/WPA2, EAP Enterprise, SAE WPA3,
        // OWE Enhanced open and plain ESS Open; Enterprise and WEP are the rows marked
        // unsupported.
        assertEquals("WPA/WPA2;Enterprise;WEP;WPA3;Enhanced open;Open;", column(networks, "security"));
        assertEquals("true;false;false;true;true;true;", column(networks, "supported"));
        assertEquals("true;false;false;false;false;false;", column(networks, "connected"));
        // The merged "Class" row carries the stronger of its two readings, -50 dBm rather than
        // -70, converted to a level out of 4.
        assertEquals(WifiManager.calculateSignalLevel(-50, 4), networks.getJSONObject(0).getInt("signal"));
    }

    @Test
    public void scanWifiRejectsWithoutPermissionWifiOrLocation() throws Exception {
        // The later checks fix the order of rejections: with Location and Wi-Fi both off the Wi-Fi
        // message is returned, so Wi-Fi is checked before Location.
        WebApp.Answer refused = call("scanWifi", "{}");
        app.answerPrompt(false);
        assertEquals("Precise location permission is required by Android to list Wi-Fi networks.", refused.error);
        app.grant(LOCATION);
        shadowOf(context.getSystemService(LocationManager.class)).setLocationEnabled(false);
        assertEquals("Turn on Location to discover nearby Wi-Fi networks.", call("scanWifi", "{}").error);
        wifi.setWifiEnabled(false);
        assertEquals("Turn Wi-Fi on first.", call("scanWifi", "{}").error);
    }

    @Test
    public void connectWifiAddsTheListedNetworkAsOwner() throws Exception {
        app.grant(LOCATION);
        String network = "{\"ssid\":\"Class\",\"security\":\"WPA/WPA2\",\"password\":";
        // Without device owner the request is refused and the user is sent to Android settings.
        assertEquals("Use Android Wi-Fi settings on a tablet that is not enrolled for kiosk.", call("connectWifi", network + "\"secret12\"}").error);
        owner();
        assertTrue(call("connectWifi", network + "\"secret12\"}").data.getString("message").startsWith("Connection requested"));
        WifiConfiguration config = lastEnabledNetwork();
        // The SSID and an 8-character passphrase are stored wrapped in quotes, as
        // WifiConfiguration expects for text values.
        assertEquals("\"Class\"", config.SSID);
        assertEquals("\"secret12\"", config.preSharedKey);
        // A 64-character hex password is a raw key and is stored unquoted.
        String hex = "0123456789abcdef".repeat(4);
        call("connectWifi", network + "\"" + hex + "\"}");
        assertEquals(hex, lastEnabledNetwork().preSharedKey);
        // The JSON escapes decode to se"cret\12, which is stored wrapped in quotes with its inner
        // quote and backslash left as they are.
        call("connectWifi", network + "\"se\\\"cret\\\\12\"}");
        assertEquals("\"se\"cret\\12\"", lastEnabledNetwork().preSharedKey);
    }

    @Test
    public void connectWifiRejectsBadRequests() throws Exception {
        app.grant(LOCATION);
        owner();
        // Seven characters is one short of the eight accepted in the owner test; Enterprise
        // networks need Android settings; an SSID absent from the scan results is refused.
        assertEquals("Enter a valid Wi-Fi password.", call("connectWifi", "{\"ssid\":\"Class\",\"security\":\"WPA/WPA2\",\"password\":\"secret1\"}").error);
        assertEquals("This network needs Android Wi-Fi settings.", call("connectWifi", "{\"ssid\":\"Staff\",\"security\":\"Enterprise\"}").error);
        assertEquals("Network is no longer in the scan results. Search again.", call("connectWifi", "{\"ssid\":\"Home\",\"security\":\"Open\"}").error);
    }

    @Test
    public void scanBluetoothThenPairAFoundDevice() throws Exception {
        // Nearby permission is prompted for first, so the Answer has no data until answered.
        WebApp.Answer scan = call("scanBluetooth", "{}");
        assertNull(scan.data);
        app.answerPrompt(true);
        // This discovery happens before the second scan starts, yet that scan lists only the
        // bonded device, so devices found before a scan are not kept.
        deviceFound();
        scan = call("scanBluetooth", "{}");
        assertEquals("Searching for devices. Put your accessory in pairing mode.", scan.data.getString("message"));
        assertEquals("00:00:00:00:00:01;", column(scan.data.getJSONArray("devices"), "address"));
        assertTrue(adapter.isDiscovering());
        // Pairing found is refused until it is discovered again after the scan has started.
        assertEquals("Search again to find this device.", call("pairBluetooth", "{\"address\":\"00:00:00:00:00:02\"}").error);
        deviceFound();
        // setCreatedBond(true) makes the shadow's createBond succeed, so pairBluetooth resolves
        // with the pairing prompt message.
        shadowOf(found).setCreatedBond(true);
        JSObject paired = call("pairBluetooth", "{\"address\":\"00:00:00:00:00:02\"}").data;
        assertTrue(paired.getString("message").startsWith("Confirm Android's pairing prompt."));
        shadowOf(adapter).setEnabled(false);
        assertEquals("Turn Bluetooth on first.", call("scanBluetooth", "{}").error);
    }

    @Test
    public void setRadioSwitchesAsOwner() throws Exception {
        // Without device owner every radio switch is refused.
        assertEquals("Use Android connection settings to switch this on or off on an unenrolled tablet.",
            call("setRadio", "{\"radio\":\"wifi\",\"enabled\":false}").error);
        owner();
        call("setRadio", "{\"radio\":\"wifi\",\"enabled\":false}");
        assertFalse(wifi.isWifiEnabled());
        // Even as owner, switching Bluetooth goes through a permission prompt; the error stays
        // null once it is granted.
        WebApp.Answer bluetooth = call("setRadio", "{\"radio\":\"bluetooth\",\"enabled\":false}");
        app.answerPrompt(true);
        assertNull(bluetooth.error);
        assertFalse(adapter.isEnabled());
        assertNull(call("setRadio", "{\"radio\":\"location\",\"enabled\":false}").error);
        // A missing enabled value is rejected, and nfc is not a radio this plugin can switch.
        assertEquals("Choose on or off.", call("setRadio", "{\"radio\":\"wifi\"}").error);
        assertEquals("This control is unavailable on this Android version.", call("setRadio", "{\"radio\":\"nfc\",\"enabled\":true}").error);
    }

    @Test
    public void openSystemStartsSettingsOutsideKiosk() throws Exception {
        // Outside kiosk a known section starts the matching Settings action on the activity.
        call("openSystem", "{\"section\":\"bluetooth\"}");
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(app.activity).getNextStartedActivity().getAction());
        assertEquals("Unknown connection section.", call("openSystem", "{\"section\":\"printer\"}").error);
        // openMobileData opens the internet connectivity panel rather than a settings screen.
        call("openMobileData", "{}");
        assertEquals(Settings.Panel.ACTION_INTERNET_CONNECTIVITY, shadowOf(app.activity).getNextStartedActivity().getAction());
        // Lock task mode LOCKED counts as kiosk, so settings requests are then refused.
        shadowOf(context.getSystemService(ActivityManager.class)).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_LOCKED);
        assertEquals("Android settings are outside kiosk. Use the connection controls here.", call("openSystem", "{\"section\":\"wifi\"}").error);
    }
}
