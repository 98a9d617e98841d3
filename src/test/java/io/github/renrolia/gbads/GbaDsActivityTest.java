package io.github.renrolia.gbads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GbaDsActivityTest {

    @Before
    public void sharedStorage() {
        ShadowEnvironment.addExternalDir("sdcard");
    }

    /** What the native side's stand-in received, in order. */
    private static List<String> nativeCalls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GBADS-native")) calls.add(item.msg);
        return calls;
    }

    private static GbaDsActivity game() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GbaDsActivity.class)
            .putExtra("rom", "/roms/game.gba");
        return Robolectric.buildActivity(GbaDsActivity.class, intent).setup().get();
    }

    @Test
    public void raSignInAnswersTheCredentials() {
        GbaDsActivity game = game();
        game.raSignInDialog(" player ");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout fields = (LinearLayout) shadowOf(dialog).getView();
        ((EditText) fields.getChildAt(1)).setText(" secret ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("nativeRaCredentials(\"player\", 8 characters)"), nativeCalls());
    }
}
