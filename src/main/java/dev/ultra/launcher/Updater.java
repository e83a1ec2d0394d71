package dev.ultra.launcher;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks for a newer published launcher and, when there is one, downloads the APK
 * asset and hands it to the system package installer.
 *
 * The latest release carries a small version.json asset with the versionCode.
 * The APK itself is fetched only once newer-than-installed is confirmed, and is
 * streamed into a PackageInstaller session.
 *
 * Best-effort by design: every failure drops to a log line and, for a manual
 * check, a toast.
 */
final class Updater {
   /** The release server's latest-release address; the ultra.latest system property overrides it. */
   static final String LATEST = System.getProperty("ultra.latest",
      "https://releases.example/api/v1/repos/experiments/launcher/releases/latest");
   /** Minimum interval between automatic checks (manual checks don't honour it). */
   static final long CHECK_EVERY = 6 * 60 * 60 * 1000;

   /** One check at a time: two concurrent downloads would race over the install. */
   private static final AtomicBoolean busy = new AtomicBoolean();

   private Updater() {}

   private static SharedPreferences prefs(Context ctx) {
      // Private store for the two keys this class uses: lastCheck and declined.
      return ctx.getSharedPreferences("updater", Context.MODE_PRIVATE);
   }

   /**
    * @param manual true for a user-requested check: toasts the outcome and ignores
    *        the check interval. false for the quiet periodic check.
    */
   static void check(Context ctx, boolean manual) {
      Context app = ctx.getApplicationContext();
      long now = System.currentTimeMillis();
      // An absent lastCheck reads as 0, so the first automatic check always runs; the interval is
      // 6 h = 21,600,000 ms.
      if (!manual && now - prefs(app).getLong("lastCheck", 0) < CHECK_EVERY)
         return; // quiet check inside the interval: nothing to do, no status text
      // busy is cleared only in the worker's finally, so nothing may return between this set and
      // the thread start.
      if (!busy.compareAndSet(false, true)) {
         if (manual)
            toast(app, "Already checking for updates");
         return;
      }
      // Record the check time up front, before the result is known.
      prefs(app).edit().putLong("lastCheck", now).apply();
      if (manual)
         toast(app, "Checking for updates…");
      new Thread(() -> {
         try {
            run(app, manual);
         } catch (Exception e) {
            Log.w("ultra", "update check", e);
            if (manual)
               toast(app, "Couldn't check for updates");
         } finally {
            busy.set(false);
         }
      }, "updater").start();
   }

   private static void run(Context ctx, boolean manual) throws Exception {
      // Both asset URLs are resolved before any download, so a release missing either asset fails
      // before the APK is fetched.
      JSONObject rel = new JSONObject(new String(get(LATEST), StandardCharsets.UTF_8));
      String  verUrl = assetUrl(rel, "version.json");
      String  apkUrl = assetUrl(rel, "ultra-launcher.apk");
      JSONObject meta = new JSONObject(new String(get(verUrl), StandardCharsets.UTF_8));
      long remote = meta.getLong("versionCode");
      long local  = installedVersion(ctx);
      // Equal counts as up to date; a lower remote build is never installed.
      if (remote <= local) {
         if (manual)
            toast(ctx, "ultra Home is up to date (build " + local + ")");
         return;
      }
      // A quiet (background) check stays quiet for a build the user declined. A
      // manual check re-offers it regardless.
      if (!manual && remote == prefs(ctx).getLong("declined", -1))
         return;
      toast(ctx, "Downloading launcher update (build " + remote + ")…");
      install(ctx, apkUrl, remote);
   }

   /**
    * The first asset with a matching name wins. If none matches, this throws, and the worker
    * thread logs it.
    */
   private static String assetUrl(JSONObject rel, String name) throws Exception {
      JSONArray assets = rel.getJSONArray("assets");
      for (int i = 0; i < assets.length(); i++) {
         JSONObject a = assets.getJSONObject(i);
         if (name.equals(a.getString("name")))
            return a.getString("browser_download_url");
      }
      throw new IOException("no " + name + " asset in the latest release");
   }

