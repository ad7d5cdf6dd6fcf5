// Stand-in for the AdColony video ad class "s" (not served by any registry): never ready, shows nothing.
package com.jirbo.adcolony;

public class s {
    // Whether a video ad is ready.
    public boolean b() {
        return false;
    }

    // Shows the video ad.
    public void f() {
    }
}
