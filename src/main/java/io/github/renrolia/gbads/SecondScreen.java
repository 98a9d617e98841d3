/*
 * Shows a full-screen SurfaceView on a second display and connects it to native code. The view's
 * surface is passed on through nativeSetSurface each time its size or format changes, and null is
 * passed when it is destroyed, so the native side learns when the surface goes away. Touches are
 * reduced to three action codes, their coordinates are divided by the view's size, and they are
 * forwarded through nativeTouch. onCreate builds the view and registers both the surface callback
 * and the touch listener, so nothing reaches native code before it runs.
 */
package io.github.renrolia.gbads;

import android.app.Presentation;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

// A full-screen SurfaceView on a second display: its surface is handed to the native side
// (see nativeSetSurface) and touches on it are passed on with coordinates normalised to the
// view's size (see nativeTouch).
public class SecondScreen extends Presentation implements SurfaceHolder.Callback {
    private static final String TAG = "GBADS";

    private SurfaceView view;

    public SecondScreen(Context context, Display display) {
        super(context, display);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Trace.log(getContext(), "SecondScreen.onCreate");
        // Keep-screen-on stops the second display from sleeping. Not-focusable keeps this window
        // from taking input focus.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        view = new SurfaceView(getContext());
        view.getHolder().addCallback(this);
        view.setOnTouchListener(this::onTouch);
        setContentView(view);
        hideSystemBars();
    }

    @SuppressWarnings("deprecation")
    private void hideSystemBars() {
        Window window = getWindow();
        // API 30 and up uses the insets controller. Older versions fall back to the deprecated
        // system UI flags, which is why the method suppresses deprecation warnings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);
            WindowInsetsController controller = window.getInsetsController();
            // The controller may be null; in that case the bars are left as they are.
            if (controller != null) {
                controller.hide(WindowInsets.Type.systemBars());
                controller.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    private boolean onTouch(View view, MotionEvent event) {
        // Native action codes: 1 down, 2 up (or cancel), 3 move.
        int action;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                action = 1;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                action = 2;
                break;
            case MotionEvent.ACTION_MOVE:
                action = 3;
                break;
            default:
                // Other actions, such as a second finger going down, are consumed but never
                // forwarded. getX and getY read only the first pointer.
                return true;
        }

        // Math.max(1, …) stops a zero width before layout from dividing by zero. For example, x
        // 540 on a 1080-wide view gives 0.5.
        float normalizedX = event.getX() / Math.max(1, view.getWidth());
        float normalizedY = event.getY() / Math.max(1, view.getHeight());

        // Moves are left out of the log because they come many times per gesture.
        if (action != 3) {
            Log.i(TAG, "second screen touch " + (action == 1 ? "down" : "up")
                    + " at " + (int) event.getX() + "," + (int) event.getY()
                    + " of " + view.getWidth() + "x" + view.getHeight());
        }

        nativeTouch(action, normalizedX, normalizedY);

        // Returning true for every event keeps the rest of the gesture coming to this listener.
        return true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Trace.log(getContext(), "second screen surface created");
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.i(TAG, "second screen surface " + width + "x" + height);
        Trace.log(getContext(), "second screen surface changed: " + width + "x" + height
                + " (format " + format + ")");
        // This runs on every size or format change, so native code can receive the same surface
        // more than once.
        nativeSetSurface(holder.getSurface());
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Trace.log(getContext(), "second screen surface destroyed");
        // Native code must stop drawing to the old surface, since it can't be used once this
        // callback returns.
        nativeSetSurface(null);
    }

    static native void nativeSetDisplay(int width, int height);

    static native void nativeSetSurface(Surface surface);

    static native void nativeTouch(int action, float normalizedX, float normalizedY);

    static native void nativeSetPpi(float gamePpi, float secondPpi);
}