   /** versionCode of the currently-installed launcher. */
   static long installedVersion(Context ctx) throws PackageManager.NameNotFoundException {
      return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).getLongVersionCode();
   }

   /**
    * Stream the APK asset into a PackageInstaller session and commit it. On
    * API 31+ the session asks not to require user action where the platform
    * allows it. The session is abandoned on any failure.
    */
   private static void install(Context ctx, String apkUrl, long versionCode)
         throws IOException {
      PackageInstaller installer = ctx.getPackageManager().getPackageInstaller();
      PackageInstaller.SessionParams params =
         new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
      // Ties the session to this package, so the install can only update this launcher.
      params.setAppPackageName(ctx.getPackageName());
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
         params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
      int id = installer.createSession(params);
      try (PackageInstaller.Session session = installer.openSession(id)) {
         HttpURLConnection conn = open(apkUrl);
         try (InputStream in = conn.getInputStream();
              OutputStream out = session.openWrite("ultra-launcher.apk", 0, conn.getContentLengthLong())) {
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0;)
               out.write(buf, 0, n);
            // Flushes the written bytes to storage before the commit below.
            session.fsync(out);
         } finally {
            conn.disconnect();
         }
         Intent cb = new Intent(ctx, InstallReceiver.class)
            .putExtra(EXTRA_VERSION, versionCode);
         int flags = PendingIntent.FLAG_UPDATE_CURRENT;
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            flags |= PendingIntent.FLAG_MUTABLE;
         // Using the session id as the request code keeps each session's PendingIntent distinct,
         // so FLAG_UPDATE_CURRENT cannot overwrite another session's extras. The mutable flag lets
         // the installer add its status extras.
         session.commit(PendingIntent.getBroadcast(ctx, id, cb, flags).getIntentSender());
      } catch (IOException | RuntimeException e) {
         // The session is already closed here; abandoning discards the partial APK before the
         // error reaches the worker's log.
         installer.abandonSession(id);
         throw e;
      }
   }

   static final String EXTRA_VERSION = "dev.ultra.launcher.VERSION";

   private static HttpURLConnection open(String url) throws IOException {
      HttpURLConnection c = (HttpURLConnection)new URL(url).openConnection();
      c.setConnectTimeout(15000);
      c.setReadTimeout(30000);
      c.setUseCaches(false);
      c.setInstanceFollowRedirects(true);
      // This call performs the request; any status other than 200, including an unfollowed
      // redirect, is an error.
      int code = c.getResponseCode();
      if (code != HttpURLConnection.HTTP_OK) {
         c.disconnect();
         throw new IOException("HTTP " + code + " for " + url);
      }
      return c;
   }

   /**
    * Buffers the whole body in memory, so it is used only for the small JSON responses.
    */
   private static byte[] get(String url) throws IOException {
      HttpURLConnection c = open(url);
      try (InputStream in = c.getInputStream()) {
         ByteArrayOutputStream buf = new ByteArrayOutputStream();
         byte[] b = new byte[8192];
         for (int n; (n = in.read(b)) > 0;)
            buf.write(b, 0, n);
         return buf.toByteArray();
      } finally {
         c.disconnect();
      }
   }

   private static final Handler main = new Handler(Looper.getMainLooper());

   static void toast(Context ctx, String text) {
      // Toasts need a looper thread; posting lets the updater thread call this.
      main.post(() -> Toast.makeText(ctx, text, Toast.LENGTH_LONG).show());
   }

   /** Installer callback for the session above. Shows the system confirmation
    *  when the platform asks for user action. */
   public static final class InstallReceiver extends BroadcastReceiver {
      @Override public void onReceive(Context ctx, Intent intent) {
         // A missing status falls through to the failure branch.
         int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                                         PackageInstaller.STATUS_FAILURE);
         switch (status) {
         case PackageInstaller.STATUS_PENDING_USER_ACTION: // the user must confirm
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null)
               ctx.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            break;
         case PackageInstaller.STATUS_SUCCESS:
            break;
         case PackageInstaller.STATUS_FAILURE_ABORTED: // the user declined the prompt
            // Keep the declined build quiet; a newer release (or a manual
            // check) supersedes this marker.
            prefs(ctx).edit()
               .putLong("declined", intent.getLongExtra(EXTRA_VERSION, -1)).apply();
            break;
         default:
            String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            Log.w("ultra", "update install failed: " + status + " " + msg);
            Toast.makeText(ctx, "Launcher update failed"
                  + (msg == null ? "" : ": " + msg), Toast.LENGTH_LONG).show();
            break;
         }
      }
   }
}
