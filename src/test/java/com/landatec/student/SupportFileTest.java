/*
 * Tests the SupportFile plugin's share method through WebApp. Each test puts base64 data, and
 * sometimes a name and mime type, into the options and calls share. It then inspects the chooser
 * that Robolectric recorded as started, and the ACTION_SEND intent wrapped inside it. The tests
 * expect the file to be served through the app's FileProvider with read permission. They also
 * expect names to be sanitized, defaulted and shortened, and bad or oversized data to be rejected
 * with a message.
 */
package com.landatec.student;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SupportFileTest {
    /**
     * JUnit makes a new test instance for each test method, so every test starts its own
     * MainActivity.
     */
    private final WebApp app = new WebApp();

    /** FileProvider keeps the roots it read in a static cache, and each test has another cache folder. */
    @Before
    public void forgetCachedRoots() throws Exception {
        // Reads the private static field of androidx FileProvider by reflection; if the library
        // has no field of that name, getDeclaredField throws and every test fails in setup.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private WebApp.Answer share(JSObject options) throws Exception {
        return app.call("SupportFile", "share", options.toString());
    }

    private Intent sent() {
        // getNextStartedActivity removes the intent from the shadow's queue, so each call to
        // sent() consumes one started activity.
        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Intent.createChooser keeps the intent it offers in EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void shareSendsTheFileThroughTheFileProvider() throws Exception {
        byte[] bytes = "report".getBytes(StandardCharsets.UTF_8);
        JSObject options = new JSObject().put("data", Base64.encodeToString(bytes, Base64.DEFAULT))
            .put("name", "report 1/2.txt").put("mime", "text/plain");
        assertNull(share(options).error);
        // Peeking leaves the chooser in the queue, so sent() below can still consume it.
        Intent chooser = shadowOf(app.activity).peekNextStartedActivity();
        assertEquals("Save or share attachment", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = sent();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.landatec.student.fileprovider", uri.getAuthority());
        // The slash in the requested name must become "_", and the file must sit in a folder whose
        // name starts with "support-".
        assertTrue(uri.getPath().matches(".*/support-[^/]+/report 1_2.txt"));
        // Reading the URI back through the content resolver shows the provider maps it to a file
        // holding exactly the shared bytes.
        try (InputStream stream = app.activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(bytes, stream.readAllBytes());
        }
    }

    @Test
    public void defaultsAndLongNames() throws Exception {
        // With no name or mime option, the type defaults to application/octet-stream and the file
        // is named attachment.
        assertNull(share(new JSObject().put("data", "AAEC")).error);
        Intent send = sent();
        assertEquals("application/octet-stream", send.getType());
        assertTrue(send.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getPath().endsWith("/attachment"));
        // The answer is not checked here; only the stored file name, which is cut from 200
        // characters to 180.
        share(new JSObject().put("data", "AAEC").put("name", "n".repeat(200)));
        Uri uri = sent().getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(180, new File(uri.getPath()).getName().length());
    }

    @Test
    public void rejectsLargeOrBrokenData() throws Exception {
        // The base64 text is one character over 15 * 1024 * 1024 characters, so share must reject
        // it with this exact message.
        assertEquals("Attachment is too large", share(new JSObject().put("data", "A".repeat(15 * 1024 * 1024 + 1))).error);
        // A single character is not whole base64, so the plugin's error message must start with
        // this prefix.
        assertTrue(share(new JSObject().put("data", "A")).error.startsWith("Could not open attachment: "));
    }
}
