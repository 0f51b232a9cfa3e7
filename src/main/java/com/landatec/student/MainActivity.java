/*
 * Hosts the Capacitor web bridge, registers the app's native plugins, and reapplies the kiosk lock
 * each time the activity resumes.
 */
package com.landatec.student;

import android.os.Build;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Plugins are registered before super.onCreate, which builds the bridge.
		registerPlugin(ReaderOrientationPlugin.class);
		registerPlugin(KioskPlugin.class);
		registerPlugin(StudentDeviceSettingsPlugin.class);
		registerPlugin(StudentConnectionsPlugin.class);
		registerPlugin(StudentLocationPlugin.class);
		registerPlugin(SupportFilePlugin.class);
		super.onCreate(savedInstanceState);
		// Turn off automatic stylus handwriting in the web view.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getBridge().getWebView().setAutoHandwritingEnabled(false);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Posting to the decor view runs the relock after this resume completes, and only when the
		// saved kiosk flag is true.
		getWindow().getDecorView().post(() -> {
			if (getSharedPreferences(KioskPlugin.PREFS, MODE_PRIVATE).getBoolean("enabled", false)) {
				KioskPlugin.apply(this, true);
			}
		});
	}
}
