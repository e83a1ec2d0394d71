/*
 * Runs a home screen whose interface is drawn by the Qt side, while this activity supplies the
 * Android services it needs: static methods called from Qt and callbacks sent back through Native.
 * Static calls reach the running instance through the volatile self field, and most of them move
 * to the main thread through onMain. App listing runs on one background executor, and icon
 * rendering is serialized by iconLock. Most callbacks wait for qtReady, which ready() sets after
 * it has installed the widget layer that place, coverWidgets and sheetWidgets need. Widgets go
 * from allocation through bind and configure, tracked by pendingWidget, and are then placed by id
 * in widgetViews.
 */
package dev.ultra.launcher;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.util.Log;
import android.util.SizeF;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.qtproject.qt.android.bindings.QtActivity;

/**
 * The home activity. The Qt side draws the interface; live app widgets are
 * real Android views in a layer above it.
 *
 * The same activity handles app launching (LauncherApps), app and widget
 * icons, window insets and hardware keys.
 */
public class HomeActivity extends QtActivity {

  /**
   * The instance that the static entry points use. It is set before super.onCreate runs, so calls
   * made during that call already see it. onDestroy clears it only if it still points at this
   * instance, so a newer activity that was created first is not lost.
   */
  private static volatile HomeActivity self;
  /**
   * Set by ready() and never cleared. It is volatile because the touch code, the icon code and the
   * Qt side read it from several threads. While it is false, most Native callbacks are skipped.
   */
  private static volatile boolean qtReady;
  // Collects the old home's 'ultra.home.' entries from localStorage as JSON.
  private static final String LEGACY_JS =
      "(function(){var o={};for(var i=0;i<localStorage.length;i++){var k=localStorage.key(i);"
          + "if(k.indexOf('ultra.home.')===0)o[k]=localStorage.getItem(k);}return JSON.stringify(o);})()";
  // Apps are listed off the main thread.
  private static final ExecutorService lister = Executors.newSingleThreadExecutor();

  /**
   * The main-looper handler that onMain, ready() and the package callback use, so view and
   * activity work runs on the UI thread whatever thread the Qt side calls from.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  private LauncherApps launcher;
  /**
   * The own profile. Listing, launching, icons and widget binding all pass this user, so apps in
   * other profiles never appear.
   */
  private final UserHandle user = android.os.Process.myUserHandle();
  // Activities from the last listing, by component.
  private final Map<String, LauncherActivityInfo> activities = new ConcurrentHashMap<>();
  private AppWidgetHost widgetHost;
  private AppWidgetManager widgets;
  /**
   * Created once by ready() and null before then. Each widget entry point checks it before
   * touching views.
   */
  private CoverLayer widgetLayer;
  /**
   * Touched only inside main-thread posts, so a plain HashMap is enough. place() fills it lazily,
   * and removeWidget empties it one id at a time.
   */
  private final Map<Integer, AppWidgetHostView> widgetViews = new HashMap<>();
  /**
   * The last size sent to each provider, packed as width dp in the high 32 bits and height dp in
   * the low 32 bits. It lets place() skip size updates that are unchanged.
   */
  private final Map<Integer, Long> widgetSizes = new HashMap<>();
  /**
   * Pixel insets from the latest inset pass, kept so that ready() can send values that arrived
   * before the Qt side was up.
   */
  private int insetTop, insetBottom;
  /**
   * Request codes that onActivityResult tells apart. Results with any other code are ignored
   * there.
   */
  static final int REQ_BIND = 1, REQ_CONFIGURE = 2;
  // Id allocated for a widget still being bound or configured; deleted again
  // if that flow is dropped.
  private int pendingWidget = -1;
  /**
   * The host id given to AppWidgetHost. Widget ids are allocated per host id, so ids saved by the
   * Qt side only match this host while the value stays the same.
   */
  static final int HOST_ID = 369;

  /**
   * Registers the package callback on the main handler, so appsChanged always runs on the UI
   * thread. It also creates the Host, so every widget view it makes is a WidgetView.
   */
  @Override public void onCreate(Bundle state) {
    self = this;
    super.onCreate(state);
    launcher = getSystemService(LauncherApps.class);
    launcher.registerCallback(packages, main);
    widgets = AppWidgetManager.getInstance(this);
    widgetHost = new Host(this);
    seeThrough();
  }

