package io.github.renrolia.gbads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.widget.Button;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void sharedStorage() {
        ShadowEnvironment.addExternalDir("sdcard");
    }

    private void denyAllFilesAccess() {
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
            android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
    }

    @Test
    public void withoutAllFilesAccessTheDialogAsks() {
        denyAllFilesAccess();
        Robolectric.buildActivity(LauncherActivity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Allow all files access", shadowOf(dialog).getTitle().toString());
        assertEquals("Open Settings", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Not now", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }
}
