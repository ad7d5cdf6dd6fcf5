/*
 * Handles long presses on icon layouts, doing nothing beyond consuming the press while the app is
 * in edit mode. Otherwise it stores the pressed layout in a static field and takes one of two
 * paths. For an icon in an open folder, it puts the folder view into edit mode and moves the
 * folder's title editor into the shared big-folder container. For any other icon, it hands the
 * layout to the home screen's addPage.
 */
package com.example.launcherskin.launcher.drag;

import android.view.View;

import com.example.launcherskin.MyApplication;
import com.example.launcherskin.launcher.FolderView;
import com.example.launcherskin.launcher.Home;
import com.example.launcherskin.launcher.IconFragment;
import com.example.launcherskin.launcher.IconLayout;
import com.example.launcherskin.launcher.PageFragment;

public class IconLongClickListener implements View.OnLongClickListener {
	/**
	 * Static and shared, set on each long press handled outside edit mode and kept afterwards.
	 */
	public static IconLayout lastLayout;

	public IconLongClickListener(IconFragment icon_fragment) {
		
	}

	@Override
	public boolean onLongClick(View view) {
		// In edit mode, long presses are consumed without any action.
		if (MyApplication.getInstance().editMode) {
			return true;
		}		
		lastLayout = (IconLayout) view;
		if (lastLayout.getIconFragment().isInFolder() && lastLayout.getIconFragment().isOpen()) {
			((FolderView)((PageFragment)lastLayout.getIconFragment()).viewPager.getParent()).enterEditMode(lastLayout);
			// Climbs four parents up from the folder's view pager to reach the folder's own
			// IconLayout.
			IconLayout parent = (IconLayout) ((PageFragment)lastLayout.getIconFragment()).viewPager.getParent().getParent().getParent().getParent();
			((PageFragment)parent.getIconFragment()).titleEdit.setText(((PageFragment)parent.getIconFragment()).titleEdit.getText());
			
			// The container is emptied first so it ends up holding only this folder's title
			// editor.
			Home.bigFolderContainer.removeAllViews();
			Home.bigFolderContainer.addView(((PageFragment)parent.getIconFragment()).titleEdit);
		} else {
			MyApplication.getInstance().homeScreen.addPage(lastLayout, false);
		}
		return true;
	}
}
