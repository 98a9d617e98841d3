package io.github.renrolia.gbads;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.widget.Toast;

import java.io.IOException;

/**
 * The game's launch entry point. It works out the game from the launch
 * request, starts the emulator activity with it and finishes.
 */
public class LauncherActivity extends Activity {

    private static final String TAG = "GBADS";

    /** Extra names a launcher may pass the game under, tried in order. */
    private static final String[] ROM_EXTRAS = {
        "rom", "ROM", "Rom",
        "path", "PATH", "file", "FILE",
        "romPath", "GamePath", "bootPath", "BootPath",
        "uri", "URI", "romUri",
        "filePath", "file_path", "rom_path", "gamePath", "game"
    };

    /**
     * Set once launchGame gets past its checks, so a second call from the same launcher does
     * nothing.
     */
    private boolean launched;
    /**
     * Set by the first startGame. Later onResume calls, such as after returning from Settings, do
     * not start a second lookup.
     */
    private boolean starting;

    /**
     * The longer side must be at least 240 and the shorter at least 160 pixels, so a display
     * passes in either orientation. Real size includes any system bars.
     */
    static boolean bigEnough(Display d) {
        android.graphics.Point p = new android.graphics.Point();
        d.getRealSize(p);
        return Math.max(p.x, p.y) >= 240 && Math.min(p.x, p.y) >= 160;
    }

