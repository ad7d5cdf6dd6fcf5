/*
 * A Preference whose row flashes grey when clicked and turns white again 222 ms later. Both the
 * Handler and the row view come from onCreateView, so onClick needs that call to have run first.
 */
package com.example.launcherskin;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class CustomPreference extends Preference {

    Handler handler;
    View preferenceView;

    public CustomPreference(Context context) {
        super(context);
        this.init(context);
    }

    public CustomPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    public CustomPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init(context);
    }

    private void init(Context context) {

    }

    @Override
    protected void onClick() {
        // The grey is applied before super.onClick, so it shows while the click is handled.
        preferenceView.setBackgroundColor(Color.rgb(218, 218, 218));
        super.onClick();
        // The delayed reset uses the current preferenceView, which may be a newer view if the row
        // was created again.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                preferenceView.setBackgroundColor(Color.WHITE);
            }
        }, 222);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        ViewGroup prefView = (ViewGroup)super.onCreateView(parent);
        prefView.setBackgroundColor(Color.WHITE);
        this.handler = new Handler();
        this.preferenceView = prefView;
        return prefView;
    }
}
