// Stand-in for the two LauncherApps calls that Robolectric leaves out: a Robolectric shadow that
// starts what the system would start, and otherwise keeps Robolectric's own LauncherApps.
package dev.ultra.launcher;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.UserHandle;
import android.provider.Settings;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLauncherApps;

@Implements(LauncherApps.class)
public class LaunchingLauncherApps extends ShadowLauncherApps {
  /** Starts the component's launcher activity in a new task, if the user has it. */
  @Implementation
  protected void startMainActivity(ComponentName component, UserHandle user, Rect bounds, Bundle opts) {
    for (LauncherActivityInfo i : getActivityList(component.getPackageName(), user))
      if (i.getComponentName().equals(component)) {
        RuntimeEnvironment.getApplication().startActivity(new Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER).setComponent(component)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
        return;
      }
    throw new ActivityNotFoundException("no launchable " + component + " for " + user);
  }

  /** Opens the system's details page of the component's package. */
  @Implementation
  protected void startAppDetailsActivity(ComponentName component, UserHandle user, Rect bounds, Bundle opts) {
    RuntimeEnvironment.getApplication().startActivity(
        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", component.getPackageName(), null))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
  }
}
