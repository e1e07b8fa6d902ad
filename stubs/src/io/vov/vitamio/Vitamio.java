// Stand-in for the Vitamio player library: playback is handed on to the platform, so nothing needs initialising.
package io.vov.vitamio;

import android.content.Context;

public class Vitamio {
    public static boolean isInitialized(Context context) {
        return true;
    }
}
