/*
 * Runs the parent activity's setup, then searches the app's tasks for the one whose id matches
 * this activity's task and clears its exclude-from-Recents flag; runtime errors are caught and
 * reported through launchLog.
 */
package io.github.renrolia.gbads;

import android.app.ActivityManager;
import android.os.Build;
import android.os.Bundle;

/**
 * Variant of {@link GbaDsActivity} whose task is shown in Recents.
 */
public class GbaDsHereActivity extends GbaDsActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    showInRecents();
  }

  // Finds this activity's own task and clears its exclude-from-recents flag.
  private void showInRecents() {
    try {
      ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
      int taskId = getTaskId();
      for (ActivityManager.AppTask task : am.getAppTasks()) {
        ActivityManager.RecentTaskInfo info = task.getTaskInfo();
        // From Android 10 (Q) the task id is read from taskId; older releases use the id field
        // instead.
        int id =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? info.taskId
                : info.id;
        if (id == taskId) {
          task.setExcludeFromRecents(false);
          return;
        }
      }
    } catch (RuntimeException err) {
      LauncherActivity.launchLog(
          this, "couldn't put the game in Recents: " + err);
    }
  }
}
