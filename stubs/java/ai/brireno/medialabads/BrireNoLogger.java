// Stand-in for the medialabads ad SDK (not served): its logger, writing to logcat.
package ai.brireno.medialabads;

import android.util.Log;

public class BrireNoLogger {

    public static void verbose(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }
}
