/*
 * Handles drags over a single icon. It hides the dragged icon while it moves, and reorders icons
 * on the same or another page as the pointer crosses a target icon. Near the target's centre it
 * marks the target as a folder drop target; on drop it adds the icon to that folder or creates a
 * folder from the two icons. moveLocked stops repeated reorders until the pointer re-enters or
 * exits, and dropAllowed, set in onDragLocation, decides what onDrop does. When the drag ends, a
 * page with more than 16 icons has its overflow pushed onto later pages.
 */
package com.example.launcherskin.launcher.drag;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.launcherskin.MyApplication;
import com.example.launcherskin.launcher.FolderView;
import com.example.launcherskin.launcher.Home;
import com.example.launcherskin.launcher.IconFragment;
import com.example.launcherskin.launcher.IconLayout;
import com.example.launcherskin.launcher.PageFragment;
import com.example.launcherskin.layout.AppItem;
import com.featuredapps.launcher.R;

import java.util.ArrayList;

public class LayoutDragListener implements View.OnDragListener{
	/**
	 * Set after a reorder, so further location events over this icon do nothing until the drag
	 * re-enters or exits.
	 */
	private boolean moveLocked = false;
	/**
	 * True while the pointer is in this icon's centre zone and a folder may be formed or filled;
	 * onDrop reads it.
	 */
	private boolean dropAllowed = false;
	

	private void onDragEntered(View v, DragEvent event) {
		moveLocked = false;
		// Clearing the shared reordering flag lets IconDragListener move icons again once the
		// pointer is back over the page.
		IconDragListener.reordering = false;
		
	}
	
	private void onDragEnded(View v, DragEvent event) {
			IconLayout draggedIcon = MyApplication.getInstance().homeScreen.getDraggedIcon();

			// Shows the dragged icon again. Unless it sits on a closed folder's page, its
			// animation restarts and its delete button is placed.
			draggedIcon.getInnerWrapper().setVisibility(View.VISIBLE);
			if (draggedIcon.getIconFragment() != null) if (!draggedIcon.getIconFragment().isInFolder() || draggedIcon.getIconFragment().isOpen()){
				draggedIcon.startIconAnimation();
				draggedIcon.positionDeleteButton();
			}
			v.setBackgroundDrawable(null);
			
			
			//Pushes icons beyond the 16th of a page onto the following pages
			final IconFragment fragment = draggedIcon.getIconFragment();
			// Runs 100 ms later on this thread's Handler. Each pass moves icon 16 of the current
			// page to index 0 of the next page, then continues with that next page, stopping at
			// the first page holding 16 or fewer. Example: a page of 17 followed by a page of 16
			// moves one icon on, which leaves the second page at 17, so its icon 16 moves to the
			// page after.
			if (fragment != null && fragment.getApplications().size() > 16){
				new Handler().postDelayed(new Runnable() {
					
					MyApplication app = MyApplication.getInstance();
					// Read when the Runnable is built, so counting starts from the dragged icon's
					// page at drag end.
					int pageIndex = fragment.getFragmentIndex();
					PageFragment current = (PageFragment) fragment;
					@Override
					public void run() {
						
						//Moves the overflowing icon to the start of the next page until no page holds more than 16
						while (current.icons.size() > 16){
							IconLayout forwardLayout = current.icons.get(16);
							// The moved icon loses its drag listener before leaving the page.
							forwardLayout.setOnDragListener(null);
							current.removeIcon(forwardLayout, true, true);
							PageFragment parsedFragment;
							pageIndex++;
							// If the last page overflows, a new page is made after it, sized as an
							// installed app's new page is.
							parsedFragment = app.pagerAdapter.getOrCreateItem(pageIndex);
							parsedFragment.computeLayoutMetrics();
							parsedFragment.insertIcon(forwardLayout, 0, true, true);
							parsedFragment.refreshIconDragState();
							current = parsedFragment;
						}
						
					}
				}, 100);
			}
	}

	private void onDragStarted(View v, DragEvent event) {
		IconLayout draggedIcon = MyApplication.getInstance().homeScreen.getDraggedIcon();
			IconLayout target = (IconLayout) v;
			// Of the icons receiving DRAG_STARTED, only the dragged icon hides its inner wrapper,
			// leaving its slot visibly empty while it moves.
			if (target == draggedIcon){
				draggedIcon.getInnerWrapper().clearAnimation();
				draggedIcon.getInnerWrapper().setVisibility(View.INVISIBLE);
			}
			
	}
	

