/*
 * Drives a status bar strip inside a host activity's layout: the constructor finds the clock,
 * operator, Wi-Fi and battery views by id and applies one asset typeface, so the activity's
 * content view must already be set. Two broadcast receivers keep the indicators current: battery
 * broadcasts set the percentage text, size the fill bar against the width captured at construction
 * and swap the charge icon, while connectivity broadcasts show the Wi-Fi icon only when the active
 * network is Wi-Fi. register and unregister attach and detach both receivers together.
 */
package com.example.launcherskin.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.featuredapps.launcher.R;

public class StatusBarView {

    private Activity activity;
    private TextView clockText;
    private TextView operatorName;
    private ImageView wifiIcon;
    private View batteryIcon;
    private TextView batteryText;

    /**
     * Last raw level from a battery broadcast, shown directly as a percentage.
     */
    private int batteryLevel;

    private boolean active = false;

    private boolean showClock;

    private int batteryWidth;

    /**
     * Last Wi-Fi state passed to updateWifi.
     */
    private boolean wifiConnected;

    public StatusBarView (Activity forActivity) {
        this(forActivity, true);
    }

    public StatusBarView (Activity forActivity, boolean layerClock) {
        activity = forActivity;
        showClock = layerClock;
        Typeface tf = Typeface.createFromAsset(activity.getAssets(), "fonts/Helvetica LT 55 Roman.ttf");
        operatorName = (TextView) activity.findViewById(R.id.operator_name);
        operatorName.setTypeface(tf);
        wifiIcon = (ImageView) activity.findViewById(R.id.wifi_icon);
        batteryText = (TextView) activity.findViewById(R.id.battery_level);
        batteryText.setTypeface(tf);
        batteryIcon = activity.findViewById(R.id.battery_icon);
        // The fill bar's full width, as the layout gives it.
        batteryWidth = activity.findViewById(R.id.battery_icon_bg).getLayoutParams().width;
        clockText = (TextView) activity.findViewById(R.id.clock);
        if (showClock) {
            clockText.setTypeface(tf);
        } else {
            clockText.setVisibility(View.GONE);
        }
    }

    private BroadcastReceiver levelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing level extra counts as 0, so the bar is empty and the text reads 0%.
            int rawlevel = intent.getIntExtra("level", 0);
            batteryLevel = rawlevel;
            int status = intent.getIntExtra("status", 0);
            // Both charging and full battery light the charge icon.
            boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
            updateBattery(batteryLevel, charging);
        }
    };

    /**
     * Sizes the bar from the width cached at construction, not the current layout width, because
     * each call overwrites that layout width; integer math multiplies first, so 40 wide at 37%
     * gives 1480 / 100 = 14.
     */
    private void updateBattery (int level, boolean charging) {
        batteryText.setText(Integer.toString(batteryLevel) + "%");
        View levelBar = activity.findViewById(R.id.battery_icon_bg);
        // The cast requires the bar's parent to be a LinearLayout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)levelBar.getLayoutParams();
        // The fill bar width is proportional to the level, such as 50% of 40 giving 20.
        params.width = batteryWidth * level / 100;
        levelBar.setLayoutParams(params);
        if (charging) {
            ((ImageView)activity.findViewById(R.id.battery_charge)).setImageResource(R.drawable.battery_charge_on);
        } else {
            ((ImageView)activity.findViewById(R.id.battery_charge)).setImageResource(R.drawable.battery_charge);
        }
    }

    private void updateWifi (boolean device) {
        wifiConnected = device;
        wifiIcon.setVisibility(device ? View.VISIBLE : View.GONE);
    }

    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager conn =  (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = conn.getActiveNetworkInfo();
            // No active network (null) or a network of any other type hides the icon.
            if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                updateWifi(true);
            } else {
                updateWifi(false);
            }
        }
    };

    /**
     * Registers both receivers; unregister undoes it.
     */
    public void register () {
        // Battery-changed broadcasts are sticky, so the level receiver gets the current state
        // right after registering.
        activity.registerReceiver(levelReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        activity.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Each receiver is released in its own try, so one that was never registered does not keep the
     * other one registered.
     */
    public void unregister () {
        try {
            activity.unregisterReceiver(levelReceiver);
        } catch (IllegalArgumentException e) {
            // receiver was not registered
        }
        try {
            activity.unregisterReceiver(networkReceiver);
        } catch (IllegalArgumentException e) {
            // receiver was not registered
        }
    }
}
