// Stand-in for Qt 5's runtime activity, which no registry serves. The real one loads the native
// Qt program and shows its screen; this one is a plain Activity, so UtransMainActivity can run.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity {
}
