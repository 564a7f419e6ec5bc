// Stand-in for the whisper event tracker library (not served): events are only logged.
package sh.whisper.eventtracker;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import java.util.Arrays;

public class EventTracker {
    private static final String TAG = "WhisperEventTracker";
    private static final EventTracker INSTANCE = new EventTracker();

    public static EventTracker getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        Log.d(TAG, "init");
    }

    @SafeVarargs
    public final void trackEventWeaverOnly(String event, Pair<String, String>... extras) {
        Log.d(TAG, "trackEventWeaverOnly " + event + " " + Arrays.toString(extras));
    }
}
