package ai.brireno.medialabads;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.gson.JsonObject;

/**
 * A wrapper for two BrireNoAdViews. The two ad views are loaded and displayed in
 * alternation. The last shown view contains the last valid ad created. Refresh calls have
 * no effect while paused.
 */
public class CoordinatedBrireNoAdView extends FrameLayout implements ViewGroup.OnHierarchyChangeListener {
    private static final String TAG = "CoorBrireNoAdView";

    private BrireNoAdView firstBanner;
    private BrireNoAdView secondBanner;
    private BrireNoAdView currentBanner;
    private BrireNoAdView previousBanner;

    private BrireNoConfiguration configuration;

    private boolean paused = false;
    private boolean pendingLoad = false;
    private boolean refreshTimerEnabled = false;
    private boolean adViewsReady = false;
    private boolean initialized = false;
    private boolean pendingBannerSwap;
    private boolean destroyed;

    private Handler handler;
    private boolean showImmediately;
    private long lastLoadTime = SystemClock.elapsedRealtime();
    private BrireNoAdView.BannerAdListener loadListener;

    private long lastRefreshTime;
    private String refreshSource = "";

    public CoordinatedBrireNoAdView(@NonNull Context context) {
        super(context);
    }

    public CoordinatedBrireNoAdView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CoordinatedBrireNoAdView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Initialize the two BrireNoAdViews that will be used to show and update the ad contents.
     * @param config configuration to be passed to the BrireNoAdViews.
     */
    public void initialize(BrireNoConfiguration config) {
        ThreadGuard.assertMainThread();

        if (isDestroyed()) return;

        if (!initialized) {
            setOnHierarchyChangeListener(this);
            if (config == null) {
                throw new IllegalArgumentException("Configuration must not be null");
            }
            initialized = true;
            this.configuration = config;

            loadListener = configuration.getBannerAdListener();

            handler = new Handler(Looper.getMainLooper());

            EventTracker2.getInstance().initialize(getContext());

            if (Ana.getInstance().isInitialized()) {
                createAdViews();
            } else {
                Ana.getInstance().initialize(getContext(), this.configuration);
                Ana.getInstance().addListener(configuration.getName(), anaListener);
            }
        } else {
            logMessage("Already initialized");
        }
    }

    /**
     * Runs only once both Ana and the configuration exist. It is reached either from initialize()
     * directly or later from anaListener. If the configuration is disabled, adViewsReady stays
     * false and loads remain deferred.
     */
    private void createAdViews() {
        if (Ana.getInstance().isInitialized() && configuration != null) {
            configuration.update();

            if (configuration.isEnabled()) {
                firstBanner = new BrireNoAdView(getContext());
                secondBanner = new BrireNoAdView(getContext());

                // Each banner gets its own copy of the configuration, so changes to one banner's
                // settings do not reach the other banner or the wrapper.
                BrireNoConfiguration config = configuration.copy(getContext());
                setBackgroundColor(configuration.getBackgroundColor());
                // A refresh interval of 0 keeps each inner view from refreshing on its own, so
                // this wrapper alone decides when each banner loads. The inner views report back
                // through bannerListener instead of the caller's listener.
                config.setRefreshInterval(0);
                config.setBannerAdListener(bannerListener);
                firstBanner.initialize(config);

                config = configuration.copy(getContext());
                config.setRefreshInterval(0);
                config.setBannerAdListener(bannerListener);
                secondBanner.initialize(config);

                adViewsReady = true;
            }
        }
    }

    /**
     * Initiates a request for a new ad. If the ad views have not been created yet, the load is
     * deferred until they are.
     * @param refresh if true, then this will trigger timed refreshes.
     */
    public void loadAd(boolean refresh) {
        ThreadGuard.assertMainThread();

        logMessage("loadAd");

        if (isDestroyed()) {
            if (configuration.getBannerAdListener() != null) configuration.getBannerAdListener().onLoadFinished(false);
            return;
        }

        if (!initialized) {
            if (configuration != null && configuration.getBannerAdListener() != null) {
                configuration.getBannerAdListener().onLoadFinished(false);
            }
            Log.e(TAG, (configuration != null ? configuration.getName() : "") + " Must call initialize() before loadAd()");
            return;
        }

        // This is stored before the deferral check so a deferred load keeps the caller's choice.
        // anaListener passes the same value back into loadAd().
        refreshTimerEnabled = refresh;

        if (!adViewsReady) {
            pendingLoad = true;
            return;
        }

        prepareLoad();
    }

