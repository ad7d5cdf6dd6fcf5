// Stand-in for the StartApp ad SDK (not served by any registry): no ad is ever received.
package com.startapp.android.publish.splash;

public interface SplashHideListener {
    void splashHidden();
}
