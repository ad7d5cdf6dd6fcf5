package com.example.launcherskin.launcher.drag;

import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.View;

import com.example.launcherskin.MyApplication;
import com.example.launcherskin.launcher.IconFragment;
import com.example.launcherskin.launcher.IconLayout;

public final class IconTouchListener implements View.OnTouchListener {
	/**
	 * A press must be held 200 ms before moves count as a drag; ticks do nothing.
	 */
	private CountDownTimer holdTimer = new CountDownTimer(200, 10) {
		@Override
		public void onFinish() {
			dragStarted = true;
		}

		@Override
		public void onTick(long millisUntilFinished) {

		}
	};
	boolean dragStarted;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return handleTouch(v, event);
	}

	public boolean handleTouch(View view, MotionEvent event) {
		final IconLayout iconLayout = (IconLayout) view;
		final IconFragment page = iconLayout.getIconFragment();
		
		// While a folder is open, a touch on an icon that cannot be dragged only closes the folder
		// and consumes the event.
		if (!page.canDragIcons() && MyApplication.getInstance().homeScreen.folderOpen) {
			MyApplication.getInstance().homeScreen.openFolderIcon.getIconFragment().collapseFolder(false);
			return true;
		}
		if (!iconLayout.isFolder() || !MyApplication.getInstance().homeScreen.folderOpen) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				dragStarted = false;
				// Reset on every down so a previous hold cannot start a drag early.
				holdTimer.start();
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				if(dragStarted) {
					// Once the hold has elapsed each move calls startIconDrag, and returning false lets
					// the event pass on.
					page.startIconDrag(iconLayout);
					return false;
				}
				return true;
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				// Cancelling on up stops a short tap from later flagging a drag.
				holdTimer.cancel();
			}
		} else {
			page.collapseFolder(false);
			return true;
		}
		return false;
	}
}
