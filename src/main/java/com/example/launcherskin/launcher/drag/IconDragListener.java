/*
 * Handles drags over a page view tagged with its IconFragment. When the pointer is beyond the
 * page's last icon, it moves the dragged icon to the end of that page; on drop, it either moves
 * the icon across pages or slides it into its final slot. onDrag sends location events to
 * handleDragMove, and drops to handleDragMove followed by animateToSlot. The static reordering
 * flag blocks repeated moves once one has been applied, until the drag exits, ends or drops.
 * LayoutDragListener also clears that flag when the pointer enters an icon.
 */
package com.example.launcherskin.launcher.drag;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.DragEvent;
import android.view.View;

import com.example.launcherskin.MyApplication;
import com.example.launcherskin.launcher.FolderView;
import com.example.launcherskin.launcher.Home;
import com.example.launcherskin.launcher.IconFragment;
import com.example.launcherskin.launcher.IconLayout;
import com.featuredapps.launcher.R;

public class IconDragListener implements View.OnDragListener{

	/**
	 * Set after handleDragMove moves an icon, so later location events do nothing. It is static,
	 * so every instance and LayoutDragListener share the same value.
	 */
	public static boolean reordering = false;
	/**
	 * Container top margin stored by handleDragMove and reused by animateToSlot; it stays 0 until
	 * handleDragMove has reached that assignment once.
	 */
	int topOffset;
	boolean pendingDrop = false;
	
