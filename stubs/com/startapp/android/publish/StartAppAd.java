// Stand-in for the StartApp ad SDK (not served by any registry): no ad is ever received.
package com.startapp.android.publish;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.startapp.android.publish.model.AdPreferences;
import com.startapp.android.publish.splash.SplashConfig;
import com.startapp.android.publish.splash.SplashHideListener;

public class StartAppAd extends Ad {
    public enum AdMode {
        FULLPAGE
    }

    public StartAppAd(Context context) {
    }

    // No splash is shown, so it counts as hidden at once.
    public static void showSplash(Activity activity, Bundle savedInstanceState, SplashConfig config,
            AdPreferences preferences, SplashHideListener listener) {
        if (listener != null) {
            listener.splashHidden();
        }
    }

    public void loadAd() {
    }

    public void loadAd(AdEventListener listener) {
        if (listener != null) {
            listener.onFailedToReceiveAd(this);
        }
    }

    public void loadAd(AdMode mode, AdEventListener listener) {
        loadAd(listener);
    }

    public boolean isReady() {
        return false;
    }

    public boolean showAd() {
        return false;
    }

    public void onPause() {
    }

    public void onResume() {
    }
}
