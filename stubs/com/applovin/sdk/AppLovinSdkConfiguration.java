/*
 * Stand-in for AppLovin's AppLovinSdkConfiguration: what initialisation found out.
 */
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
    private final String countryCode;

    public AppLovinSdkConfiguration(String countryCode) {
        this.countryCode = countryCode;
    }
}
