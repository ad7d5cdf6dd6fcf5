/*
 * Restyles a preference category header: blue text on a light grey background, 20 pixels of
 * padding above and below, no right padding, and text one eighth larger.
 */
package com.example.launcherskin;

import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class CustomPreferenceCategory extends PreferenceCategory {

    public CustomPreferenceCategory(Context context) {
        super(context);
        this.init(context);
    }

    public CustomPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    public CustomPreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init(context);
    }

    private void init(Context context) {

    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // The cast needs the view from super to be a TextView.
        TextView prefCategory = (TextView)super.onCreateView(parent);
        prefCategory.setTextColor(Color.rgb(0, 121, 255));
        prefCategory.setBackgroundColor(Color.rgb(239, 239, 244));
        // The existing left padding is kept; the right padding is set to 0.
        prefCategory.setPadding(prefCategory.getPaddingLeft(), 20, 0, 20);
        // Size is in pixels: a 32 px header becomes 32 + 4 = 36 px.
        prefCategory.setTextSize(TypedValue.COMPLEX_UNIT_PX, prefCategory.getTextSize()+(prefCategory.getTextSize()/8.0f));
        return prefCategory;
    }

}
