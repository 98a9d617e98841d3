package io.github.renrolia.gbads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;

/**
 * Sets or clears the RetroAchievements server override on the
 * <package>.action.SET_RETROACHIEVEMENTS_HOST_OVERRIDE and
 * <package>.action.CLEAR_RETROACHIEVEMENTS_HOST_OVERRIDE broadcasts.
 *
 * Setting works only while ra-host-allow exists in the app's files folder.
 * The "host" extra is normalized before it is written; only http to
 * 127.0.0.1 or localhost with an explicit port, and no path other than
 * "/" or "/dorequest.php", is accepted.
 */
public final class RetroAchievementsHostOverrideReceiver
extends BroadcastReceiver
{
    static final String ACTION_SET_SUFFIX =
        ".action.SET_RETROACHIEVEMENTS_HOST_OVERRIDE";
    static final String ACTION_CLEAR_SUFFIX =
        ".action.CLEAR_RETROACHIEVEMENTS_HOST_OVERRIDE";
    static final String EXTRA_HOST = "host";

    private static final String TAG = "GBADS";

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // Broadcasts with no action are ignored.
        if (action == null)
            return;

        // The action names are built from the package name, so they follow whatever package the
        // app is installed as.
        final String set = context.getPackageName() + ACTION_SET_SUFFIX;
        if (action.equals(set)) {
            final File dir = context.getFilesDir();
            // Checked here as well so the log can tell a missing allow file from a rejected host.
            final boolean allowed = RetroAchievementsHostOverride.allowed(dir);
            final boolean stored = allowed && RetroAchievementsHostOverride.set(
                dir,
                intent.getStringExtra(EXTRA_HOST)
            );
            String result = stored ? "set"
                : allowed ? "refused (not http to 127.0.0.1 or localhost with a port)"
                : "refused (proxy apps not allowed in Settings)";
            Log.i(TAG, "RetroAchievements server override: " + result);
            // Result codes only reach the sender of an ordered broadcast. On success, the sender's
            // code is left as it was.
            if (!stored && isOrderedBroadcast())
                setResultCode(0);
            return;
        }

        final String clear = context.getPackageName() + ACTION_CLEAR_SUFFIX;
        if (action.equals(clear)) {
            // Clearing is not gated on the allow file, so the override can always be removed.
            RetroAchievementsHostOverride.clear(context.getFilesDir());
            Log.i(TAG, "RetroAchievements server override: cleared");
        }
    }
}
