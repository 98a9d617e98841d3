package io.github.renrolia.gbads;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.display.DeviceProductInfo;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.system.ErrnoException;
import android.system.Os;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Locale;

import org.libsdl.app.SDLActivity;

public class GbaDsActivity extends SDLActivity {

    private static final String TAG = "GBADS";

    /// the package installer's answer to installApk() comes back as this broadcast
    private static final String INSTALL_STATUS =
        "io.github.renrolia.gbads.INSTALL_STATUS";
    private static final int PICK_FOLDER = 4711;

    /// values of the hidden Display.getType()
    private static final int DISPLAY_TYPE_INTERNAL = 1;
    private static final int DISPLAY_TYPE_EXTERNAL = 2;

    /// the live instance, null between instances
    static volatile GbaDsActivity running;

    /// the game this activity was started with, null when none
    private String currentRom;
    /// started once this activity is gone (see onDestroy)
    private Intent switchTo;
    private boolean relaunching;
    /// the game activity left the foreground: the second screen is hidden
    /// and shown again in onStart
    private boolean inBackground;

    private SecondScreen second;
    private boolean secondHidden;
    private final Handler displayHandler = new Handler(Looper.getMainLooper());
    private DisplayManager.DisplayListener displayListener;

    /// the second screen's layout, remembered (ID + size): a display that
    /// comes back under another ID or with another size needs a new layout
    private int layoutSecondId = -1;
    /// hasSecondDisplay() when the displays started to be watched
    private boolean layoutTwo;
    private final Point layoutSecondSize = new Point();

