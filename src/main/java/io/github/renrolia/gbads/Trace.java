package io.github.renrolia.gbads;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.app.usage.UsageStatsManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Process tracing: every line is stamped with the milliseconds since the process started and
 * written through LauncherActivity.launchLog; with tracing off, lines go to logcat only.
 *
 * On by default in a -dev build unless trace-off exists in the app's data folder; off in other
 * builds unless trace-on exists there.
 */
final class Trace {
    private Trace() {
    }

    private static final String TAG = "GBADS";

    // The trace switch, decided once and kept:
    //  dev build (a -dev version): ON, unless trace-off exists
    //  other builds:               OFF, unless trace-on exists
    private static Boolean enabled;

    private static boolean devBuild(Context context) {
        try {
            String version = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            return version != null && version.contains("-dev");
        } catch (Exception e) {
            // Any failure to read the version counts as a non-dev build, so tracing falls back to
            // off unless trace-on exists.
            return false;
        }
    }

    /**
     * Null means undecided. The first call decides, and later calls reuse the answer, so adding or
     * removing trace-on or trace-off only takes effect in a new process.
     */
    static boolean on(Context context) {
        if (enabled == null) {
            try {
                boolean dev = devBuild(context);
                File dir = LauncherActivity.dataDir(context);
                enabled = dev
                        ? !new File(dir, "trace-off").exists()
                        : new File(dir, "trace-on").exists();
            } catch (RuntimeException e) {
                // The data folder couldn't be checked: stay quiet.
                enabled = false;
            }
        }
        return enabled;
    }

    /** Milliseconds since the process started, as elapsedRealtime minus the time Android
     * reports the process was started at. */
    static long ms() {
        // Both clocks count time in deep sleep. A process started 1200 ms ago on this clock gives
        // 1200.
        return SystemClock.elapsedRealtime() - android.os.Process.getStartElapsedRealtime();
    }

    /** One timed line. With tracing off this is a plain Log.i, so call sites can use it
     * unconditionally. */
    static void log(Context context, String line) {
        if (!on(context)) {
            Log.i(TAG, line);
            return;
        }

        // For example, "[+1834] SecondScreen.onCreate".
        LauncherActivity.launchLog(context, "[+" + ms() + "] " + line);
    }

    /** Logs how long it took since a marked moment and returns now, so steps chain. */
    static long since(Context context, String what, long mark) {
        long now = ms();
        // For example, with mark 1200 and now 1450, this logs "what: 250 ms" and returns 1450 as
        // the next mark.
        log(context, what + ": " + (now - mark) + " ms");
        return now;
    }

    private static boolean started;

    // The application context, cached once for the background threads and hooks.
    private static Context appContext;

    // The logcat copy's own process, kept so the copy can stop it and wait for its exit.
    private static Process logcatProcess;

    /** Call once, as early as possible. Starts the logcat copy, the read-off facts, the thermal
     * listener, the UI watchdog and the exit hook. */
    static synchronized void start(Context context, String greeting) {
        // A second start would only repeat every service below.
        if (started) {
            return;
        }

        // This is set before the on() check, so with tracing off a later call also returns at
        // once. The decision is never revisited.
        started = true;
        // The application context is kept rather than the caller's, so the static field holds no
        // activity.
        appContext = context.getApplicationContext();

        if (!on(context)) {
            return;
        }

        log(context, greeting + ": the first of our Java code ran, the process is "
                + ms() + " ms old (pid " + android.os.Process.myPid()
                + ", uid " + android.os.Process.myUid() + ")");

        // The facts are read on a background thread so the caller isn't held up.
        Context app = appContext;
        Thread traceStart = new Thread(() -> {
            startLogcat(app);
            try {
                previousExits(app);
                facts(app);
                watchThermal(app);
            } catch (RuntimeException e) {
                // Any of these may be refused: say so, keep tracing.
                log(app, "trace: couldn't read some facts: " + e);
            }
            // The watchdog starts outside the try, so it still runs when reading the facts was
            // refused part-way.
            startWatchdog(app);
        }, "gbads-trace-start");
        traceStart.setPriority(Thread.MIN_PRIORITY);
        traceStart.start();

        // Notes the Java VM shutting down.
        Runtime.getRuntime().addShutdownHook(new Thread(
                () -> LauncherActivity.launchLog(appContext,
                        "[+" + ms() + "] the Java VM is shutting down (exit hooks running)"),
                "gbads-exit"));
    }

