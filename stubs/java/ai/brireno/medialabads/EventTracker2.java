// Stand-in for the medialabads ad SDK (not served): its event tracker, which only logs.
package ai.brireno.medialabads;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import java.util.Arrays;

public class EventTracker2 {
    private static final String TAG = "EventTracker2";
    private static final EventTracker2 INSTANCE = new EventTracker2();

    public static EventTracker2 getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
        Log.d(TAG, "initialize");
    }

    @SafeVarargs
    public final void trackEvent(String event, Pair<String, ?>... extras) {
        Log.d(TAG, "trackEvent " + event + " " + Arrays.toString(extras));
    }
}
