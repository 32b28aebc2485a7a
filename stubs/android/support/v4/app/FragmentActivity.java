// Stand-in for the Android support library's FragmentActivity, which no reachable registry
// serves: Glide 3 names it, so it must exist; the app's screens do not extend it.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}