    /** How an ApplicationExitInfo ended a process, as a name; unknown numbers keep their
     * number. */
    private static String reasonName(int reason) {
        // For unknown codes, the number is kept in the name. For example, 99 gives "UNKNOWN (99)".
        switch (reason) {
            case ApplicationExitInfo.REASON_ANR:
                return "ANR (not responding)";
            case ApplicationExitInfo.REASON_CRASH:
                return "CRASH (Java exception)";
            case ApplicationExitInfo.REASON_CRASH_NATIVE:
                return "CRASH_NATIVE (a native crash)";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED:
                return "DEPENDENCY_DIED";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
                return "EXCESSIVE_RESOURCE_USAGE";
            case ApplicationExitInfo.REASON_EXIT_SELF:
                return "EXIT_SELF (the app called exit: a normal close)";
            case ApplicationExitInfo.REASON_FREEZER:
                return "FREEZER (frozen then killed)";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
                return "INITIALIZATION_FAILURE";
            case ApplicationExitInfo.REASON_LOW_MEMORY:
                return "LOW_MEMORY (the system killed it for memory)";
            case ApplicationExitInfo.REASON_OTHER:
                return "OTHER";
            case ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE:
                return "PACKAGE_STATE_CHANGE";
            case ApplicationExitInfo.REASON_PACKAGE_UPDATED:
                return "PACKAGE_UPDATED (replaced by an install)";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE:
                return "PERMISSION_CHANGE";
            case ApplicationExitInfo.REASON_SIGNALED:
                return "SIGNALED (killed by a signal)";
            case ApplicationExitInfo.REASON_USER_REQUESTED:
                return "USER_REQUESTED (swiped away or force-stopped)";
            case ApplicationExitInfo.REASON_USER_STOPPED:
                return "USER_STOPPED";
            default:
                return "UNKNOWN (" + reason + ")";
        }
    }

    /** The last process exits of this app, as the system recorded them, newest first
     * (API 30 and up). */
    private static void previousExits(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            log(context, "previous exits: Android " + Build.VERSION.SDK_INT
                    + " doesn't keep a record (needs 11)");
            return;
        }

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // null package = this app's own history.
        List<ApplicationExitInfo> exits = am.getHistoricalProcessExitReasons(null, 0, 6);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        long now = System.currentTimeMillis();

        log(context, "previous exits (newest first; Android's record of how this app's earlier"
                + " processes ended): " + exits.size());

