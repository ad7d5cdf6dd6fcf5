/*
 * Builds the content of a folder icon: a square of three by three cells plus padding, shrunk to
 * icon size by a scale from the top-left corner, that holds a pager of PageFragment pages and a
 * dot indicator. The constructor sizes and scales the view and marks a folder as open. The pager
 * is built once, on first attachment to a window, from the fragment manager stored by
 * setFragmentManager, so that call must come first. Edit mode and label visibility are pushed to
 * every page's fragment through the adapter, and checkEmptyFolder removes the folder's icon once
 * its first page is empty.
 */
package com.example.launcherskin.launcher;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.app.FragmentManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.example.launcherskin.MyApplication;
import com.example.launcherskin.common.AnimationManager;
import com.example.launcherskin.common.FragmentTabAdapter;
import com.example.launcherskin.layout.AppItem;
import com.example.launcherskin.layout.Page;
import com.featuredapps.launcher.R;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.CustomViewPager;

import java.util.ArrayList;
import java.util.List;

public class FolderView extends RelativeLayout {
    /**
     * Static, so all folders share it; each new folder resets it to null.
     */
    public static PageFragment selectedApp;
    /**
     * Set true by every constructor; nothing in this class sets it back to false.
     */
    public static boolean folderOpen;
    /**
     * Shared counter that hands each pager a distinct view id, starting at 101 and increasing once
     * per setupPager call.
     */
    static int nextViewId = 101;
    public CustomViewPager pager;
    public CirclePageIndicator pageIndicator;
    public FragmentTabAdapter pagerAdapter;
    public FragmentManager fragmentManager;
    public boolean attached = false;
    public boolean isReady = false;
    private ArrayList<Page> pages = new ArrayList<Page>();
/**
 * Written by checkEmptyFolder from the icon count of the first page.
 */
public boolean isEmptyFolder = false;
    
    public FolderView(Context context, int cellWidth, int cellHeight, int iconWidth, int iconHeight) {
        super(context);
        int padding = (int) getResources().getDimension(R.dimen.launcher_container_margin);
        // The size comes from the configured cell size, not from the cellWidth and cellHeight
        // arguments; cells of 100 by 120 with padding 10 give 320 by 380.
        setLayoutParams(new LinearLayout.LayoutParams(Home.getConfig().getCellWidth() * 3 + 2 * padding,
                Home.getConfig().getCellHeight() * 3 + 2 * padding));

        // With the pivot at the top-left, the scale below shrinks the folder toward that corner
        // instead of toward its centre.
        setPivotX(0);
        setPivotY(0);

        // Scales the full folder down to icon size; a 320-wide layout with an 80-pixel icon gives
        // an X scale of 0.25.
        setScaleX((float) iconWidth / getLayoutParams().width);
        setScaleY((float)  iconHeight / getLayoutParams().height);

        // mutate gives this folder its own drawable state, so the corner radius changes below do
        // not reach other views that use the same resource.
        setBackgroundDrawable(context.getResources().getDrawable(R.drawable.folder).mutate());

        selectedApp = null;
        folderOpen = true;
    }

    public FolderView(Context context, int cellWidth, int cellHeight, int iconWidth, int iconHeight,
            ArrayList<Page> pages) {
        this(context, cellWidth, cellHeight, iconWidth, iconHeight);
        // A null list keeps the empty list from the field initializer.
        if (pages != null) { this.pages = pages; }
    }

