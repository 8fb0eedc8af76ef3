/*
 * Stand-in for AppLovin MAX's MaxAd: the ad a listener call is about.
 */
package com.applovin.mediation;

public class MaxAd {
    private final String adUnitId;
    private final String placement;

    public MaxAd(String adUnitId, String placement) {
        this.adUnitId = adUnitId;
        this.placement = placement;
    }

    @Override
    public String toString() {
        return "MaxAd{adUnitId=" + adUnitId + ", placement=" + placement + "}";
    }
}