        for (ApplicationExitInfo exit : exits) {
            log(context, "  ended " + format.format(new Date(exit.getTimestamp()))
                    + " (" + ((now - exit.getTimestamp()) / 1000L) + " s ago)"
                    + ", pid " + exit.getPid()
                    + ", " + reasonName(exit.getReason())
                    + ", status " + exit.getStatus()
                    + ", importance " + exit.getImportance()
                    + ", pss " + (exit.getPss() / 1024) + " MB"
                    + ", rss " + (exit.getRss() / 1024) + " MB"
                    + (exit.getDescription() != null ? ", \"" + exit.getDescription() + "\"" : ""));
        }
    }

    /** Device, memory, power, battery and display facts. */
    private static void facts(Context context) {
        log(context, "device: " + Build.MANUFACTURER + " " + Build.MODEL
                + " (" + Build.DEVICE + ", " + Build.HARDWARE + "/" + Build.BOARD + ")"
                + ", Android " + Build.VERSION.RELEASE + " API " + Build.VERSION.SDK_INT
                + ", build " + Build.DISPLAY
                + " [" + Build.VERSION.INCREMENTAL + "]"
                + " " + Build.TAGS + "/" + Build.TYPE);
        log(context, "fingerprint: " + Build.FINGERPRINT);

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mem);
        // Shifting by 20 turns bytes into whole MB, rounded down. For example, 3221225472 becomes
        // 3072.
        log(context, "memory: total " + (mem.totalMem >> 20) + " MB, available "
                + (mem.availMem >> 20) + " MB, low-memory threshold " + (mem.threshold >> 20)
                + " MB, " + (mem.lowMemory ? "LOW MEMORY NOW" : "not low")
                + "; app heap limit " + am.getMemoryClass() + " MB (large "
                + am.getLargeMemoryClass() + " MB), low-RAM device: " + am.isLowRamDevice());

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        StringBuilder power = new StringBuilder("power: save mode " + pm.isPowerSaveMode()
                + ", interactive " + pm.isInteractive()
                + ", sustained-performance mode supported "
                + pm.isSustainedPerformanceModeSupported()
                + ", ignoring battery optimisation "
                + pm.isIgnoringBatteryOptimizations(context.getPackageName()));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            power.append(", thermal status ").append(thermalName(pm.getCurrentThermalStatus()));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            power.append(", background-restricted ").append(am.isBackgroundRestricted());

            // This app's own standby bucket; noted as unreadable if the device refuses.
            try {
                UsageStatsManager usm =
                        (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
                if (usm != null) {
                    power.append(", standby bucket ").append(usm.getAppStandbyBucket())
                            .append(" (10 active, 20 working set, 30 frequent, 40 rare,"
                                    + " 45 restricted)");
                }
            } catch (RuntimeException e) {
                power.append(", standby bucket unreadable");
            }
        }

        log(context, power.toString());

        // A null receiver registers nothing and returns the last sticky battery intent, or null if
        // there is none.
        Intent battery = context.registerReceiver(
                null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        if (battery != null) {
            log(context, "battery: "
                    + battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) + "%, "
                    + (battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0) + " C, plugged "
                    + battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)
                    + ", status " + battery.getIntExtra(BatteryManager.EXTRA_STATUS, 0));
        }

        // Every display with its current and supported modes.
        DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);

        for (Display display : dm.getDisplays()) {
            displayFacts(context, display);
        }

        log(context, "native heap " + (Debug.getNativeHeapAllocatedSize() >> 20)
                + " MB, java heap " + ((Runtime.getRuntime().totalMemory()
                - Runtime.getRuntime().freeMemory()) >> 20) + " MB");
    }

    /** One display's current refresh rate, current mode and supported modes, into the log. */
    static void displayFacts(Context context, Display display) {
        StringBuilder line = new StringBuilder("display " + display.getDisplayId()
                + " \"" + display.getName() + "\""
                + ": " + display.getRefreshRate() + " Hz now");

        Display.Mode mode = display.getMode();
        line.append(", mode ").append(mode.getPhysicalWidth()).append("x")
                .append(mode.getPhysicalHeight()).append("@").append(mode.getRefreshRate());

        line.append("; modes:");
        for (Display.Mode m : display.getSupportedModes()) {
            line.append(' ').append(m.getPhysicalWidth()).append("x").append(m.getPhysicalHeight())
                    .append("@").append(m.getRefreshRate());
        }

        log(context, line.toString());
    }

    /** Thermal status names, for a readable log. */
    private static String thermalName(int status) {
        switch (status) {
            case PowerManager.THERMAL_STATUS_NONE:
                return "NONE";
            case PowerManager.THERMAL_STATUS_LIGHT:
                return "LIGHT";
            case PowerManager.THERMAL_STATUS_MODERATE:
                return "MODERATE";
            case PowerManager.THERMAL_STATUS_SEVERE:
                return "SEVERE";
            case PowerManager.THERMAL_STATUS_CRITICAL:
                return "CRITICAL";
            case PowerManager.THERMAL_STATUS_EMERGENCY:
                return "EMERGENCY";
            case PowerManager.THERMAL_STATUS_SHUTDOWN:
                return "SHUTDOWN";
            default:
                return "?" + status;
        }
    }

    /** Logs every thermal status change (API 29 and up). */
    private static void watchThermal(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return;
        }

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        pm.addThermalStatusListener(status ->
                log(appContext, "THERMAL STATUS CHANGED: " + thermalName(status)));
    }

    /** A trim callback's level, named, with the current memory figures. */
    static void trim(Context context, int level) {
        String name;
        // The trim levels rise in value with severity, so they are tested from the highest down. A
        // value between two constants takes the lower name.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_COMPLETE) {
            name = "COMPLETE";
        } else if (level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
            name = "MODERATE";
        } else if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
            name = "BACKGROUND";
        } else if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            name = "UI_HIDDEN";
        } else if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            name = "RUNNING_CRITICAL";
        } else if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            name = "RUNNING_LOW";
        } else if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE) {
            name = "RUNNING_MODERATE";
        } else {
            name = "?";
        }

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mem);
        log(context, "onTrimMemory(" + level + " " + name + "): the system is short of memory;"
                + " available " + (mem.availMem >> 20) + " MB, threshold " + (mem.threshold >> 20) + " MB");
    }

    /** Copies this process's own logcat output to logcat.log in the data folder, keeping the
     * previous run's copy as logcat.prev.log. */
    private static void startLogcat(Context context) {
        File dir = LauncherActivity.dataDir(context);
        File live = new File(dir, "logcat.log");
        File prev = new File(dir, "logcat.prev.log");

        // The copy is limited to this process (--pid) and to lines at info level or above (*:I).
        try {
            if (live.exists()) {
                // The last run's copy is kept as the previous one.
                prev.delete();
                live.renameTo(prev);
            }

            // "-b all": every buffer. "-v threadtime": every line dated. "--pid": only this
            // process's lines.
            logcatProcess = new ProcessBuilder(
                    "logcat", "-b", "all", "-v", "threadtime",
                    "--pid=" + android.os.Process.myPid(), "*:I")
                    .redirectErrorStream(true)
                    .start();
        } catch (Exception e) {
            log(context, "logcat: couldn't start (" + e + "):"
                    + " the system's messages about this app won't be in logcat.log");
            return;
        }

        InputStream stream = new BufferedInputStream(logcatProcess.getInputStream());
        Thread copy = new Thread(() -> {
            byte[] buf = new byte[16384];
            long total = 0L;

            try (OutputStream out = new FileOutputStream(live)) {
                // read returns -1 when logcat's output ends, which ends the loop.
                for (int n; (n = stream.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    // Flushed at once, so a kill loses as little as possible.
                    out.flush();
                    total += n;

                    // The limit is checked after each write, so the file can pass 8 MB (8388608
                    // bytes) by up to one 16384-byte buffer, plus the note.
                    if (total > 8L * 1024 * 1024) {
                        // Capped so the copy can't grow without limit.
                        logcatProcess.destroy();
                        out.write("\n[logcat.log stopped at 8 MB]\n".getBytes("UTF-8"));
                        break;
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "logcat copy: " + e);
            }

            try {
                // This runs after the stream ends or the copy fails, so the exit status and byte
                // count are logged once, at the end.
                int status = logcatProcess.waitFor();
                log(appContext, "logcat: the copy ended (exit " + status + ", "
                        + total + " bytes)"
                        + (total == 0 ? ": nothing came, so this system may not let the app"
                        + " read its own log" : ""));
            } catch (InterruptedException e) {
            }
        }, "gbads-logcat");
        // As a daemon thread, it never keeps the VM alive at exit.
        copy.setDaemon(true);
        copy.setPriority(Thread.MIN_PRIORITY);
        copy.start();

        log(context, "logcat: copying this app's own system log to " + live);
    }

    /** A short chain of the callers above the method that called this, simple class names
     * only. */
    static String caller() {
        StringBuilder chain = new StringBuilder();
        StackTraceElement[] trace = new Throwable().getStackTrace();

        // Frame 0 is caller() and frame 1 is the method that called it, so the chain starts at 2
        // and shows at most 7 frames. The regex drops everything up to the last dot, so
        // "io.github.renrolia.gbads.Trace" becomes "Trace".
        for (int i = 2; i < trace.length && i < 9; i++) {
            chain.append(i > 2 ? " < " : "")
                    .append(trace[i].getClassName().replaceFirst(".*\\.", ""))
                    .append('.').append(trace[i].getMethodName());
        }

        return chain.toString();
    }

    /** Pings the UI thread every half second and logs slow answers and stalls; also logs
     * memory figures every 2 s for the first 30 s of the process, every 5 s after that. */
    private static void startWatchdog(Context context) {
        Handler ui = new Handler(Looper.getMainLooper());
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        Thread watchdog = new Thread(() -> {
            long lastReport = 0L;
            long stalledSince = 0L;

            // Only an interrupt ends this loop. As a daemon thread, it otherwise lasts as long as
            // the process.
            while (true) {
                // A fresh one-slot box each round is written by the UI thread, and -1 means the
                // ping hasn't run yet. A late answer lands in an old box and is ignored.
                long[] returned = {-1L};
                long askedAt = SystemClock.uptimeMillis();
                ui.post(() -> returned[0] = SystemClock.uptimeMillis());

                try {
                    // A ping not run within this 500 ms counts as a stall for this round.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    return;
                }

                long now = SystemClock.uptimeMillis();
                long returnedAt = returned[0];

                if (returnedAt < 0L) {
                    if (stalledSince == 0L) {
                        // The stall is counted from the first unanswered ping, not from when it
                        // was noticed.
                        stalledSince = askedAt;
                    }
                    long stalledFor = now - stalledSince;

                    // Only about every two seconds while it isn't answering.
                    if (stalledFor % 2000 < 500) {
                        log(appContext, "UI THREAD NOT ANSWERING for " + stalledFor + " ms so far");
                    }
                } else {
                    // Both times come from uptimeMillis, so this is the true queue delay of this
                    // ping.
                    long waited = returnedAt - askedAt;

                    // The first answer after a stall reports the whole stall, from its first
                    // unanswered ping to this answer.
                    if (stalledSince != 0L) {
                        log(appContext, "the UI thread answered again after "
                                + (returnedAt - stalledSince) + " ms");
                        stalledSince = 0L;
                    } else if (waited > 100L) {
                        log(appContext, "the UI thread was slow to answer: " + waited + " ms");
                    }
                }

                long elapsed = ms();
                // The memory schedule follows process age from ms(), not the uptimeMillis clock
                // used for the pings.
                long every = (elapsed < 30_000) ? 2_000 : 5_000;

                if (elapsed - lastReport >= every) {
                    ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
                    am.getMemoryInfo(mem);
                    Runtime rt = Runtime.getRuntime();
                    long heapUsed = rt.totalMemory() - rt.freeMemory();

                    log(appContext, "java: memory available " + (mem.availMem >> 20) + " MB"
                            + (mem.lowMemory ? " (LOW)" : "")
                            + ", java heap " + (heapUsed >> 20) + "/" + (rt.maxMemory() >> 20) + " MB"
                            + ", native heap " + (Debug.getNativeHeapAllocatedSize() >> 20) + " MB"
                            + ", threads " + Thread.activeCount());

                    lastReport = elapsed;
                }
            }
        }, "gbads-watchdog");
        watchdog.setDaemon(true);
        watchdog.setPriority(Thread.MIN_PRIORITY);
        watchdog.start();
    }
}
