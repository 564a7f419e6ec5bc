// Stand-in for the medialabads ad SDK (not served): the ad formats.
package ai.brireno.medialabads;

public enum AdSize {
    BANNER,
    INTERSTITIAL
}