	/**
	 * Routes drag events over a page to the reorder and drop handlers
	 */
	@Override
	public boolean onDrag(View v, DragEvent event) {
		// Closed pages refuse the drag; returning false for ACTION_DRAG_STARTED stops further
		// events of this drag from reaching the view.
		if(!((IconFragment)v.getTag()).isOpen()) return false;
		// A folder dragged over a page that forbids folders is consumed without any move.
		if (MyApplication.getInstance().homeScreen.getDraggedIcon().isFolder() && !((IconFragment)v.getTag()).allowsFolders()){
			return true;
		}
		
		switch (event.getAction()) {
		case DragEvent.ACTION_DRAG_EXITED:
			reordering = false;
			break;
		case DragEvent.ACTION_DRAG_STARTED:
			reordering = false;
			break;
		case DragEvent.ACTION_DRAG_ENDED:
			reordering = false;
			break;
		// If no reorder has happened yet, the move is applied first, so animateToSlot finds the
		// icon already placed on this page.
		case DragEvent.ACTION_DROP:
			if (!reordering){
				handleDragMove(v, event);
			}
			animateToSlot(v, event);
			reordering = false;
			break;
		case DragEvent.ACTION_DRAG_LOCATION:
			if (!reordering){
				handleDragMove(v, event);
			}
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Moves the dragged icon to the end of this page when the drag is past the page's last icon
	 */
	private boolean handleDragMove(View v, DragEvent event) {
		IconLayout draggedIcon = MyApplication.getInstance().homeScreen.getDraggedIcon();
		IconFragment page = ((IconFragment) v.getTag());
		// While a folder is open, only pages inside folders take part in the move.
		if (MyApplication.getInstance().homeScreen.folderOpen && !page.isInFolder()){
			 return true;
		}
		// If the page can't drag icons, the open folder is collapsed and the dragged icon's label
		// is shown again; handling then continues.
		if (!page.canDragIcons()) {
        	MyApplication.getInstance().homeScreen.openFolderIcon.getIconFragment().collapseFolder(false);
    		draggedIcon.findViewById(R.id.label).setVisibility(View.VISIBLE);
        }
		if (page.isInFolder() && !page.isOpen()) return false; //ignore drags on the page of a closed folder
		int pagesize = page.getColumnCount();
		int shiftStart = page.indexOfIcon(draggedIcon);
		IconFragment parentpage = draggedIcon.getIconFragment();
		// An icon dragged from an open folder over a page outside it only collapses the folder
		// through this page on this event.
		if(parentpage.isInFolder() && parentpage.isOpen() && parentpage != page && !page.isInFolder()){	
			page.collapseFolder(false);
			return true;
		}
		topOffset = Home.getConfig().getContainerMargin(false); 
		// position of the page's last icon
		float pos[] = new float[2];
		// Grid position of the last icon: row = (n-1)/cols and column = (n-1)%cols, each scaled by
		// fragment size/cols plus topOffset. Example: with 7 icons, 4 columns, an 800x800 fragment
		// and offset 20, pos[1] = 20 + 1*800/4 = 220 and pos[0] = 20 + 2*800/4 = 420. An empty
		// page gives row 0 and column -1.
		pos[1] = topOffset + (page.getApplications().size() - 1) / pagesize * page.getFragmentHeight() / pagesize;
		pos[0] = topOffset + (page.getApplications().size() - 1) % (pagesize) * page.getFragmentWidth() / pagesize;
				
		
		// Positions above the last row, or left of and within the last icon's cell, return without
		// moving; only points to its right or below its row move the icon.
		if (event.getY() < pos[1]){
			return true;
		}
		
		if (event.getX() < pos[0] + page.getFragmentWidth() / pagesize){
			if (event.getY() < pos[1] + page.getFragmentHeight() / pagesize){
				return true;
			}
		}
		// Across pages: the icon is removed from its source page, the source's icons are shifted
		// from the old index, and the icon takes this page's index and a fresh LayoutDragListener.
		if (page != parentpage){
			int parentpos = parentpage.indexOfIcon(draggedIcon);							
			parentpage.removeIcon(draggedIcon, false, true);
			parentpage.shiftIcons(parentpage.getApplications().size(), parentpos);
			draggedIcon.appInfo.page = page.getFragmentIndex();
			draggedIcon.setOnDragListener(new LayoutDragListener());
			
			shiftStart = page.getApplications().size() - 1;
			// If the destination is empty, size-1 is -1, so it is clamped to 0.
			if (shiftStart < 0){
				shiftStart = 0;
			}
			
			// Taking an icon out of a folder may leave it empty, so the open folder checks for
			// that.
			if (parentpage.isInFolder()){
				MyApplication.getInstance().homeScreen.openFolder.checkEmptyFolder();
			}
			
						
		} else {
			// Within the same page, the icon is removed here and reinserted at the end below.
			parentpage.removeIcon(draggedIcon, false, false);
		}
		int size = page.getApplications().size();
		if (page != parentpage){
			
			if (!page.allowsFolders() && !page.isInFolder()){
				int posModifier = Home.getConfig().getScreenWidth() / 4;
				// On a page without folders and not in a folder, a drop in the left quarter of
				// the screen puts the icon first.
				if (event.getX() < posModifier) size = 0;
			}
			
			// Inserting at size appends the icon; a folder icon moved across pages gets its
			// FolderView marked ready.
			page.insertIcon(draggedIcon, size, false, true);
			if (draggedIcon.isFolder()){
				((FolderView) draggedIcon.iconContainer.getChildAt(0)).isReady = true;
			}
           
		} else {
			page.insertIcon(draggedIcon, size, false, false);			
		}
		// Shifts icons between the appended slot and the icon's start index, then blocks further
		// moves until the reordering flag is cleared.
		page.shiftIcons(size, shiftStart);
		reordering = true;
		return false;
	}
	
	/**
	 * On a drop past the page's last icon, moves the dragged icon into this page or animates it to its final slot
	 */
	public boolean animateToSlot(View v, DragEvent event) {
        float newX, newY;
        IconFragment page = ((IconFragment) v.getTag());
        int pagesize = page.getColumnCount();
        
        
        IconLayout draggedIcon = MyApplication.getInstance().homeScreen.getDraggedIcon();
        
        
        float pos[] = new float[2];
        pos[0] = topOffset + (page.getApplications().size() - 1) % (pagesize) * page.getFragmentWidth() / pagesize;
        pos[1] =  topOffset + (page.getApplications().size() - 1) / pagesize * page.getFragmentHeight() / pagesize;
        
        
        // Same test as handleDragMove for being beyond the last icon; drops inside the grid return
        // early here.
        if (event.getY() < pos[1]){
        	return true;
        }
        
        if (event.getX() < pos[0] + page.getFragmentWidth() / pagesize){
        	if (event.getY() < pos[1] + page.getFragmentHeight() / pagesize){
        		return true;
        	}
        }
        
        
        // The target slot is the last grid cell, where handleDragMove appends the icon.
        newX = topOffset + (page.getApplications().size() - 1) % (pagesize) * page.getFragmentWidth() / pagesize;
        newY = topOffset + (page.getApplications().size() - 1) / pagesize * page.getFragmentHeight() / pagesize;
        
        if (page.isDock()){
        	int posModifier = Home.getConfig().getScreenWidth() / 4;
        	// Dock icons are centred in quarter-screen slots: newX = (4q - n*q)/2 + index*q.
        	// Example: a 1080-wide screen gives q = 270; with 3 icons and the dragged one at index
        	// 2, newX = (1080-810)/2 + 540 = 675.
        	newX = ((posModifier * 4) - (page.getApplications().size() * posModifier)) / 2
        			+ (page.getApplications().indexOf(MyApplication.getInstance().homeScreen.getDraggedIcon())) * posModifier;
        	newY = 0;
        	IconFragment parentpage = draggedIcon.getIconFragment();
        	int size = page.getApplications().size();
        	// An icon still owned by another page is moved here without animation, and the method
        	// returns. In the dock, a drop in the screen's left quarter puts it first; otherwise
        	// it is appended.
        	if (page != parentpage) {
        		
                int parentpos = parentpage.indexOfIcon(draggedIcon);
                int shiftStart = page.indexOfIcon(draggedIcon);    
                
                parentpage.removeIcon(draggedIcon, false, true);
                
                parentpage.shiftIcons(parentpage.getApplications().size(), parentpos);
                    
                draggedIcon.setOnDragListener(new LayoutDragListener());
                
                if (event.getX() < posModifier ) size = 0;
                
            	page.insertIcon(draggedIcon, size, false, true);  
                page.shiftIcons(size, shiftStart);
                
                return true;
            } 
        } else {
        	IconFragment parentpage = draggedIcon.getIconFragment();
        	int size = page.getApplications().size();
        	if (page != parentpage) {
                int parentpos = parentpage.indexOfIcon(draggedIcon);
                int shiftStart = page.indexOfIcon(draggedIcon);    
                
                parentpage.removeIcon(draggedIcon, false, true);
                
                parentpage.shiftIcons(parentpage.getApplications().size(), parentpos);
                    
                draggedIcon.setOnDragListener(new LayoutDragListener());
                
                // shiftStart is -1 when the icon isn't on this page, so it is clamped to 0 before
                // the icon is appended.
                if (shiftStart < 0) shiftStart = 0;
                
            	page.insertIcon(draggedIcon, size, false, true)    ;  
                page.shiftIcons(size, shiftStart);
                
                return true;
            }
        }
        
        // The icon jumps to the drop point, then slides to its slot over 175 ms; its icon
        // animation starts at once.
        draggedIcon.setX(event.getX());
        draggedIcon.setY(event.getY());
        ObjectAnimator x = ObjectAnimator.ofFloat(draggedIcon , "x", newX);
        ObjectAnimator y = ObjectAnimator.ofFloat(draggedIcon, "y", newY);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(x, y);
        set.setDuration(175);
        set.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				
			}
		});
        set.start();
        draggedIcon.startIconAnimation();
        return true;
    }
	
	

}