    /** Whether the all files access prompt was already shown. */
    private boolean askedForFiles;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        Trace.start(this, "LauncherActivity");
        Trace.log(this, "LauncherActivity.onCreate (task " + getTaskId()
            + ", root " + isTaskRoot() + ", on display "
            + getWindowManager().getDefaultDisplay().getDisplayId() + ")");
        // Restored so that recreating the activity while the prompt or Settings is up does not ask
        // again.
        if (state != null)
            askedForFiles = state.getBoolean("askedForFiles");
        // Uses the application context because the handler outlives this activity.
        installCrashLog(getApplicationContext());
    }

    // Lifecycle tracing.
    @Override protected void onStart()   { super.onStart();   Trace.log(this, "LauncherActivity.onStart"); }
    @Override protected void onPause()   { super.onPause();   Trace.log(this, "LauncherActivity.onPause (finishing " + isFinishing() + ")"); }
    @Override protected void onStop()    { super.onStop();    Trace.log(this, "LauncherActivity.onStop"); }
    @Override protected void onDestroy() {
        super.onDestroy();
        Trace.log(this, "LauncherActivity.onDestroy (finishing " + isFinishing() + ")");
    }
    @Override public void finish() {
        Trace.log(this, "LauncherActivity.finish() called from " + Trace.caller());
        super.finish();
    }

    /** Where the launch log lives: the folder set in data-folder.cfg, else
      * "GBA DS" on shared storage when it can be used, else the app's own
      * files folder. */
    static java.io.File dataDir(Context ctx) {
        // The setting is used only when it names an existing directory. Otherwise the next choice
        // is tried.
        String picked = dataFolderSetting(ctx, "data_dir_now");
        if (picked != null && new java.io.File(picked).isDirectory())
            return new java.io.File(picked);
        /* From Android 11 on, shared storage needs all files access. */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R
            || Environment.isExternalStorageManager()) {
            java.io.File sd = new java.io.File(
                Environment.getExternalStorageDirectory(), "GBA DS");
            // If the folder cannot be made, this falls back to the app's own folders.
            // getExternalFilesDir gives null when that storage is unavailable.
            if (sd.isDirectory() || sd.mkdirs()) return sd;
        }
        java.io.File d = ctx.getExternalFilesDir(null);
        return d != null ? d : ctx.getFilesDir();
    }

    /** The last value of key in data-folder.cfg, if it is an absolute path. */
    static String dataFolderSetting(Context ctx, String key) {
        // A missing or unreadable file gives null, because FileNotFoundException is an
        // IOException.
        java.io.File f = new java.io.File(ctx.getFilesDir(), "data-folder.cfg");
        String v = null;
        try (java.io.BufferedReader r = new java.io.BufferedReader(new java.io.FileReader(f))) {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                int i = line.indexOf('=');
                // Lines with no '=' or an empty key are skipped. Later matches overwrite earlier
                // ones, so the last one wins.
                if (i <= 0 || !line.substring(0, i).trim().equals(key)) continue;
                v = line.substring(i + 1).trim();
            }
        } catch (IOException e) {
            return null;
        }
        // Relative values count as unset. For example, "data_dir_now=roms" gives null.
        return v != null && v.startsWith("/") ? v : null;
    }

    /** Appends a timestamped line to launch.log in the data folder, moving
      * the old log aside once it passes 512 KiB. */
    static synchronized void launchLog(Context ctx, String msg) {
        // Logcat gets the message even when the file write below fails.
        Log.i(TAG, msg);
        try {
            java.io.File f = new java.io.File(dataDir(ctx), "launch.log");
            // Checked before each write, so the log can grow past 512 KiB by one message. Only one
            // old log is kept.
            if (f.length() > 512 * 1024) f.renameTo(new java.io.File(f.getParentFile(), "launch.log.old"));
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(f, true)) {
                out.write((new java.text.SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss", java.util.Locale.US)
                    .format(new java.util.Date()) + "  " + msg + "\n").getBytes("UTF-8"));
            }
        } catch (IOException | RuntimeException e) {
            // Never throws, since the crash handler calls this while a thread is dying.
            Log.w(TAG, "launch.log: " + e);
        }
    }

    /** Writes uncaught exceptions to the launch log, then hands them to the
      * handler that was there before. */
    private static boolean crashLogInstalled;
    private static synchronized void installCrashLog(Context ctx) {
        // Installed once per process. Without this, each new launcher would wrap the handler again
        // and log every crash once more.
        if (crashLogInstalled) return;
        crashLogInstalled = true;
        final Thread.UncaughtExceptionHandler prev =
            Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            java.io.StringWriter sw = new java.io.StringWriter();
            e.printStackTrace(new java.io.PrintWriter(sw));
            launchLog(ctx, "crashed (" + t.getName() + "): " + sw);
            // Passing the exception on keeps the platform's normal crash handling.
            if (prev != null) prev.uncaughtException(t, e);
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putBoolean("askedForFiles", askedForFiles);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Trace.log(this, "LauncherActivity.onResume");
        /* Ask for all files access before starting the game. */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
            && !Environment.isExternalStorageManager()) {
            /* Asked once per launch, and never again after "not now". */
            if (askedForFiles || getPreferences(MODE_PRIVATE)
                .getBoolean("filesNotNow", false)) {
                /* Not granted: start the game anyway. */
                Log.w(TAG, "all files access not granted; ROM folders may be unreadable");
            } else {
                // Set before the dialog shows, so the onResume after the dialog or Settings goes
                // straight to startGame.
                askedForFiles = true;
                askForFiles();
                // The game waits for the user's answer in the dialog.
                return;
            }
        }
        startGame();
    }

    private void askForFiles() {
        // Not cancelable: startGame is reached only through one of the two buttons.
        new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(R.string.files_title)
            .setMessage(R.string.files_why)
            .setCancelable(false)
            .setPositiveButton(R.string.files_open, (dialog, which) -> {
                /* No settings screen to open: start right away. */
                if (!openFilesSettings()) startGame();
            })
            .setNegativeButton(R.string.files_not_now, (dialog, which) -> {
                getPreferences(MODE_PRIVATE).edit()
                    .putBoolean("filesNotNow", true).apply();
                startGame();
            })
            .show();
    }

    /** The one setting Android has no way to ask for except by sending the
      * user to its own screen. */
    private boolean openFilesSettings() {
        try {
            // Returning true leaves the start to onResume when Settings comes back.
            startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.parse("package:" + getPackageName())));
            return true;
        } catch (ActivityNotFoundException e) {
            /* Fall back to the list of all apps. */
            try {
                startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
                return true;
            } catch (ActivityNotFoundException e2) {
                Log.w(TAG, "no settings screen for all files access");
                Toast.makeText(this, R.string.need_files, Toast.LENGTH_LONG).show();
                return false;
            }
        }
    }

    private void startGame() {
        /* onResume runs again after Settings comes back; start only once. */
        if (starting) return;
        starting = true;
        // Read here so the worker thread uses this launch request.
        final Intent launch = getIntent();
        // The worker thread may outlive this activity, so it holds only the application context.
        final Context appCtx = getApplicationContext();
        final long t0 = Trace.ms();
        Trace.log(this, "launcher: working out the game from the launch request");
        /* Copying a ROM from another app's provider can be slow, so it is
           done off the UI thread. */
        new Thread(() -> {
            String rom = null;
            try { rom = romFromIntent(appCtx, launch); }
            catch (Throwable t) {
                launchLog(appCtx, "couldn't get the game from the launch request: " + t);
            }
            Trace.since(appCtx, "launcher: the game's path worked out ("
                + (rom != null ? "copying a ROM from another app's provider shows here"
                    : "no game: the list") + ")", t0);
            final String found = rom;
            // Back on the UI thread; launchGame checks whether this launcher is still alive.
            runOnUiThread(() -> launchGame(found));
        }, "gbads-launch").start();
    }

    private void launchGame(String rom) {
        if (isDestroyed()) {
            Trace.log(this, "launcher: this launcher was closed before the game's path "
                + "was worked out: the one after it starts the game");
            return;
        }
        if (launched) {
            Trace.log(this, "launcher: the game was already started by this launcher");
            return;
        }
        launched = true;
        // Read once, so the choice and the flags below see the same instance.
        GbaDsActivity running = GbaDsActivity.running;
        /* Stay in this task when the running copy is here, or, with none
           running, when there is one display and the launcher is its task's
           root. */
        boolean stay = running != null
            ? running instanceof GbaDsHereActivity
            : !hasSecondDisplay() && isTaskRoot();
        Trace.log(this, "launcher: starting " + (stay
            ? "GbaDsHereActivity (the launcher's own task)"
            : "GbaDsActivity (a task of its own)")
            + (running != null ? ", one is already running" : ""));
        Intent intent = new Intent(this, stay ? GbaDsHereActivity.class : GbaDsActivity.class);
        if (rom != null) {
            launchLog(this, "game from the launch request: " + rom);
            intent.putExtra("rom", rom);
        }
        if (stay) {
            /* Hand the request to the copy already running. */
            if (running != null)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            launchLog(this, running != null
                ? "the game is running in the launcher's task: handing it the request"
                : "one display: starting the game in the launcher's task (task " + getTaskId() + ")");
            try { startActivity(intent); }
            catch (RuntimeException e) {
                launchLog(this, "couldn't start the game: " + e);
            }
            // The launcher finishes even if the start failed; the failure is in launch.log.
            finish();
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Log.i(TAG, "launcher on display " + getWindowManager().getDefaultDisplay().getDisplayId()
            + ", starting the game on display 0");
        /* Start the game on the default display. */
        ActivityOptions opts = ActivityOptions.makeBasic();
        opts.setLaunchDisplayId(Display.DEFAULT_DISPLAY);
        try { startActivity(intent, opts.toBundle()); }
        catch (SecurityException | IllegalArgumentException e) {
            Log.w(TAG, "could not pick the display: " + e);
            try { startActivity(intent); }
            catch (RuntimeException e2) {
                launchLog(this, "couldn't start the game: " + e2);
            }
        }
        finish();
    }

    /** Whether a display other than the default one is big enough for the
      * game. */
    private boolean hasSecondDisplay() {
        android.hardware.display.DisplayManager dm =
            (android.hardware.display.DisplayManager) getSystemService(DISPLAY_SERVICE);
        for (Display d : dm.getDisplays()) {
            // Only displays passing bigEnough count, so small secondary screens are ignored.
            if (d.getDisplayId() != Display.DEFAULT_DISPLAY && bigEnough(d)) return true;
        }
        return false;
    }

    private static void logIntent(Context ctx, Intent it) {
        StringBuilder b = new StringBuilder();
        b.append("launched with action=").append(it.getAction())
         .append(" data=").append(it.getData())
         .append(" type=").append(it.getType())
         .append(" flags=0x").append(Integer.toHexString(it.getFlags()));
        if (it.getComponent() != null)
            b.append(" component=").append(it.getComponent().flattenToShortString());
        if (it.getCategories() != null)
            b.append(" categories=").append(it.getCategories());
        /* Reading extras can throw when one of them cannot be unparcelled. */
        try {
        Bundle x = it.getExtras();
        if (x != null)
            for (String k : x.keySet()) {
                Object v;
                // Each extra is read on its own, so one bad value does not hide the rest.
                try { v = x.get(k); }
                catch (RuntimeException e) {
                    v = "(unreadable: " + e.getClass().getSimpleName() + ")";
                }
                b.append(" extra ").append(k).append('=').append(v);
            }
        } catch (RuntimeException e) {
                b.append(" extras unreadable (").append(e).append(')');
        }
        if (it.getClipData() != null && it.getClipData().getItemCount() > 0)
            b.append(" clip=").append(it.getClipData().getItemAt(0).getUri());
        launchLog(ctx, b.toString());
    }

    /** An extra, or null where the bundle will not give it up. */
    private static Object extra(Intent it, String key) {
        try {
            Bundle x = it.getExtras();
            return x != null ? x.get(key) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Pulls the game out of whatever the launcher sent. Returns a path, or
      * null when there is none. */
    static String romFromIntent(Context ctx, Intent it) {
        // A null request means there is no game, which falls through to the list.
        if (it == null) return null;
        logIntent(ctx, it);
        // The first usable extra wins, in ROM_EXTRAS order. A Uri extra returns even when it
        // resolves to null, and the later names are not tried. Empty strings and other types are
        // skipped.
        for (String name : ROM_EXTRAS) {
            Object v = extra(it, name);
            if (v instanceof Uri) return fromUri(ctx, (Uri)v);
            if (v instanceof String && !((String)v).isEmpty()) {
                String s = (String)v;
                /* file: and content: strings are URIs; anything else is
                   taken as a path. */
                if (s.startsWith("file:") || s.startsWith("content:"))
                    return fromUri(ctx, Uri.parse(s));
                // Plain strings are returned unchecked, whether or not the file exists.
                return s;
            }
        }
        // The data URI is checked before the clip data, and only the clip's first item is used.
        if (it.getData() != null) return fromUri(ctx, it.getData());
        if (it.getClipData() != null && it.getClipData().getItemCount() > 0
            && it.getClipData().getItemAt(0).getUri() != null)
            return fromUri(ctx, it.getClipData().getItemAt(0).getUri());
        return null;
    }

    /** A path for a launch URI: file paths as they are, content URIs as the
      * readable file behind them, or else a copy of it. */
    private static String fromUri(Context ctx, Uri uri) {
        if ("file".equals(uri.getScheme())) return uri.getPath();
        // A URI with no scheme but an absolute path, such as "/sdcard/x.gba", is taken as a file
        // path.
        if (uri.getScheme() == null && uri.getPath() != null && uri.getPath().startsWith("/"))
            return uri.getPath();
        // Schemes other than file and content give null.
        if (!"content".equals(uri.getScheme())) return null;
        if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
            /* A document id like "primary:GBA DS/game.gba" maps to a path. */
            String id = null;
            // Tree URIs have no document id, so the tree id is tried next.
            try { id = DocumentsContract.getDocumentId(uri); }
            catch (IllegalArgumentException e) {
                try { id = DocumentsContract.getTreeDocumentId(uri); }
                catch (IllegalArgumentException e2) { Log.w(TAG, "not a document: " + uri); }
            }
            String path = id != null ? documentIdToPath(id) : null;
            // When the mapped path is unreadable (for example, without all files access), this
            // falls through to realPath and then to copying.
            if (path != null && new java.io.File(path).canRead()) return path;
            Log.w(TAG, "can't read " + path + " directly, copying it");
        }
        String real = realPath(ctx, uri);
        return real != null ? real : copyIn(ctx, uri);
    }

    /** Maps an external storage document id to a path: "primary" is
      * internal storage, anything else a volume under /storage. */
    static String documentIdToPath(String id) {
        // For example, "primary:GBA DS/game.gba" gives "<external storage>/GBA DS/game.gba", and
        // "SD:roms" gives "/storage/SD/roms". An id with no colon gives null, and "primary:" gives
        // the storage root.
        int colon = id.indexOf(':');
        if (colon < 0) return null;
        String volume = id.substring(0, colon);
        String rel = id.substring(colon + 1);
        String root = "primary".equalsIgnoreCase(volume)
            ? Environment.getExternalStorageDirectory().getAbsolutePath()
            : "/storage/" + volume;
        return rel.isEmpty() ? root : root + "/" + rel;
    }

    /** The file a content URI really is, without any copying. Null where the
      * provider will not say or says something unreadable. */
    private static String realPath(Context ctx, Uri uri) {
        // The DATA column is kept only when the file it names can be read.
        try (Cursor c = ctx.getContentResolver().query(uri,
                new String[]{ MediaStore.MediaColumns.DATA }, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) {
                String path = c.getString(0);
                if (path != null && new java.io.File(path).canRead())
                    return path;
            }
        } catch (RuntimeException e) {
            // Providers without a data column end up here.
        }
        /* A URI path with a /storage/ path inside it. */
        String p = uri.getPath();
        if (p != null) {
            // Takes the path from its first "/storage/". For example,
            // "/root/storage/emulated/0/x.gba" gives "/storage/emulated/0/x.gba".
            int i = p.indexOf("/storage/");
            if (i >= 0 && new java.io.File(p.substring(i)).canRead())
                return p.substring(i);
        }
        return null;
    }

    /** Copies a content URI into the app's own storage and returns the
      * copy's path, or null when it cannot be copied. */
    private static String copyIn(Context ctx, Uri uri) {
        String name;
        try (Cursor c = ctx.getContentResolver().query(uri,
                new String[]{ OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            // '/' becomes '_' so that a display name cannot reach into subfolders. A copy with the
            // same name as an earlier one overwrites it.
            name = c != null && c.moveToFirst() && c.getString(0) != null
                ? c.getString(0).replace('/', '_') : "game.gba";
        } catch (RuntimeException e) {
            Log.w(TAG, "no name for " + uri + ": " + e);
            name = "game.gba";
        }
        java.io.File dir = ctx.getExternalFilesDir("launched");
        if (dir == null) dir = new java.io.File(ctx.getFilesDir(), "launched");
        dir.mkdirs();
        java.io.File out = new java.io.File(dir, name);
        try (java.io.InputStream in = ctx.getContentResolver().openInputStream(uri);
             java.io.OutputStream os = new java.io.FileOutputStream(out)) {
            if (in == null) return null;
            byte[] b = new byte[65536];
            // read returns -1 at the end; it gives 0 only for an empty buffer, which this is not.
            for (int n; (n = in.read(b)) > 0; ) os.write(b, 0, n);
        } catch (Exception e) {
            Log.e(TAG, "could not copy " + uri + ": " + e);
            return null;
        }
        Log.i(TAG, "copied " + uri + " to " + out);
        return out.getAbsolutePath();
    }
}