    /**
     * Convenience method; see {@link BrireNoAdView#isLoading()}.
     * @return true if either of the two ad views is loading.
     */
    public boolean isLoading() {
        return (previousBanner != null && previousBanner.isLoading()) ||
                (currentBanner != null && currentBanner.isLoading());
    }

    /**
     * Convenience method; see {@link BrireNoAdView#setCustomTargetingValue(String, String)}.
     */
    public void setCustomTargetingValue(String key, String value) {
        if (firstBanner != null) firstBanner.setCustomTargetingValue(key, value);
        if (secondBanner != null) secondBanner.setCustomTargetingValue(key, value);
    }

    /**
     * When paused, all pending load requests are canceled and {@link #resume(boolean)} will need to be
     * called to load more ads.
     */
    public void pause() {
        BrireNoLogger.debug(TAG, "pause");
        handler.removeCallbacks(loadRunnable);
        paused = true;

        EventTracker2.getInstance().trackEvent("ANA Paused");

        if (firstBanner != null) firstBanner.pause();
        if (secondBanner != null) secondBanner.pause();

        // These flags are cleared so that a load finishing after the pause cannot restart the
        // timer or force an immediate swap.
        pendingLoad = false;
        refreshTimerEnabled = false;
        showImmediately = false;
    }

    /**
     * Resumes loading and refreshing ads.
     * @param performTimedRefresh if true, then this will continue to refresh the ad at the fixed
     *                            refresh interval. Use this to resume after pausing.
     */
    public void resume(boolean performTimedRefresh) {
        BrireNoLogger.debug(TAG, "resume");
        paused = false;
        if (!adViewsReady) return; // If the ad views haven't been created yet, then we don't need to resume them.
        refreshTimerEnabled = performTimedRefresh;

        EventTracker2.getInstance().trackEvent("ANA Resumed");

        if (firstBanner != null) firstBanner.resume(false);
        if (secondBanner != null) secondBanner.resume(false);

        if (refreshTimerEnabled) {
            // The remaining time is measured from the last runnable run, not from the pause. For
            // example, with a 30 s interval and 12,000 ms since the last load, the refresh is
            // posted after 18,000 ms. After 31,000 ms it runs at once.
            long sinceLastLoad = SystemClock.elapsedRealtime() - lastLoadTime;
            if (sinceLastLoad > configuration.getRefreshInterval() * 1000) { // longer than the Refresh Interval has passed
                refreshImmediately("resume");
            } else {
                scheduleRefreshDelayed(configuration.getRefreshInterval() * 1000 - sinceLastLoad, "resume");
            }
        }
    }

    /**
     * Call this from your respective Activity/Fragment's onDestroy lifecycle method.
     */
    public void destroy() {
        destroyed = true;
        handler.removeCallbacks(loadRunnable);
        if (firstBanner != null) firstBanner.destroy();
        if (secondBanner != null) secondBanner.destroy();
    }

    public void setTestParams(Context context, JsonObject params) {
        if (firstBanner != null) firstBanner.setTestParams(context, params);
        if (secondBanner != null) secondBanner.setTestParams(context, params);
    }

    private void prepareLoad() {
        // When the first successful load finishes, this flag makes bannerListener run loadRunnable
        // straight away instead of waiting a whole interval.
        showImmediately = true;

        // On the first load, firstBanner becomes the visible view and secondBanner becomes the
        // hidden one that the timer loads next.
        if (currentBanner == null) {// We haven't been doing refreshes.  Start with the first ad view.
            swapBanner(firstBanner);
            previousBanner = secondBanner;
        }

        refreshImmediately("load_ads");
    }

