// Stand-in for Google Maps (Play services) MapsInitializer: there is no map renderer to set up
// here, so it only remembers that it was called.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private static volatile boolean initialized;

    private MapsInitializer() {}

    public static void initialize(Context context) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
