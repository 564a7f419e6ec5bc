// Stand-in for the medialabads ad SDK (not served): an ad unit's settings, fixed locally.
package ai.brireno.medialabads;

import android.content.Context;
import android.graphics.Color;

public class BrireNoConfiguration {
    private static final int DEFAULT_REFRESH_INTERVAL = 30; // seconds

    private final String name;
    private final AdSize adSize;
    private int refreshInterval = DEFAULT_REFRESH_INTERVAL;
    private BrireNoAdView.BannerAdListener bannerAdListener;
    private BrireNoInterstitialAd.InterstitialListener interstitialAdListener;

    private BrireNoConfiguration(String name, AdSize adSize) {
        this.name = name;
        this.adSize = adSize;
    }

    public String getName() {
        return name;
    }

    /** The real SDK fetches remote settings here; the stand-in keeps its local ones. */
    public void update() {
        BrireNoLogger.debug("BrireNoConfiguration", name + " update");
    }

    public boolean isEnabled() {
        return true;
    }

    public int getBackgroundColor() {
        return Color.TRANSPARENT;
    }

    /** @return seconds between refreshes; 0 means no refresh. */
    public int getRefreshInterval() {
        return refreshInterval;
    }

    public void setRefreshInterval(int seconds) {
        refreshInterval = seconds;
    }

    public BrireNoAdView.BannerAdListener getBannerAdListener() {
        return bannerAdListener;
    }

    public void setBannerAdListener(BrireNoAdView.BannerAdListener listener) {
        bannerAdListener = listener;
    }

    public BrireNoInterstitialAd.InterstitialListener getInterstitialAdListener() {
        return interstitialAdListener;
    }

    public BrireNoConfiguration copy(Context context) {
        BrireNoConfiguration copy = new BrireNoConfiguration(name, adSize);
        copy.refreshInterval = refreshInterval;
        copy.bannerAdListener = bannerAdListener;
        copy.interstitialAdListener = interstitialAdListener;
        return copy;
    }

    public static class Builder {
        private final BrireNoConfiguration configuration;

        public Builder(String name, AdSize adSize) {
            configuration = new BrireNoConfiguration(name, adSize);
        }

        public Builder setInterstitialAdListener(BrireNoInterstitialAd.InterstitialListener listener) {
            configuration.interstitialAdListener = listener;
            return this;
        }

        public BrireNoConfiguration build(Context context) {
            return configuration.copy(context);
        }
    }
}