    private BrireNoAdView.BannerAdListener bannerListener = new BrireNoAdView.BannerAdListener() {
        @Override
        synchronized public void onLoadFinished(boolean success) {
            BrireNoLogger.debug(TAG, "onLoadFinished - mShowImmediately = " + showImmediately +
                    ", mStartRefreshTimer = " + refreshTimerEnabled +
                    ", mPaused = " + paused);
            // A successful load is not shown here. It only marks a swap, which the next run of
            // loadRunnable performs. That run is the next timer tick, or an immediate run if
            // showImmediately was set.
            // Without the timer the visible banner reloads in place, so the caller's listener is told
            // of each result here.
            if (!refreshTimerEnabled && loadListener != null) loadListener.onLoadFinished(success);
            if (success) {// New ad is loaded
                if (refreshTimerEnabled) {
                    pendingBannerSwap = true;
                    if (showImmediately) {
                        showImmediately = false;
                        refreshImmediately("show_immediate");
                    }
                }
            } else { // Ad failed to load
                // With the timer on, the next tick already reloads, so only the no-timer case
                // needs a retry. That retry is posted one refresh interval later, and not at all
                // while paused.
                if (!refreshTimerEnabled) {
                    if (!paused) {
                        scheduleRefresh("failed_no_refresh");
                    } else {
                        EventTracker2.getInstance().trackEvent("Prevented Background Refresh");
                    }
                }
            }
        }
    };

    private Ana.AnaListener anaListener = new Ana.AnaListener() {
        @Override
        public void onAdInitialized(Context context) {
            createAdViews();

            // This replays a loadAd() call that arrived before the ad views existed.
            if (pendingLoad) {
                loadAd(refreshTimerEnabled);
            }
        }
    };

    private void scheduleRefresh(String source) { // schedule refresh at the configured refresh interval
        scheduleRefreshDelayed(configuration.getRefreshInterval() * 1000, source);
    }

    private void scheduleRefreshDelayed(long delay, String source) {
        refreshSource = source;
        // Any queued run is removed first, so at most one loadRunnable is ever pending.
        handler.removeCallbacks(loadRunnable);
        handler.postDelayed(loadRunnable, delay);
    }

    private void refreshImmediately(String source) {
        refreshSource = source;
        handler.removeCallbacks(loadRunnable);
        handler.post(loadRunnable);
    }

    private Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            // A run that was already queued can still fire after pause(). This guard stops it from
            // loading or swapping.
            if (paused) {
                BrireNoLogger.warn(TAG, "mLoadRunnable running while paused");
                EventTracker2.getInstance().trackEvent("Refresh While Paused");
                return;
            }
            BrireNoLogger.verbose(TAG, "sinceLastload: " + (SystemClock.elapsedRealtime() - lastLoadTime));
            // This is stamped before the swap and the load, so resume() measures from this run.
            lastLoadTime = SystemClock.elapsedRealtime();

            if (pendingBannerSwap) {
                pendingBannerSwap = false;
                if (previousBanner != null) { // if transitioning to a new ad
                    swapBanner(previousBanner); // display the new ad
                }
            }

            trackRefresh();

