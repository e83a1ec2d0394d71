// Stand-in for the AppWidgetManager call that Robolectric leaves out: bindAppWidgetIdIfAllowed with
// a user, which Robolectric answers false whatever was allowed. As on a device, it binds the id to
// the provider and answers true when binding is allowed, else false. The rest is Robolectric's own.
package dev.ultra.launcher;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.UserHandle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Implements(AppWidgetManager.class)
public class BindingAppWidgetManager extends ShadowAppWidgetManager {
  @Implementation
  protected boolean bindAppWidgetIdIfAllowed(int id, UserHandle user, ComponentName provider, Bundle options) {
    return bindAppWidgetIdIfAllowed(id, provider, options);
  }
}
