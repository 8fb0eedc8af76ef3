/*
 * Stand-in for the engine's native renderer. The renderer draws the game; here it only keeps the
 * orientation that the Java side set, so that the start and the tests can read it.
 */
package com.lanveria.engine.made;

public class GhostLib {
    private static volatile int sOrientation = -1;

    public static void setOrientation(int orientation) {
        sOrientation = orientation;
    }

    public static int getOrientation() {
        return sOrientation;
    }
}
