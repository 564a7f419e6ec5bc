// Stand-in for the medialabads ad SDK (not served): a banner ad view. It shows a plain
// placeholder and reports each load to its listener on the next main-loop turn (no network).
package ai.brireno.medialabads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class BrireNoAdView extends FrameLayout {
    private static final String TAG = "BrireNoAdView";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextView label;
    private final Map<String, String> targeting = new HashMap<>();
    private BrireNoConfiguration configuration;
    private boolean loading;
    private boolean destroyed;
    private int loadCount;

    public interface BannerAdListener {
        void onLoadFinished(boolean success);
    }

    public BrireNoAdView(Context context) {
        super(context);
        label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        label.setBackgroundColor(Color.LTGRAY);
        label.setText("Ad");
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void initialize(BrireNoConfiguration config) {
        configuration = config;
    }

    /** @param refresh ignored: the stand-in never refreshes on its own. */
    public void loadAd(boolean refresh) {
        if (destroyed || configuration == null) {
            report(false);
            return;
        }
        loading = true;
        handler.removeCallbacks(loadDone);
        handler.post(loadDone);
    }

    private final Runnable loadDone = new Runnable() {
        @Override
        public void run() {
            loading = false;
            loadCount++;
            label.setText("Ad " + loadCount + " (" + configuration.getName() + ")");
            BrireNoLogger.debug(TAG, "loaded " + loadCount + " targeting " + targeting);
            report(true);
        }
    };

    private void report(boolean success) {
        if (configuration != null && configuration.getBannerAdListener() != null) {
            configuration.getBannerAdListener().onLoadFinished(success);
        }
    }

    public boolean isLoading() {
        return loading;
    }

    public void setCustomTargetingValue(String key, String value) {
        targeting.put(key, value);
    }

    public void setTestParams(Context context, JsonObject params) {
        BrireNoLogger.debug(TAG, "setTestParams " + params);
    }

    /** A pending load is dropped while paused. */
    public void pause() {
        handler.removeCallbacks(loadDone);
        loading = false;
    }

    public void resume(boolean performTimedRefresh) {
        BrireNoLogger.verbose(TAG, "resume");
    }

    public void setShowing(boolean showing) {
        BrireNoLogger.verbose(TAG, "setShowing " + showing);
    }

    public void destroy() {
        destroyed = true;
        handler.removeCallbacks(loadDone);
        loading = false;
    }
}
