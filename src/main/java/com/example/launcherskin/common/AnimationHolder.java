/*
 * Holds one Animation together with a list of view groups; passing null to addGroup empties the
 * list instead of adding an entry.
 */
package com.example.launcherskin.common;

import android.view.ViewGroup;
import android.view.animation.Animation;

import java.util.ArrayList;

public class AnimationHolder {
	public Animation animation;
	private ArrayList<ViewGroup> groups = new ArrayList<ViewGroup>();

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

	public void setAnimation(Animation animation) {
		this.animation = animation;
	}
}
