// Stand-in for the Android support library's Fragment, which no reachable registry serves:
// Glide 3 names it, so it must exist; nothing here uses it.
package android.support.v4.app;

public class Fragment {
}
