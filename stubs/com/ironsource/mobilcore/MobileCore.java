// Stand-in for the MobileCore ad SDK (not served by any registry): no interstitial is ever ready.
package com.ironsource.mobilcore;

import android.app.Activity;
import android.content.Context;

public class MobileCore {
    public enum LOG_TYPE {
        PRODUCTION
    }

    public enum AD_UNITS {
        INTERSTITIAL
    }

    public static void init(Context context, String devHash, LOG_TYPE logType, AD_UNITS adUnit) {
    }

    public static boolean isInterstitialReady() {
        return false;
    }

    // Every caller passes null as the callback.
    public static void showInterstitial(Activity activity, Object callback) {
    }
}
