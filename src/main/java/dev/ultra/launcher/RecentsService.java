package dev.ultra.launcher;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

/**
 * The "ultra Home window list" accessibility service. While the user has it turned on, the home
 * can show the system's open-windows screen through it.
 */
public class RecentsService extends AccessibilityService {
  // The connected service, or null while it is off.
  private static volatile RecentsService running;

  @Override protected void onServiceConnected() { running = this; }

  @Override public boolean onUnbind(Intent i) {
    if (running == this) running = null;
    return super.onUnbind(i);
  }

  @Override public void onAccessibilityEvent(AccessibilityEvent e) {}

  @Override public void onInterrupt() {}

  /** Shows the open windows; false when the service is not on. */
  static boolean showRecents() {
    RecentsService s = running;
    return s != null && s.performGlobalAction(GLOBAL_ACTION_RECENTS);
  }
}