    public void setupPager() {
        pager = new CustomViewPager(getContext());
        RelativeLayout.LayoutParams pagerLayoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        int padding = (int) getResources().getDimension(R.dimen.launcher_container_margin);
        // The pager keeps a tenth of the padding above it and the rest below it, next to the
        // bottom-aligned indicator; padding 10 gives a top margin of 1 and a bottom margin of 9.
        pagerLayoutParams.topMargin = (int) (padding * 0.1);
        pagerLayoutParams.bottomMargin = padding - pagerLayoutParams.topMargin;
        pagerLayoutParams.leftMargin = 0;
        pagerLayoutParams.rightMargin = 0;
        pager.setLayoutParams(pagerLayoutParams);
        pager.setId(nextViewId++);
        pager.pagingEnabled = false;
        pagerAdapter = new FragmentTabAdapter(fragmentManager, pager, pageIndicator, true);
        pagerAdapter.pageLimit = 1;

        pageIndicator = new CirclePageIndicator(getContext());
        LayoutParams pageIndicatorLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        pageIndicatorLayoutParams.addRule(ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        pageIndicator.setLayoutParams(pageIndicatorLayoutParams);
        // The rule goes into the params object the pager already holds, so it still applies at
        // layout.
        pagerLayoutParams.addRule(ALIGN_PARENT_TOP, RelativeLayout.TRUE);

      this.addView(pager);
        this.addView(pageIndicator);
     
        // Each stored page gets a fragment from the adapter, created on demand, and its apps are
        // queued through addPendingApp instead of being added as views here.
        for (int i = 0; i < pages.size(); i++) {
            Page page = pages.get(i);
            PageFragment fragment = pagerAdapter.getOrCreateItem(i);
            for (int j = 0; j < page.apps.size(); j++) {
                AppItem item = page.apps.get(j);
                fragment.addPendingApp(item);
				
            }
        }

      pager.setCurrentItem(0);
      pager.invalidate();
      // The adapter is attached only after every page fragment exists.
      pager.setAdapter(pagerAdapter);
        pageIndicator.setViewPager(pager);
        // A limit this high keeps all folder pages alive instead of recreating them while paging.
        pager.setOffscreenPageLimit(100);
        setLargeCorners();
    }

    /**
     * Moves by diff pages only if the target stays within 0 to count minus 1, where count comes
     * from the application-wide adapter; on page 0 a diff of -1 is ignored.
     */
    public void scrollPage(int diff) {
        final MyApplication application = MyApplication.getInstance();
        if (pager.getCurrentItem() + diff >= 0
                && pager.getCurrentItem() + diff < application.pagerAdapter.getCount()) {
            pager.setCurrentItem(pager.getCurrentItem() + diff, true);
        }
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /**
     * The icon argument is unused; every fragment refreshes its drag state after the global edit
     * flag is turned on.
     */
    public void enterEditMode(IconLayout icon) {
    	MyApplication.getInstance().editMode = true;
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            PageFragment fragment = pagerAdapter.pages.get(i);
            fragment.refreshIconDragState();
        }
    }

    public void setLabelsVisible(Boolean enabled) {
        ArrayList<PageFragment> fragments = pagerAdapter.getItems();
        for (int i = 0; i < fragments.size(); i++) {
            List<IconLayout> icons = fragments.get(i).getApplications();
            for (int j = 0; j < icons.size(); j++) {
                IconLayout icon = icons.get(j);
                icon.setLabelVisible(enabled);
            }
        }
    }

    public void setSmallCorners() {
        GradientDrawable drawable = (GradientDrawable) this.getBackground();
        // The radius is a fraction of the unscaled layout width: with integer division, 320 / 7
        // gives 45, while setLargeCorners gives 320 * 0.22 = 70.4. Both methods need the
        // background to be a GradientDrawable.
        drawable.setCornerRadius(getLayoutParams().width / 7);
    }

    public void setLargeCorners() {
        GradientDrawable drawable = (GradientDrawable) this.getBackground();
        drawable.setCornerRadius(getLayoutParams().width * 0.22f);
    }

    /**
     * Clears the global flag, hides delete buttons on every page, and then stops all running icon
     * animations.
     */
    public void leaveEditMode() {
    	MyApplication.getInstance().editMode = false;
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            PageFragment fragment = pagerAdapter.pages.get(i);
            fragment.hideDeleteButtons();
        }

        AnimationManager.getInstance().stopAll();
    }
    /**
     * Only the first page decides emptiness. The folder's IconLayout is found three parents above
     * the home screen's openFolder.
     */
    public void checkEmptyFolder() {
    	// Nothing happens unless the home screen currently has a folder open.
    	if (MyApplication.getInstance().homeScreen.openFolder != null) {
			List<IconLayout> icons = pagerAdapter.pages.get(0).getApplications();
			// A null icon list leaves the folder counted as not empty.
			if (icons != null && icons.size() == 0) {
				this.isEmptyFolder = true;
			}
			else {
				this.isEmptyFolder = false;
			}

		if(isEmptyFolder){
		// The folder's IconLayout is handed to its page for animated removal.
		IconLayout openFolderIcon = (IconLayout) MyApplication.getInstance().homeScreen.openFolder.getParent().getParent().getParent();
				openFolderIcon.removeIcon();
		}
    }

}

    /**
     * The attached flag keeps a detach and reattach from building a second pager and indicator.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!attached) {
            setupPager();
            attached = true;
        }
    }
}
