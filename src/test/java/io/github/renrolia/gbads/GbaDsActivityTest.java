/*
 * Drives GbaDsActivity under Robolectric and always starts it the way the app does: a launch
 * intent goes to LauncherActivity, and the activity that LauncherActivity asked for is built from
 * the intent it sent. Each test then checks effects through Robolectric shadows and through logs:
 * lines under the SDL tag, native calls recorded under the GBADS-native tag, and launch.log in the
 * data folder. The static GbaDsActivity.running is cleared before each test and again between
 * launches in one test, because the launcher reads it and a leftover activity changes what the
 * next launch starts. Tests whose game ends the process on destroy catch that exit with a
 * temporary SecurityManager, so the test JVM keeps running.
 */
package io.github.renrolia.gbads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInstaller;
import android.hardware.display.DisplayManager;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GbaDsActivityTest {
    /**
     * The Robolectric application; every file, preference and system-service lookup in these tests
     * goes through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Gives Robolectric an external storage folder, so getExternalFilesDir and
        // getExternalStorageDirectory return usable paths for the state files and the visible "GBA
        // DS" folder.
        ShadowEnvironment.addExternalDir("sdcard");
        // A game activity left in this static by an earlier test would make the launcher treat the
        // game as already running.
        GbaDsActivity.running = null;
    }

    /** What the given tag logged, in order. */
    private static List<String> logs(String tag) {
        // Keeps only the message text of each entry, so tests compare plain strings and can take
        // subList ranges by position.
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) lines.add(item.msg);
        return lines;
    }

    /** What the native side's stand-in received, in order. */
    private static List<String> nativeCalls() {
        // A fresh launch records nothing here, which is why tests can expect exact lists, or an
        // empty one, after their own steps.
        return logs("GBADS-native");
    }

    private static void idle() {
        // Runs only what is already due on the main looper; delayed work such as the
        // display-change delay needs idleFor instead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void write(File file, String text) throws IOException {
        // The states folder and similar targets do not exist yet, so parents are made first;
        // FileWriter replaces the old text, which lets a test rewrite rotation.cfg.
        file.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(file)) {
            out.write(text);
        }
    }

    /** The game activity, started by the launcher from a launch request with this rom. */
    private static ActivityController<GbaDsActivity> game(String rom) throws Exception {
        // A null rom gives a launch intent without a rom extra; the returned controller has
        // already been created, started and resumed.
        return Launch.started(Launch.launcher(Launch.request(rom)));
    }

    /** The game is finishing; its destroy starts the launcher with the rom and ends the process. */
    private static void assertRestartsWith(ActivityController<GbaDsActivity> game, String rom) {
        // Precondition: the game has already called finish, so only the destroy step is left to
        // run here.
        assertTrue(game.get().isFinishing());
        // Starts at -1 so that a destroy which never calls System.exit fails the check for 0
        // below.
        int[] status = { -1 };
        // The manager records the exit code and throws, which cuts destroy short at the exit and
        // returns control here; checkPermission allows everything else, including putting the
        // manager back to null.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit");
            }
            @Override public void checkPermission(Permission permission) {}
        });
        try {
            // The SecurityException is expected only when exit was called; if destroy returns
            // normally, status stays -1 and the assertion fails.
            game.destroy();
        } catch (SecurityException expected) {
        } finally {
            // Removed in finally, so a later test's System.exit would really end the JVM rather
            // than be caught.
            System.setSecurityManager(null);
        }
        assertEquals(0, status[0]);
        // The launcher was started before the exit, so the start is recorded even though destroy
        // did not finish.
        Intent next = shadowOf(game.get()).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(rom, next.getStringExtra("rom"));
    }

    @Test
    public void theGameStartsWithItsRom() throws Exception {
        GbaDsActivity game = game("/roms/game.gba").get();
        // The rom path reaches native main as its only argument.
        assertTrue(logs("SDL").contains("native main's arguments: [/roms/game.gba]"));
        assertTrue(LauncherActivityTest.read(new File(LauncherActivity.dataDir(app), "launch.log"))
            .contains("native libraries loaded"));
        assertTrue((game.getWindow().getAttributes().flags
            & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // With no rotation.cfg the orientation is left to the user.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, game.getRequestedOrientation());
        // This receiver is registered at start and later takes the installer's answers in the
        // install tests.
        assertTrue(shadowOf(app).hasReceiverForIntent(
            new Intent("io.github.renrolia.gbads.INSTALL_STATUS")));
    }

    @Test
    public void statesMoveToTheVisibleFolderOnlyWithAllFilesAccess() throws Exception {
        // App-specific external folder, which needs no All files access.
        File states = new File(app.getExternalFilesDir(null), "states");
        write(new File(states, "game.ss0"), "state");
        // Robolectric grants All files access by default, so this launch moves the state to the
        // visible folder and removes the old one.
        game(null);
        File visible = new File(Environment.getExternalStorageDirectory(), "GBA DS/states/game.ss0");
        assertEquals("state", LauncherActivityTest.read(visible));
        assertFalse(states.exists());

        LauncherActivityTest.denyAllFilesAccess(app);
        // The first game is still recorded as running and would change the second launch.
        GbaDsActivity.running = null;
        // Without this preference the launcher would stop at the All files access dialog instead
        // of starting the game.
        app.getSharedPreferences("LauncherActivity", Context.MODE_PRIVATE).edit()
            .putBoolean("filesNotNow", true).commit();
        game(null);
        assertTrue(logs("GBADS").contains("no All files access: data stays in "
            + app.getExternalFilesDir(null)));
    }

    @Test
    public void theHereActivityShowsItsTaskInRecents() throws Exception {
        // The only app task is marked excluded from recents, so the test can see the activity
        // clear that mark.
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        task.setExcludeFromRecents(true);
        shadowOf(task).setTaskInfo(info);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setAppTasks(List.of(task));
        GbaDsActivity game = game("/roms/game.gba").get();
        // With one display the launcher starts GbaDsHereActivity, the case under test.
        assertTrue(game instanceof GbaDsHereActivity);
        assertEquals(game.getTaskId(), info.taskId);
        assertFalse(shadowOf(task).isExcludedFromRecents());
    }

    private static KeyEvent key(int action, int repeat, InputDevice pad) {
        // Builds a KEYCODE_BACK event carrying the pad's device id and repeat count; setDevice
        // makes getDevice return the pad, whose key list decides how back is handled.
        KeyEvent event = new KeyEvent(0, 0, action, KeyEvent.KEYCODE_BACK, repeat, 0, pad.getId(), 0);
        shadowOf(event).setDevice(pad);
        return event;
    }

    private InputDevice pad(int id, int... keys) {
        // Registers a gamepad whose key query reports exactly the given key codes as present.
        InputDevice pad = new InputDevice.Builder().setId(id)
            .setSources(InputDevice.SOURCE_GAMEPAD).build();
        shadowOf(app.getSystemService(InputManager.class)).addInputDevice(pad);
        shadowOf(app.getSystemService(InputManager.class)).addInputDeviceKeys(id, keys);
        return pad;
    }

    @Test
    public void backOnAPadWithSelectGoesToTheNativeSide() throws Exception {
        InputDevice pad = pad(7, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BUTTON_SELECT);
        GbaDsActivity game = game("/roms/game.gba").get();
        // The held-down repeat (repeat 1) is consumed but not forwarded: SDL entries 1 and 2 are
        // one key down and one key up, with entry 0 being native main's arguments.
        assertTrue(game.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, 0, pad)));
        assertTrue(game.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, 1, pad)));
        assertTrue(game.dispatchKeyEvent(key(KeyEvent.ACTION_UP, 0, pad)));
        // 4 is KEYCODE_BACK.
        assertEquals(List.of("key down 4 to the native side", "key up 4 to the native side"),
            logs("SDL").subList(1, 3));
        assertFalse(game.isFinishing());
    }

    @Test
    public void backOnAPadWithoutSelectLeaves() throws Exception {
        InputDevice pad = pad(8, KeyEvent.KEYCODE_BACK);
        GbaDsActivity game = game("/roms/game.gba").get();
        game.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, 0, pad));
        game.dispatchKeyEvent(key(KeyEvent.ACTION_UP, 0, pad));
        // Only the native main arguments line is logged, so no key reached the native side.
        assertEquals(1, logs("SDL").size());
        assertTrue(game.isFinishing());
    }

    @Test
    public void anotherRomQuitsAndTheLauncherStartsIt() throws Exception {
        ActivityController<GbaDsActivity> game = game("/roms/a.gba");
        // The running game gets the intent the launcher produces for a second rom, the same one
        // Android would deliver.
        game.newIntent(shadowOf(Launch.launcher(Launch.request("/roms/b.gba")))
            .getNextStartedActivity());
        // The game's reaction is posted to the main looper, so it only shows after idling.
        idle();
        assertRestartsWith(game, "/roms/b.gba");
    }

    @Test
    public void theSameRomOrNoneKeepsTheGame() throws Exception {
        ActivityController<GbaDsActivity> game = game("/roms/a.gba");
        // A matching rom extra and a missing one must both leave the game running.
        game.newIntent(new Intent(app, GbaDsHereActivity.class).putExtra("rom", "/roms/a.gba"));
        game.newIntent(new Intent(app, GbaDsHereActivity.class));
        idle();
        assertFalse(game.get().isFinishing());
    }

    @Test
    public void rotationFollowsRotationCfg() throws Exception {
        File cfg = new File(app.getFilesDir(), "rotation.cfg");
        // rotation.cfg sits in the internal files folder, not in the data folder.
        write(cfg, "portrait\n");
        GbaDsActivity game = game(null).get();
        // "portrait" gives the sensor-driven portrait mode, so upside-down portrait is allowed
        // too.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, game.getRequestedOrientation());
        // The file is rewritten with padding around the word as well, so both the file and the
        // argument below say landscape.
        write(cfg, " landscape \n");
        // The change is applied through the main looper, hence the idle before checking.
        game.applyRotation("landscape");
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, game.getRequestedOrientation());
        write(cfg, "upside down\n");
        // An unknown word in the file falls back to FULL_USER, and the "Portrait" hint passed here
        // does not override it.
        game.setOrientationBis(240, 160, false, "Portrait");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, game.getRequestedOrientation());
    }

    @Test
    public void twoDisplaysAreAlwaysLandscape() throws Exception {
        write(new File(app.getFilesDir(), "rotation.cfg"), "portrait\n");
        // With a second display the game is fixed to LANDSCAPE, not a sensor mode, even though
        // rotation.cfg asks for portrait.
        ShadowDisplayManager.addDisplay("w640dp-h480dp");
        GbaDsActivity game = game(null).get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.getRequestedOrientation());
    }

    @Test
    public void theSecondScreenShowsOnTheSecondDisplay() throws Exception {
        int id = ShadowDisplayManager.addDisplay("w640dp-h480dp");
        ActivityController<GbaDsActivity> game = game("/roms/game.gba");
        // The second screen is a dialog shown on the added display.
        SecondScreen screen = (SecondScreen) ShadowDialog.getLatestDialog();
        assertEquals(id, screen.getDisplay().getDisplayId());
        assertTrue(screen.isShowing());
        ViewGroup content = screen.findViewById(android.R.id.content);
        SurfaceView view = (SurfaceView) content.getChildAt(0);
        // Reports a 640x480 surface, which the screen passes on as the display size and the
        // display density, 160 dpi on both axes under Robolectric.
        screen.surfaceChanged(view.getHolder(), 1, 640, 480);
        // The view needs a size before it takes touches; the touch at (320, 120) becomes 320/640 =
        // 0.500 and 120/480 = 0.250, as the expected nativeTouch shows.
        view.layout(0, 0, 640, 480);
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 320, 120, 0));
        screen.surfaceDestroyed(view.getHolder());
        // Robolectric's SurfaceHolder holds no Surface: the surface arrives as null.
        assertEquals(List.of("nativeSetDisplay(640, 480)", "nativeSetPpi(160.0, 160.0)",
            "nativeSetSurface(null)", "nativeTouch(1, 0.500, 0.250)", "nativeSetSurface(null)"),
            nativeCalls());

        // Stopping the game hides the second screen and restarting shows it again, so the dialog
        // follows the activity's start and stop.
        game.pause().stop();
        assertFalse(screen.isShowing());
        game.restart().start();
        assertTrue(screen.isShowing());
    }

    @Test
    public void secondDisplayByNameOrIdElseTheBestAndNeverATooSmallOne() throws Exception {
        // Added first, so it gets display id 1, the one the launch log names as too small to use.
        ShadowDisplayManager.addDisplay("w200dp-h150dp", "Tiny presentation");
        int left = ShadowDisplayManager.addDisplay("w640dp-h480dp", "Left panel");
        int right = ShadowDisplayManager.addDisplay("w640dp-h480dp", "Right panel");
        DisplayManager dm = (DisplayManager) app.getSystemService(Context.DISPLAY_SERVICE);
        // Only the right panel is flagged as a presentation display, which makes it the best pick
        // when nothing is configured.
        shadowOf(dm.getDisplay(right)).setFlags(Display.FLAG_PRESENTATION);
        File cfg = new File(LauncherActivity.dataDir(app), "gba-ds.cfg");
        // An empty config, a commented-out line followed by LEFT, and a quoted id: LEFT still
        // picks "Left panel", and the quoted number picks the display with that id.
        String[] settings = { "", "# second_display = right\nsecond_display = LEFT",
            "second_display = \"" + left + "\"" };
        int[] expected = { right, left, left };
        for (int i = 0; i < settings.length; i++) {
            write(cfg, settings[i] + "\n");
            // Each round is a new launch, so the previous game must not count as running.
            GbaDsActivity.running = null;
            game(null);
            SecondScreen screen = (SecondScreen) ShadowDialog.getLatestDialog();
            assertEquals(expected[i], screen.getDisplay().getDisplayId());
        }
        // The tiny display is never chosen in any round.
        assertTrue(LauncherActivityTest.read(new File(LauncherActivity.dataDir(app), "launch.log"))
            .contains("display 1 is smaller than a GBA screen: not used"));
    }

    @Test
    public void aNewDisplayRestartsTheGameWithTheNewLayout() throws Exception {
        ActivityController<GbaDsActivity> game = game("/roms/game.gba");
        ShadowDisplayManager.addDisplay("w640dp-h480dp");
        // A second passes so the delayed reaction to the new display runs; the game asks the
        // native side to relayout, writes "1" to relayout.flag and restarts with its rom.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of("nativeRelayout()"), nativeCalls());
        assertEquals("1", LauncherActivityTest.read(new File(app.getFilesDir(), "relayout.flag")));
        assertRestartsWith(game, "/roms/game.gba");
    }

    @Test
    public void aDisplayAddedAndRemovedWithinASecondChangesNothing() throws Exception {
        ActivityController<GbaDsActivity> game = game("/roms/game.gba");
        int id = ShadowDisplayManager.addDisplay("w640dp-h480dp");
        // Half a second only: the display is removed before the delay ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ShadowDisplayManager.removeDisplay(id);
        // Two more seconds pass with nothing queued, so the add and remove together change
        // nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(List.of(), nativeCalls());
        assertFalse(game.get().isFinishing());
    }

    private static AlertDialog signIn(GbaDsActivity game) {
        // The user name arrives padded with spaces; the dialog is shown through the main looper,
        // hence the idle.
        game.raSignInDialog(" player ");
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void raSignInAnswersTheCredentials() throws Exception {
        GbaDsActivity game = game(null).get();
        AlertDialog dialog = signIn(game);
        // The dialog's view is a LinearLayout with the password field as its second child.
        LinearLayout fields = (LinearLayout) shadowOf(dialog).getView();
        ((EditText) fields.getChildAt(1)).setText(" secret ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(List.of("nativeRaCredentials(\"player\", 8 characters)"), nativeCalls());
    }

    @Test
    public void raSignInCancelledOrDismissedAnswersNullsOnce() throws Exception {
        GbaDsActivity game = game(null).get();
        // The cancel button and a plain dismiss each answer nulls exactly once, even though a
        // button click also dismisses the dialog.
        signIn(game).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        signIn(game).dismiss();
        idle();
        assertEquals(List.of("nativeRaCredentials(null, null)", "nativeRaCredentials(null, null)"),
            nativeCalls());
    }

    @Test
    public void thePickedFolderGoesToTheNativeSide() throws Exception {
        GbaDsActivity game = game(null).get();
        game.pickRomFolder();
        idle();
        // pickRomFolder starts the system folder picker for a result.
        ShadowActivity.IntentForResult pick = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
        // A tree on the primary external storage volume is turned into a plain path under external
        // storage.
        Uri tree = DocumentsContract.buildTreeDocumentUri(
            "com.android.externalstorage.documents", "primary:Roms");
        // The result is delivered straight to the activity's result handler.
        shadowOf(game).receiveResult(pick.intent, GbaDsActivity.RESULT_OK, new Intent().setData(tree));
        assertEquals(List.of("nativeFolderPicked(\"" + Environment.getExternalStorageDirectory()
            + "/Roms\")"), nativeCalls());
    }

    @Test
    public void noFolderAnswersEmpty() throws Exception {
        GbaDsActivity game = game(null).get();
        game.pickRomFolder();
        idle();
        Intent pick = shadowOf(game).getNextStartedActivityForResult().intent;
        // A cancelled pick answers an empty path.
        shadowOf(game).receiveResult(pick, GbaDsActivity.RESULT_CANCELED, null);
        game.pickRomFolder();
        idle();
        // A tree from any other authority cannot be turned into a path and also answers empty.
        shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivityForResult().intent,
            GbaDsActivity.RESULT_OK, new Intent().setData(Uri.parse("content://other/tree/x")));
        // From here on nothing can handle the picker intent, so pickRomFolder answers empty at
        // once, without a result.
        shadowOf(app).checkActivities(true);
        game.pickRomFolder();
        idle();
        assertEquals(List.of("nativeFolderPicked(\"\")", "nativeFolderPicked(\"\")",
            "nativeFolderPicked(\"\")"), nativeCalls());
    }

    @Test
    public void anUpdateIsInstalledAndItsStatusAnswered() throws Exception {
        GbaDsActivity game = game(null).get();
        File apk = new File(app.getCacheDir(), "update.apk");
        write(apk, "PK");
        // An empty string means the install session was opened and committed.
        assertEquals("", game.installApk(apk.getPath()));
        // The session id is needed to find the PendingIntent that the commit used.
        int session = app.getPackageManager().getPackageInstaller().getMySessions().get(0)
            .getSessionId();
        // Robolectric's installer answers every commit at once, without a status: that answer is
        // left out. The installer's answer goes through the PendingIntent that the commit handed over.
        idle();
        // Clears what the installer's immediate answer logged, so only the answer below is
        // checked.
        ShadowLog.clear();
        Intent result = new Intent("io.github.renrolia.gbads.INSTALL_STATUS")
            .setPackage(app.getPackageName());
        // FLAG_NO_CREATE finds the existing PendingIntent only if the commit made one with this
        // session id as request code and this action and package; otherwise this returns null and
        // the test fails.
        PendingIntent.getBroadcast(app, session, result,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE)
            .send(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_SUCCESS));
        idle();
        // STATUS_SUCCESS reaches the native side as 2.
        assertEquals(List.of("nativeInstallResult(2, null)"), nativeCalls());
    }

    private void installStatus(int status, String message, Intent confirm) {
        // Sends an installer answer straight to the receiver registered at start, without any
        // session.
        Intent answer = new Intent("io.github.renrolia.gbads.INSTALL_STATUS")
            .setPackage(app.getPackageName())
            .putExtra(PackageInstaller.EXTRA_STATUS, status)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message);
        if (confirm != null) answer.putExtra(Intent.EXTRA_INTENT, confirm);
        app.sendBroadcast(answer);
        idle();
    }

    @Test
    public void installFailuresAreAnswered() throws Exception {
        GbaDsActivity game = game(null).get();
        // A missing file returns an error text and leaves no session behind.
        assertNotEquals("", game.installApk("/no/such.apk"));
        assertTrue(app.getPackageManager().getPackageInstaller().getMySessions().isEmpty());
        installStatus(PackageInstaller.STATUS_FAILURE, "INSTALL_FAILED_VERSION_DOWNGRADE", null);
        installStatus(PackageInstaller.STATUS_PENDING_USER_ACTION, null, null);
        installStatus(PackageInstaller.STATUS_PENDING_USER_ACTION, null, new Intent("confirm"));
        installStatus(PackageInstaller.STATUS_FAILURE_STORAGE, "full", null);
        // The failure message is passed on with its code; pending user action without a confirm
        // intent becomes -1 with an explanation, and with one becomes 1 and starts the confirm
        // activity.
        assertEquals(List.of("nativeInstallResult(-5, INSTALL_FAILED_VERSION_DOWNGRADE)",
            "nativeInstallResult(-1, Android's installer didn't ask to confirm)",
            "nativeInstallResult(1, null)", "nativeInstallResult(-4, full)"), nativeCalls());
        assertEquals("confirm", shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void installedPackagesAreFound() throws Exception {
        GbaDsActivity game = game(null).get();
        // The app's own package is found; an unknown name and the empty string are not.
        assertTrue(game.isPackageInstalled(app.getPackageName()));
        assertFalse(game.isPackageInstalled("com.example.absent"));
        assertFalse(game.isPackageInstalled(""));
    }
}