	private void onDragLocation(View v, DragEvent event) {		
		IconLayout draggedIcon = MyApplication.getInstance().homeScreen.getDraggedIcon();
		IconLayout target = (IconLayout) v;
		// If the target's page can't drag icons, the open folder collapses and the label reappears
		// before any other check.
		if (!target.getIconFragment().canDragIcons()) {
        	MyApplication.getInstance().homeScreen.openFolderIcon.getIconFragment().collapseFolder(false);
    		draggedIcon.findViewById(R.id.label).setVisibility(View.VISIBLE);
        }
		if (moveLocked){
			return;
		}
		if ((IconLayout) v == draggedIcon || draggedIcon == null) {
			return;
		} 
		
		IconFragment page = target.getIconFragment();
		if (draggedIcon.isFolder()){
			if (!page.allowsFolders()){
				return;
			}
		}
		if (draggedIcon.getIconFragment().isInFolder() && draggedIcon.getIconFragment().isOpen() && draggedIcon.getIconFragment() != target.getIconFragment()){
			// Dragging out of an open folder over another page only closes the folder once the
			// pointer drops below the label area.
			if (event.getY() > draggedIcon.cellHeight - draggedIcon.findViewById(R.id.label).getMeasuredHeight()){
				target.getIconFragment().collapseFolder(false);
				draggedIcon.findViewById(R.id.label).setVisibility(View.VISIBLE);
			}
			return;
		}
		// Reorders only when the target page has room, or when the dragged icon's own page has
		// none.
		if (page.hasRoom() || !draggedIcon.getIconFragment().hasRoom()){
			int targetIndex = page.indexOfIcon(target);
			int draggedIndex = page.indexOfIcon(draggedIcon);
			int sourceIndex = draggedIcon.getIconFragment().indexOfIcon(draggedIcon);
			if (targetIndex != -1){
				// -1 means the dragged icon isn't on this page; 20 makes the comparisons below
				// treat it as coming after the target.
				if (draggedIndex == -1) draggedIndex = 20;
				// Clamped so that sourceIndex - 1 below is never negative.
				if (sourceIndex < 1) sourceIndex = 1;
				
				int pagesize = page.getColumnCount();
				// away from the target's left and right edges the target is offered as a drop target
				if (moveLocked || (event.getX() > draggedIcon.cellWidth / pagesize && event.getX() < v.getWidth() - draggedIcon.cellWidth / pagesize)){
					moveLocked = false;
					if (!page.isInFolder() && !draggedIcon.isFolder()){
						if (target.isFolder()){
							FolderView folder = (FolderView) ((ViewGroup) target.findViewById(R.id.icon_container)).getChildAt(0);
							IconFragment folderpage = folder.pagerAdapter.pages.get(folder.pagerAdapter.pages.size() - 1);
							// A folder whose last page holds 9 or more icons is not offered as a
							// drop target.
							if (folderpage.getApplications().size() >= 9){
								dropAllowed = false;
								return;
							}
						}
						dropAllowed = true;
						// A faint highlight (alpha 20 of 255) marks the drop target; onDragExited
						// and onDrop clear it.
						Drawable background = page.getResources().getDrawable(R.drawable.shape_droptarget);
						background.setAlpha(20);
						v.setBackgroundDrawable(background);
					}
					return;
				}
				// Off the centre the drop no longer makes a folder.
				dropAllowed = false;
				
				// the dragged icon already follows the target
				if (event.getX() >= v.getWidth() - (page.getFragmentWidth() / pagesize - Home.getConfig().getIconPadding()) * 2 && targetIndex + 1 == draggedIndex){
					return;
				}
				
				// On the left edge, coming from before the target inserts one slot earlier; on the
				// right edge, coming from after inserts one slot later.
				if (event.getX() <= draggedIcon.cellWidth / pagesize && draggedIndex < targetIndex){
					targetIndex = targetIndex - 1;
					if (targetIndex < 0) targetIndex = 0;
				}
				if (draggedIndex > targetIndex && event.getX() >= v.getWidth() - draggedIcon.cellWidth / pagesize){
					targetIndex = targetIndex + 1;
				}
				IconFragment parentpage = draggedIcon.getIconFragment();
				// Across pages: the icon is removed from its source, the source's icons are
				// shifted from the old index, and it gets this page's index and a new listener.
				// draggedIndex becomes this page's size.
				if (page != parentpage){
					parentpage.removeIcon(draggedIcon, false, true);
					parentpage.shiftIcons(parentpage.getApplications().size(), sourceIndex -1);
					draggedIcon.appInfo.page = page.getFragmentIndex();
					draggedIndex = page.getApplications().size();
					draggedIcon.setOnDragListener(new LayoutDragListener());
					if (parentpage.isInFolder()){
						MyApplication.getInstance().homeScreen.openFolder.checkEmptyFolder();
					}
				} else {
					parentpage.removeIcon(draggedIcon, false, false);
				}
				
				// Clamped so insertIcon never gets an index past the end of the page.
				if (targetIndex >= page.getApplications().size()){
					targetIndex = page.getApplications().size() - 1;
				}
				if (page != parentpage){
					page.insertIcon(draggedIcon, targetIndex, false, true);  
					if (draggedIcon.isFolder()){
						((FolderView) draggedIcon.iconContainer.getChildAt(0)).isReady = true;
					}
		           
				} else {
					page.insertIcon(draggedIcon, targetIndex, false, false);			
				}
				
				
				// Shifts icons between the new and old positions, then locks moves until the
				// pointer re-enters or exits.
				page.shiftIcons(targetIndex, draggedIndex);	
				moveLocked = true;
			}
		}
	}
	
