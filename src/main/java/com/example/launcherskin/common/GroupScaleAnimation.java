/*
 * A ScaleAnimation built from the same arguments as its parent that also carries a list of view
 * groups. addGroup appends a group, while a null argument clears the whole list rather than being
 * stored.
 */
package com.example.launcherskin.common;

import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;

import java.util.ArrayList;

public class GroupScaleAnimation extends ScaleAnimation {
	
	private ArrayList<ViewGroup> groups = new ArrayList<ViewGroup>();

	public GroupScaleAnimation(float fromX, float toX, float fromY,
			float toY, int pivotXType, float pivotXValue, int pivotYType,
			float pivotYValue) {
		super(fromX, toX, fromY, toY, pivotXType, pivotXValue, pivotYType,
				pivotYValue);
	}


	public ArrayList<ViewGroup> getGroups() {
		return groups;
	}
	
	public void addGroup(ViewGroup group) {
		if (group == null) {
			groups.clear();
		}
		else 
			groups.add(group);
	}
	
}
