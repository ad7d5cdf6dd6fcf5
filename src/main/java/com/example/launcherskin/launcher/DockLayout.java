/*
 * Shows the dock as one row of up to four app icons that stay centred and slide into place. reload
 * inflates one IconLayout per app of the skin's first dock entry, then rearrangeIcons animates
 * each icon to its slot. insertIcon, removeIcon and animateRemove change the icon list and the
 * child views together and then recentre the row. To the IconFragment queries the dock answers as
 * a fixed container: no folders, open, four columns, index -1.
 */
package com.example.launcherskin.launcher;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ClipData;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.example.launcherskin.MyApplication;
import com.example.launcherskin.layout.AppItem;
import com.example.launcherskin.launcher.drag.IconClickListener;
import com.example.launcherskin.launcher.drag.IconDragListener;
import com.example.launcherskin.launcher.drag.IconLongClickListener;
import com.example.launcherskin.launcher.drag.IconTouchListener;
import com.example.launcherskin.launcher.drag.LayoutDragListener;
import com.featuredapps.launcher.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class DockLayout extends RelativeLayout implements IconFragment {
	private List<IconLayout> icons;
	private int iconWidth, iconHeight;
	public boolean interactive = true;
	
	private boolean canDragIcons = true;

	public boolean animated = true;
	public ArrayList<AppItem> appEntries = new ArrayList<AppItem>();

	public DockLayout(Context context) {
		super(context);
	}

	public DockLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DockLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The w and h arguments are not read. Each cell is a quarter of the screen width and 90% of
	 * the dock_height dimension high, so icons are sized for four slots whatever the current
	 * count.
	 */
	private void layoutIcons(int w, int h) {
		// Home's config must exist before the sizes below are read, so it is computed here when
		// missing.
		if (Home.getConfig() == null) {
			MyApplication.getInstance().homeScreen.computeLayoutSizes();
		}
		iconWidth = Home.getConfig().getScreenWidth() / 4;
		iconHeight = (int) (this.getResources().getDimension(R.dimen.dock_height) * 0.90);

		this.setClipChildren(false);
		LayoutInflater inflater = LayoutInflater.from(this.getContext());
		appEntries = MyApplication.getInstance().getSkinInfo().dock.get(0).apps;
		List<AppItem> items = appEntries;
	    this.icons = new LinkedList<IconLayout>();
	    int numCells = items.size();
		for (int i = 0; i < numCells; i++) {
			// Views are added without positions; reload runs rearrangeIcons right after to place
			// them.
			IconLayout layout = (IconLayout) inflater.inflate(R.layout.applicationnew, this, false);
			layout.cellWidth = iconWidth;
			layout.cellHeight = iconHeight;
			layout.iconWidth = layout.iconHeight = Home.getConfig().getIconSize();
			layout.setIconFragment(this);
			layout.setAppInfo(items.get(i));
			addView(layout);
			icons.add(layout);
			layout.setOnLongClickListener(new IconLongClickListener(this));
			layout.setOnClickListener(new IconClickListener(null));
			layout.setOnDragListener(new LayoutDragListener());
			layout.setOnTouchListener(new IconTouchListener());
			
		}
		// Every touch on the dock is reported as handled by returning true.
		this.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				// Dragging is disabled only while a folder is open, so only then does the outer touch
				// close it.
				if (!canDragIcons()) {
					if (MyApplication.getInstance().homeScreen.folderOpen) {
						MyApplication.getInstance().homeScreen.openFolderIcon.getIconFragment().collapseFolder(
								false);
					}
				}
				return true;
			}
			
		});
		setTag(this);
		this.setOnDragListener(new IconDragListener());
	}
	
	@Override
	public boolean isInFolder() {
		return false;
	}

	/**
	 * Four is the dock's capacity, matching the quarter-screen cell width.
	 */
	@Override
	public boolean hasRoom() {
		return this.icons.size() < 4;
	}

	@Override
	public boolean allowsFolders() {
		return false;
	}

	@Override
	public boolean isOpen() {
		return true;
	}

	@Override
	public boolean canDragIcons() {
		return this.canDragIcons;
	}

	@Override
	public boolean isDock() {
		return true;
	}

	/**
	 * Compares by reference, so only the exact IconLayout instance held in the row is found;
	 * anything else gives -1.
	 */
	@Override
	public int indexOfIcon(IconLayout icon) {
		for (int i = 0; i < this.icons.size(); i++) {
			if (this.icons.get(i) == icon) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public IconLayout createFolder(ArrayList<IconLayout> icons) {
		return null;
	}

	/**
	 * The icon argument is not read; every icon in the row gets the animation, the delete button
	 * placement and a fresh touch listener.
	 */
	public void refreshIcon(IconLayout icon) {
		// Start icon jiggle animation and show X                   
		for (int i = 0; i < this.icons.size(); i++) {    	
			IconLayout j = this.icons.get(i);
			j.startIconAnimation();
			j.positionDeleteButton();
	    	j.setOnTouchListener(new IconTouchListener());
		}
	}
	
	/**
	 * Old children are dropped first so they are not kept beside the newly inflated icons.
	 */
	public void reload() {
		this.removeAllViews();
		layoutIcons(0,0);
		rearrangeIcons();
	}

	@Override
	public void shiftIcons(int endPosition, int startPosition) {
		rearrangeIcons();
	}

	/**
	 * Only the first icon whose package name matches is shrunk to zero over 200 ms and then taken
	 * out of the row; with no match nothing happens.
	 */
	public void animateRemove(AppItem appItem) {
		for (int i = 0; i < icons.size(); i++) {
			if (this.icons.get(i).appInfo.packageName.equals(appItem.packageName)) {
				
				ObjectAnimator shrinkX =ObjectAnimator.ofFloat(this.icons.get(i), "scaleX", 0.f);
			    ObjectAnimator shrinkY =ObjectAnimator.ofFloat(this.icons.get(i), "scaleY", 0.f);
			    AnimatorSet shrink1 = new AnimatorSet();
			    shrink1.playTogether(shrinkX, shrinkY);
			    shrink1.setDuration(200);	    
				// The icon itself is kept for the end of the animation, since the list may shift
				// before then.
				final IconLayout removed = this.icons.get(i);
			    shrink1.addListener(new Animator.AnimatorListener() {
			    	
					@Override public void onAnimationStart(Animator animation) {}
					
					@Override public void onAnimationRepeat(Animator animation) {}
					
					@Override
					public void onAnimationEnd(Animator animation) {
						removeIcon(removed, false, true);
						rearrangeIcons();
					}
					
					@Override public void onAnimationCancel(Animator animation) {}
				});
			    
			    shrink1.start();
			    
				break;
			}
		}
		
	}

	@Override
	public void insertIcon(IconLayout icon, int position, Boolean layout, boolean addView) {
		// The icon joins the list before its x is computed, so the centring uses the new count.
		// For example, with iconWidth 270 and two icons already present, inserting at position 1
		// gives a size of 3, an offset of (1080 - 810) / 2 = 135, and x = 135 + 270 = 405.
		this.icons.add(position, icon);
		icon.setX(((this.iconWidth * 4 - this.iconWidth
				* this.icons.size()) / 2) + (this.iconWidth * position));
		// In edit mode the icon takes the dock's cell size and layout params before its delete
		// button is placed.
		if (MyApplication.getInstance().editMode) {
			icon.cellWidth = iconWidth;
			icon.cellHeight = this.iconHeight;
			icon.setLayoutParams(new RelativeLayout.LayoutParams(icon.cellWidth, icon.cellHeight));
			icon.positionDeleteButton();
			icon.setIconFragment(this);
		}
		this.addView(icon);
		icon.setIconFragment(this);
	}
	
	/**
	 * Detaches the icon from this dock both as a view and as a row member, then recentres the
	 * icons that remain.
	 */
	@Override
	public void removeIcon(IconLayout icon, Boolean layout, boolean removeView) {
		this.removeView(icon);
		this.icons.remove(icon);
		icon.setIconFragment(null);
		rearrangeIcons();
	}

	@Override
	public void collapseFolder(boolean removeFolder) {
	}

	@Override
	public void expandFolder(IconLayout folderIcon) {
	}

	@Override
	public List<IconLayout> getApplications() {
		return this.icons;
	}

	public RelativeLayout getContainer() {
		return this;
	}

	@Override
	public int getFragmentHeight() {
		return this.getHeight();
	}

	@Override
	public int getFragmentIndex() {
		return -1;
	}

	@Override
	public int getColumnCount() {
		return 4;
	}

	@Override
	public int getFragmentWidth() {
		return this.getWidth();
	}
	
	@Override
	public void startIconDrag(IconLayout icon) {
		// The home screen is told which icon is dragged before startDrag, and the icon itself
		// travels as the drag's local state.
		if (MyApplication.getInstance().editMode) {
			ClipData data = ClipData.newPlainText("", "");
			DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(icon);
			MyApplication.getInstance().homeScreen.setDraggedIcon(icon);				
			icon.startDrag(data, shadowBuilder, icon, 0);
		}
	}
	
	public void rearrangeIcons() {
		// The offset is half the space left by empty slots. For example, iconWidth 270 gives an
		// offset of 0 with four icons and 405 with one icon.
		int offset = ((this.iconWidth * 4 - this.iconWidth
				* this.icons.size()) / 2);
		for (int i = 0; i < this.icons.size(); i++) {
			// y is reset at once, while x is animated over 225 ms to offset + iconWidth * i.
			this.icons.get(i).setY(0);
			ObjectAnimator	shrink1 = ObjectAnimator.ofFloat(this.icons.get(i), "x", offset
					+ (this.iconWidth * i));
		    AnimatorSet set6 = new AnimatorSet();
		    set6.play(shrink1);
		    set6.setDuration(225);
		    set6.start();
			}
	}
	
	public void showIcons() {
		for (int i = 0; i < this.icons.size(); i++) {
			IconLayout icon = this.icons.get(i);
			icon.hideDeleteButton();
			icon.setVisibility(View.VISIBLE);
		}
	}   
	
	/**
	 * Read by the dock's touch listener: while the flag is false, a touch on the dock collapses
	 * the home screen's open folder.
	 */
	public void setCanDragIcons(boolean enabled) {
		this.canDragIcons = enabled;
	}
	
}