	private void onDragExited(View v, DragEvent event) {
		v.setBackgroundDrawable(null);
		dropAllowed = false;
		moveLocked = false;
	}
	
	private Boolean onDrop(View v, DragEvent event) {
		v.setBackgroundDrawable(null);
		
		IconLayout draggedIcon = MyApplication.getInstance().homeScreen.getDraggedIcon();
		// Dropping an icon on itself returns before the animation restart at the end.
		if ((IconLayout) v == draggedIcon) return true;
		
		IconLayout target = (IconLayout) v;
		// With dropAllowed set, a folder target takes the icon into its last page; any other
		// target on a page that allows folders forms a new folder with the dragged icon.
		if (dropAllowed){
			if (target.appInfo.type == AppItem.TYPE_FOLDER){
				//we're adding the icon to a folder.
				if (draggedIcon.appInfo.type == AppItem.TYPE_FOLDER){
					//a folder can't be dropped into another folder
					return true;
				}
				// page_size_old and drag_icon_pos feed shiftIcons on the target's page after the
				// icon leaves its source. drag_icon_pos is clamped to that page's last index.
				int page_size_old = target.getIconFragment().getApplications().size() - 1;
				int drag_icon_pos = draggedIcon.getIconFragment().indexOfIcon(draggedIcon);
				
				if (draggedIcon.getIconFragment().isInFolder()) draggedIcon.getIconFragment().removeIcon(draggedIcon, true, true);
				else draggedIcon.getIconFragment().removeIcon(draggedIcon, false, true);
				if (drag_icon_pos > target.getIconFragment().getApplications().size() - 1){
					drag_icon_pos = target.getIconFragment().getApplications().size() - 1;
					
				}
				
				
				FolderView folder = (FolderView) ((ViewGroup) target.findViewById(R.id.icon_container)).getChildAt(0);
				IconFragment folderpage = folder.pagerAdapter.pages.get(folder.pagerAdapter.pages.size() - 1);
				// With nine or more icons on the folder's last page, the method returns after the
				// removal above.
				if (folderpage.getApplications().size() < 9) {
					folderpage.insertIcon(draggedIcon, -1, true, true);
				}else {
					return true;
				}	
	            ((TextView) draggedIcon.findViewById(R.id.label)).setVisibility(View.INVISIBLE);
	            // Inside the folder, the icon's label is hidden and its animation and delete
	            // button are removed.
	            draggedIcon.clearAnimation();
				draggedIcon.hideDeleteButton();
				target.getIconFragment().shiftIcons(page_size_old, drag_icon_pos);
	        
	            
	            
				if (target.isFolder()){
					if (MyApplication.getInstance().homeScreen.openFolder != null ) MyApplication.getInstance().homeScreen.openFolder.checkEmptyFolder();
				}
			} else {
				
				if (target.getIconFragment().allowsFolders()){
					ArrayList<IconLayout> appsWithClashingIntents = new ArrayList<IconLayout>();
					appsWithClashingIntents.add(target);
					appsWithClashingIntents.add(draggedIcon);
					// Both icons lose their drag listeners before createFolder takes them.
					target.setOnDragListener(null);
					draggedIcon.setOnDragListener(null);
					target.getIconFragment().createFolder(appsWithClashingIntents);
				}
				
				
			}
		} else {
			// Without dropAllowed, the lock is cleared and the dragged icon's animation restarts.
			moveLocked = false;
			draggedIcon.startIconAnimation();
		}
		
		
		return true;
	}

	@Override
	public boolean onDrag(View v, DragEvent event) {
		// While the app is busy, every event is consumed without action.
		if (MyApplication.getInstance().busy){
			return true;
		}
		IconFragment page = ((IconLayout) v).getIconFragment();
		// Icons on a closed page refuse the drag.
		if (!page.isOpen()){
			return false;
		}
		switch (event.getAction()) {
		case DragEvent.ACTION_DRAG_STARTED:
			onDragStarted(v, event);
			break;

		case DragEvent.ACTION_DRAG_ENTERED:
			onDragEntered(v, event);
			break;

		case DragEvent.ACTION_DROP:
			onDrop(v, event);
			break;

		case DragEvent.ACTION_DRAG_LOCATION:
			onDragLocation(v, event);
			break;

		case DragEvent.ACTION_DRAG_ENDED:
			onDragEnded(v, event);
			break;

		case DragEvent.ACTION_DRAG_EXITED:
			onDragExited(v, event);
			break;
		default:
			break;
		}
		return true;
	}

}
