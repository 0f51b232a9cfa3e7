/*
 * Starts MainActivity once and checks that it turns off auto handwriting on the WebView and that
 * each of the six plugins answers a call through the bridge.
 */
package com.landatec.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithHandwritingOffAndTheSixPluginsAnswer() throws Exception {
        WebApp app = new WebApp();
        assertFalse(app.activity.getBridge().getWebView().isAutoHandwritingEnabled());
        assertNull(app.call("ReaderOrientation", "restore", "{}").error);
        assertEquals("enabled must be a boolean", app.call("SchoolKiosk", "setPolicy", "{}").error);
        assertNotNull(app.call("StudentDeviceSettings", "getState", "{}").data);
        assertNotNull(app.call("StudentConnections", "getState", "{}").data);
        assertNull(app.call("StudentLocation", "cancel", "{}").error);
        // A data string one character over 15 × 1024 × 1024 is enough for share to reject it as
        // too large.
        assertEquals("Attachment is too large",
            app.call("SupportFile", "share", "{\"data\":\"" + "A".repeat(15 * 1024 * 1024 + 1) + "\"}").error);
    }
}
