// Stand-in for the medialabads ad SDK (not served): the SDK start-up, which reports itself
// initialized to its listeners on the next main-loop turn.
package ai.brireno.medialabads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Ana {
    private static final Ana INSTANCE = new Ana();

    private final List<AnaListener> listeners = new ArrayList<>();
    private boolean initialized;

    public interface AnaListener {
        void onAdInitialized(Context context);
    }

    public static Ana getInstance() {
        return INSTANCE;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void initialize(Context context, BrireNoConfiguration configuration) {
        if (initialized) return;
        final Context appContext = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(() -> {
            initialized = true;
            BrireNoLogger.debug("Ana", "initialized");
            List<AnaListener> waiting = new ArrayList<>(listeners);
            listeners.clear();
            for (AnaListener listener : waiting) {
                listener.onAdInitialized(appContext);
            }
        });
    }

    /** The listener is told once, when initialization finishes. */
    public void addListener(String name, AnaListener listener) {
        BrireNoLogger.debug("Ana", "addListener " + name);
        listeners.add(listener);
    }
}
