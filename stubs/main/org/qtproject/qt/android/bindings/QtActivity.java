// Stand-in for Qt for Android's QtActivity, which no package registry serves. On a device it loads
// the native Qt side; here it is a plain Activity, so that HomeActivity runs under Robolectric.
package org.qtproject.qt.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity {
}
