// Stand-in for the card-terminal SDK's shared state; only the flag the tree sets.
package com.fenlalio.slavesdk;

public class Utils {
    public static boolean mTerminalReady;
}
