// Stand-in for the medialabads ad SDK (not served): an interstitial ad. It loads on the next
// main-loop turn, and a show reports shown and then dismissed to its listener (nothing is drawn).
package ai.brireno.medialabads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class BrireNoInterstitialAd {
    private static final String TAG = "BrireNoInterstitialAd";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BrireNoConfiguration configuration;
    private boolean ready;
    private boolean destroyed;

    public interface InterstitialListener {
        void onInterstitialLoaded(BrireNoInterstitialAd ad);

        void onInterstitialFailed(BrireNoInterstitialAd ad, Throwable throwable);

        void onInterstitialShown(BrireNoInterstitialAd ad);

        void onInterstitialClicked(BrireNoInterstitialAd ad);

        void onInterstitialDismissed(BrireNoInterstitialAd ad);
    }

    public BrireNoInterstitialAd(Activity activity, BrireNoConfiguration configuration) {
        this.configuration = configuration;
    }

    public void loadAd() {
        ready = false;
        handler.post(() -> {
            if (destroyed) return;
            ready = true;
            BrireNoLogger.debug(TAG, configuration.getName() + " loaded");
            InterstitialListener listener = configuration.getInterstitialAdListener();
            if (listener != null) listener.onInterstitialLoaded(this);
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void showAdConditionally() {
        if (!ready || destroyed) return;
        ready = false;
        BrireNoLogger.debug(TAG, configuration.getName() + " shown");
        InterstitialListener listener = configuration.getInterstitialAdListener();
        if (listener != null) {
            listener.onInterstitialShown(this);
            handler.post(() -> listener.onInterstitialDismissed(this));
        }
    }

    public void destroy() {
        destroyed = true;
        ready = false;
        handler.removeCallbacksAndMessages(null);
    }
}
