/*
 * Robolectric tests of the home's widget jobs: listing providers for the picker, binding and
 * configuring a new widget, and placing bound widgets in the CoverLayer. The tests also cover
 * reporting resize limits, clipping and dimming that layer, turning touches into menu, grab, drag
 * and drop messages, and setting gesture exclusion rects. Coordinates from the Qt side are screen
 * coordinates, so most tests first find where the layer lies on screen and add that offset.
 * Placement input is a JSON array of [id, x, y, w, h] entries, with an optional sixth value that
 * marks the widget being edited; malformed JSON changes nothing. SizedHostView and its static map
 * record the sizes that each widget view reports.
 */
package dev.ultra.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.appwidget.AppWidgetHostView;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SizeF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAppWidgetHostView;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {
  /**
   * Robolectric's shadow of the manager, used to bind ids directly and to allow binding without
   * asking the user.
   */
  private static ShadowAppWidgetManager widgets(Activity a) { return shadowOf(AppWidgetManager.getInstance(a)); }

  private static HomeActivity.CoverLayer layer(HomeActivity a) {
    ViewGroup content = a.findViewById(android.R.id.content);
    // The widget layer is taken to be the last child of the content view.
    return (HomeActivity.CoverLayer) content.getChildAt(content.getChildCount() - 1);
  }

  private HomeActivity a;
  private HomeActivity.CoverLayer layer;
  /**
   * Screen position of the layer, filled by getLocationOnScreen; it offsets every coordinate the
   * tests send.
   */
  private final int[] at = new int[2];

  /** Starts the home with widget 7 bound, and finds where its widget layer lies on screen. */
  private void homeWithWidget() {
    AppWidgetProviderInfo p = AppJobsTest.provider("p.app", "Plain", 100);
    a = Start.home().get();
    // Binds id 7 directly in the shadow, with no bind request from the home.
    widgets(a).addBoundWidget(7, p);
    layer = layer(a);
    layer.getLocationOnScreen(at);
  }

  /**
   * Placement is applied on the main looper, so the test idles before checking the views.
   */
  private static void place(String json) { HomeActivity.placeWidgets(json); Start.idle(); }

  /**
   * A fresh down, move or up event at coordinates local to the view it is dispatched to, with no
   * modifier state.
   */
  private static MotionEvent touch(int action, float x, float y) {
    long now = SystemClock.uptimeMillis();
    return MotionEvent.obtain(now, now, action, x, y, 0);
  }

  /**
   * Labels sort ignoring case: clock, Tall, Weather. h is kept between 80 and 420: clock's 10
   * pixels give 80, Tall's 1000 dp give 420, and Weather's 200 dp give 216.
   */
  @Test public void pickerListsProvidersByLabelWithAppAndClampedHeight() throws Exception {
    PackageInfo pi = new PackageInfo();
    pi.packageName = "w.app";
    pi.applicationInfo = new ApplicationInfo();
    pi.applicationInfo.packageName = "w.app";
    pi.applicationInfo.nonLocalizedLabel = "Weather App";
    HomeActivity a = Start.home().get();
    // Installed so that the package manager has an application label for w.app; c.app has none, so
    // its app field is empty.
    shadowOf(a.getPackageManager()).installPackage(pi);
    // Heights are given in pixels as density times dp, so the expectations hold at any test
    // density.
    float d = a.getResources().getDisplayMetrics().density;
    AppJobsTest.provider("w.app", "Weather", Math.round(200 * d));
    AppJobsTest.provider("c.app", "clock", 10);
    AppJobsTest.provider("t.app", "Tall", Math.round(1000 * d));
    JSONArray list = new JSONObject(HomeActivity.widgetProviders()).getJSONArray("widgets");
    assertEquals("clock", list.getJSONObject(0).getString("label"));
    assertEquals(80, list.getJSONObject(0).getInt("h"));
    assertEquals("", list.getJSONObject(0).getString("app"));
    assertEquals(420, list.getJSONObject(1).getInt("h"));
    JSONObject weather = list.getJSONObject(2);
    assertEquals("Weather", weather.getString("label"));
    assertEquals("Weather App", weather.getString("app"));
    assertEquals("w.app/.Widget", weather.getString("provider"));
    assertEquals(216, weather.getInt("h"));
  }

  @Test public void anAllowedBindGoesOnToConfigurationOrStraightToTheQtSide() {
    AppWidgetProviderInfo plain = AppJobsTest.provider("p.app", "Plain", 100);
    AppWidgetProviderInfo setup = AppJobsTest.provider("s.app", "Setup", 100);
    setup.configure = new ComponentName("s.app", "s.app.Setup");
    HomeActivity a = Start.home().get();
    // With binding allowed, the home can bind without asking the user.
    widgets(a).setAllowedToBindAppWidgets(true);
    HomeActivity.addWidget("p.app/.Widget");
    Start.idle();
    assertEquals(1, QtSide.received("widgetAdded").size());
    // The plain provider has no configure activity, so the new id goes straight to the Qt side,
    // bound to that provider.
    assertEquals(plain, AppWidgetManager.getInstance(a).getAppWidgetInfo((int) QtSide.received("widgetAdded").get(0)[0]));

    HomeActivity.addWidget("s.app/.Widget");
    Start.idle();
    // A provider with a configure activity is started for a result instead, and nothing reaches
    // the Qt side until that activity returns OK.
    IntentForResult configure = shadowOf(a).getNextStartedActivityForResult();
    assertEquals(HomeActivity.REQ_CONFIGURE, configure.requestCode);
    assertEquals(setup.configure, configure.intent.getComponent());
    assertEquals(1, QtSide.received("widgetAdded").size());
    // RESULT_OK from configuration sends the pending id as the second widgetAdded.
    a.onActivityResult(HomeActivity.REQ_CONFIGURE, Activity.RESULT_OK, null);
    assertEquals(2, QtSide.received("widgetAdded").size());
  }

  @Test public void aBindNotAllowedAsksTheUserAndACancelDropsTheId() {
    AppWidgetProviderInfo setup = AppJobsTest.provider("s.app", "Setup", 100);
    setup.configure = new ComponentName("s.app", "s.app.Setup");
    HomeActivity a = Start.home().get();
    HomeActivity.addWidget("s.app/.Widget");
    Start.idle();
    // When binding is not allowed, the home asks the user with ACTION_APPWIDGET_BIND, naming the
    // provider and the id it allocated.
    IntentForResult bind = shadowOf(a).getNextStartedActivityForResult();
    assertEquals(HomeActivity.REQ_BIND, bind.requestCode);
    assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, bind.intent.getAction());
    assertEquals(setup.provider, bind.intent.getParcelableExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER));
    int id = bind.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
    // Binds the id in the shadow, as the system does when the user agrees, before the OK result
    // arrives.
    widgets(a).bindAppWidgetId(id, setup.provider);
    a.onActivityResult(HomeActivity.REQ_BIND, Activity.RESULT_OK, null);
    // After the bind, the configure activity comes next, and only its OK adds the widget.
    assertEquals(HomeActivity.REQ_CONFIGURE, shadowOf(a).getNextStartedActivityForResult().requestCode);
    a.onActivityResult(HomeActivity.REQ_CONFIGURE, Activity.RESULT_OK, null);
    assertEquals(id, QtSide.received("widgetAdded").get(0)[0]);

    // A cancelled bind, or a cancelled configure, drops the pending id: a later result adds nothing.
    for (int step : new int[] { HomeActivity.REQ_BIND, HomeActivity.REQ_CONFIGURE }) {
      HomeActivity.addWidget("s.app/.Widget");
      Start.idle();
      // For the configure step, the bind is accepted first, so that the id has reached
      // configuration before the cancel.
      if (step == HomeActivity.REQ_CONFIGURE)
        a.onActivityResult(HomeActivity.REQ_BIND, Activity.RESULT_OK, null);
      a.onActivityResult(step, Activity.RESULT_CANCELED, null);
      // Either cancel leaves nothing pending, so this late OK adds nothing.
      a.onActivityResult(HomeActivity.REQ_CONFIGURE, Activity.RESULT_OK, null);
    }
    // An unknown provider starts nothing and leaves nothing pending.
    shadowOf(a).clearNextStartedActivities();
    // x.y/.Gone matches no provider.
    HomeActivity.addWidget("x.y/.Gone");
    Start.idle();
    a.onActivityResult(HomeActivity.REQ_CONFIGURE, Activity.RESULT_OK, null);
    assertNull(shadowOf(a).getNextStartedActivityForResult());
    // Only the first widget was ever added.
    assertEquals(1, QtSide.received("widgetAdded").size());
  }

  /** Keeps the sizes that each widget view sends its provider, which Robolectric's view drops. */
  @Implements(AppWidgetHostView.class)
  public static class SizedHostView extends ShadowAppWidgetHostView {
    /**
     * Keyed by widget id, this holds the last sizes sent; it is static, so it outlives a test
     * unless cleared.
     */
    static final Map<Integer, List<SizeF>> sent = new HashMap<>();
    /**
     * Stands in for Robolectric's version, which does not keep the sizes.
     */
    @Implementation protected void updateAppWidgetSize(Bundle options, List<SizeF> sizes) {
      sent.put(getAppWidgetId(), sizes);
    }
  }

  @Test @Config(shadows = SizedHostView.class)
