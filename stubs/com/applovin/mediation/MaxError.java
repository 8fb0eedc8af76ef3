/*
 * Stand-in for AppLovin MAX's MaxError: why an ad failed to load or show.
 */
package com.applovin.mediation;

public class MaxError {
    public static final int NO_NETWORK = -1009;
    public static final int NOT_READY = -23;
    private final int code;
    private final String message;

    public MaxError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "MaxError{code=" + code + ", message=" + message + "}";
    }
}
