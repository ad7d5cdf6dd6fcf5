/*
 * A RotateAnimation that also records the view groups it has been applied to, so a stopper can
 * clear it from each of them.
 */
package com.example.launcherskin.common;

import android.view.ViewGroup;
import android.view.animation.RotateAnimation;

import java.util.ArrayList;

public class ClearableRotateAnimation extends RotateAnimation {

    private ArrayList<ViewGroup> groups = new ArrayList<ViewGroup>();

    public ClearableRotateAnimation(float fromDegrees, float toDegrees, int pivotXType, float pivotXValue, int pivotYType, float pivotYValue) {
        super(fromDegrees, toDegrees, pivotXType, pivotXValue, pivotYType, pivotYValue);
    }

    public ArrayList<ViewGroup> getGroups() {
        return groups;
    }

    /**
     * Null is a reset signal that empties the list; any other group is appended, duplicates
     * included.
     */
    public void addGroup(ViewGroup group) {
        if (group == null) {
            groups.clear();
        } else {
            groups.add(group);
        }
    }

}
