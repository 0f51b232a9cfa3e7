package com.landatec.student;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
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
        WebApp app = new WebApp();
        app.activity.getBridge().addEventListener((plugin, event, data) -> System.out.println("event " + plugin + "." + event + " " + data));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            String[] parts = line.trim().split(" ", 2);
            if (parts[0].isEmpty()) continue;
            int dot = parts[0].indexOf('.');
            WebApp.Answer answer = app.call(parts[0].substring(0, dot), parts[0].substring(dot + 1), parts.length > 1 ? parts[1] : "{}");
            if (answer.data != null) System.out.println("resolve " + parts[0] + " " + answer.data);
            if (answer.error != null) System.out.println("reject " + parts[0] + " " + answer.error);
        }
    }
}
