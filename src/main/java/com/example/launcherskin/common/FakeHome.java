/*
 * An Activity with no behavior beyond the platform defaults.
 */
package com.example.launcherskin.common;

import android.app.Activity;

public class FakeHome extends Activity {

    public FakeHome() {
        super();
    }
}
