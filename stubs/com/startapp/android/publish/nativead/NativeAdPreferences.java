// Stand-in for the StartApp ad SDK (not served by any registry): no ad is ever received.
package com.startapp.android.publish.nativead;

public class NativeAdPreferences {
    public enum NativeAdBitmapSize {
        SIZE150X150
    }

    public NativeAdPreferences setAdsNumber(int count) {
        return this;
    }

    public NativeAdPreferences setAutoBitmapDownload(boolean download) {
        return this;
    }

    public NativeAdPreferences setImageSize(NativeAdBitmapSize size) {
        return this;
    }
}
