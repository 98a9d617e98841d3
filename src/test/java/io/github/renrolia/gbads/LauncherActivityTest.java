/*
 * Checks LauncherActivity: how it finds the rom in a launch intent, which game activity it starts
 * and with which flags, the All files access dialog, and launch.log with its data folder, size
 * limit and crash logging. Launches go through the Launch helpers, or are built by hand where the
 * dialog has to be answered before the launcher finishes. denyAllFilesAccess and read are also
 * used by GbaDsActivityTest.
 */
package io.github.renrolia.gbads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.Settings;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ShadowEnvironment.addExternalDir("sdcard");
        // A game activity left here by another test would turn launches into restarts of a running
        // game.
        GbaDsActivity.running = null;
    }

    static void denyAllFilesAccess(Context app) {
        // Sets the MANAGE_EXTERNAL_STORAGE app-op to ignored for this app, which the launcher
        // treats as no All files access.
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
            android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
    }

    static String read(File file) throws IOException {
        return Files.readString(file.toPath());
    }

    private String launchLog() throws IOException {
        return read(new File(LauncherActivity.dataDir(app), "launch.log"));
    }

    private void click(int button) {
        // Idles afterwards so work posted by the click handler has run before the test checks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchStartsTheGameWithItsRom() throws Exception {
        LauncherActivity launcher = Launch.launcher(Launch.request("/roms/game.gba"));
        assertTrue(launcher.isFinishing());
        Intent game = shadowOf(launcher).getNextStartedActivity();
        // With one display the game starts as GbaDsHereActivity.
        assertEquals(GbaDsHereActivity.class.getName(), game.getComponent().getClassName());
        assertEquals("/roms/game.gba", game.getStringExtra("rom"));
        assertTrue(launchLog().contains("launched with action=android.intent.action.MAIN"));
        assertTrue(launchLog().contains("game from the launch request: /roms/game.gba"));
    }

    @Test
    public void theRomComesFromAnyPartOfTheRequest() {
        // A non-string rom extra and an empty path extra are skipped, and the GamePath extra is
        // used.
        assertEquals("/a.gba", LauncherActivity.romFromIntent(app,
            new Intent().putExtra("rom", 7).putExtra("path", "").putExtra("GamePath", "/a.gba")));
        assertEquals("/b.gba", LauncherActivity.romFromIntent(app,
            new Intent().putExtra("romUri", Uri.parse("file:///b.gba"))));
        assertEquals("/c.gba", LauncherActivity.romFromIntent(app,
            new Intent().putExtra("file", "file:///c.gba")));
        assertEquals("/d.gba", LauncherActivity.romFromIntent(app,
            new Intent().setData(Uri.parse("file:///d.gba"))));
        Intent clip = new Intent();
        clip.setClipData(ClipData.newRawUri("", Uri.parse("file:///e.gba")));
        assertEquals("/e.gba", LauncherActivity.romFromIntent(app, clip));
        // With no source the result is null; an http URI is not taken as a rom.
        assertNull(LauncherActivity.romFromIntent(app, new Intent()));
        assertNull(LauncherActivity.romFromIntent(app, new Intent().setData(Uri.parse("http://x/y.gba"))));
    }

    @Test
    public void contentUrisBecomePathsOrCopies() throws Exception {
        File rom = new File(Environment.getExternalStorageDirectory(), "GBA DS/game.gba");
        rom.getParentFile().mkdirs();
        rom.createNewFile();
        // A document on the primary external storage volume is mapped straight to its file path.
        Uri document = DocumentsContract.buildDocumentUri(
            "com.android.externalstorage.documents", "primary:GBA DS/game.gba");
        assertEquals(rom.getPath(), LauncherActivity.romFromIntent(app, new Intent().setData(document)));

        // This provider answers any query with one row holding the rom's path, so the path is
        // taken from the query instead of copying the file.
        ShadowContentResolver.registerProviderInternal("media.test", new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri u, String[] columns, String s, String[] a, String o) {
                MatrixCursor cursor = new MatrixCursor(columns);
                cursor.addRow(new Object[] { rom.getPath() });
                return cursor;
            }
            @Override public String getType(Uri u) { return null; }
            @Override public Uri insert(Uri u, ContentValues v) { return null; }
            @Override public int delete(Uri u, String s, String[] a) { return 0; }
            @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        assertEquals(rom.getPath(), LauncherActivity.romFromIntent(app,
            new Intent().setData(Uri.parse("content://media.test/games/1"))));

        Uri shared = Uri.parse("content://files.test/shared/7");
        // This URI only gives a stream, so its bytes are copied into the app's "launched" folder
        // as game.gba and the copy's path is returned.
        shadowOf(app.getContentResolver())
            .registerInputStream(shared, new ByteArrayInputStream(new byte[] { 1, 2, 3 }));
        String copy = LauncherActivity.romFromIntent(app,
            new Intent().putExtra("rom", shared.toString()));
        assertEquals(new File(app.getExternalFilesDir("launched"), "game.gba").getPath(), copy);
        assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(copy).toPath()));
    }

    @Test
    public void theGameStartsInItsOwnTaskOrTheLaunchersOne() throws Exception {
        // With a second display the launcher starts GbaDsActivity for a result in a new task, on
        // display 0.
        ShadowDisplayManager.addDisplay("w640dp-h480dp");
        LauncherActivity launcher = Launch.launcher(Launch.request(null));
        ShadowActivity.IntentForResult game = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(GbaDsActivity.class.getName(), game.intent.getComponent().getClassName());
        assertTrue((game.intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(0, ActivityOptions.fromBundle(game.options).getLaunchDisplayId());
        assertFalse(game.intent.hasExtra("rom"));

        // With a game already running, the launcher starts GbaDsHereActivity with CLEAR_TOP, so
        // the running game receives the new intent.
        GbaDsActivity.running = Robolectric.buildActivity(GbaDsHereActivity.class).get();
        Intent here = shadowOf(Launch.launcher(Launch.request("/b.gba"))).getNextStartedActivity();
        assertEquals(GbaDsHereActivity.class.getName(), here.getComponent().getClassName());
        assertTrue((here.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void withoutAllFilesAccessTheDialogSendsToSettings() throws Exception {
        denyAllFilesAccess(app);
        // Built by hand rather than through Launch.launcher, which would wait for a finish that
        // the open dialog holds back.
        ActivityController<LauncherActivity> controller = Robolectric
            .buildActivity(LauncherActivity.class, Launch.request("/r.gba")).setup();
        LauncherActivity launcher = controller.get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Allow all files access", shadowOf(dialog).getTitle().toString());
        assertEquals(app.getString(R.string.files_why), shadowOf(dialog).getMessage().toString());
        assertEquals("Not now", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Open Settings", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        click(AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        assertEquals("package:io.github.renrolia.gbads", settings.getDataString());

        // Coming back from Settings carries on with the launch and starts the game with the rom
        // from the first request.
        controller.pause().stop().restart().start().resume();
        Launch.untilFinishing(launcher);
        assertEquals("/r.gba", shadowOf(launcher).getNextStartedActivity().getStringExtra("rom"));
    }

    @Test
    public void noSettingsScreenOrNotNowStartTheGameAndNotNowIsRemembered() throws Exception {
        denyAllFilesAccess(app);
        // No activity can handle the Settings intent, so Open Settings shows the need_files toast
        // and the launch goes on.
        shadowOf(app).checkActivities(true);
        LauncherActivity first = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.need_files), ShadowToast.getTextOfLatestToast());
        Launch.untilFinishing(first);
        assertTrue(first.isFinishing());

        LauncherActivity second = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Not now also starts the game and is stored, so the third launch shows no dialog.
        click(AlertDialog.BUTTON_NEGATIVE);
        Launch.untilFinishing(second);
        assertTrue(second.isFinishing());

        ShadowAlertDialog.reset();
        Launch.launcher(Launch.request(null));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void launchLogGoesToTheSetDataFolder() throws Exception {
        File folder = new File(app.getFilesDir(), "mine");
        folder.mkdirs();
        try (FileWriter cfg = new FileWriter(new File(app.getFilesDir(), "data-folder.cfg"))) {
            // The /nowhere entry does not take effect; the log lands in the folder named on the
            // second line.
            cfg.write("data_dir_now=/nowhere\ndata_dir_now = " + folder + "\n");
        }
        LauncherActivity.launchLog(app, "hello");
        // Each line is a local date and time, two spaces, the message and a newline.
        assertTrue(read(new File(folder, "launch.log"))
            .matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d  hello\n"));
    }

    @Test
    public void launchLogFallsBackAndMovesAsidePast512KiB() throws Exception {
        try (FileWriter cfg = new FileWriter(new File(app.getFilesDir(), "data-folder.cfg"))) {
            // The relative value "roms" is not used, so the data folder falls back to "GBA DS" on
            // external storage.
            cfg.write("data_dir_now=roms\n");
        }
        File dir = new File(Environment.getExternalStorageDirectory(), "GBA DS");
        assertEquals(dir, LauncherActivity.dataDir(app));
        dir.mkdirs();
        try (RandomAccessFile big = new RandomAccessFile(new File(dir, "launch.log"), "rw")) {
            // 512 KiB plus one byte, just over the limit.
            big.setLength(512 * 1024 + 1);
        }
        LauncherActivity.launchLog(app, "after");
        // The oversized log is moved whole to launch.log.old and a new launch.log starts with the
        // one line.
        assertEquals(512 * 1024 + 1, new File(dir, "launch.log.old").length());
        assertTrue(launchLog().endsWith("  after\n"));
        assertEquals(1, launchLog().split("\n").length);
    }

    @Test
    public void uncaughtExceptionsAreLogged() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // The static flag keeps the crash handler from being installed twice; it is cleared by
        // reflection so this launch installs it again.
        java.lang.reflect.Field installed = LauncherActivity.class.getDeclaredField("crashLogInstalled");
        installed.setAccessible(true);
        installed.set(null, false);
        // With no default handler set, the one found after the launch is the launcher's own.
        Thread.setDefaultUncaughtExceptionHandler(null);
        try {
            Launch.launcher(Launch.request(null));
            Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(new Thread("worker"), new IllegalStateException("boom"));
            // The logged line names the thread and the exception with its message.
            assertTrue(launchLog().contains("crashed (worker): java.lang.IllegalStateException: boom"));
        } finally {
            // Puts back the earlier handler so later tests do not write crashes to this log.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
