// Stand-in for the native Qt side, which is not in this repository: a Robolectric shadow of Native
// that receives every upcall, keeps it with its arguments for tests to read and prints a line for
// each on standard output.
package dev.ultra.launcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Native.class)
public class QtSide {
  /** Every upcall received, in order: the name, then its arguments. */
  static final List<Object[]> calls = new ArrayList<>();

  private static void got(String name, Object... args) {
    Object[] call = new Object[args.length + 1];
    call[0] = name;
    System.arraycopy(args, 0, call, 1, args.length);
    synchronized (calls) { calls.add(call); }
    System.out.println("Qt side <- " + name + Arrays.toString(args));
  }

  /** The arguments of each call to the named upcall, in order. */
  static List<Object[]> received(String name) {
    List<Object[]> out = new ArrayList<>();
    synchronized (calls) {
      for (Object[] c : calls)
        if (c[0].equals(name)) out.add(Arrays.copyOfRange(c, 1, c.length));
    }
    return out;
  }

  static void reset() { synchronized (calls) { calls.clear(); } }

  @Implementation protected static void appList(String apps) { got("appList", apps); }
  @Implementation protected static void widgetGrab(int appWidgetId) { got("widgetGrab", appWidgetId); }
  @Implementation protected static void widgetDrag(int x, int y) { got("widgetDrag", x, y); }
  @Implementation protected static void widgetDrop(boolean moved) { got("widgetDrop", moved); }
  @Implementation protected static void widgetMenu(int appWidgetId) { got("widgetMenu", appWidgetId); }
  @Implementation protected static void widgetAdded(int appWidgetId) { got("widgetAdded", appWidgetId); }
  @Implementation protected static void legacyHome(String json) { got("legacyHome", json); }
  @Implementation protected static void homePressed() { got("homePressed"); }
  @Implementation protected static void backPressed() { got("backPressed"); }
  @Implementation protected static void insets(int top, int bottom) { got("insets", top, bottom); }
  @Implementation protected static void appsChanged(String packages) { got("appsChanged", packages); }
}
