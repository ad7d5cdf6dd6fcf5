// Stand-in for the AdColony ad SDK (not served by any registry): configuring does nothing.
package com.jirbo.adcolony;

import android.app.Activity;

public class AdColony {
    public static void configure(Activity activity, String clientOptions, String appId, String zoneId) {
    }
}
