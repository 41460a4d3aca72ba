// Stand-in for the USB comm helper's debug switch; it keeps the level it is given.
package com.pax.gl.commhelper.impl;

public class GLCommDebug {
    private static EDebugLevel debugLevel;

    public enum EDebugLevel {
        DEBUG_LEVEL_NONE
    }

    public static void setDebugLevel(EDebugLevel level) {
        debugLevel = level;
    }
}