  // Transparent, edge-to-edge window; applied again from ready().
  private void seeThrough() {
    Window win = getWindow();
    // A transparent background and FLAG_SHOW_WALLPAPER let the system wallpaper
    // show wherever the Qt side is transparent; the window runs under the system bars.
    win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    win.addFlags(android.view.WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
    win.setStatusBarColor(Color.TRANSPARENT);
    win.setNavigationBarColor(Color.TRANSPARENT);
    // From API 30 the decor stops fitting system windows through one call. Older versions get the
    // same full-screen layout through the legacy visibility flags.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) win.setDecorFitsSystemWindows(false);
    else win.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
  }

  // Called once the Qt side is up: adds the widget layer, starts forwarding
  // insets and reads the old home.
  static void ready() {
    // Does nothing when no activity is registered yet.
    HomeActivity a = self;
    if (a == null) return;
    a.main.post(() -> {
      a.seeThrough();
      // The layer is added only once. A second ready() call only reapplies the window flags,
      // resends the insets and retries the legacy read.
      if (a.widgetLayer == null) {
        a.widgetLayer = new CoverLayer(a);
        ViewGroup content = a.findViewById(android.R.id.content);
        // Added last to the content frame, so it draws above the views added before it and gets
        // touches first.
        content.addView(a.widgetLayer, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The listener records the insets and then lets the view apply them as usual, so the
        // default inset handling still happens.
        content.setOnApplyWindowInsetsListener((v, in) -> { a.onInsets(in); return v.onApplyWindowInsets(in); });
        // Asks for a fresh inset pass, so the listener fires now instead of waiting for the next
        // change.
        content.requestApplyInsets();
      }
      qtReady = true;
      // Sends whatever insets have arrived so far. onInsets only forwards them itself once qtReady
      // is true.
      Native.insets(a.insetTop, a.insetBottom);
      a.readLegacyHome();
    });
  }

  // Reads the old home's layout once from the WebView's localStorage and hands
  // it to the Qt side. The flag is set once the script has answered, even when
  // nothing could be read.
  private void readLegacyHome() {
    // legacyRead lives in the "qt" preferences file. Once it is true, no WebView is ever created
    // here again.
    SharedPreferences qt = getSharedPreferences("qt", MODE_PRIVATE);
    if (qt.getBoolean("legacyRead", false)) return;
    final android.webkit.WebView w;
    // If the WebView can't be created, the method returns before the flag is set, so the next
    // ready() call tries again.
    try { w = new android.webkit.WebView(this); }
    catch (RuntimeException e) { Log.w("ultra", "no WebView to read the old home from", e); return; }
    w.getSettings().setJavaScriptEnabled(true);
    w.getSettings().setDomStorageEnabled(true);
    // A one-element array so the anonymous client can change it. It makes the script run only for
    // the first finished page, because onPageFinished can fire more than once.
    final boolean[] done = { false };
    w.setWebViewClient(new android.webkit.WebViewClient() {
      // Every request gets an empty page: only the origin's storage is needed.
      @Override public android.webkit.WebResourceResponse shouldInterceptRequest(
          android.webkit.WebView v, android.webkit.WebResourceRequest r) {
        // A tiny fixed document is enough to give the page an origin. Nothing is fetched over the
        // network.
        return new android.webkit.WebResourceResponse("text/html", "utf-8",
            new java.io.ByteArrayInputStream("<!doctype html><title>.</title>".getBytes()));
      }
      @Override public void onPageFinished(android.webkit.WebView v, String url) {
        if (done[0]) return;
        done[0] = true;
        v.evaluateJavascript(LEGACY_JS, result -> {
          String json = null;
          // evaluateJavascript returns the script's value JSON-encoded, here a quoted string.
          // Wrapping it in brackets and reading element 0 decodes it. A value that doesn't start
          // with "{" is not passed on below.
          try { json = new JSONArray("[" + result + "]").optString(0, null); }
          catch (JSONException e) { Log.w("ultra", "old home unreadable: " + result); }
          // The flag is set once the script has answered, whether or not anything usable came
          // back, so the read is never repeated.
          qt.edit().putBoolean("legacyRead", true).apply();
          if (json != null && json.startsWith("{")) Native.legacyHome(json);
          // The WebView is released only inside this callback, after the script has answered.
          v.destroy();
        });
      }
    });
    // Loading a page in this origin is what makes its localStorage reachable. The page content
    // itself comes from shouldInterceptRequest.
    w.loadUrl("https://appassets.androidplatform.net/index.html");
  }

  // Top and bottom insets (system bars, display cutout, keyboard) for the Qt side.
  private void onInsets(WindowInsets in) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // Asking for both types at once gives, on each side, the larger of the bar and the cutout,
      // so the content clears a notch at the top.
      Insets bars = in.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
      // The keyboard counts as bottom inset too.
      Insets ime = in.getInsets(WindowInsets.Type.ime());
      insetTop = bars.top;
      // The larger value wins rather than the sum. With a 48 px bar and a 700 px keyboard the
      // bottom is 700; with no keyboard it is 48.
      insetBottom = Math.max(bars.bottom, ime.bottom);
    } else {
      // Below API 30 only the system window insets are read, with no separate keyboard or cutout
      // term.
      insetTop = in.getSystemWindowInsetTop();
      insetBottom = in.getSystemWindowInsetBottom();
    }
    // Before ready() the values are sent from there.
    if (qtReady) Native.insets(insetTop, insetBottom);
  }

  @Override public void onStart() {
    super.onStart();
    Log.i("ultra", "onStart");
    // Widget updates arrive only between startListening and stopListening, so widgets don't
    // refresh while the home is stopped.
    widgetHost.startListening();
    // Passes false here; checkUpdates passes true for a check the user asked for.
    Updater.check(this, false);
  }

  @Override public void onStop() {
    super.onStop();
    Log.i("ultra", "onStop");
    widgetHost.stopListening();
  }

  @Override public void onDestroy() {
    // Unregisters the same callback object that onCreate registered.
    launcher.unregisterCallback(packages);
    if (self == this) self = null;
    super.onDestroy();
  }

  // A new home intent while running, e.g. the home button pressed on the home.
  @Override public void onNewIntent(Intent i) {
    super.onNewIntent(i);
    // Sent for every new intent delivered while running, once ready() has run.
    if (qtReady) Native.homePressed();
  }

  // Back always goes to the Qt side on key up; the key is consumed either way.
  @Override public boolean dispatchKeyEvent(KeyEvent e) {
    if (e.getKeyCode() == KeyEvent.KEYCODE_BACK) {
      // Only a completed press counts. Key downs and cancelled ups are swallowed with no effect,
      // so a cancelled back gesture does nothing.
      if (e.getAction() == KeyEvent.ACTION_UP && !e.isCanceled() && qtReady) Native.backPressed();
      return true;
    }
    return super.dispatchKeyEvent(e);
  }

