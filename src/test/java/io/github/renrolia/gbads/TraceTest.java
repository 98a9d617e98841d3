/*
 * Checks Trace's two modes under Robolectric. With a trace-on file in the data directory, lines go
 * to launch.log with an elapsed stamp, followed by device, exit, logcat, thermal and memory
 * reports. Without that file, lines reach logcat under the GBADS tag and no log file is written.
 * Trace's per-process state is cleared through reflection before and after each test, and an
 * external storage directory is added before the data directory is resolved.
 */
package io.github.renrolia.gbads;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.PowerManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TraceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private File log;

    /** The trace switch is decided once a process: each test decides it anew. */
    @After
    public void undecided() throws ReflectiveOperationException {
        for (String name : new String[] { "enabled", "started" }) {
            Field field = Trace.class.getDeclaredField(name);
            field.setAccessible(true);
            // Setting enabled back to null and started to false lets the next Trace.start decide
            // the switch again.
            field.set(null, name.equals("started") ? false : null);
        }
    }

    @Before
    public void setUp() throws ReflectiveOperationException {
        undecided();
        ShadowEnvironment.addExternalDir("sdcard");
        log = new File(LauncherActivity.dataDir(app), "launch.log");
    }

    private String waitFor(String text) throws Exception {
        // Polls every 10 ms for about 5 seconds at most, because the lines arrive asynchronously.
        // It returns the log even if the text never shows up, which leaves the failing check to
        // the caller.
        for (int i = 0; i < 500 && !(log.exists() && LauncherActivityTest.read(log).contains(text)); i++)
            Thread.sleep(10);
        return LauncherActivityTest.read(log);
    }

    @Test
    public void traceOnStampsLinesIntoLaunchLog() throws Exception {
        new File(LauncherActivity.dataDir(app), "trace-on").createNewFile();
        Trace.start(app, "TraceTest");
        Trace.log(app, "a line");
        // A stamped line is two spaces, then [+ and a number ], then the text; the (?s) flag lets
        // .* span the surrounding lines.
        assertTrue(waitFor("a line").matches("(?s).*  \\[\\+\\d+\\] a line\n.*"));
        assertTrue(waitFor("device: ").contains("previous exits"));
        assertTrue(waitFor("fingerprint: ").contains("logcat: "));
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // Waits until Trace has registered its thermal listener; otherwise the status change below
        // would reach no one.
        for (int i = 0; i < 500 && shadowOf(pm).getThermalStatusListeners().isEmpty(); i++)
            Thread.sleep(10);
        shadowOf(pm).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        // Advancing the main looper by 3 seconds delivers the listener callback and any
        // main-thread work posted within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(waitFor("THERMAL STATUS CHANGED: SEVERE").contains("THERMAL STATUS CHANGED: SEVERE"));
        assertTrue(waitFor("java: memory available").contains("java: memory available"));
    }

    @Test
    public void traceOffGoesToLogcatOnly() throws IOException {
        Trace.start(app, "TraceTest");
        Trace.log(app, "a line");
        assertTrue(ShadowLog.getLogsForTag("GBADS").stream().anyMatch(item -> item.msg.equals("a line")));
        // No wait is needed here: the logcat line is checked as soon as log() returns, and
        // launch.log must not exist at all.
        assertFalse(log.exists());
    }
}
