// Stand-in for the Android support library's ContextCompat, which no reachable registry serves:
// the call the app makes, handed on to the framework's own Context.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