  /**
   * super is not called, so back never finishes the activity. dispatchKeyEvent already consumes
   * back key events before this point.
   */
  @Override public void onBackPressed() { if (qtReady) Native.backPressed(); }

  /**
   * Every kind of change goes through appsChanged. The multi-package callbacks join the names with
   * commas, and appsChanged splits them again.
   */
  private final LauncherApps.Callback packages = new LauncherApps.Callback() {
    @Override public void onPackageRemoved(String p, UserHandle u) { appsChanged(p); }
    @Override public void onPackageAdded(String p, UserHandle u) { appsChanged(p); }
    @Override public void onPackageChanged(String p, UserHandle u) { appsChanged(p); }
    @Override public void onPackagesAvailable(String[] ps, UserHandle u, boolean r) { appsChanged(String.join(",", ps)); }
    @Override public void onPackagesUnavailable(String[] ps, UserHandle u, boolean r) { appsChanged(String.join(",", ps)); }
  };

  // Drops the cached activities of the changed packages (comma-separated),
  // then tells the Qt side.
  private void appsChanged(String packages) {
    // A null or empty string clears no cache entries but is still reported, as "".
    if (packages != null && !packages.isEmpty())
      for (String p : packages.split(",")) {
        if (!p.isEmpty()) {
          // Cache keys are short flattened components of the form "pkg/cls". The slash keeps a
          // change to "a.b" from also dropping the entries of "a.bc".
          String prefix = p + "/";
          activities.keySet().removeIf(k -> k.startsWith(prefix));
        }
      }
    // A null value is sent as an empty string.
    if (qtReady) Native.appsChanged(packages == null ? "" : packages);
  }

  // Lists apps off the main thread and hands the result to the Qt side.
  static void listApps() { lister.execute(() -> Native.appList(apps())); }

