/*
 * Stand-in for SDL2's Java activity, org.libsdl.app.SDLActivity, which no package registry serves.
 * It is not SDL: it holds only what GbaDsActivity calls and overrides. It stands for the "SDL2"
 * library itself, loads the other native libraries that getLibraries() names, hands
 * getArguments() to the native main by logging them, logs the keys passed on, and ends the
 * running activity on nativeSendQuit(), as the native main returning does.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;

public class SDLActivity extends Activity {
    private static final String TAG = "SDL";

    /** Set when a native library failed to load. */
    protected static boolean mBrokenLibraries;

    private static SDLActivity mSingleton;

    protected String[] getLibraries() {
        return new String[] { "SDL2", "main" };
    }

    protected String[] getArguments() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSingleton = this;
        mBrokenLibraries = false;
        for (String lib : getLibraries()) {
            // This class stands for SDL2 itself.
            if (lib.equals("SDL2")) continue;
            try {
                System.loadLibrary(lib);
            } catch (UnsatisfiedLinkError | SecurityException e) {
                Log.e(TAG, "couldn't load lib" + lib + ": " + e);
                mBrokenLibraries = true;
            }
        }
        // Real SDL shows an error dialog and finishes when a library fails to load. This stub only
        // logs the failure and skips the arguments line, so the activity stays open.
        if (!mBrokenLibraries)
            Log.i(TAG, "native main's arguments: " + Arrays.toString(getArguments()));
    }

    /** SDL's own orientation request; subclasses decide it. */
    public void setOrientationBis(int w, int h, boolean resizable, String hint) {
    }

    public static void onNativeKeyDown(int keycode) {
        Log.i(TAG, "key down " + keycode + " to the native side");
    }

    public static void onNativeKeyUp(int keycode) {
        Log.i(TAG, "key up " + keycode + " to the native side");
    }

    /** Ends the running SDL activity, as the native main returning does. */
    public static void nativeSendQuit() {
        final SDLActivity activity = mSingleton;
        if (activity != null) activity.runOnUiThread(activity::finish);
    }
}