    static native void nativeRelayout();
    static native void nativeFolderPicked(String path);
    static native void nativeRaCredentials(String username, String password);
    private final Runnable displayCheck = this::checkDisplays;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // on a pad with both Back and Select, Back goes to the game as a key
        // instead of leaving the activity
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && padHasBackAndSelect(event)) {
            // Only the first down is sent, and repeats of a held key are dropped. The up is always
            // sent, so the native side sees a press and a release.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
                onNativeKeyDown(KeyEvent.KEYCODE_BACK);
            else if (event.getAction() == KeyEvent.ACTION_UP)
                onNativeKeyUp(KeyEvent.KEYCODE_BACK);
            // Every action of this key is consumed, not just down and up.
            return true;   // eaten here: Android must not also treat it as Back
        }
        return super.dispatchKeyEvent(event);
    }

    private static boolean padHasBackAndSelect(KeyEvent event) {
        InputDevice d = event.getDevice();
        // Only gamepads, joysticks and d-pads qualify. Back from a touch screen or keyboard keeps
        // its usual meaning.
        if (d == null || (d.getSources() & (InputDevice.SOURCE_GAMEPAD
                | InputDevice.SOURCE_JOYSTICK | InputDevice.SOURCE_DPAD)) == 0)
            return false;
        boolean[] have = d.hasKeys(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BUTTON_SELECT);
        // hasKeys() answers one entry per key asked, in order: Back first, then Select.
        return have.length == 2 && have[0] && have[1];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        running = this;
        Trace.start(this, "GbaDsActivity");
        final long tWhole = Trace.ms();
        Trace.log(this, "GbaDsActivity.onCreate begins"
            + " (task " + getTaskId()
            + ", " + getClass().getSimpleName()
            + ", display " + getWindowManager().getDefaultDisplay().getDisplayId()
            + ")");
        // the data folder goes to the native side before SDL starts it
        File home = dataFolder();
        try {
            // This must happen before super.onCreate(), which loads the native libraries. By the
            // time the native thread reads these variables, they are set. The true flag overwrites
            // values left from an earlier start in the same process.
            Os.setenv("GBADS_HOME", home.getAbsolutePath(), true);
            Os.setenv("GBADS_APP_FILES", getFilesDir().getAbsolutePath(),
                    true);
        } catch (ErrnoException e) {
            Log.e(TAG, "setenv: " + e);
        }
        Log.i(TAG, "GBA DS " + BuildConfig.VERSION_NAME + ", data in " + home);
        LauncherActivity.launchLog(this, "starting GBA DS " + BuildConfig.VERSION_NAME
            + " on " + Build.MANUFACTURER + " " + Build.MODEL
            + " (" + Build.HARDWARE + "), Android " + Build.VERSION.RELEASE
            + " (API " + Build.VERSION.SDK_INT + "), ABIs "
            + Arrays.toString(Build.SUPPORTED_ABIS)
            + ", data in " + home);
        // before SDLActivity.onCreate(): the window comes up in the wanted orientation
        setRequestedOrientation(orientationWanted());
        long tt = Trace.since(this, "GbaDsActivity.onCreate: data folder,"
            + " orientation", tWhole);
        super.onCreate(savedInstanceState);
        tt = Trace.since(this, "SDLActivity.onCreate"
            + " (loads libSDL2.so and libmain.so, makes the surface;"
            + " the native thread starts when the surface is ready)", tt);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        LauncherActivity.launchLog(this, mBrokenLibraries
            ? "native libraries didn't load (SDL shows why)"
            : "native libraries loaded");
        // The second screen and the display check call native methods, which can't run when the
        // libraries failed to load.
        if (!mBrokenLibraries) {
            openSecondScreen();
            watchDisplays();
        }
        Trace.since(this, "GbaDsActivity.onCreate: the second screen"
            + " opened", tt);

        IntentFilter filter = new IntentFilter(INSTALL_STATUS);
        // RECEIVER_NOT_EXPORTED exists only from API 33 on. It keeps other apps' broadcasts out,
        // and the installer's answer still arrives through this app's own PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(installStatus, filter,
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(installStatus, filter);
        }
    }

    /// Where the data goes: a visible "GBA DS" folder on the external storage
    /// when All files access is allowed (the states in the app's own external
    /// folder move there), the app's own external folder otherwise.
    private File dataFolder() {
        File old = getExternalFilesDir(null);
        // no external folder: the app's own files
        if (old == null) old = getFilesDir();
        File visible = new File(
            Environment.getExternalStorageDirectory(), "GBA DS");
        // Below API 30 there is no All files access to ask for, so mkdirs() alone decides.
        boolean allow = Build.VERSION.SDK_INT < Build.VERSION_CODES.R
            || Environment.isExternalStorageManager();
        String setting =
            LauncherActivity.dataFolderSetting(this, "data_dir_now");
        // another data folder is set: the default one is not created
        if (allow && setting != null && !new File(setting).equals(visible)
                && !visible.isDirectory())
            return visible;
        if (allow && (visible.isDirectory() || visible.mkdirs())) {
            File prev = new File(old, "states");
            File to = new File(visible, "states");
            // An existing states folder in the target is never overwritten. The source is deleted
            // only after a complete copy.
            if (prev.isDirectory() && !to.exists()) {
                Log.i(TAG, "moving " + prev + " to " + to);
                if (copyTree(prev, to)) deleteTree(prev);
            }
            return visible;
        }
        Log.w(TAG, "no All files access: data stays in " + old);
        // The result is ignored because the folder may already exist.
        old.mkdirs();
        return old;
    }

    /// Copies a file or a folder tree; true only if everything was copied.
    private static boolean copyTree(File from, File to) {
        if (from.isDirectory()) {
            if (!to.isDirectory() && !to.mkdirs()) return false;
            boolean ok = true;
            File[] kids = from.listFiles();
            if (kids != null) for (File kid : kids)
                ok &= copyTree(kid, new File(to, kid.getName()));
            return ok;
        }
        // An existing target file is overwritten.
        try (InputStream in = new FileInputStream(from);
             OutputStream out = new FileOutputStream(to)) {
            byte[] buf = new byte[65536];
            // read() returns -1 at the end of the file, which ends the loop.
            for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "copying " + from + ": " + e);
            return false;
        }
    }

    private static void deleteTree(File f) {
        File[] kids = f.listFiles();
        // Children are deleted first, so each folder is empty when its own delete() runs.
        // listFiles() is null for a plain file.
        if (kids != null) for (File kid : kids) deleteTree(kid);
        f.delete();
    }

    @Override
    protected String[] getLibraries() {
        return new String[] { "SDL2", "main" };
    }

    @Override
    protected String[] getArguments() {
        // the game to start, when the intent names one
        Intent intent = getIntent();
        String rom = intent == null ? null : intent.getStringExtra("rom");
        // No rom extra, or an empty one, starts the native side without a game argument.
        if (rom == null || rom.isEmpty())
            return new String[0];
        Log.i(TAG, "rom from intent: " + rom);
        Trace.log(this, "GbaDsActivity: the game to start is " + rom);
        // This is what onNewIntent and the relayout compare with and restart. It stays null when
        // no game was named.
        currentRom = rom;
        return new String[] { rom };
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // another game asked for: this one quits and the launcher starts the
        // new one once this activity is gone
        String rom = intent.getStringExtra("rom");
        // same game asked again (or no game at all): just bring it forward
        if (rom == null || rom.equals(currentRom)) return;
        Log.i(TAG, "asked for another game (" + rom + "): closing this one first");
        switchTo = new Intent(this, LauncherActivity.class)
            .putExtra("rom", rom)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // switchTo is started in onDestroy, once this activity is finishing.
        SDLActivity.nativeSendQuit();
    }

    /// Whether a display other than the game activity's can hold a GBA screen.
    private boolean hasSecondDisplay() {
        DisplayManager dm = (DisplayManager)
            getSystemService(Context.DISPLAY_SERVICE);
        int mine = getWindowManager().getDefaultDisplay().getDisplayId();
        for (Display d: dm.getDisplays())
            if (d.getDisplayId() != mine && LauncherActivity.bigEnough(d))
                return true;
        return false;
    }

    /// Settings > Rotation changed: the orientation follows
    public void applyRotation(String mode) {
        runOnUiThread(() -> setRequestedOrientation(orientationWanted()));
    }

    /// SDL's orientation request is ignored: the orientation is ours
    @Override
    public void setOrientationBis(int w, int h, boolean resizable, String hint) {
        // w, h, resizable and hint are ignored.
        setRequestedOrientation(orientationWanted());
    }

    /// Two displays: landscape. One display: portrait or landscape as set in
    /// Settings > Rotation, any orientation (keeping the rotation lock) otherwise.
    private int orientationWanted() {
        boolean two = hasSecondDisplay();
        String rotation = rotationMode();
        // SENSOR_PORTRAIT and SENSOR_LANDSCAPE allow both directions of that orientation.
        // FULL_USER follows the user's rotation lock. Two displays force landscape whatever
        // rotation.cfg says.
        int want = two ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            : rotation.equals("portrait") ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            : rotation.equals("landscape") ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            : ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
        Log.i(TAG, two ? "two displays: landscape"
            : "one display: " + (rotation.equals("auto")
                ? "any orientation (the rotation lock is kept)"
                : rotation + " (Settings > Rotation)"));
        return want;
    }

    /// rotation.cfg: "portrait" or "landscape" when Settings > Rotation fixed
    /// one; anything else (absent, "auto") leaves the choice to the lock
    private String rotationMode() {
        // Only the first line is read. A missing file ends up as "auto".
        try (BufferedReader r = new BufferedReader(
                new FileReader(new File(getFilesDir(), "rotation.cfg")))) {
            String s = r.readLine();
            if (s != null) {
                s = s.trim();
                if (s.equals("portrait") || s.equals("landscape")) return s;
            }
        } catch (IOException e) {}
        return "auto";
    }

    public boolean isPackageInstalled(String pkg) {
        if (pkg == null || pkg.isEmpty()) return false;
        try {
            getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } catch (RuntimeException e) {
            Log.w(TAG, "package check failed for " + pkg, e);
            return false;
        }
    }

    private final BroadcastReceiver installStatus = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // If the status extra is missing, it counts as a plain failure (-1).
            int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                    PackageInstaller.STATUS_FAILURE);
            String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            Log.i(TAG, "update: install status " + status
                + (msg != null ? " (" + msg + ")" : ""));
            // a failure whose message names a downgrade: the APK is older
            // than the installed one
            if (status != PackageInstaller.STATUS_SUCCESS
                && msg != null && msg.contains("DOWNGRADE")) {
                nativeInstallResult(-5, msg);
                return;
            }
            // The codes given to the native side are: 1 waiting for the user, 2 installed, -1
            // other failure, -2 aborted, -3 conflict or incompatible, -4 storage, -5 downgrade.
            switch (status) {
            case PackageInstaller.STATUS_PENDING_USER_ACTION: {
                // Android's own install dialog asks the user
                Intent ask = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (ask == null) {
                    nativeInstallResult(-1, "Android's installer didn't ask to confirm");
                    return;
                }
                // The installer's confirmation is started in a task of its own.
                ask.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(ask);
                    nativeInstallResult(1, null);
                } catch (ActivityNotFoundException | SecurityException e) {
                    nativeInstallResult(-1, "Android's installer couldn't open (" + e.getMessage() + ")");
                }
                return;
            }
            case PackageInstaller.STATUS_SUCCESS:
                nativeInstallResult(2, null);
                return;
            case PackageInstaller.STATUS_FAILURE_ABORTED:
                nativeInstallResult(-2, msg);
                return;
            case PackageInstaller.STATUS_FAILURE_CONFLICT:
            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                nativeInstallResult(-3, msg);
                return;
            case PackageInstaller.STATUS_FAILURE_STORAGE:
                nativeInstallResult(-4, msg);
                return;
            default:
                nativeInstallResult(-1, msg);
            }
        }
    };

    /* -- the second screen ------------------------------------------------ */

    /// Shows the GBA image as a Presentation on the chosen second display,
    /// when there is one.
    private void openSecondScreen() {
        Display pick = chooseSecondDisplay(true);
        if (pick == null) {
            LauncherActivity.launchLog(this,
                "only one display: no second screen");
            return;
        }
        Point size = new Point();
        pick.getRealSize(size);
        // before the Presentation exists: its very first frame draws already
        SecondScreen.nativeSetDisplay(size.x, size.y);
        // both displays' ppi, averaged over x and y
        DisplayMetrics game = new DisplayMetrics();
        DisplayMetrics disp2 = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(game);
        pick.getRealMetrics(disp2);
        Log.i(TAG, "display ppi: " + game.xdpi + " x " + game.ydpi
            + " (game activity), " + disp2.xdpi + " x " + disp2.ydpi
            + " (second)");
        // Each display's xdpi and ydpi are averaged, for example (401 + 399) / 2 = 400.
        SecondScreen.nativeSetPpi((game.xdpi + game.ydpi) / 2f,
                                  (disp2.xdpi + disp2.ydpi) / 2f);
        Trace.displayFacts(this, pick);
        long tt = Trace.ms();
        second = new SecondScreen(this, pick);
        try {
            second.show();
            Trace.since(this, "second screen: Presentation.show()"
                + " returned (its surface comes later: see"
                + " 'second screen surface')", tt);
            LauncherActivity.launchLog(this, "second screen on display "
                + pick.getDisplayId() + " (" + size.x + "x" + size.y + ")");
        } catch (WindowManager.InvalidDisplayException e) {
            // the display went away before the Presentation could show
            Log.e(TAG, "second screen: " + e);
            // This undoes the size set above, so the native side doesn't draw for a display that
            // isn't shown.
            SecondScreen.nativeSetDisplay(0, 0);
            second = null;
        }
    }

    /* -- RetroAchievements sign-in ---------------------------------------- */

    /// The answer goes to nativeRaCredentials: the credentials, or nulls
    /// when cancelled
    public void raSignInDialog(final String user) {
        runOnUiThread(() -> {
            int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                20, getResources().getDisplayMetrics());
            LinearLayout col = new LinearLayout(this);
            col.setOrientation(LinearLayout.VERTICAL);
            col.setPadding(pad, pad / 2, pad, 0);
            EditText u = new EditText(this);
            u.setHint("Username");
            u.setSingleLine(true);
            u.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            u.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            if (user != null) u.setText(user);
            EditText p = new EditText(this);
            p.setHint("Password");
            p.setSingleLine(true);
            p.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            p.setImeOptions(EditorInfo.IME_ACTION_DONE);
            col.addView(u);
            col.addView(p);
            // This is an array so the lambdas can write to it. The dismiss listener also fires
            // after either button closes the dialog, and this flag keeps the native side from
            // getting a second answer: exactly one nativeRaCredentials call per dialog.
            final boolean[] answered = { false };
            AlertDialog dlg = new AlertDialog.Builder(this,
                    android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("RetroAchievements")
                .setMessage("Sign in with your retroachievements.org account."
                    + " GBA DS keeps a sign-in token, not your password.")
                .setView(col)
                .setPositiveButton("Sign in", (d, w) -> {
                    answered[0] = true;
                    // The username is trimmed but the password is not, since spaces may belong to
                    // it.
                    nativeRaCredentials(u.getText().toString().trim(),
                                        p.getText().toString());
                })
                .setNegativeButton("Cancel", (d, w) -> {
                    answered[0] = true;
                    nativeRaCredentials(null, null);
                })
                .create();
            // back out of it = cancel: the native side is waiting
            dlg.setOnDismissListener(d -> {
                if (!answered[0]) nativeRaCredentials(null, null);
            });
            dlg.show();
            // focus on the first empty field
            (u.getText().length() > 0 ? p : u).requestFocus();
        });
    }

    /* -- the ROM folder picker ---------------------------------------------
     * answers the picked folder's path to the native side, "" when there is
     * none */

    public void pickRomFolder() {
        runOnUiThread(() -> {
            Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            try {
                startActivityForResult(pick, PICK_FOLDER);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "no folder picker: " + e);
                nativeFolderPicked("");
            }
        });
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // Other request codes belong to SDL.
        if (request != PICK_FOLDER) {
            super.onActivityResult(request, result, data);
            return;
        }
        String path = "";
        if (result == RESULT_OK && data != null && data.getData() != null) {
            path = treeUriToPath(data.getData());
            Log.i(TAG, "folder picked: " + data.getData() + " -> " + path);
        }
        // The native side always gets an answer: "" when cancelled or when the tree has no path.
        nativeFolderPicked(path);
    }

    /// a document tree's id back to the path it stands for, "" when it has none
    private static String treeUriToPath(Uri tree) {
        try {
            String id = DocumentsContract.getTreeDocumentId(tree);
            String path = LauncherActivity.documentIdToPath(id);
            return path != null ? path : "";
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    /* -- the update --------------------------------------------------------
     * the native side hands the downloaded APK's path here: the package
     * installer takes care of it, its answer comes back through
     * INSTALL_STATUS. Returns "" when handed over, the error otherwise */

    public String installApk(String apk) {
        PackageInstaller installer = getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
            new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // The session is bound to this app's package, so an APK for another package is refused by
        // the installer.
        params.setAppPackageName(getPackageName());
        // This stays -1 until a session exists, so the catch abandons only a session that was
        // really created.
        int id = -1;
        try {
            id = installer.createSession(params);
            File file = new File(apk);
            try (PackageInstaller.Session session = installer.openSession(id)) {
                try (InputStream in = new FileInputStream(file);
                     OutputStream out = session.openWrite(
                             "gba-ds.apk", 0, file.length())) {
                    byte[] buf = new byte[65536];
                    for (int n; (n = in.read(buf)) > 0;)
                        out.write(buf, 0, n);
                    // The bytes must reach the disk before commit() hands the session over.
                    session.fsync(out);
                }
                Intent result = new Intent(INSTALL_STATUS)
                    .setPackage(getPackageName());
                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                // API 31+ wants the mutability said: the installer fills in its answer
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    flags |= PendingIntent.FLAG_MUTABLE;
                // Using the session ID as the request code gives each session its own
                // PendingIntent. With FLAG_UPDATE_CURRENT, the same ID would replace the earlier
                // extras.
                PendingIntent back = PendingIntent.getBroadcast(
                    this, id, result, flags);
                // commit() returns at once. The result arrives later in installStatus, after this
                // method has already returned "".
                session.commit(back.getIntentSender());
            }
            Log.i(TAG, "update: " + apk + " handed to the package installer"
                + " (session " + id + ")");
            return "";
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "update: installer: " + e);
            // An abandon that fails is ignored, so the first error is the one reported.
            if (id >= 0)   // don't leave a half-open session behind
                try { installer.abandonSession(id); }
                catch (RuntimeException ignored) {}
            String msg = e.getMessage();
            // The caller treats "" as handed over, so an error must never come back as "". An
            // exception with no message falls back to its class name.
            return msg != null && !msg.isEmpty()
                ? msg : e.getClass().getSimpleName();
        }
    }

    static native void nativeInstallResult(int code, String message);

    /// Display.getType() (hidden API), -1 when it can't be read
    private static int displayType(Display d) {
        int type = -1;
        try {
            // This is read by reflection. When the hidden method is blocked or missing, the result
            // is -1.
            Object o = Display.class.getMethod("getType").invoke(d);
            if (o instanceof Integer) type = (Integer) o;
        } catch (ReflectiveOperationException | RuntimeException e) {}
        return type;
    }

    /// DeviceProductInfo's connection to the sink (API 31+), 0 when unknown
    private static int displayConnection(Display d) {
        // DeviceProductInfo only exists from API 31 on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return 0;
        int conn = 0;
        try {
            DeviceProductInfo info = d.getDeviceProductInfo();
            if (info != null) conn = info.getConnectionToSinkType();
        } catch (RuntimeException e) {}
        return conn;
    }

    /// external by its type, or, with no type, by its connection
    private static boolean displayExternal(Display d) {
        int type = displayType(d);
        if (type == DISPLAY_TYPE_EXTERNAL) return true;
        if (type == DISPLAY_TYPE_INTERNAL) return false;
        // Other types, such as virtual displays or -1, are judged by their connection.
        int conn = displayConnection(d);
        return conn == DeviceProductInfo.CONNECTION_TO_SINK_DIRECT
            || conn == DeviceProductInfo.CONNECTION_TO_SINK_TRANSITIVE;
    }

    /// second_display in gba-ds.cfg (quotes removed), null when not set or "auto"
    private String secondDisplaySetting() {
        File cfg = new File(LauncherActivity.dataDir(this), "gba-ds.cfg");
        String value = null;
        try (BufferedReader r = new BufferedReader(new FileReader(cfg))) {
            for (String line; (line = r.readLine()) != null;) {
                line = line.trim();
                if (line.startsWith("#")) continue;
                int eq = line.indexOf('=');
                // eq > 0 skips lines that start with "=". When second_display is set more than
                // once, the last line wins.
                if (eq > 0 && line.substring(0, eq).trim().equals("second_display"))
                    value = line.substring(eq + 1).trim();
            }
        } catch (IOException e) {
            // A missing or unreadable gba-ds.cfg means not set.
            return null;
        }
        // Quotes around the whole value are stripped. For example, "HDMI" becomes HDMI, and a bare
        // "" becomes empty, which counts as not set.
        if (value != null && value.length() >= 2
                && value.startsWith("\"") && value.endsWith("\""))
            value = value.substring(1, value.length() - 1).trim();
        return value != null && !value.isEmpty() && !value.equalsIgnoreCase("auto")
            ? value : null;
    }

    /// The second screen's display: the one named (by ID or part of its name)
    /// in second_display, otherwise the best candidate -- external before
    /// internal, presentation before not, on before off. Candidates: any
    /// display but the game activity's that can hold a GBA screen.
    private Display chooseSecondDisplay(boolean log) {
        DisplayManager dm = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        int mine = getWindowManager().getDefaultDisplay().getDisplayId();
        String pick = secondDisplaySetting();
        Display best = null, byPick = null;
        int bestScore = -1;
        for (Display d: dm.getDisplays()) {
            Point px = new Point();
            d.getRealSize(px);
            int flags = d.getFlags();
            int type = displayType(d);
            int conn = displayConnection(d);
            boolean ext = displayExternal(d);
            if (log) LauncherActivity.launchLog(this, "display " + d.getDisplayId()
                + " \"" + d.getName() + "\" " + px.x + "x" + px.y
                + " rotation " + d.getRotation()
                + " flags 0x" + Integer.toHexString(flags)
                + ((flags & Display.FLAG_PRESENTATION) != 0 ? " (presentation)" : "")
                + " state " + d.getState()
                + " type " + (type == DISPLAY_TYPE_INTERNAL ? "internal"
                    : type == DISPLAY_TYPE_EXTERNAL ? "external"
                    : type < 0 ? "?" : String.valueOf(type))
                + " connection " + conn + (ext ? " (external)" : "")
                + (d.getDisplayId() == mine ? " (game activity)" : ""));
            if (d.getDisplayId() == mine) continue;
            if (!LauncherActivity.bigEnough(d)) {
                if (log) LauncherActivity.launchLog(this, "display " + d.getDisplayId()
                    + " is smaller than a GBA screen: not used");
                continue;
            }
            // Only the first matching display is kept. The match is either the exact ID, such as
            // "3", or part of the name ignoring case, such as "hdmi" matching "HDMI Screen". The
            // game activity's display and displays too small for a GBA screen are skipped above,
            // so the setting can never pick them.
            if (pick != null && byPick == null
                    && (pick.equals(String.valueOf(d.getDisplayId()))
                        || d.getName().toLowerCase(Locale.ROOT).contains(
                               pick.toLowerCase(Locale.ROOT))))
                byPick = d;
            boolean pres = (flags & Display.FLAG_PRESENTATION) != 0;
            // Weights are external 4, presentation 2, on 1. For example, an external presentation
            // display that is off scores 6 and beats an internal one that is on and a
            // presentation, which scores 3. Because the test is strict >, ties keep the display
            // listed first.
            int score = (ext ? 4 : 0) + (pres ? 2 : 0)
                      + (d.getState() == Display.STATE_ON ? 1 : 0);
            if (score > bestScore) { bestScore = score; best = d; }
        }
        if (log && pick != null) LauncherActivity.launchLog(this, "second_display = "
            + pick
            + (byPick != null ? ": display " + byPick.getDisplayId()
                              : ": no such display, choosing as usual"));
        return byPick != null ? byPick : best;
    }

    /* -- displays added and removed while the game runs ---------------------
     * a change of the layout (one or two displays, or another second
     * display) restarts the game with the new layout */

    private void watchDisplays() {
        DisplayManager dm = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        layoutTwo = hasSecondDisplay();
        Display ext = chooseSecondDisplay(false);
        // layoutSecondId stays -1 when there is no candidate, so no display's change then matters.
        if (ext != null) { layoutSecondId = ext.getDisplayId(); ext.getRealSize(layoutSecondSize); }
        dm.registerDisplayListener(displayListener = new DisplayManager.DisplayListener() {
            @Override public void onDisplayAdded(int id) {
                Log.i(TAG, "display " + id + " added");
                displayChanged();
            }
            @Override public void onDisplayRemoved(int id) {
                Log.i(TAG, "display " + id + " removed");
                displayChanged();
            }
            @Override public void onDisplayChanged(int id) {
                // only the second screen's display matters
                if (id == layoutSecondId) displayChanged();
            }
        }, displayHandler);
    }

    private void displayChanged() {
        // one check once the displays have settled
        displayHandler.removeCallbacks(displayCheck);
        displayHandler.postDelayed(displayCheck, 1000);
    }

    private void checkDisplays() {
        // relaunching is set only once, so one change restarts the game only once. A check that is
        // still queued after that does nothing.
        if (relaunching || isFinishing() || isDestroyed()) return;
        // Nothing is compared while in the background. onStart queues a new check.
        if (inBackground) return;
        boolean two = hasSecondDisplay();
        boolean secondChanged = false;
        // Identity and size are compared only when there were two displays before and there are
        // two now. A change from one to two, or two to one, is caught by the two/layoutTwo test
        // alone.
        if (two && layoutTwo && layoutSecondId >= 0) {
            Display d = ((DisplayManager)
                getSystemService(Context.DISPLAY_SERVICE)).getDisplay(layoutSecondId);
            Display now = chooseSecondDisplay(false);
            if (d == null || (now != null && now.getDisplayId() != layoutSecondId))
                secondChanged = true;   // ID gone or replaced by another
            else {
                Point size = new Point();
                d.getRealSize(size);
                // For example, a 1920x1080 display now reporting 1280x720 counts as a change and
                // restarts the game.
                secondChanged = !size.equals(layoutSecondSize.x, layoutSecondSize.y);
            }
        }
        if (two == layoutTwo && !secondChanged) return;
        LauncherActivity.launchLog(this, "displays changed ("
            + (layoutTwo ? "two" : "one") + " -> "
            + (two ? "two" : "one") + (secondChanged ? ", the second one's size"
            + " or identity changed" : "") + "): restarting the game with the new layout");
        relaunching = true;
        nativeRelayout();
        // The flag file is written only when a game was running. Its content is the single byte
        // '1'.
        if (currentRom != null) {
            try (FileOutputStream f = new FileOutputStream(
                    new File(getFilesDir(), "relayout.flag"))) {
                f.write('1');
            } catch (IOException e) {
                Log.e(TAG, "relayout.flag: " + e);
            }
        }
        Intent relaunch = new Intent(this, LauncherActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (currentRom != null) relaunch.putExtra("rom", currentRom);
        // The launcher can't be started yet: it is started in onDestroy, just before the process
        // ends.
        switchTo = relaunch;   // started in onDestroy
        SDLActivity.nativeSendQuit();
    }

    /* -- foreground/background ---------------------------------------------
     * the second screen is shown only while the app is in the foreground */

    @Override
    protected void onStart() {
        super.onStart();
        Trace.log(this, "GbaDsActivity.onStart");
        inBackground = false;
        // displays may have changed while in the background
        if (displayListener != null) displayChanged();
        if (second != null && secondHidden) {
            secondHidden = false;
            try {
                second.show();
                Log.i(TAG, "second screen shown again"
                    + " (the app is in the foreground)");
            } catch (RuntimeException e) {
                Log.e(TAG, "second screen: " + e);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Trace.log(this, "GbaDsActivity.onStop (finishing "
            + isFinishing() + ")");
        inBackground = true;
        // When finishing, the screen is left as is, and onDestroy dismisses it.
        if (second != null && !secondHidden && !isFinishing()) {
            second.hide();
            secondHidden = true;
            Log.i(TAG, "second screen hidden"
                + " (the app is in the background)");
        }
    }

    /* -- the lifetime, traced --------------------------------------------- */

    @Override protected void onResume() {
        super.onResume();
        Trace.log(this, "GbaDsActivity.onResume");
    }

    @Override protected void onPause() {
        super.onPause();
        Trace.log(this, "GbaDsActivity.onPause (finishing "
            + isFinishing() + ")");
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        Trace.log(this, "GbaDsActivity window focus "
            + (focused ? "gained" : "lost"));
    }

    @Override public void finish() {
        Trace.log(this, "GbaDsActivity.finish() called from "
            + Trace.caller());
        super.finish();
    }

    @Override public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Trace.trim(this, level);
    }

    @Override public void onLowMemory() {
        super.onLowMemory();
        Trace.log(this, "onLowMemory: the system is critically short of memory");
    }

    @Override
    protected void onDestroy() {
        final long tStart = Trace.ms();
        Trace.log(this, "GbaDsActivity.onDestroy begins"
            + " (finishing " + isFinishing() + ")");
        try {
            // This throws IllegalArgumentException when the receiver isn't registered, and that
            // case is ignored.
            unregisterReceiver(installStatus);
        } catch (IllegalArgumentException ignored) {}
        // A check still queued must not run on a destroyed activity.
        displayHandler.removeCallbacks(displayCheck);
        if (displayListener != null) {
            ((DisplayManager) getSystemService(Context.DISPLAY_SERVICE))
                .unregisterDisplayListener(displayListener);
            displayListener = null;
        }
        if (second != null) {
            // The Presentation is dismissed before super.onDestroy() waits for the native thread.
            second.dismiss();
            second = null;
            Trace.since(this, "GbaDsActivity.onDestroy:"
                + " second screen dismissed", tStart);
        }
        boolean quit = isFinishing();
        // This is cleared only when it still points here, because a newer instance's onCreate may
        // already have set itself.
        if (running == this) running = null;
        final long tSuper = Trace.ms();
        super.onDestroy();
        Trace.since(this, "SDLActivity.onDestroy"
            + " (tells the native side to quit and waits for its thread)",
            tSuper);
        // A destroy that isn't finishing neither starts switchTo nor ends the process.
        if (!quit) return;
        // the game asked for next, if any
        if (switchTo != null) startActivity(switchTo);
        Trace.log(this, "GbaDsActivity.onDestroy: calling System.exit(0)"
            + " (the process ends; its exit time shows in 'previous exits'"
            + " at the next start)");
        // Every finishing destroy ends the process here. Anything that has to happen next, such as
        // the next game or the new layout, is started just above, before the exit.
        System.exit(0);
    }
}
