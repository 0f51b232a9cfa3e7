package com.landatec.student;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts MainActivity under Robolectric and sends it the web app's calls from the file named by
 * -Dcalls, one a line ({@code Plugin.method {json options}}), printing each resolve, reject and
 * event. See the README for the command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() throws Exception {
        Bridge bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
        bridge.addEventListener((plugin, event, data) -> System.out.println("event " + plugin + "." + event + " " + data));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            String[] parts = line.trim().split(" ", 2);
            if (parts[0].isEmpty()) continue;
            String plugin = parts[0].substring(0, parts[0].indexOf('.'));
            String method = parts[0].substring(parts[0].indexOf('.') + 1);
            JSObject options = new JSObject(parts.length > 1 ? parts[1] : "{}");
            bridge.callPluginMethod(plugin, method, new PluginCall(method, options, new PluginCall.Callback() {
                @Override
                public void resolved(JSObject data) {
                    System.out.println("resolve " + parts[0] + " " + data);
                }

                @Override
                public void rejected(String message) {
                    System.out.println("reject " + parts[0] + " " + message);
                }
            }));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
