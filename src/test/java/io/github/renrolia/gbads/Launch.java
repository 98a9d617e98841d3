package io.github.renrolia.gbads;

import static org.junit.Assert.assertTrue;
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
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        ShadowLog.stream = System.out;
        ShadowEnvironment.addExternalDir("sdcard");
        Intent intent = new Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(RuntimeEnvironment.getApplication(), LauncherActivity.class);
        String rom = System.getProperty("rom", "");
        if (!rom.isEmpty()) intent.putExtra("rom", rom);

        ActivityController<LauncherActivity> launcher =
            Robolectric.buildActivity(LauncherActivity.class, intent).setup();
        for (int i = 0; i < 1000 && !launcher.get().isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent next = shadowOf(launcher.get()).getNextStartedActivity();
        assertTrue("the launcher started no game", next != null);
        Robolectric.buildActivity(
            (Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next)
            .setup();

        System.out.println("---- launch.log ----");
        System.out.print(Files.readString(
            LauncherActivity.dataDir(launcher.get()).toPath().resolve("launch.log")));
    }
}
