package com.example.launcherskin.launcher.drag;

import android.os.Handler;
import android.view.DragEvent;
import android.view.View;

import com.example.launcherskin.MyApplication;
import com.example.launcherskin.launcher.PageFragment;

public class ScrollDragListener implements View.OnDragListener{

	private PageFragment page;
	/**
	 * One handler per listener, so exit can cancel any pending page turn.
	 */
	final Handler handler = new Handler();
	public void setPage(PageFragment page){
		this.page = page;
	}
	
	
	@Override
	public boolean onDrag(View v, DragEvent event) {
		final Runnable r = new Runnable()
		{
		    public void run() 
		    {
		    	// With no folder open and not in folder mode the home screen turns the page;
		    	// otherwise the open folder does, if there is one.
		    	if (!MyApplication.getInstance().homeScreen.folderOpen && !page.folderMode){
		    		MyApplication.getInstance().homeScreen.goToPage(-1);
		    	}
		    	else if (MyApplication.getInstance().homeScreen.openFolder != null){
		    		MyApplication.getInstance().homeScreen.openFolder.scrollPage(-1);
		    	}
		    	
		    }
		};
		
		final Runnable r1 = new Runnable()
		{
		    public void run()
		    {
		    	if (!MyApplication.getInstance().homeScreen.folderOpen && !page.folderMode){
		    		MyApplication.getInstance().homeScreen.goToPage(1);
		    	} else if (MyApplication.getInstance().homeScreen.openFolder != null){
		    		MyApplication.getInstance().homeScreen.openFolder.scrollPage(1);
		    	}
		    }
		};
		
		    // Hovering over an edge zone for 600 ms turns one page: left for the left zone, right
		    // for any other.
		    switch (event.getAction()) {
			case DragEvent.ACTION_DRAG_ENTERED:
				if (v.equals(page.leftDropZone)){
					handler.postDelayed(r, 600);
				}		
				else {
					handler.postDelayed(r1, 600);
				}
				break;
			case DragEvent.ACTION_DRAG_EXITED:
			case DragEvent.ACTION_DROP:
			case DragEvent.ACTION_DRAG_ENDED:
				// Leaving the zone, or the drag ending, cancels every pending turn on this handler.
				handler.removeCallbacksAndMessages(null);
				
				break;

			default:
				break;
			}
		
		return true;
	}

}
