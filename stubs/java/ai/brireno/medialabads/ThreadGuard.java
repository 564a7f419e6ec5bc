// Stand-in for the medialabads ad SDK (not served): the main-thread check.
package ai.brireno.medialabads;

import android.os.Looper;

public class ThreadGuard {

    public static void assertMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Must be called on the main thread");
        }
    }
}
