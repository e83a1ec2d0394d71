/*
 * Robolectric tests for the home's app jobs: listing installed launcher apps for the Qt side,
 * following package changes, launching apps, opening system screens, and rendering icons. The
 * static helpers install and provider register fake apps and widget providers in Robolectric's
 * shadows of the package manager, LauncherApps and AppWidgetManager, and WidgetJobsTest reuses
 * them. Each test starts the home with Start.home() and calls a static HomeActivity entry point.
 * It lets queued work run with Start.idle() or Start.await(), then checks what QtSide recorded,
 * which activity was started, which toast showed, or the home's private activities cache read by
 * reflection.
 */
package dev.ultra.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IncrementalStatesInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherActivityInfoInternal;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.provider.Settings;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLauncherApps;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppJobsTest {
  /**
   * The application Robolectric creates for each test; its shadow records the activities started
   * through it.
   */
  private final Application app = RuntimeEnvironment.getApplication();

  /** Installs an app with one launcher activity, as a device has it. */
  static LauncherActivityInfo install(String pkg, String label, boolean system) {
    // The same Context the home sees, so packages and launcher activities registered here are
    // visible to it.
    Context ctx = RuntimeEnvironment.getApplication();
    ApplicationInfo ai = new ApplicationInfo();
    ai.packageName = pkg;
    ai.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
    ActivityInfo act = new ActivityInfo();
    act.packageName = pkg;
    act.name = pkg + ".Main";
    act.nonLocalizedLabel = label;
    act.applicationInfo = ai;
    PackageInfo pi = new PackageInfo();
    pi.packageName = pkg;
    pi.applicationInfo = ai;
    pi.activities = new ActivityInfo[] { act };
    // Makes the package manager know the package; this is separate from the launcher activity list
    // filled below.
    shadowOf(ctx.getPackageManager()).installPackage(pi);
    // LauncherActivityInfo has no public constructor, so it is built by reflection from the
    // internal form that wraps the activity and the current user.
    LauncherActivityInfo info = ReflectionHelpers.callConstructor(LauncherActivityInfo.class,
        ClassParameter.from(Context.class, ctx), ClassParameter.from(LauncherActivityInfoInternal.class,
            new LauncherActivityInfoInternal(act, new IncrementalStatesInfo(false, 1f, 0), Process.myUserHandle())));
    // Adds the activity to what LauncherApps lists for the current user; without this the home's
    // app listing would not see the app.
    shadowOf(ctx.getSystemService(LauncherApps.class)).addActivity(Process.myUserHandle(), info);
    return info;
  }

  /** Installs a widget provider, as a device has it. */
  static AppWidgetProviderInfo provider(String pkg, String label, int minHeight) {
    // The provider component is pkg/pkg.Widget, whose short form is pkg/.Widget, the form the
    // widget tests pass to the home.
    AppWidgetProviderInfo p = new AppWidgetProviderInfo();
    p.provider = new ComponentName(pkg, pkg + ".Widget");
    p.providerInfo = new ActivityInfo();
    p.providerInfo.packageName = pkg;
    p.providerInfo.name = pkg + ".Widget";
    p.providerInfo.nonLocalizedLabel = label;
    p.providerInfo.applicationInfo = new ApplicationInfo();
    p.providerInfo.applicationInfo.packageName = pkg;
    p.minHeight = minHeight;
    // Robolectric keeps the providers for listing and for binding apart; a device has one list.
    org.robolectric.shadows.ShadowAppWidgetManager widgets =
        shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
    widgets.addInstalledProvidersForProfile(Process.myUserHandle(), p);
    widgets.addInstalledProvider(p);
    return p;
  }

  /**
   * Reads the home's private map of listed launcher activities; its keys are short component
   * strings such as a.app/.Main.
   */
  private static Map<String, LauncherActivityInfo> cache(HomeActivity a) {
    return ReflectionHelpers.getField(a, "activities");
  }

  /**
   * Pops the next activity start that the application recorded; it returns null once none are
   * left, which the tests use to prove that nothing was started.
   */
  private Intent started() { return shadowOf(app).getNextStartedActivity(); }

  /**
   * Four apps are installed, and dev.ultra.launcher is this launcher's own package, so the listing
   * must hold three.
   */
  @Test public void appListIsSortedFlagsSystemAppsAndLeavesThisLauncherOut() throws Exception {
    install("z.app", "Zeta", false);
    install("a.app", "alpha", true);
    LauncherActivityInfo beta = install("b.app", "Beta", false);
    install("dev.ultra.launcher", "ultra Home", false);
    HomeActivity a = Start.home().get();
    HomeActivity.listApps();
    // The list reaches the Qt side asynchronously, so the test waits until an appList message is
    // recorded; its first argument is the JSON text.
    assertTrue(Start.await(() -> !QtSide.received("appList").isEmpty()));
    JSONArray apps = new JSONObject((String) QtSide.received("appList").get(0)[0]).getJSONArray("apps");
    // Sorting ignores case: "alpha" comes before "Beta" and "Zeta", though plain string ordering
    // would put the lowercase label last.
    assertEquals(3, apps.length());
    assertEquals("alpha", apps.getJSONObject(0).getString("label"));
    assertEquals("a.app/.Main", apps.getJSONObject(0).getString("component"));
    assertTrue(apps.getJSONObject(0).getBoolean("system"));
    assertEquals("Beta", apps.getJSONObject(1).getString("label"));
    // The system key appears only for system apps; a user app has no key at all rather than false.
    assertFalse(apps.getJSONObject(1).has("system"));
    assertEquals("Zeta", apps.getJSONObject(2).getString("label"));

    // A later listing drops the app that is gone from the cache.
    com.google.common.collect.Multimap<?, ?> listed =
        ReflectionHelpers.getStaticField(ShadowLauncherApps.class, "activityList");
    // Takes Beta straight out of Robolectric's static list, as if it were gone without any package
    // callback.
    listed.remove(Process.myUserHandle(), beta);
    // Relisting rebuilds the cache from LauncherApps, so only a.app and z.app remain; this
    // launcher's own entry is not cached either.
    HomeActivity.apps();
    assertEquals(Arrays.asList("a.app/.Main", "z.app/.Main"),
        cache(a).keySet().stream().sorted().collect(java.util.stream.Collectors.toList()));
  }

  /**
   * "a.b" is a prefix of "a.bc", so removing a.b must not drop a.bc: entries are matched on the
   * whole package name.
   */
  @Test public void packageChangesDropOnlyTheirOwnEntriesAndReachTheQtSide() {
    install("a.b", "AB", false);
    install("a.bc", "ABC", false);
    HomeActivity a = Start.home().get();
    HomeActivity.apps();
    // The removal comes through the callback the home registered and is handled on the main
    // looper, hence Start.idle().
    shadowOf(app.getSystemService(LauncherApps.class)).notifyPackageRemoved("a.b");
    Start.idle();
    // The appsChanged message carries the names of the packages that changed.
    assertEquals("a.b", QtSide.received("appsChanged").get(0)[0]);
    assertEquals(List.of("a.bc/.Main"), List.copyOf(cache(a).keySet()));

    // Reads the callback the home registered, so that another event can be fed to it directly.
    LauncherApps.Callback callback = ReflectionHelpers.getField(a, "packages");
    // Two packages at once, one of them (c.d) never listed: the names go out comma-joined in the
    // given order, and the entry for a.bc is dropped.
    callback.onPackagesUnavailable(new String[] { "a.bc", "c.d" }, Process.myUserHandle(), false);
    assertEquals("a.bc,c.d", QtSide.received("appsChanged").get(1)[0]);
    assertTrue(cache(a).isEmpty());
  }

  /**
   * The component string uses the short form, in which ".Main" expands to "a.app.Main".
   */
  @Test public void launchStartsAListedAppAndToastsOnFailure() {
    install("a.app", "A", false);
    Start.home();
    HomeActivity.launch("a.app/.Main");
    Start.idle();
    Intent i = started();
    assertEquals(new ComponentName("a.app", "a.app.Main"), i.getComponent());
    assertTrue(i.hasCategory(Intent.CATEGORY_LAUNCHER));

    // "no slash" cannot be parsed as a component, while x.y/.Gone parses but is not a listed app;
    // both end in a toast that names the string.
    for (String bad : new String[] { "no slash", "x.y/.Gone" }) {
      HomeActivity.launch(bad);
      Start.idle();
      assertEquals("Can't open " + bad, ShadowToast.getTextOfLatestToast());
    }
    // Neither failure started an activity.
    assertNull(started());
  }

  /**
   * No app is installed here: these intents are built only from the package in the component
   * string, so a.app/.Main gives the data package:a.app.
   */
  @Test public void appInfoUninstallSettingsAndWallpaperReachTheSystem() {
    Start.home();
    HomeActivity.appInfo("a.app/.Main");
    Start.idle();
    Intent i = started();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
    assertEquals("package:a.app", i.getDataString());

    HomeActivity.uninstall("a.app/.Main");
    Start.idle();
    i = started();
    assertEquals(Intent.ACTION_DELETE, i.getAction());
    assertEquals("package:a.app", i.getDataString());
    // The delete intent must carry FLAG_ACTIVITY_NEW_TASK.
    assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

    HomeActivity.openSettings();
    Start.idle();
    assertEquals(Settings.ACTION_SETTINGS, started().getAction());

    HomeActivity.pickWallpaper();
    Start.idle();
    i = started();
    assertEquals(Intent.ACTION_CHOOSER, i.getAction());
    // The wallpaper picker goes through a chooser, whose EXTRA_INTENT holds the
    // ACTION_SET_WALLPAPER intent.
    assertEquals(Intent.ACTION_SET_WALLPAPER, ((Intent) i.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
  }

  @Test public void anIntentNothingHandlesToastsNotAvailable() {
    Start.home();
    // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that no
    // activity resolves, so the home must turn that into a toast.
    shadowOf(app).checkActivities(true);
    HomeActivity.openSettings();
    Start.idle();
    assertEquals("Not available on this device", ShadowToast.getTextOfLatestToast());
  }

  /**
   * Icon keys are "a:" plus an app component or "w:" plus a widget provider; the result is pixel
   * data of a square of the requested size, at 4 bytes per pixel.
   */
  @Test public void iconsAreSizedClampedCachedOnDiskAndNullWhenUnknown() throws Exception {
    install("a.app", "A", false);
    provider("w.app", "Clock", 100);
    HomeActivity a = Start.home().get();
    HomeActivity.apps();
    // A request for 48 gives 48 x 48 x 4 = 9216 bytes.
    assertEquals(48 * 48 * 4, HomeActivity.icon("a:a.app/.Main", 48).length);
    // A request for 1000 is clamped down to 512, giving 512 x 512 x 4 = 1048576 bytes.
    assertEquals(512 * 512 * 4, HomeActivity.icon("w:w.app/.Widget", 1000).length);
    // A request for 8 is raised to 16, giving 16 x 16 x 4 = 1024 bytes.
    assertEquals(16 * 16 * 4, HomeActivity.icon("a:a.app/.Main", 8).length);

    // The second call reads the file that the first wrote.
    File[] files = new File(a.getCacheDir(), "icons").listFiles((d, n) -> !n.endsWith(".tmp"));
    // Only the 48-pixel icon's file is 9216 bytes long, because the 16- and 512-pixel files differ
    // in size, so the loop overwrites just that one.
    byte[] marked = new byte[48 * 48 * 4];
    Arrays.fill(marked, (byte) 7);
    for (File f : files)
      if (f.length() == marked.length) Files.write(f.toPath(), marked);
    // Getting back the bytes filled with 7 shows that the icon was read from the file rather than
    // drawn again.
    assertArrayEquals(marked, HomeActivity.icon("a:a.app/.Main", 48));

    // An unlisted app, an unknown provider and an empty component all give null.
    assertNull(HomeActivity.icon("a:x.y/.Gone", 48));
    assertNull(HomeActivity.icon("w:x.y/.Gone", 48));
    assertNull(HomeActivity.icon("a:", 48));
  }
}
