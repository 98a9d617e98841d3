/*
 * Drives the RetroAchievements host-override receiver with real broadcasts under Robolectric and
 * checks the ra-host-override file it leaves in the app's files directory. That file exists only
 * while an accepted override is set. A SET takes effect only once the ra-host-allow marker file
 * exists.
 */
package io.github.renrolia.gbads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RetroAchievementsHostOverrideReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File override = new File(app.getFilesDir(), "ra-host-override");

    private void send(String action, String host) {
        app.sendBroadcast(new Intent("io.github.renrolia.gbads.action." + action
            + "_RETROACHIEVEMENTS_HOST_OVERRIDE").putExtra("host", host));
        // Idling the main looper runs the receiver for each broadcast before the caller looks at
        // the file.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theOverrideIsSetAndCleared() throws IOException {
        new File(app.getFilesDir(), "ra-host-allow").createNewFile();
        send("SET", " LocalHost:8080/dorequest.php ");
        // The host is trimmed and lower-cased, given an http scheme, and stripped of its path,
        // then stored with a trailing newline.
        assertEquals("http://localhost:8080\n", LauncherActivityTest.read(override));
        send("CLEAR", null);
        assertFalse(override.exists());
    }

    @Test
    public void onlyAllowedLocalHostsWithAPortAreSet() throws IOException {
        send("SET", "127.0.0.1:8080");
        assertFalse(override.exists());
        new File(app.getFilesDir(), "ra-host-allow").createNewFile();
        // Each of these is refused: a non-local address, an https scheme, no port, a path other
        // than the one accepted above, or a query.
        for (String host : new String[] { "http://10.0.0.2:8080", "https://127.0.0.1:8080",
                "localhost", "http://localhost:8080/other", "http://localhost:8080/?q=1" }) {
            send("SET", host);
            assertFalse(host, override.exists());
        }
    }
}
