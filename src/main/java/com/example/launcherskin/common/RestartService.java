/*
 * On each start, launches the Home activity and then stops itself, so the service never stays
 * running; binding is refused.
 */
package com.example.launcherskin.common;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.example.launcherskin.launcher.Home;

public class RestartService extends Service {
    public RestartService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Log.d("service", "here");
        Intent i = new Intent(this, Home.class);
        // A new-task flag is required because the activity is started from a Service context
        // rather than an Activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        stopSelf();
    }
}
