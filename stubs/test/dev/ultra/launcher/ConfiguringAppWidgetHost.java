// Stand-in for the AppWidgetHost call that Robolectric leaves out: its widget service hands out no
// configure screen, so startAppWidgetConfigureActivityForResult always fails. As on a device, it
// starts the bound provider's configure activity for a result, and throws ActivityNotFoundException
// when the provider has none. The rest is Robolectric's own.
package dev.ultra.launcher;

import android.app.Activity;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetHost;

@Implements(AppWidgetHost.class)
public class ConfiguringAppWidgetHost extends ShadowAppWidgetHost {
  @Implementation
  protected void startAppWidgetConfigureActivityForResult(Activity activity, int id, int flags, int requestCode, Bundle options) {
    AppWidgetProviderInfo info = AppWidgetManager.getInstance(activity).getAppWidgetInfo(id);
    if (info == null || info.configure == null) throw new ActivityNotFoundException("no configure screen for " + id);
    activity.startActivityForResult(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
        .setComponent(info.configure).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id), requestCode, options);
  }
}
