/*
 * Robolectric tests of the home's start and of ready(): the single widget layer, the wallpaper
 * flag and insets sent to the Qt side. The tests also cover opening the recents screen, either
 * through a connected RecentsService or, with the service off, by pointing the user at
 * accessibility settings.
 */
package dev.ultra.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;
import android.view.ViewGroup;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeStartTest {
  /**
   * Counts the CoverLayer children of the content view, to check that the widget layer is added
   * exactly once.
   */
  private static int layers(HomeActivity a) {
    ViewGroup content = a.findViewById(android.R.id.content);
    int n = 0;
    for (int i = 0; i < content.getChildCount(); i++)
      if (content.getChildAt(i) instanceof HomeActivity.CoverLayer) n++;
    return n;
  }

  @Test public void readyAddsTheWidgetLayerOnceAndSendsInsets() {
    HomeActivity a = Start.home().get();
    assertEquals(1, layers(a));
    assertTrue((a.getWindow().getAttributes().flags
        & android.view.WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER) != 0);
    int sent = QtSide.received("insets").size();
    assertTrue(sent > 0);
    // A ready() after start must not add a second layer, but it sends the insets again.
    HomeActivity.ready();
    Start.idle();
    assertEquals(1, layers(a));
    assertTrue(QtSide.received("insets").size() > sent);
  }

  @Test public void openRecentsUsesTheRunningService() {
    HomeActivity a = Start.home().get();
    RecentsService s = Robolectric.setupService(RecentsService.class);
    // Called by hand so that RecentsService's static running field points at this service.
    s.onServiceConnected();
    HomeActivity.openRecents();
    Start.idle();
    assertEquals(Collections.singletonList(AccessibilityService.GLOBAL_ACTION_RECENTS),
        shadowOf(s).getGlobalActionsPerformed());
    // With the service on, recents goes through performGlobalAction and no activity starts.
    assertNull(shadowOf(a).getNextStartedActivity());
    // Unbinding clears the static reference, so the service no longer counts as running.
    s.onUnbind(new Intent());
  }

  @Test public void openRecentsWithTheServiceOffPointsAtItsSetting() {
    HomeActivity a = Start.home().get();
    HomeActivity.openRecents();
    Start.idle();
    // With no service connected, showRecents returns false, so the home toasts with the service's
    // label and opens accessibility settings with the service's component as the fragment
    // argument.
    assertTrue(ShadowToast.getTextOfLatestToast().contains("ultra Home window list"));
    Intent i = shadowOf(a).getNextStartedActivity();
    assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, i.getAction());
    assertEquals(new ComponentName(a, RecentsService.class).flattenToString(),
        i.getStringExtra(":settings:fragment_args_key"));
  }
}