  /**
   * Builds {"apps":[{label, component, system?}]}, sorted by label, and refreshes the activities
   * cache as it goes. It returns the empty list when no activity exists or when anything throws.
   * It runs on the lister thread, which is why activities is a ConcurrentHashMap.
   */
  static String apps() {
    HomeActivity a = self;
    if (a == null) return "{\"apps\":[]}";
    try {
      // Copied, so that the sort below never touches the list the system returned.
      List<LauncherActivityInfo> list = new ArrayList<>(a.launcher.getActivityList(null, a.user));
      // Labels first, so sorting doesn't fetch them again for every comparison.
      Map<LauncherActivityInfo, String> labels = new HashMap<>();
      for (LauncherActivityInfo i : list) labels.put(i, String.valueOf(i.getLabel()));
      // Orders labels for the current locale rather than by code point, so case and accents sort
      // the way the user expects.
      Collator collator = Collator.getInstance();
      list.sort((x, y) -> collator.compare(labels.get(x), labels.get(y)));
      JSONArray out = new JSONArray();
      // Components seen in this listing; the rest are dropped from the map.
      java.util.Set<String> seen = new java.util.HashSet<>();
      for (LauncherActivityInfo i : list) {
        // This launcher itself is not listed.
        ComponentName cn = i.getComponentName();
        if (cn.getPackageName().equals(a.getPackageName())) continue;
        // The short form writes a class in its own package as ".Name". The same string is the
        // cache key, the id that launch and appIcon receive back, and what appsChanged matches by
        // prefix.
        String c = cn.flattenToShortString();
        seen.add(c);
        a.activities.put(c, i);
        JSONObject app = new JSONObject().put("label", labels.get(i)).put("component", c);
        // System apps are flagged.
        if ((i.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0)
          app.put("system", true);
        out.put(app);
      }
      a.activities.keySet().retainAll(seen);
      return new JSONObject().put("apps", out).toString();
    } catch (JSONException | RuntimeException e) {
      Log.w("ultra", "listing apps", e);
      return "{\"apps\":[]}";
    }
  }

  // Installed widget providers for the picker, sorted by label, each with its
  // app's name and a suggested height in dp.
  static String widgetProviders() {
    HomeActivity a = self;
    if (a == null) return "{\"widgets\":[]}";
    try {
      List<AppWidgetProviderInfo> list = new ArrayList<>(a.widgets.getInstalledProvidersForProfile(a.user));
      Map<AppWidgetProviderInfo, CharSequence> labels = new HashMap<>();
      // Labels are loaded once per provider, because loading them inside the comparator would
      // repeat the work for every comparison.
      for (AppWidgetProviderInfo p : list) labels.put(p, p.loadLabel(a.getPackageManager()));
      Collator collator = Collator.getInstance();
      list.sort((x, y) -> collator.compare(labels.get(x), labels.get(y)));
      // minHeight is in pixels; converted to dp.
      float density = a.getResources().getDisplayMetrics().density;
      JSONArray out = new JSONArray();
      for (AppWidgetProviderInfo p : list) {
        // Height in dp plus a margin, kept between 80 and 420.
        int h = Math.round(p.minHeight / density);
        out.put(new JSONObject().put("label", labels.get(p))
            .put("app", a.appLabel(p.provider.getPackageName()))
            .put("provider", p.provider.flattenToShortString())
            .put("h", Math.max(80, Math.min(h + 16, 420))));
      }
      return new JSONObject().put("widgets", out).toString();
    } catch (JSONException | RuntimeException e) {
      Log.w("ultra", "listing widgets", e);
      return "{\"widgets\":[]}";
    }
  }

  /**
   * Only NameNotFoundException is turned into an empty string. Other exceptions reach the catch in
   * widgetProviders and empty the whole list.
   */
  private String appLabel(String pkg) {
    try {
      PackageManager pm = getPackageManager();
      return pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString();
    } catch (PackageManager.NameNotFoundException e) { return ""; }
  }

  // App and widget icons as raw RGBA8888 pixels, size × size, cached on disk.
  // The id is a two-character prefix and a flattened component: "w:" marks a
  // widget provider, anything else an app activity.
  // Icons are rendered one at a time.
  private static final Object iconLock = new Object();

  /**
   * Can run on any calling thread. It reads the cache without the lock, renders under iconLock,
   * and writes the file after releasing it. It returns null for unknown ids, for failed rendering,
   * and when no activity exists.
   */
  static byte[] icon(String id, int size) {
    HomeActivity a = self;
    // An id shorter than three characters can't hold the two-character prefix and a component.
    if (a == null || id == null || id.length() < 3) return null;
    // A request for 1024 becomes 512, and one for 8 becomes 16.
    size = Math.max(16, Math.min(size, 512));
    File f = a.iconFile(id, size);
    // A hit needs exactly size × size × 4 bytes, for example 36864 bytes at size 96. A truncated
    // file, or one of any other length, is rendered again.
    if (f != null && f.length() == (long) size * size * 4) {
      try { return java.nio.file.Files.readAllBytes(f.toPath()); }
      catch (IOException e) { f.delete(); }
    }
    byte[] px;
    synchronized (iconLock) {
      try {
        // substring(2) always strips two characters, so an app id must also start with a
        // two-character prefix, whatever it holds.
        Drawable d = id.startsWith("w:") ? a.widgetIcon(id.substring(2)) : a.appIcon(id.substring(2));
        // OutOfMemoryError is caught too, because a large bitmap can fail to allocate. In that
        // case the caller gets null instead of a crash.
        px = d == null ? null : toPixels(d, size);
      } catch (RuntimeException | OutOfMemoryError e) {
        Log.w("ultra", "icon for " + id, e);
        return null;
      }
    }
    if (px != null && f != null) {
      // Writes to a .tmp file and then renames it, so the final name never points at a
      // half-written file.
      File t = new File(f.getPath() + ".tmp");
      try { // A failed write only loses the cache entry.
        try (FileOutputStream fo = new FileOutputStream(t)) { fo.write(px); }
        if (!t.renameTo(f)) t.delete();
      }
      catch (IOException e) { t.delete(); }
    }
    return px;
  }

  // Cache file named by a hash of the id, size, package update time and screen
  // density; null when the package is unknown or the directory can't be made.
  private File iconFile(String id, int size) {
    try {
      // The package is the text before the first slash of the component.
      String pkg = id.substring(2).split("/", 2)[0];
      // lastUpdateTime changes when the app is updated, so an updated app gets a new key and its
      // old file is no longer read. The same holds for the density below after a display change.
      long mtime = getPackageManager().getPackageInfo(pkg, 0).lastUpdateTime;
      int dpi = getResources().getDisplayMetrics().densityDpi;
      String key = "v2|" + id + "|" + size + "|" + mtime + "|" + dpi;
      byte[] h = java.security.MessageDigest.getInstance("SHA-1")
          .digest(key.getBytes(java.nio.charset.StandardCharsets.UTF_8));
      StringBuilder sb = new StringBuilder();
      // A SHA-1 digest in hex is a 40-character file name, whatever characters the id holds.
      for (byte b : h) sb.append(String.format("%02x", b));
      File dir = new File(getCacheDir(), "icons");
      // null only turns off caching for this call; icon() still renders and returns the pixels.
      if (!dir.isDirectory() && !dir.mkdirs()) return null;
      return new File(dir, sb.toString());
    } catch (Exception e) { return null; }
  }

  // Resolves the activity when it isn't in the last listing.
  private Drawable appIcon(String c) {
    // A malformed component string gives no icon.
    ComponentName cn = ComponentName.unflattenFromString(c);
    if (cn == null) return null;
    // Tries the cached listing first and only asks LauncherApps to resolve the activity on a miss.
    LauncherActivityInfo i = activities.get(c);
    if (i == null)
      i = launcher.resolveActivity(new Intent(Intent.ACTION_MAIN)
          .addCategory(Intent.CATEGORY_LAUNCHER).setComponent(cn), user);
    if (i == null) return null;
    // Asks for the icon at the screen density, so it is drawn sharp at the requested size. An
    // activity without an icon gets the system default.
    Drawable d = i.getIcon(getResources().getDisplayMetrics().densityDpi);
    return d != null ? d : getPackageManager().getDefaultActivityIcon();
  }

  private Drawable widgetIcon(String provider) {
    // null when the provider is malformed or no longer installed.
    AppWidgetProviderInfo p = provider(provider);
    if (p == null) return null;
    Drawable d = null;
    // Loading a provider's icon can throw: fall back to the app icon, then to
    // the default icon.
    try { d = p.loadIcon(this, getResources().getDisplayMetrics().densityDpi); }
    catch (RuntimeException e) { Log.w("ultra", "widget icon for " + provider, e); }
    if (d == null) {
      try { d = getPackageManager().getApplicationIcon(p.provider.getPackageName()); }
      catch (PackageManager.NameNotFoundException | RuntimeException e) { d = getPackageManager().getDefaultActivityIcon(); }
    }
    return d;
  }

  // Renders a Drawable to size × size RGBA8888 bytes.
  private static byte[] toPixels(Drawable d, int size) {
    // mutate() keeps the changes made here from spreading to other users of the drawable's shared
    // state.
    d = d.mutate();
    Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    d.setBounds(0, 0, size, size);
    d.draw(new Canvas(b));
    java.nio.ByteBuffer buf = java.nio.ByteBuffer.allocate(size * size * 4);
    // For ARGB_8888 the copied bytes are R, G, B, A per pixel, premultiplied, and they fill the
    // buffer exactly.
    b.copyPixelsToBuffer(buf);
    // The pixels now live in the buffer, so the bitmap's memory is freed at once instead of
    // waiting for collection.
    b.recycle();
    return buf.array();
  }

  /**
   * A linear search over the installed providers of this profile. It returns null for a null or
   * malformed string, or when no provider matches.
   */
  private AppWidgetProviderInfo provider(String flat) {
    ComponentName cn = flat == null ? null : ComponentName.unflattenFromString(flat);
    if (cn == null) return null;
    for (AppWidgetProviderInfo info : widgets.getInstalledProvidersForProfile(user))
      if (info.provider.equals(cn)) return info;
    return null;
  }

  /**
   * Posts the action to the main thread with the instance captured now, and returns before the
   * action runs. Nothing happens when no activity exists.
   */
  private static void onMain(java.util.function.Consumer<HomeActivity> action) {
    HomeActivity a = self;
    if (a != null) a.main.post(() -> action.accept(a));
  }

  static void launch(String component) {
    onMain(a -> {
      ComponentName cn = ComponentName.unflattenFromString(component);
      // A failure to start, including the caught NullPointerException, shows a short toast naming
      // the component instead of crashing.
      try {
        a.launcher.startMainActivity(cn, a.user, null, null);
      } catch (ActivityNotFoundException | SecurityException | NullPointerException e) {
        Toast.makeText(a, "Can't open " + component, Toast.LENGTH_SHORT).show();
      }
    });
  }

  // Opens the system's details page of the app.
  static void appInfo(String component) {
    onMain(a -> {
      ComponentName cn = ComponentName.unflattenFromString(component);
      // Unlike launch, nothing is caught here, and a malformed component does nothing.
      if (cn != null) a.launcher.startAppDetailsActivity(cn, a.user, null, null);
    });
  }

  // Asks the system to uninstall the component's package.
  static void uninstall(String component) {
    onMain(a -> {
      ComponentName cn = ComponentName.unflattenFromString(component);
      // Only the package name is used, as a package: URI for ACTION_DELETE.
      if (cn != null)
        a.startIntent(new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", cn.getPackageName(), null)));
    });
  }

  static void openSettings() {
    onMain(a -> a.startIntent(new Intent(android.provider.Settings.ACTION_SETTINGS)));
  }

  // Lets the user choose an app to set the wallpaper with.
  static void pickWallpaper() {
    onMain(a -> a.startIntent(Intent.createChooser(new Intent(Intent.ACTION_SET_WALLPAPER), "Wallpaper")));
  }

  // Update check asked for by the user.
  static void checkUpdates() {
    HomeActivity a = self;
    // Runs on the calling thread, not through onMain.
    if (a != null) Updater.check(a, true);
  }

  // A haptic pulse on the decor view, regardless of the view's own setting.
  static void haptic() {
    onMain(a -> a.getWindow().getDecorView().performHapticFeedback(
        HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING));
  }

  // Shows open windows through RecentsService; when the service is off, opens
  // the accessibility settings pointed at it.
  static void openRecents() {
    onMain(a -> {
      // When showRecents returns true, nothing more is done.
      if (RecentsService.showRecents()) return;
      Toast.makeText(a, "Turn on \"ultra Home window list\" to show open windows",
          Toast.LENGTH_LONG).show();
      // The full flattened name is passed under the same key twice: once directly and once inside
      // a nested bundle.
      String comp = new ComponentName(a, RecentsService.class).flattenToString();
      Bundle args = new Bundle();
      args.putString(":settings:fragment_args_key", comp);
      a.startIntent(new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS)
          .putExtra(":settings:fragment_args_key", comp)
          .putExtra(":settings:show_fragment_args", args));
    });
  }

  private void startIntent(Intent i) {
    // NEW_TASK is added to every intent, so activities started here open in their own task. Only
    // ActivityNotFoundException is turned into a toast.
    try { startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
    catch (ActivityNotFoundException e) {
      Toast.makeText(this, "Not available on this device", Toast.LENGTH_SHORT).show();
    }
  }

  // An allowed bind goes straight on to configuration; otherwise the system
  // asks the user and the answer arrives in onActivityResult.
  static void addWidget(String provider) {
    onMain(a -> a.bindWidget(provider));
  }

  /**
   * An unknown provider returns before any id is allocated, so nothing is left to clean up.
   */
  private void bindWidget(String flat) {
    AppWidgetProviderInfo p = provider(flat);
    if (p == null) return;
    int id = widgetHost.allocateAppWidgetId();
    pendingWidget = id;
    // Succeeds only when binding is already allowed for this app. Configuration then follows at
    // once, and the result path is skipped.
    if (widgets.bindAppWidgetIdIfAllowed(id, user, p.provider, null)) {
      configureWidget(id);
    } else {
      Intent i = new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND)
          .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
          .putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, p.provider)
          .putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER_PROFILE, user);
      try { startActivityForResult(i, REQ_BIND); }
      catch (ActivityNotFoundException e) { dropPending(); }
    }
  }

  private void configureWidget(int id) {
    AppWidgetProviderInfo info = widgets.getAppWidgetInfo(id);
    // A non-null configure means the provider declares a setup screen.
    if (info != null && info.configure != null) {
      // The return keeps widgetReady from running now. The outcome arrives in onActivityResult
      // under REQ_CONFIGURE.
      try { widgetHost.startAppWidgetConfigureActivityForResult(this, id, 0, REQ_CONFIGURE, null); return; }
      // A missing or inaccessible configure screen is skipped: the widget is
      // added without it.
      catch (ActivityNotFoundException | SecurityException e) { }
    }
    widgetReady(id);
  }

  private void widgetReady(int id) {
    // pendingWidget is cleared before Qt is told, so a later failed result can't delete an id that
    // is already in use.
    pendingWidget = -1;
    if (qtReady) Native.widgetAdded(id);
  }

  private void dropPending() {
    // Deletes the id from the host, so an abandoned allocation does not linger.
    if (pendingWidget != -1) widgetHost.deleteAppWidgetId(pendingWidget);
    pendingWidget = -1;
  }

  /**
   * REQ_BIND with RESULT_OK goes on to configureWidget, and REQ_CONFIGURE with RESULT_OK ends in
   * widgetReady. Any other result for either code deletes the pending id. Other codes, or results
   * with nothing pending, pass through untouched.
   */
  @Override public void onActivityResult(int req, int res, Intent data) {
    super.onActivityResult(req, res, data);
    int id = pendingWidget;
    // && binds tighter than ||, so this reads: nothing pending, or neither of our two request
    // codes.
    if (id == -1 || req != REQ_BIND && req != REQ_CONFIGURE) return;
    if (res != RESULT_OK) dropPending();
    else if (req == REQ_BIND) configureWidget(id);
    else widgetReady(id);
  }

  static void removeWidget(int id) {
    onMain(a -> {
      // The view, its last sent size and the host id all go, so a later reuse of the id starts
      // fresh and gets a new size update.
      AppWidgetHostView v = a.widgetViews.remove(id);
      if (v != null && a.widgetLayer != null) a.widgetLayer.removeView(v);
      a.widgetSizes.remove(id);
      a.widgetHost.deleteAppWidgetId(id);
    });
  }

  // Size and resize limits of a bound widget, as AppWidgetProviderInfo gives them.
  static String widgetLimits(int id) {
    HomeActivity a = self;
    JSONObject out = new JSONObject();
    if (a == null) return out.toString();
    try {
      AppWidgetProviderInfo i = a.widgets.getAppWidgetInfo(id);
      if (i == null) return out.toString();
      // Resize minimums only count when set and smaller than the default size.
      int minW = i.minResizeWidth > 0 ? i.minResizeWidth : i.minWidth;
      int minH = i.minResizeHeight > 0 ? i.minResizeHeight : i.minHeight;
      if (minW >= i.minWidth) minW = i.minWidth;
      if (minH >= i.minHeight) minH = i.minHeight;
      int maxW = 0, maxH = 0;
      // maxW and maxH stay 0 below API 31, where these fields don't exist.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { maxW = i.maxResizeWidth; maxH = i.maxResizeHeight; }
      // The sizes are the provider info values as given, in pixels, unlike the dp sizes that
      // place() sends to the providers.
      out.put("w", i.minWidth).put("minW", minW).put("minH", minH)
         .put("maxW", maxW).put("maxH", maxH)
         .put("h", (i.resizeMode & AppWidgetProviderInfo.RESIZE_HORIZONTAL) != 0)
         .put("v", (i.resizeMode & AppWidgetProviderInfo.RESIZE_VERTICAL) != 0);
    } catch (JSONException | RuntimeException e) { Log.w("ultra", "widget limits", e); }
    return out.toString();
  }

  // Rects [x, y, w, h] in screen coordinates, made relative to the decor view,
  // where the system's edge gestures are ignored.
  static void excludeGestures(String rects) {
    // Gesture exclusion rects exist only from API 29.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
    onMain(a -> {
      View dv = a.getWindow().getDecorView();
      int[] origin = new int[2];
      // The screen rect [0, 900, 40, 300] stays as it is when the decor is at screen (0, 0). With
      // the decor at (0, 24) it becomes top 876, bottom 1176.
      dv.getLocationOnScreen(origin);
      List<Rect> out = new ArrayList<>();
      JSONArray in;
      // Malformed input returns early and leaves the previous exclusion rects in place.
      try { in = new JSONArray(rects); } catch (JSONException e) { return; }
      try {
        for (int i = 0; i < in.length(); i++) {
          JSONArray r = in.getJSONArray(i);
          int left = r.getInt(0) - origin[0], top = r.getInt(1) - origin[1];
          out.add(new Rect(left, top, left + r.getInt(2), top + r.getInt(3)));
        }
      } catch (JSONException e) { return; }
      // Replaces all earlier rects, so an empty array clears them.
      dv.setSystemGestureExclusionRects(out);
    });
  }

  // Clips the widget layer above `top`, a screen y: a negative top hides the
  // layer, zero shows it whole.
  static void coverWidgets(int top) {
    onMain(a -> {
      if (a.widgetLayer == null) return;
      // Values of zero or less are passed through: a negative top hides the layer and zero removes
      // the top clip.
      if (top <= 0) { a.widgetLayer.cover(top); return; }
      a.widgetLayer.getLocationOnScreen(a.layerAt);
      // Converts the screen y to a layer y, with at least 1 so a top at or above the layer still
      // clips instead of becoming 0. With the layer at screen y 80, a top of 500 gives 420 and a
      // top of 50 gives 1.
      a.widgetLayer.cover(Math.max(1, top - a.layerAt[1]));
    });
  }

  /**
   * Scratch space for getLocationOnScreen. It is used only inside main-thread posts, so it is
   * shared without locking.
   */
  private final int[] layerAt = new int[2];
  // The widget being edited on the Qt side, or -1; read from the touch handling.
  private volatile int editingWidget = -1;

  // Clips the widget layer below `bottom`, a screen y (0 for none), and dims
  // it when asked.
  static void sheetWidgets(int bottom, boolean dim) {
    onMain(a -> {
      if (a.widgetLayer == null) return;
      // A bottom of zero or less removes the bottom clip but still applies the dim flag.
      if (bottom <= 0) { a.widgetLayer.sheet(0, dim); return; }
      a.widgetLayer.getLocationOnScreen(a.layerAt);
      // Converted to a layer y in the same way as in coverWidgets, with at least 1 so a positive
      // bottom never turns into "no clip".
      a.widgetLayer.sheet(Math.max(1, bottom - a.layerAt[1]), dim);
    });
  }

  // Entries [id, x, y, w, h, editing] in screen coordinates, placed relative to
  // the layer. Widgets not listed are hidden; sizes are sent to the providers
  // only when they change.
  static void placeWidgets(String json) {
    onMain(a -> a.place(json));
  }

  /**
   * Runs on the main thread. It parses every entry first, then hides the unlisted views, then
   * creates, positions and resizes the listed ones.
   */
  private void place(String json) {
    if (widgetLayer == null) return;
    float d = getResources().getDisplayMetrics().density;
    widgetLayer.getLocationOnScreen(layerAt);
    Map<Integer, int[]> seen = new HashMap<>();
    int editing = -1;
    try {
      JSONArray a = new JSONArray(json);
      for (int i = 0; i < a.length(); i++) {
        JSONArray e = a.getJSONArray(i);
        // optInt makes a five-element entry count as not editing. If several entries are flagged,
        // the last one wins.
        if (e.optInt(5) == 1) editing = e.getInt(0);
        seen.put(e.getInt(0), new int[]{ e.getInt(1) - layerAt[0], e.getInt(2) - layerAt[1], e.getInt(3), e.getInt(4) });
      }
    } catch (JSONException e) { return; }
    // Reached only after the whole array has parsed. A malformed entry returns above and leaves
    // every view, size and the editing id as they were.
    editingWidget = editing;
    // Widgets left out are hidden, not removed.
    for (Map.Entry<Integer, AppWidgetHostView> e : widgetViews.entrySet())
      if (!seen.containsKey(e.getKey())) e.getValue().setVisibility(View.GONE);
    for (Map.Entry<Integer, int[]> e : seen.entrySet()) {
      int id = e.getKey(); int[] r = e.getValue();
      AppWidgetHostView v = widgetViews.get(id);
      // Views are created on first placement. Host.onCreateView makes them WidgetViews. An id with
      // no provider info, such as one that was deleted or never bound, is skipped.
      if (v == null) {
        AppWidgetProviderInfo info = widgets.getAppWidgetInfo(id);
        if (info == null) continue;
        v = widgetHost.createView(this, id, info);
        widgetViews.put(id, v);
        widgetLayer.addView(v);
      }
      // Width and height are in pixels. The margins place the view inside the layer, since the
      // coordinates were made relative to it above.
      FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(r[2], r[3]);
      lp.leftMargin = r[0]; lp.topMargin = r[1];
      v.setLayoutParams(lp);
      v.setVisibility(View.VISIBLE);
      int wdp = Math.round(r[2] / d), hdp = Math.round(r[3] / d);
      // At density 2.5, a 500 × 250 px box is 200 × 100 dp and is stored as (200 << 32) | 100.
      long key = ((long) wdp << 32) | hdp;
      Long old = widgetSizes.put(id, key);
      // The boxed Long is unboxed for the comparison. An unchanged size skips the update, so
      // repeated placements don't make the provider re-render.
      if (old != null && old == key) continue;
      // Tell the provider the new size in dp.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        List<SizeF> sizes = new ArrayList<>();
        sizes.add(new SizeF(wdp, hdp));
        // API 31 and later take a list of exact sizes. Older versions get the same dp value as
        // both the minimum and the maximum of each axis.
        v.updateAppWidgetSize(new Bundle(), sizes);
      } else {
        v.updateAppWidgetSize(new Bundle(), wdp, hdp, wdp, hdp);
      }
    }
  }

  // Holds the widget views; can be clipped to a band, dimmed or hidden.
  static final class CoverLayer extends FrameLayout {
    /**
     * Layer-local y values; 0 means that edge is not clipped.
     */
    private int top = 0, bottom = 0;
    private boolean dim = false;
    CoverLayer(Context c) { super(c); }
    // Hides the part above `top`; a negative top hides the whole layer.
    void cover(int top) {
      if (top == this.top) return;
      this.top = top;
      apply();
    }
    void sheet(int bottom, boolean dim) {
      if (bottom == this.bottom && dim == this.dim) return;
      this.bottom = bottom;
      this.dim = dim;
      apply();
    }
    /**
     * With top 120, bottom 0 and a 1000 px high layer, the clip spans rows 120 to 1000; with
     * bottom 600 it spans 120 to 600. The band is always kept at least one row high and one column
     * wide.
     */
    private void apply() {
      // INVISIBLE rather than GONE keeps the layer laid out, so getLocationOnScreen and the sizes
      // stay valid while it is hidden.
      setVisibility(top < 0 ? INVISIBLE : VISIBLE);
      setAlpha(dim ? 0.55f : 1f);
      if (top <= 0 && bottom <= 0) setClipBounds(null);
      else {
        int t = Math.max(top, 0);
        // getHeight can still be 0 before the first layout, which is why the bottom falls back to
        // at least t + 1.
        int b = bottom > 0 ? bottom : Math.max(getHeight(), t + 1);
        setClipBounds(new Rect(0, t, Math.max(getWidth(), 1), Math.max(b, t + 1)));
      }
    }
    /**
     * Only ACTION_DOWN is tested, so a gesture that starts inside the band keeps flowing to the
     * widgets. Returning false hands the touch to the views below the layer.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent e) {
      if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
        // A dimmed layer takes no touches at all.
        if (dim) return false;
        // Touches outside the visible band are not taken by the widgets.
        if (top < 0 || top > 0 && e.getY() < top
            || bottom > 0 && e.getY() >= bottom) return false;
      }
      return super.dispatchTouchEvent(e);
    }
  }

  // A widget view with a long press that opens the widget menu, and dragging
  // while it is being edited.
  static final class WidgetView extends AppWidgetHostView {
    private final int id;
    private float downX, downY;
    private boolean longPressed, moved;
    /**
     * Posted on every down and fired after the long-press timeout, unless a move past the touch
     * slop, an up or a cancel removes it first.
     */
    private final Runnable fire = new Runnable() {
      @Override public void run() {
        longPressed = true; moved = false;
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        setAlpha(0.85f);
        if (qtReady) Native.widgetMenu(id);
      }
    };

    WidgetView(Context c, int id) { super(c); this.id = id; }

    /**
     * Padding is always forced to zero, so any padding the host view would apply is dropped and
     * the widget fills its placed box exactly.
     */
    @Override public void setPadding(int l, int t, int r, int b) { super.setPadding(0, 0, 0, 0); }

    private int slop() { return ViewConfiguration.get(getContext()).getScaledTouchSlop(); }

    // Takes over the touch stream after a long press, or at once on the widget
    // being edited.
    @Override public boolean onInterceptTouchEvent(MotionEvent e) {
      // Returning true steals the rest of the gesture from the widget's own child views, which
      // then receive a cancel. Until that happens, the children handle touches normally.
      switch (e.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
          longPressed = false; downX = e.getX(); downY = e.getY();
          // The widget being edited is grabbed right away.
          HomeActivity activity = self;
          // The widget being edited is grabbed at once through Native.widgetGrab, with no long
          // press needed.
          if (activity != null && activity.editingWidget == id) {
            longPressed = true; moved = false;
            setAlpha(0.85f);
            if (qtReady) Native.widgetGrab(id);
            return true;
          }
          postDelayed(fire, ViewConfiguration.getLongPressTimeout());
          break;
        case MotionEvent.ACTION_MOVE:
          // With a slop of 24 px, a move of (15, 20) is 25 px from the down point and cancels the
          // pending long press.
          if (Math.hypot(e.getX() - downX, e.getY() - downY) > slop()) removeCallbacks(fire);
          // Once fire has run, the next move is intercepted and handled in onTouchEvent.
          return longPressed;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
          removeCallbacks(fire);
          // Ends a grab that no later move reached onTouchEvent for.
          if (longPressed) { drop(); return true; }
          break;
      }
      return longPressed;
    }

    /**
     * Sends Native.widgetDrop with whether the finger travelled past the slop during the grab.
     */
    private void drop() {
      longPressed = false;
      setAlpha(1f);
      if (qtReady) Native.widgetDrop(moved);
    }

    /**
     * Reached when no child consumed the event, or after onInterceptTouchEvent has taken over the
     * gesture.
     */
    @Override public boolean onTouchEvent(MotionEvent e) {
      if (!longPressed) {
        switch (e.getActionMasked()) {
          case MotionEvent.ACTION_UP:
          case MotionEvent.ACTION_CANCEL:
            removeCallbacks(fire);
            break;
          case MotionEvent.ACTION_MOVE:
            // Moving past the touch slop cancels the pending long press.
            if (Math.hypot(e.getX() - downX, e.getY() - downY) > slop()) removeCallbacks(fire);
            break;
        }
        // Claims ACTION_DOWN even where no child handles it, so later events still arrive here and
        // the long press can be cancelled by movement.
        return super.onTouchEvent(e) || e.getActionMasked() == MotionEvent.ACTION_DOWN;
      }
      switch (e.getActionMasked()) {
        case MotionEvent.ACTION_MOVE:
          // moved turns true only once the finger passes the slop, and it stays true. From then
          // on, raw screen coordinates are sent to match the screen coordinates used by
          // placeWidgets.
          if (!moved && Math.hypot(e.getX() - downX, e.getY() - downY) > slop()) moved = true;
          if (moved && qtReady) Native.widgetDrag(Math.round(e.getRawX()), Math.round(e.getRawY()));
          break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
          drop();
          break;
      }
      return true;
    }
  }

  static final class Host extends AppWidgetHost {
    Host(HomeActivity a) { super(a, HOST_ID); }
    /**
     * Overriding this makes every view that place() creates through createView a WidgetView, with
     * its long-press and drag handling.
     */
    @Override protected AppWidgetHostView onCreateView(Context c, int id, AppWidgetProviderInfo info) {
      return new WidgetView(c, id);
    }
  }
}
