// The start: plays the Android system and the Qt side's part under Robolectric. The system starts
// HomeActivity as the home screen; the Qt side, once up, calls ready() and listApps(). Every upcall
// that reaches the Qt side is printed by QtSide. Run it as README says.
package dev.ultra.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
  /** Starts HomeActivity as the system starts the home, then calls ready() as the Qt side does. */
  static ActivityController<HomeActivity> home() {
    QtSide.reset();
    ReflectionHelpers.setStaticField(HomeActivity.class, "qtReady", false);
    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
    ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class, intent).setup();
    HomeActivity.ready();
    idle();
    return c;
  }

  /** Runs what is due on the main looper. */
  static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  /** Runs the main looper until the condition holds, for at most ten seconds. */
  static boolean await(java.util.function.BooleanSupplier done) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
      idle();
      if (done.getAsBoolean()) return true;
    }
    return false;
  }

  /** Waits for the update check under way, if any, to end. */
  static boolean awaitUpdates() throws InterruptedException {
    AtomicBoolean busy = ReflectionHelpers.getStaticField(Updater.class, "busy");
    return await(() -> !busy.get());
  }

  @Test public void start() throws Exception {
    home();
    HomeActivity.listApps();
    await(() -> !QtSide.received("appList").isEmpty());
    // The update check that onStart began, against the release server that ultra.latest names.
    awaitUpdates();
    if (ShadowToast.shownToastCount() > 0) System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
    for (android.content.pm.PackageInstaller.SessionInfo s :
        RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller().getAllSessions())
      System.out.println("PackageInstaller: committed session " + s.getSessionId() + " for " + s.getAppPackageName());
  }
}
