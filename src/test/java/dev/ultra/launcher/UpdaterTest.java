/*
 * Robolectric tests of Updater against a local HTTP server that serves a release folder, where
 * version.json holds the published versionCode and ultra-launcher.apk the package. A build newer
 * than the installed build 1 must be downloaded into a PackageInstaller session. An equal or lower
 * build, a missing package or an HTTP failure must only toast. An automatic check waits out
 * CHECK_EVERY after the lastCheck time kept in the "updater" preferences, and skips a build the
 * user declined. A manual check does not skip a declined build. Installer answers are replayed
 * through the PendingIntent that the updater made for each session.
 */
package dev.ultra.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private final Application app = RuntimeEnvironment.getApplication();
  private File release;
  private HttpServer server;

  @Before public void serve() throws Exception {
    release = tmp.newFolder("release");
    // The server listens on the port of Updater.LATEST, so the updater's fixed address reaches
    // this folder.
    server = ReleaseServer.start(release, URI.create(Updater.LATEST).getPort());
  }

  @After public void stop() { server.stop(0); }

  /** Publishes a build with the given versionCode (the installed one is 1). */
  private void publish(long versionCode, boolean withApk) throws Exception {
    Files.writeString(new File(release, "version.json").toPath(), "{\"versionCode\":" + versionCode + "}");
    // With withApk false only version.json is published, as for a release whose package is
    // missing.
    if (withApk) Files.write(new File(release, "ultra-launcher.apk").toPath(), new byte[] { 'P', 'K', 3, 4 });
  }

  private void check(boolean manual) throws Exception {
    Updater.check(app, manual);
    // Waits for the background check to finish before the test asserts; the assertion fails if it
    // does not finish.
    assertTrue(Start.awaitUpdates());
  }

  private List<PackageInstaller.SessionInfo> sessions() {
    return app.getPackageManager().getPackageInstaller().getAllSessions();
  }

  /** Sends the installer's answer for a session, as the system does. */
  private void answer(int session, int status, Intent extras) throws Exception {
    // FLAG_NO_CREATE returns only a PendingIntent already made for this request code and
    // InstallReceiver intent, so this finds the one the updater made with the session id;
    // FLAG_MUTABLE lets send fill in the status extras.
    PendingIntent.getBroadcast(app, session, new Intent(app, Updater.InstallReceiver.class),
        PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE)
        .send(app, 0, extras.putExtra(PackageInstaller.EXTRA_STATUS, status));
    Start.idle();
  }

  @Test public void aNewerBuildIsDownloadedIntoACommittedSessionOnStartAndOnRequest() throws Exception {
    publish(2, true);
    Start.home();
    // Starting the home alone runs a check, which opens one session for this package.
    assertTrue(Start.awaitUpdates());
    assertEquals(1, sessions().size());
    assertEquals("dev.ultra.launcher", sessions().get(0).getAppPackageName());
    HomeActivity.checkUpdates();
    assertTrue(Start.awaitUpdates());
    // A manual check toasts the build number, and each download opens a new session, so there are
    // now two.
    assertTrue(ShadowToast.showedToast("Downloading launcher update (build 2)…"));
    assertEquals(2, sessions().size());
  }

  @Test public void anEqualOrLowerBuildIsUpToDate() throws Exception {
    publish(1, true);
    check(true);
    assertEquals("ultra Home is up to date (build 1)", ShadowToast.getTextOfLatestToast());
    // Build 1 equals the installed build, so no session is opened.
    assertTrue(sessions().isEmpty());
  }

  @Test public void aMissingAssetOrAnHttpErrorCannotBeChecked() throws Exception {
    // version.json names build 2 but no package is served: this counts as a failed check, not as
    // up to date.
    publish(2, false);
    check(true);
    assertEquals("Couldn't check for updates", ShadowToast.getTextOfLatestToast());
    assertTrue(sessions().isEmpty());
    ShadowToast.reset();
    // With the release folder gone, the served request fails as well.
    new File(release, "version.json").delete();
    release.delete();
    check(true);
    assertEquals("Couldn't check for updates", ShadowToast.getTextOfLatestToast());
  }

  @Test public void anAutomaticCheckWaitsOutTheInterval() throws Exception {
    publish(2, true);
    // lastCheck lies one minute before the interval runs out, so the automatic check does nothing.
    app.getSharedPreferences("updater", Context.MODE_PRIVATE).edit()
        .putLong("lastCheck", System.currentTimeMillis() - Updater.CHECK_EVERY + 60000).apply();
    check(false);
    assertTrue(sessions().isEmpty());
  }

  @Test public void aDeclinedBuildIsSkippedByTheAutomaticCheckOnly() throws Exception {
    publish(2, true);
    check(true);
    int id = sessions().get(0).getSessionId();
    // An aborted install marks build 2 as declined.
    answer(id, PackageInstaller.STATUS_FAILURE_ABORTED, new Intent());
    // Removing lastCheck rules out the interval as the reason the automatic check does nothing.
    app.getSharedPreferences("updater", Context.MODE_PRIVATE).edit().remove("lastCheck").apply();
    check(false);
    // The automatic check skips the declined build, while the manual check after it still
    // downloads it.
    assertEquals(1, sessions().size());
    check(true);
    assertEquals(2, sessions().size());
  }

  @Test public void theInstallerAnswerAsksForConfirmationOrToastsAFailure() throws Exception {
    publish(2, true);
    check(true);
    int id = sessions().get(0).getSessionId();
    Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
    // Pending user action: the home starts the confirmation intent taken from EXTRA_INTENT.
    answer(id, PackageInstaller.STATUS_PENDING_USER_ACTION, new Intent().putExtra(Intent.EXTRA_INTENT, confirm));
    assertEquals(confirm.getAction(), shadowOf(app).getNextStartedActivity().getAction());
    answer(id, PackageInstaller.STATUS_FAILURE_STORAGE,
        new Intent().putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "no space"));
    // A failure status puts the installer's message in a toast.
    assertEquals("Launcher update failed: no space", ShadowToast.getTextOfLatestToast());
  }
}
