/*
 * Starts the app the way Android would and is also the shared helper for the other tests: request
 * builds the launcher intent, launcher runs LauncherActivity until it finishes, and started builds
 * whichever activity the launcher asked for, from the intent it sent. launch() runs this chain for
 * a rom given on the command line and prints launch.log.
 */
package io.github.renrolia.gbads;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does Android's part in launching the app and no more. Run by name, not in the
 * plain test run: mvn -q test -Dtest=Launch -Drom=/path/to/game.gba
 * The tests start the app through the same steps.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        // Log lines go to standard output so a run by hand shows them.
        ShadowLog.stream = System.out;
        ShadowEnvironment.addExternalDir("sdcard");
        // An empty rom property means a launch without a rom extra.
        String rom = System.getProperty("rom", "");
        LauncherActivity launcher = launcher(request(rom.isEmpty() ? null : rom));
        started(launcher);
        System.out.println("---- launch.log ----");
        System.out.print(Files.readString(
            LauncherActivity.dataDir(launcher).toPath().resolve("launch.log")));
    }

    /** The launch intent, with the rom as extra when there is one. */
    static Intent request(String rom) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(RuntimeEnvironment.getApplication(), LauncherActivity.class);
        return rom == null ? intent : intent.putExtra("rom", rom);
    }

    /** Delivers the launch intent to LauncherActivity and runs it until it finishes. */
    static LauncherActivity launcher(Intent request) throws InterruptedException {
        // setup creates, starts and resumes; the launcher may finish only after later work, so it
        // is then run until it does.
        LauncherActivity launcher =
            Robolectric.buildActivity(LauncherActivity.class, request).setup().get();
        untilFinishing(launcher);
        return launcher;
    }

    static void untilFinishing(Activity activity) throws InterruptedException {
        // At most 1000 rounds of 10 ms, about ten seconds; the sleep lets background threads post
        // to the main looper. If the activity never finishes this returns anyway and the caller's
        // checks fail.
        for (int i = 0; i < 1000 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts the activity that the launcher asked for, with the intent that it sent. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> started(Activity by) throws Exception {
        // Takes the next started intent, so a second call on the same activity sees the one after
        // it.
        Intent next = shadowOf(by).getNextStartedActivity();
        assertNotNull("nothing was started", next);
        // The class comes from the intent's component, so the caller gets whichever game activity
        // the launcher picked.
        Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup();
    }
}