public void placedWidgetsArePositionedInTheLayerAndSizedOnlyOnChange() {
    homeWithWidget();
    // Widget 8 reuses widget 7's provider info.
    widgets(a).addBoundWidget(8, AppWidgetManager.getInstance(a).getAppWidgetInfo(7));
    float d = a.getResources().getDisplayMetrics().density;
    // 200 x 100 dp in pixels, so the size sent to the provider comes back as 200 x 100 in dp.
    int w = Math.round(200 * d), h = Math.round(100 * d);
    // Widget 7 is placed 10 and 20 pixels from the layer's corner; widget 9 is not bound.
    place("[[7, " + (at[0] + 10) + ", " + (at[1] + 20) + ", " + w + ", " + h + "], [8, 0, 0, 50, 50], [9, 0, 0, 5, 5]]");
    // Only bound ids get a view: 7 and 8, not 9.
    assertEquals(2, layer.getChildCount());
    View seven = layer.getChildAt(0);
    assertTrue(seven instanceof HomeActivity.WidgetView);
    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) seven.getLayoutParams();
    // Margins are the screen position minus the layer's own position; width and height are the
    // pixels given.
    assertEquals(List.of(10, 20, w, h), List.of(lp.leftMargin, lp.topMargin, lp.width, lp.height));
    // remove empties the entry, so the next check can see whether a size is sent again.
    assertEquals(List.of(new SizeF(200, 100)), SizedHostView.sent.remove(7));

    // The same size is not sent again; a new one is; an unlisted widget is hidden.
    place("[[7, 0, 0, " + w + ", " + h + "]]");
    // The size is unchanged, so nothing is sent.
    assertNull(SizedHostView.sent.get(7));
    // Widget 8 is missing from this list, so its view is hidden rather than removed.
    assertEquals(View.GONE, layer.getChildAt(1).getVisibility());
    // A taller size of 150 dp, given here with the edit flag, is sent.
    place("[[7, 0, 0, " + w + ", " + Math.round(150 * d) + ", 1]]");
    assertEquals(List.of(new SizeF(200, 150)), SizedHostView.sent.get(7));

    // Malformed input changes nothing.
    place("[[8, 0, 0, 50, 50], [7, 1");
    // The truncated JSON is ignored as a whole, so even its well-formed first entry does not show
    // widget 8 again.
    assertEquals(View.GONE, layer.getChildAt(1).getVisibility());
    assertEquals(View.VISIBLE, seven.getVisibility());

    // A removed widget's view and size go: placed again at the same size, the size is sent again.
    SizedHostView.sent.clear();
    // Removing widget 7 drops its view together with its remembered size.
    HomeActivity.removeWidget(7);
    Start.idle();
    assertEquals(1, layer.getChildCount());
    // The same size as before the removal, yet it is sent again because the remembered size went
    // with the view.
    place("[[7, 0, 0, " + w + ", " + Math.round(150 * d) + "]]");
    assertEquals(List.of(new SizeF(200, 150)), SizedHostView.sent.get(7));
  }

  @Test public void limitsComeFromTheProviderInfo() throws Exception {
    AppWidgetProviderInfo p = AppJobsTest.provider("p.app", "Plain", 100);
    p.minWidth = 200;
    p.minResizeWidth = 120;
    p.minResizeHeight = 150;
    p.maxResizeWidth = 400;
    p.maxResizeHeight = 300;
    p.resizeMode = AppWidgetProviderInfo.RESIZE_HORIZONTAL;
    HomeActivity a = Start.home().get();
    widgets(a).addBoundWidget(7, p);
    JSONObject l = new JSONObject(HomeActivity.widgetLimits(7));
    // w is minWidth, minW and the max values come from the resize fields, and minH is 100, the
    // minHeight rather than minResizeHeight's 150. RESIZE_HORIZONTAL gives h true and v false.
    assertEquals("{\"w\":200,\"minW\":120,\"minH\":100,\"maxW\":400,\"maxH\":300,\"h\":true,\"v\":false}",
        l.toString());
    // An id with no provider info gives an empty object.
    assertEquals("{}", HomeActivity.widgetLimits(8));
  }

  @Test public void coverAndSheetClipDimAndLetTouchesPass() {
    homeWithWidget();
    // The widget fills the whole layer, so any touch inside the layer lands on it.
    place("[[7, " + at[0] + ", " + at[1] + ", " + layer.getWidth() + ", " + layer.getHeight() + "]]");

    // A negative cover hides the layer, and a hidden layer takes no touches.
    HomeActivity.coverWidgets(-1);
    Start.idle();
    assertEquals(View.INVISIBLE, layer.getVisibility());
    assertFalse(layer.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 200)));
    // Cover and sheet values are screen y coordinates; minus the layer's top they give a clip from
    // 100 to 300 in layer coordinates.
    HomeActivity.coverWidgets(at[1] + 100);
    HomeActivity.sheetWidgets(at[1] + 300, false);
    Start.idle();
    assertEquals(View.VISIBLE, layer.getVisibility());
    assertEquals(new Rect(0, 100, layer.getWidth(), 300), layer.getClipBounds());
    // y 50 lies above the clip and y 300 is its exclusive bottom edge, so both touches pass
    // through; y 200 lies inside and is taken.
    assertFalse(layer.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 50)));
    assertFalse(layer.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 300)));
    assertTrue(layer.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 200)));
    // Ends the gesture so that no press stays pending.
    layer.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10, 200));

    // Cover and sheet both at 0 with dimming: no clip, the layer drawn at 0.55 alpha, and touches
    // pass through.
    HomeActivity.coverWidgets(0);
    HomeActivity.sheetWidgets(0, true);
    Start.idle();
    assertNull(layer.getClipBounds());
    assertEquals(0.55f, layer.getAlpha(), 0.001);
    assertFalse(layer.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 200)));
  }

  @Test public void aLongPressOpensTheMenuAndTheEditedWidgetIsDragged() {
    homeWithWidget();
    String box = at[0] + ", " + at[1] + ", 200, 200";
    place("[[7, " + box + "]]");
    // A down inside widget 7, held past the long-press timeout below.
    layer.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 50, 50));
    // Advancing the main looper's clock past the timeout fires the long press.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 10));
    // A long press on a widget that is not being edited opens its menu.
    assertEquals(7, QtSide.received("widgetMenu").get(0)[0]);
    layer.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 50, 50));
    // Releasing after the menu sends widgetDrop with false.
    assertEquals(false, QtSide.received("widgetDrop").get(0)[0]);

    // The sixth value 1 marks widget 7 as edited, so a down grabs it at once.
    place("[[7, " + box + ", 1]]");
    layer.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 50, 50));
    assertEquals(7, QtSide.received("widgetGrab").get(0)[0]);
    // 30 pixels beyond the touch slop, so the move counts as a drag.
    int far = 50 + ViewConfiguration.get(a).getScaledTouchSlop() + 30;
    layer.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, far, 50));
    // Drag positions go out in screen coordinates: the layer-local point plus the layer's screen
    // offset.
    assertEquals(List.of(far + at[0], 50 + at[1]), List.of(QtSide.received("widgetDrag").get(0)));
    layer.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, far, 50));
    // The drop of a dragged widget carries true.
    assertEquals(true, QtSide.received("widgetDrop").get(1)[0]);
  }

  @Test public void gestureExclusionRectsAreDecorRelative() {
    HomeActivity a = Start.home().get();
    View decor = a.getWindow().getDecorView();
    int[] at = new int[2];
    decor.getLocationOnScreen(at);
    // Input rects are [x, y, w, h] in screen coordinates and the decor takes rects relative to
    // itself, so [0, 900, 40, 300] becomes left -at[0], top 900 - at[1], right 40 - at[0], bottom
    // 1200 - at[1].
    HomeActivity.excludeGestures("[[0, 900, 40, 300]]");
    Start.idle();
    List<Rect> expected = List.of(new Rect(-at[0], 900 - at[1], 40 - at[0], 1200 - at[1]));
    assertEquals(expected, decor.getSystemGestureExclusionRects());
    // Malformed input leaves the earlier rects in place.
    HomeActivity.excludeGestures("[[0, 1");
    Start.idle();
    assertEquals(expected, decor.getSystemGestureExclusionRects());
  }
}
