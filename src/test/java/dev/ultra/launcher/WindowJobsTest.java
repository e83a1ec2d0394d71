/*
 * Robolectric tests of window-level jobs: sending insets to the Qt side, turning the home intent
 * and the back key into messages, haptic pulses, and a single read of the old home's data through
 * a WebView. FeltVibrator and KeptWebView replace Robolectric's shadows. One records the haptic
 * constant; the other keeps the last WebView and reports its page loads. Insets that arrive before
 * the Qt side is ready are held back and sent on ready().
 */
package dev.ultra.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Insets;
import android.os.SystemVibrator;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSystemVibrator;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WindowJobsTest {
  /**
   * Arguments of the last insets message: the top, then the bottom.
   */
  private static Object[] lastInsets() {
    List<Object[]> sent = QtSide.received("insets");
    return sent.get(sent.size() - 1);
  }

  /**
   * System bars of the given size at top and bottom, with the keyboard only at the bottom.
   */
  private static WindowInsets insets(int bar, int keyboard) {
    return new WindowInsets.Builder()
        .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, bar, 0, bar))
        .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, keyboard)).build();
  }

  @Test public void insetsSendTheTopAndTheLargerBottom() {
    HomeActivity a = Start.home().get();
    View content = a.findViewById(android.R.id.content);
    // The bottom is the larger of bar and keyboard: 48 and 700 give 700.
    content.dispatchApplyWindowInsets(insets(48, 700));
    assertArrayEquals(new Object[] { 48, 700 }, lastInsets());
    // With the keyboard closed, the bar's 48 is the larger.
    content.dispatchApplyWindowInsets(insets(48, 0));
    assertArrayEquals(new Object[] { 48, 48 }, lastInsets());

    // Insets that arrive while the Qt side is not up wait for ready().
    ReflectionHelpers.setStaticField(HomeActivity.class, "qtReady", false);
    int sent = QtSide.received("insets").size();
    content.dispatchApplyWindowInsets(insets(60, 300));
    assertEquals(sent, QtSide.received("insets").size());
    HomeActivity.ready();
    Start.idle();
    // ready() sends the held insets, 60 and 300.
    assertArrayEquals(new Object[] { 60, 300 }, QtSide.received("insets").get(sent));
  }

  @Test public void homeAndBackKeysGoToTheQtSideAndNeverFinish() {
    ActivityController<HomeActivity> c = Start.home();
    HomeActivity a = c.get();
    // A home intent while the home runs sends homePressed.
    c.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
    assertEquals(1, QtSide.received("homePressed").size());

    // A down and a cancelled up are both consumed, yet only a completed up counts as a back press.
    assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    assertTrue(a.dispatchKeyEvent(KeyEvent.changeFlags(
        new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK), KeyEvent.FLAG_CANCELED)));
    assertEquals(0, QtSide.received("backPressed").size());
    assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
    assertEquals(1, QtSide.received("backPressed").size());
    // onBackPressed also sends backPressed, and the activity does not finish.
    a.onBackPressed();
    assertEquals(2, QtSide.received("backPressed").size());
    assertFalse(a.isFinishing());
  }

  /** Keeps the haptic pulse that reaches the vibrator, which Robolectric's vibrator drops. */
  @Implements(value = SystemVibrator.class, isInAndroidSdk = false)
  public static class FeltVibrator extends ShadowSystemVibrator {
    /**
     * The last haptic constant performed, or -1 until one arrives.
     */
    static int effect = -1;
    @Implementation
    protected void performHapticFeedback(int constant, boolean always, String reason, boolean fromIme) {
      effect = constant;
    }
  }

  @Test @Config(shadows = FeltVibrator.class)
  public void hapticPulsesTheDecorViewWhateverItsOwnSetting() {
    HomeActivity a = Start.home().get();
    // Haptics are disabled on the decor view, yet the pulse must still arrive.
    a.getWindow().getDecorView().setHapticFeedbackEnabled(false);
    HomeActivity.haptic();
    Start.idle();
    // LONG_PRESS is the pulse the home asks for.
    assertEquals(HapticFeedbackConstants.LONG_PRESS, FeltVibrator.effect);
  }

  /** Keeps the WebView that the old home is read through, whose pages load as on a device. */
  @Implements(WebView.class)
  public static class KeptWebView extends ShadowWebView {
    /**
     * The WebView created most recently, or null.
     */
    static KeptWebView last;
    @Implementation @Override protected void setWebViewClient(WebViewClient client) {
      super.setWebViewClient(client);
      // Reports a successful page load as soon as a client is set, so the home goes on to evaluate
      // its script.
      performSuccessfulPageLoadClientCallbacks();
      last = this;
    }
  }

  @Test @Config(shadows = KeptWebView.class)
  public void oldHomeIsReadOnceAndOnlyAnObjectIsPassedOn() {
    Start.home();
    KeptWebView w = KeptWebView.last;
    Start.idle();
    // evaluateJavascript hands back its result as JSON, so a returned string arrives quoted and
    // escaped; the home passes on the decoded text only when it is an object.
    w.getLastEvaluatedJavascriptCallback().onReceiveValue("\"{\\\"ultra.home.grid\\\":\\\"4x5\\\"}\"");
    assertEquals("{\"ultra.home.grid\":\"4x5\"}", QtSide.received("legacyHome").get(0)[0]);
    // The WebView is destroyed once the answer is in.
    assertTrue(w.wasDestroyCalled());

    // Read once: a later ready() makes no WebView.
    KeptWebView.last = null;
    // The read happens only once, so this ready() makes no new WebView.
    HomeActivity.ready();
    Start.idle();
    assertEquals(null, KeptWebView.last);
  }

  @Test @Config(shadows = KeptWebView.class)
  public void anAnswerThatIsNoObjectIsNotPassedOnYetEndsTheRead() {
    Start.home();
    Start.idle();
    // A JSON null is not an object, so nothing is passed on, but the read still ends.
    KeptWebView.last.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
    assertEquals(0, QtSide.received("legacyHome").size());
    KeptWebView.last = null;
    HomeActivity.ready();
    Start.idle();
    assertEquals(null, KeptWebView.last);
  }
}
