/*
 * Holds the app's single interstitial ad and keeps it loaded. configure creates the ad and starts
 * loading it once. showInterstitial shows the ad when it is ready, or restarts a load that failed.
 * After each dismissal the listener callback loads a fresh ad. getInstance returns null on API
 * levels up to KitKat, so callers there get no instance.
 */
package com.drateza.comic.medialib;

import ai.brireno.medialabads.AdSize;
import ai.brireno.medialabads.BrireNoConfiguration;
import ai.brireno.medialabads.BrireNoInterstitialAd;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import com.drateza.comic.log.Logger;

public class BrireNoInterstitials implements BrireNoInterstitialAd.InterstitialListener{

    private static final String TAG = "BrireNoInterstitialAd";

    /**
     * Null on KitKat and below, so every caller must null-check getInstance.
     */
    private static BrireNoInterstitials INSTANCE = Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT ? new BrireNoInterstitials() : null;

    private BrireNoInterstitialAd ad;
    /**
     * Set by the failure callback and cleared by reloadAd. showInterstitial retries only when this
     * is set, so a load still in progress is never restarted.
     */
    private boolean loadFailed;

    private BrireNoInterstitials() {
    }

    public static BrireNoInterstitials getInstance() {
        return INSTANCE;
    }

    /**
     * A second call logs and keeps the existing ad, which stays bound to the activity given first.
     */
    public synchronized void configure(Activity activity) {
        if (ad == null) {
            BrireNoConfiguration.Builder builder = new BrireNoConfiguration.Builder("interstitial", AdSize.INTERSTITIAL);
            builder.setInterstitialAdListener(this);

            ad = new BrireNoInterstitialAd(activity, builder.build(activity));
            ad.loadAd();
        }
        else {
            Log.e(TAG, "Already configured");
        }
    }

    public synchronized void showInterstitial() {
        if (ad != null) {
            // When the ad is neither ready nor failed, a load is still pending and the call does
            // nothing.
            if (ad.isReady()) {
                // Show ad if conditions are met
                ad.showAdConditionally();
            }
            else if (loadFailed) {
                // Try loading the ad again
                reloadAd();
            }
        }
        else {
            Log.e(TAG, "Must call configure before showInterstitial");
        }
    }

    /**
     * After this, showInterstitial logs the configure error until configure builds a new ad.
     */
    public void destroy() {
        if (ad != null) {
            ad.destroy();
            ad = null;
        }
    }

    private void reloadAd() {
        loadFailed = false;
        ad.loadAd();
    }

    @Override
    public void onInterstitialLoaded(BrireNoInterstitialAd brireNoInterstitialAd) {
        Logger.v(TAG, "onInterstitialLoaded");
    }

    @Override
    public void onInterstitialFailed(BrireNoInterstitialAd brireNoInterstitialAd, Throwable throwable) {
        Logger.v(TAG, "onInterstitialFailed");
        // No retry happens here; the next showInterstitial call triggers it.
        loadFailed = true;
    }

    @Override
    public void onInterstitialShown(BrireNoInterstitialAd brireNoInterstitialAd) {
        Logger.v(TAG, "onInterstitialShown");
    }

    @Override
    public void onInterstitialClicked(BrireNoInterstitialAd brireNoInterstitialAd) {
        Logger.v(TAG, "onInterstitialClicked");
    }

    @Override
    public void onInterstitialDismissed(BrireNoInterstitialAd brireNoInterstitialAd) {
        Logger.v(TAG, "onInterstitialDismissed");
        // Loading right after dismissal means the next showInterstitial call usually finds a ready
        // ad.
        reloadAd();
    }
}