            // The next tick is scheduled before loading starts, so the cycle continues even if
            // this load fails.
            if (refreshTimerEnabled) {
                scheduleRefresh("timer");
                if (previousBanner != null) {
                    if (!previousBanner.isLoading()) {
                        previousBanner.loadAd(false); // load the next ad into the hidden banner.
                    } else {
                        // The hidden banner is still busy. When it succeeds, bannerListener will
                        // run loadRunnable at once instead of waiting another interval.
                        showImmediately = true;
                    }
                }
            } else {
                // Without the timer there is no hidden banner in use. The visible banner reloads
                // in place.
                if (currentBanner != null) currentBanner.loadAd(false);
            }
        }
    };

    private void swapBanner(BrireNoAdView brireNoAdView) {
        // This must run before currentBanner changes, because addBannerView() uses a null
        // currentBanner to detect the first ad and fade it in.
        addBannerView(brireNoAdView); // add the banner that has an ad

        if (currentBanner != null) { // if there was a banner already visible, fade it out and remove it
            fadeOutCurrent(); // fade out the banner that is not (or is no longer) being used
            // With the timer on, the caller's listener is told only when one banner replaces
            // another. The first banner shown does not trigger it.
            if (loadListener != null) loadListener.onLoadFinished(true);
        }
        currentBanner = brireNoAdView;
    }

    private void fadeOutCurrent() {
        if (currentBanner != null) {
            // The outgoing banner becomes previousBanner, so it is the one loadRunnable loads next
            // while it is hidden.
            previousBanner = currentBanner;
            previousBanner.animate().alpha(0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    BrireNoLogger.verbose(TAG, "BrireNoAdView removed");
                    // The view leaves the container only after the 500 ms fade. Until then both
                    // banners are children.
                    removeView(previousBanner);
                }
            });
        }
    }

    private void addBannerView(BrireNoAdView banner) {
        if (currentBanner == null) { // if first ad shown, fade it in.
            banner.setAlpha(0f);
            addView(banner);
            banner.animate().alpha(1f).setDuration(500).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    BrireNoLogger.verbose(TAG, "BrireNoAdView added");
                }
            });
        } else { // When a new ad is coming in, add it to the container below the existing ads
            if (banner.getParent() != null) {
                if (banner.getParent() instanceof ViewGroup) {
                    BrireNoLogger.warn(TAG, "Adding banner that already has parent!");
                    EventTracker2.getInstance().trackEvent("Ad Swap Error");
                    ((ViewGroup)banner.getParent()).removeView(banner);
                }
            }
            // The new banner sits fully opaque underneath. The outgoing banner fades out above it,
            // revealing it without a gap.
            banner.setAlpha(1f); // Will fade out, so should be opaque from the start
            // Index 0 places the banner behind the children already present, so the visible ad
            // stays on top during the crossfade.
            addView(banner, 0); // add it to the bottom so that the visible ad is above it.
            BrireNoLogger.verbose(TAG, "BrireNoAdView added");
        }
    }

    private void logMessage(String msg) {
        if (configuration != null) BrireNoLogger.debug(TAG, configuration.getName() + " " + msg);
    }

    /**
     * @return true if {@link #destroy()} has been called; logs and tracks the attempted use if so.
     */
    private boolean isDestroyed() {
        if (destroyed) {
            Log.e(TAG,"Ad view has been destroyed");
            EventTracker2.getInstance().trackEvent("Ad View Destroyed");
        }
        return destroyed;
    }

    //****************************************************************************************************
    //                              OnHierarchyChangeListener Interface
    //****************************************************************************************************
    @Override
    public void onChildViewAdded(View parent, View child) {
        updateChildVisibility();
    }

    @Override
    public void onChildViewRemoved(View parent, View child) {
        updateChildVisibility();
    }

    /**
     * Called after any child view is added or removed; when only one ad view remains,
     * marks it as showing and the other one as not showing.
     */
    private void updateChildVisibility() {
        // During a crossfade there are two children, so nothing changes until the outgoing banner
        // is removed and one child remains.
        if (getChildCount() == 1) {
            if (getChildAt(0) == firstBanner) {
                firstBanner.setShowing(true);
                secondBanner.setShowing(false);
            } else if (getChildAt(0) == secondBanner) {
                firstBanner.setShowing(false);
                secondBanner.setShowing(true);
            }
        }
    }

    private void trackRefresh() { // Track the time since the last refresh, rounded to the nearest second up to 25 seconds.
        long now = SystemClock.elapsedRealtime();
        long sinceLast = now - lastRefreshTime;
        // The value is rounded to the nearest second and capped at 25. For example, 12,600 ms
        // gives 13, 12,400 ms gives 12, and 40,000 ms gives 25.
        int sinceLastSecs = Math.min((int) Math.round((double) sinceLast / 1000), 25);

        BrireNoLogger.debug(TAG, "LoadAd - mRefreshSource: " + refreshSource + " timeSinceLastRefresh: " + sinceLast + " refreshInt: " + configuration.getRefreshInterval() * 1000 + " secs: " + sinceLastSecs);
        // A run counts as fast when it comes sooner than one refresh interval after the previous
        // run, for example from a load, resume or show_immediate source.
        if (sinceLast < configuration.getRefreshInterval() * 1000) { // If sooner than the refresh interval
            BrireNoLogger.warn(TAG, "Fast refresh");
            EventTracker2.getInstance().trackEvent("Fast Refresh", new Pair<String, Integer>("extra", sinceLastSecs),
                    new Pair<String, String>("object_type", refreshSource));
        }
        lastRefreshTime = now;
    }
}
