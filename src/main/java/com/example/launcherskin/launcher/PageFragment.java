/*
 * A grid page of app icons for the launcher, used either as a home screen page or, when folderMode
 * is set, as one page inside a folder. Apps are queued with addPendingApp and turned into icon
 * views by serial background tasks the first time the page lays out. The order of the icons list
 * sets each icon's positionInPage, and from it the row and column. insertIcon and removeIcon
 * change that list; layoutIcons snaps icons back into place, while shiftIcons animates them one
 * after another. Opening and closing a folder zooms iconLayer and records the open folder both
 * here and on the shared homeScreen object, so createDropZones needs folderMode set before the
 * view is created.
 */
package com.example.launcherskin.launcher;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.DragShadowBuilder;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.example.launcherskin.MyApplication;
import com.example.launcherskin.layout.AppItem;
import com.example.launcherskin.layout.Page;
import com.example.launcherskin.launcher.drag.IconClickListener;
import com.example.launcherskin.launcher.drag.IconDragListener;
import com.example.launcherskin.launcher.drag.IconLongClickListener;
import com.example.launcherskin.launcher.drag.IconTouchListener;
import com.example.launcherskin.launcher.drag.LayoutDragListener;
import com.example.launcherskin.launcher.drag.ScrollDragListener;
import com.featuredapps.launcher.R;
import com.viewpagerindicator.CustomViewPager;

import java.util.ArrayList;
import java.util.List;

public final class PageFragment extends Fragment implements IconFragment {

    /**
     * Set by onCreateContextMenu and used by onContextItemSelected; being static, one value is
     * shared by every page, so the menu opened last decides which package is uninstalled.
     */
    private static String uninstallPackage = null;
    public static int iconCounter = 0;
    /**
     * Used for the title text, for the page number written into each AppItem, and compared with
     * the pager's current item to decide whether to load at once.
     */
    public int pageIndex;

    /**
     * Pixel size of the grid area, set by computeLayoutMetrics and read by shiftIconBackward and
     * the folder zoom.
     */
    public int fragmentWidth, fragmentHeight;
    /**
     * Icons in display order; a list index is meant to match appInfo.positionInPage, which
     * layoutIcons and shiftIcons restore after an insert or removal.
     */
    public ArrayList<IconLayout> icons = new ArrayList<IconLayout>();

    /**
     * The container given to onCreateView; its pagingEnabled flag is what isOpen checks for a
     * folder page.
     */
    public CustomViewPager viewPager;
    /**
     * rootLayout is the returned view and holds iconLayer; iconLayer holds the drop zones and
     * icons and is the view that expandFolder moves and scales.
     */
    public RelativeLayout rootLayout, iconLayer;
    private MyApplication app;
    /**
     * 3 in folder mode and 4 otherwise; positionInPage is split into row and column by this value.
     */
    private int columnCount;
    private boolean animateIcons;
    public View leftDropZone, rightDropZone;
    public LayoutInflater inflater;
    private boolean dropEnabled = true;
    /**
     * Guard shared by expandFolder and collapseFolder: each clears it when it starts and sets it
     * again when its animation ends or is cancelled.
     */
    private boolean folderAnimationDone;
    /**
     * Set once loadPendingApps has queued its tasks, so ensureLoaded does not load the same apps
     * twice.
     */
    public boolean contentLoaded;
    public boolean resumed;
    public boolean stateRestored;
    /**
     * Apps waiting for the view to exist; each one becomes one IconLoadTask in loadPendingApps.
     */
    public ArrayList<AppItem> pendingApps = new ArrayList<AppItem>();
    public boolean needsRefresh;

    /**
     * True for a page inside a folder; it picks the 3-column grid and the narrower width, sets the
     * drop zone width and turns off nested folders through allowsFolders.
     */
    public boolean folderMode = false;

    /**
     * Folder title views, moved into Home.bigFolderContainer when a folder opens; titleEdit takes
     * the place of titleView in edit mode.
     */
    public TextView titleView;
    public TitleEditText titleEdit;

    /**
     * Set in onAttach, which runs before onCreateView, where createDropZones and the load tasks
     * need it.
     */
    Context appContext;

    public PageFragment() {
        // No folder animation is running yet, so the first expand or collapse is allowed to start.
        folderAnimationDone = true;
    }

    public static PageFragment newInstance() {
        return new PageFragment();
    }

    /**
     * Slides one icon to its cell over 125 ms and schedules the next icon in the list to do the
     * same, so a run of icons ripples forward; count is the exclusive end index of the ripple.
     */
    private void shiftIconForward(final View icon, final int row, final int column,
            final int count, final int index) {
        final IconLayout ic = (IconLayout) icon;
        // Target position is column times cell width plus the container margin, e.g. cell 200,
        // column 2, margin 20 gives x = 420.
        final int p = Home.getConfig().getContainerMargin(false);
        int x = (ic.cellWidth) * column + p;
        int y = (ic.cellHeight) * row + p;
        ObjectAnimator transX = ObjectAnimator.ofFloat(icon, "x", x);
        ObjectAnimator transY = ObjectAnimator.ofFloat(icon, "y", y);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(transX, transY);
        set.setDuration(125);
        Handler handler = new Handler();
        // The next icon is renumbered to its list index before it moves, so its row and column
        // follow from the new position, e.g. index 5 with 4 columns gives row 1, column 1.
        Runnable r = new Runnable() {
            public void run() {
                IconLayout j = icons.get(index + 1);
                j.appInfo.positionInPage = index + 1;
                j.rowIndex = j.appInfo.positionInPage / columnCount;
                j.columnIndex = j.appInfo.positionInPage % columnCount;
                shiftIconForward(j, j.rowIndex, j.columnIndex, count, index + 1);
            }

        };
        // icons in the same row follow each other faster than a row change
        if (index + 1 < icons.size()) {
            // The chain continues only while index < count - 1, so the last icon animated is count
            // - 1; at 10 ms per step a row's icons start almost together, each row change waits 70
            // ms.
            if (index < (count) - 1 && icons.get(index + 1).rowIndex == icons.get(index).rowIndex) {
                handler.postDelayed(r, 10);
            } else if (index < (count) - 1) {
                handler.postDelayed(r, 70);
            }
        }

        // Started after scheduling the next step, so neighbouring icons overlap in motion since
        // their steps are much shorter than the 125 ms slide.
        set.start();
    }

    /**
     * Unlike shiftIconForward, index comes before count here; this walks down the list, and count
     * is the lower limit, which is never reached.
     */
    private void shiftIconBackward(final View icon, final int row, final int column,
            final int index, final int count) {
        final IconLayout ic = (IconLayout) icon;
        final int p = Home.getConfig().getContainerMargin(false);
        int x = (ic.cellWidth) * column + p;
        int y = (ic.cellHeight) * row + p;
        // Rows past the fourth are placed just right of the grid at x = fragmentWidth + 30, one
        // row higher, e.g. row 4, height 800, 4 columns gives y = 600 + margin.
        if (row > 3) {
            x = fragmentWidth + 30;

            y = (row - 1) * fragmentHeight / columnCount + p;
        }
        ObjectAnimator transX = ObjectAnimator.ofFloat(icon, "x", x);
        ObjectAnimator transY = ObjectAnimator.ofFloat(icon, "y", y);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(transX, transY);
        set.setDuration(125);
        Handler handler = new Handler();
        Runnable r = new Runnable() {
            public void run() {
                IconLayout j = icons.get(index - 1);
                j.appInfo.positionInPage = index - 1;
                j.rowIndex = j.appInfo.positionInPage / columnCount;
                j.columnIndex = j.appInfo.positionInPage % columnCount;
                shiftIconBackward(j, j.rowIndex, j.columnIndex, index - 1, count);
            }

        };

        // Steps down only while index - 1 > count, so icons from the start index down to count + 1
        // move and the icon at count stays put.
        if (index - 1 > (count)
                && icons.get(index - 1).rowIndex == icons.get(index).rowIndex) {
            handler.postDelayed(r, 10);
        } else if (index - 1 > (count)) {
            handler.postDelayed(r, 70);
        }

        set.start();
    }

    @Override
    public boolean isInFolder() {
        return folderMode;
    }

    @Override
    public boolean hasRoom() {
        return true;
    }

    @Override
    public boolean allowsFolders() {
        return !folderMode;
    }

    /**
     * True whenever the page is not in a folder, so page icons always take drags; in
     * folder mode it follows the pager flag.
     */
    @Override
    public boolean isOpen() {
        return !isInFolder() || viewPager.pagingEnabled;
    }

    @Override
    public boolean canDragIcons() {
        return dropEnabled;
    }

    @Override
    public boolean isDock() {
        return false;
    }

    @Override
    public int indexOfIcon(IconLayout i) {
        // Matches by reference rather than equals, so only this exact view object is found; -1
        // means it is not on this page.
        for (int j = 0; j < icons.size(); j++) {
            if (icons.get(j) == i) {
                return j;
            }
        }
        return -1;
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no usable container the host activity is finished and no view is made.
        if (container == null || container.getContext() == null) {
            try {
                if (getActivity() != null)
                    getActivity().finish();
            } catch (Exception e) {
            }
            return null;
        }
        // The cast needs the fragment to be hosted by a CustomViewPager.
        viewPager = (CustomViewPager) container;
        RelativeLayout frame = new RelativeLayout(container.getContext());
        iconLayer = new RelativeLayout(container.getContext());
        rootLayout = new RelativeLayout(container.getContext());
        android.widget.LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Children may draw outside their parent's bounds here, which icons placed beyond the grid
        // or scaled by the folder zoom rely on.
        viewPager.setClipChildren(false);

        frame.setLayoutParams(params);
        iconLayer.setLayoutParams(params);
        rootLayout.setLayoutParams(params);
        iconLayer.setClipChildren(false);
        this.inflater = inflater;
        // The drop zones are added to iconLayer before any icon, so RelativeLayout draws the icons
        // on top of them.
        createDropZones();
        iconLayer.setOnDragListener(new IconDragListener());
        // The tag links the layer back to this fragment for code that has only the view.
        iconLayer.setTag(this);
        ViewTreeObserver vto = iconLayer.getViewTreeObserver();
        if (vto.isAlive()) {
            // One-time listener: it removes itself on its first callback, so loading is triggered
            // once the layer has been laid out.
            vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Handler h = new Handler();
                    Runnable r = new Runnable() {
                        public void run() {
                            ensureLoaded();
                        }

                    };
                    // The visible page and any folder page load at once; pages off screen wait 500
                    // ms so the current page's icons are made first.
                    if (Home.pager.getCurrentItem() == pageIndex && !folderMode) {
                        ensureLoaded();
                    } else if (folderMode) {
                        ensureLoaded();
                    } else {
                        h.postDelayed(r, 500);
                    }
                    iconLayer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });
        }
        titleView = new TextView(container.getContext());
        titleEdit = new TitleEditText(container.getContext());
        // expandFolder later overwrites both texts with the folder's title.
        titleView.setText("thisisfolder" + pageIndex);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        titleEdit.setText("thisisfolder" + pageIndex);
        titleEdit.setTextColor(Color.WHITE);
        titleEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        params1.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        titleEdit.setGravity(Gravity.CENTER);
        titleView.setGravity(Gravity.CENTER);
        params1.setMargins(0, 0, 0, 0);
        titleView.setLayoutParams(params1);
        titleEdit.setLayoutParams(params1);
        // setBackground exists only from Jelly Bean on; older devices use the deprecated call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            titleEdit.setBackground(null);
        } else {

            titleEdit.setBackgroundDrawable(null);
        }
        titleEdit.setSelectAllOnFocus(true);
        // Folder titles are limited to 11 characters.
        titleEdit.setFilters(new InputFilter[] {
            new InputFilter.LengthFilter(11)
        });
        titleEdit.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_NORMAL);

        titleEdit.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Turning focus off drops it from the field and closes editing; turning it back on
                // lets the user tap to edit again, and returning true consumes the action.
                v.setFocusable(false);
                v.setFocusableInTouchMode(false);
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                return true;
            }
        });
        titleEdit.setSingleLine(true);
        titleEdit.onDragEvent(null);
        titleView.setPadding(0, 10, 0, 20);
        titleEdit.setPadding(0, 10, 0, 20);
        // Only iconLayer goes into the page; the title views are added to Home.bigFolderContainer
        // when a folder opens.
        rootLayout.addView(iconLayer);
        return rootLayout;
    }

    @Override
    public IconLayout createFolder(ArrayList<IconLayout> apps) {
        for (IconLayout i : apps) {
            if (i.isFolder()) {
                return i;
            }
        }
        IconLayout folder = null;
        Page folderPage = new Page();
        AppItem folderInfo = new AppItem();
        folderInfo.type = AppItem.TYPE_FOLDER;
        // createIconView raises appCount for folder items, so the id and title use the value it
        // has before this folder is counted.
        folderInfo.id = app.homeScreen.appCount;
        folderInfo.title = "Folder " + app.homeScreen.appCount;
        folderInfo.page = pageIndex;
        folderInfo.children.add(folderPage);
        folderInfo.intent = "none";
        folderInfo.className = "none";
        folderInfo.icon = "none";
        folderInfo.positionInPage = apps.get(0).appInfo.positionInPage;
        // The random suffix makes the key unique, which matters because moveAppToFolder finds
        // folder icons by packageName.
        folderInfo.packageName = folderInfo.title + Math.random();
        // The second icon's old slot is read before the icons are removed; the ripple later starts
        // there.
        int prevIcon = apps.get(1).appInfo.positionInPage;
        int counter = 0;
        for (IconLayout i : apps) {
            AppItem j = i.appInfo;
            // Children are renumbered 0, 1, 2 in the order given and all go on the folder's single
            // page 0.
            j.positionInPage = counter++;
            i.appInfo.page = 0;
            folderPage.apps.add(i.appInfo);
            // Icons taken from the home page leave without a relayout, since the ripple below
            // fixes positions; icons taken from another folder relayout that folder and let it
            // close if it is now empty.
            if (!i.getIconFragment().isInFolder()) {
                i.getIconFragment().removeIcon(i, false, true);
            } else {
                i.getIconFragment().removeIcon(i, true, true);
                if (MyApplication.getInstance().homeScreen.openFolder != null) {
                    MyApplication.getInstance().homeScreen.openFolder.checkEmptyFolder();
                }
            }
        }
        // createIconView returns null before the view exists, in which case no folder icon is
        // placed.
        folder = createIconView(folderInfo);
        if (folder != null) {
            folder.setOnTouchListener(new IconTouchListener());
            insertIcon(folder, folderInfo.positionInPage, false, true);
            // Ripples from the second icon's old slot to the end of the list so later icons close
            // the gap.
            shiftIcons(icons.size(), prevIcon);
            folder.startIconAnimation();
        }

        return folder;
    }

    /**
     * Starts a ripple at startPosition: forward when startPosition is below endPosition, otherwise
     * backward down to endPosition. Does nothing when startPosition is past the last icon.
     */
    @Override
    public void shiftIcons(int endPosition, int startPosition) {
        // startPosition past the last icon, including an empty list, does nothing; e.g. 6 icons,
        // start 2, end 6 moves icons 2 to 5 forward.
        if (startPosition <= icons.size() - 1) {
            IconLayout i = icons.get(startPosition);
            i.appInfo.positionInPage = startPosition;
            i.rowIndex = i.appInfo.positionInPage / columnCount;
            i.columnIndex = i.appInfo.positionInPage % columnCount;
            if (startPosition < endPosition) {
                shiftIconForward(i, i.rowIndex, i.columnIndex, endPosition, startPosition);
            } else {
                shiftIconBackward(i, i.rowIndex, i.columnIndex, startPosition, endPosition);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The application context outlives the activity, and the drop zones and load tasks use it.
        appContext = activity.getApplicationContext();
    }

    public void hideDeleteButtons() {
        for (int i = 0; i < icons.size(); i++) {
            IconLayout j = icons.get(i);
            j.hideDeleteButton();
        }
    }
    @Override
    public int getFragmentWidth() {
        return fragmentWidth;
       }
       @Override
       public int getFragmentHeight() {
        return fragmentHeight;
       }

       @Override
       public int getFragmentIndex() {
        return pageIndex;
       }
    /**
     * Does nothing outside edit mode; in edit mode each icon starts its edit animation and its
     * delete button is placed.
     */
    public void refreshIconDragState() {
        for (int i = 0; i < icons.size(); i++) {
            IconLayout j = icons.get(i);
            if (app.editMode) {
                j.startIconAnimation();
                j.positionDeleteButton();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset on each creation so the content is loaded again for a new view.
        contentLoaded = false;
        resumed = false;
        stateRestored = false;
        app = (MyApplication) getActivity().getApplication();
        needsRefresh = false;
    }

    /**
     * Renumbers every icon by list index and moves each icon whose stored position was wrong
     * straight to its cell, with no animation; icons already correct are left alone, including
     * their visibility.
     */
    public void layoutIcons() {
        int c = 0;

        for (int k = 0; k < icons.size(); k++) {
            IconLayout i = icons.get(k);
            // E.g. with 4 columns, an icon at list index 5 that still says 6 becomes row 1, column
            // 1 and is shown again.
            if (i.appInfo.positionInPage != c) {
                i.appInfo.positionInPage = c;
                i.rowIndex = i.appInfo.positionInPage / columnCount;
                i.columnIndex = i.appInfo.positionInPage % columnCount;
                i.setVisibility(View.VISIBLE);
                positionIcon(i);
            }
            c++;
        }
    }

    /**
     * The folder title field; it declines every drag event, so dragged icons are not taken by the
     * text field.
     */
    public class TitleEditText extends EditText {

        public TitleEditText(Context context) {
            super(context);
        }

        @Override
        public boolean onDragEvent(DragEvent event) {
            return false;
        }
    }

    /**
     * Builds one icon per AppItem off the UI thread and adds its view on the UI thread in
     * onPostExecute.
     */
    private class IconLoadTask extends AsyncTask<AppItem, Void, IconLayout> {
        /**
         * The context argument is not kept; the task reads the fragment's fields.
         */
        public IconLoadTask(Context appContext) {
            super();
        }

        /**
         * Runs on the background thread; returns null when the view cannot be made yet or the
         * fragment has no activity.
         */
        protected IconLayout createIcon(AppItem... params) {
            AppItem appInfo = params[0];

            final IconLayout icon = createIconView(appInfo);
            if (icon != null && getActivity() != null) {
                // The icon joins the list on the background thread; the serial executor keeps
                // tasks in queue order, so icons keep pendingApps order.
                icons.add(icon);
                icon.appInfo.positionInPage = icons.size() - 1;

                // Fragment link and cell size are set on the UI thread; this is posted before the
                // task ends, so it runs ahead of onPostExecute.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        icon.setIconFragment(PageFragment.this);
                        icon.setCellSize(Home.getConfig().getCellWidth(), Home.getConfig().getCellHeight());

                    }
                });

                // Row and column come from the list index, e.g. the tenth icon (index 9) with 4
                // columns is row 2, column 1.
                icon.appInfo.page = pageIndex;
                icon.rowIndex = icon.appInfo.positionInPage / columnCount;
                icon.columnIndex = icon.appInfo.positionInPage % columnCount;
                return icon;
            } else {
                return null;
            }
        }

        /**
         * Runs on the UI thread; a null result from createIcon adds nothing.
         */
        protected void onIconLoaded(IconLayout icon) {
            super.onPostExecute(icon);
            if (icon == null)
                return;
            iconLayer.addView(icon);
            try {
                // Icons whose intent is "dynamicad" get a square mask bitmap and load their
                // content into the first child of icon_container.
                if (icon.appInfo.intent.equals("dynamicad")) {

                    int iw = icon.cellWidth;
                    int ih = icon.cellHeight;
                    // Side length is the smallest of the icon width resource and the cell sides,
                    // e.g. 96, 120 and 140 give 96.
                    int ii = (int) Math.min(
                            getResources().getDimension(R.dimen.launcher_app_icon_width),
                            Math.min(iw, ih));
                    Bitmap tempBitmap = BitmapFactory.decodeResource(getResources(),
                            R.drawable.icon_mask);
                    // The mask is scaled only if its size differs, and the unscaled copy is
                    // recycled at once to free its memory.
                    if (ii != tempBitmap.getWidth() || ii != tempBitmap.getHeight()) {
                        Bitmap newBitmap = Bitmap.createScaledBitmap(tempBitmap, ii, ii, true);
                        tempBitmap.recycle();
                        tempBitmap = newBitmap;
                    }
                    ViewGroup container = (ViewGroup) icon.findViewById(R.id.icon_container);

                    ((SkinIconView) container.getChildAt(0)).loadAd(appContext, ii, ii,
                            tempBitmap);
                }
            } catch (Exception e) {
            }

            // Any exception in the ad setup is swallowed, so the icon is still positioned and made
            // touchable.
            positionIcon(icon);

            icon.setOnTouchListener(new IconTouchListener());

            if (MyApplication.getInstance().editMode) {
                icon.startIconAnimation();
                icon.positionDeleteButton();
            }

        }

        @Override
        protected IconLayout doInBackground(AppItem... params) {
            return createIcon(params);
        }

        @Override
        protected void onPostExecute(IconLayout result) {
            onIconLoaded(result);
        }

    }

    /**
     * Loads the page's content once; if Home.packageChanged is set, the page is relaid out, which
     * covers only icons already in the list since the load tasks finish later.
     */
    public void ensureLoaded() {
        if (!contentLoaded) {
            loadPendingApps();
            if (Home.packageChanged) {
                layoutIcons();
                refreshIconDragState();
            }
            contentLoaded = true;
        }
    }

    /**
     * Inserts pendingIcon at the front, then queues one load task per pending app; the tasks append
     * to icons off the UI thread, so the insert comes before any of them runs. Metrics are
     * computed first because the tasks use columnCount.
     */
    public void loadPendingApps() {
        if (!contentLoaded) {
            computeLayoutMetrics();

            if (pendingIcon != null) {
                insertIcon(pendingIcon, 0, false, true);
                pendingIcon = null;
            }
            for (int i = 0; i < pendingApps.size(); i++) {
                AppItem j = pendingApps.get(i);
                IconLoadTask l = new IconLoadTask(appContext);
                // SERIAL_EXECUTOR runs one task at a time in submission order, so icons are
                // appended in the order of pendingApps.
                l.executeOnExecutor(IconLoadTask.SERIAL_EXECUTOR, j);
            }
            contentLoaded = true;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    /**
     * Must run before any row or column math, since columnCount is zero until it is set; each call
     * reads the sizes from Home's config again.
     */
    public void computeLayoutMetrics() {
        int p = Home.getConfig().getContainerMargin(false);
        // Folders use a 3-column grid and pages 4. A page is columnCount cells high; a folder page
        // is columnCount cells wide too, a normal page the screen minus padding on both sides.
        columnCount = folderMode ? 3 : 4;
        // E.g. screen 1080 and margin 20 give a page width of 1040; a folder with cell width 200
        // is 600 wide.
        fragmentWidth = folderMode ? Home.getConfig().getCellWidth() * getColumnCount() : Home.getConfig()
                .getScreenWidth() - p * 2;
        fragmentHeight = Home.getConfig().getCellHeight() * getColumnCount();
    }

    public void addPendingApp(AppItem i) {
        // The list is made again if it was set to null, so appending never fails on null.
        if (pendingApps == null) {
            pendingApps = new ArrayList<AppItem>();
        }
        pendingApps.add(i);
    }

    /**
     * With folder null, shrinks and removes child's icon from this page; otherwise finds the
     * folder's icon here and repeats the call on the folder page numbered child.page.
     */
    public void moveAppToFolder(AppItem child, AppItem folder) {
        if (folder == null) {
            for (int j = 0; j < icons.size(); j++) {
                if (icons.get(j).appInfo.packageName.equals(child.packageName)) {
                    // Only the first icon with the same packageName is removed, because of the
                    // break below.
                    ObjectAnimator transX = ObjectAnimator.ofFloat(icons.get(j), "scaleX", 0f);
                    ObjectAnimator transY = ObjectAnimator.ofFloat(icons.get(j), "scaleY", 0f);

                    AnimatorSet set = new AnimatorSet();
                    set.playTogether(transX, transY);
                    set.setDuration(200);
                    final int m = j;
                    set.addListener(new AnimatorListener() {

                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {

                            // Index m was taken before the 200 ms shrink; removal skips relayout
                            // because the ripple below renumbers the rest.
                            removeIcon(icons.get(m), false, true);
                            if (icons.size() > 0) {
                                // Walks back from the last icon to index m, e.g. m = 2 and 5 icons
                                // left moves icons 4, 3 and 2.
                                shiftIcons(m - 1, icons.size() - 1);
                            } else if (folderMode) {
                                ((IconLayout) (MyApplication.getInstance().homeScreen.openFolder.getParent().getParent().getParent())).getIconFragment().collapseFolder(true);
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }
                    });
                    set.start();
                    break;
                }
            }
        } else {
            for (int i = 0; i < icons.size(); i++) {
                if (icons.get(i).appInfo.packageName.equals(folder.packageName)) {
                    ViewGroup container = (ViewGroup) icons.get(i).findViewById(
                            R.id.icon_container);
                    FolderView pager = (FolderView) container.getChildAt(0);
                    // child.page selects the page inside the folder, so it must be a valid index
                    // into that folder's pages.
                    PageFragment f = pager.pagerAdapter.pages.get(child.page);
                    f.moveAppToFolder(child, null);
                    break;

                }
            }
        }

        // Reset on both paths, even when no icon matched.
        Home.lastDataString = "";

    }

    @Override
    public void insertIcon(IconLayout i, int posNum, Boolean layout, boolean addView) {

        // In edit mode a new icon gets its delete button and can take drops at once.
        if (MyApplication.getInstance().editMode) {
            i.positionDeleteButton();
            i.setOnDragListener(new LayoutDragListener());
        }
        // Out-of-range positions are clamped, e.g. 5 icons and posNum 9 inserts at 5; a negative
        // posNum appends.
        if (posNum >= 0) {
            if (posNum > icons.size()) {
                posNum = icons.size();
            }
            icons.add(posNum, i);
            i.appInfo.positionInPage = posNum;
        } else {
            icons.add(i);
            i.appInfo.positionInPage = icons.size() - 1;
        }
        // addView is false when the view is already in iconLayer; true attaches it, sizes it and
        // binds it to this page.
        if (addView) {
            i.setIconFragment(this);
            iconLayer.addView(i);
            i.setCellSize(Home.getConfig().getCellWidth(), Home.getConfig().getCellHeight());
            i.fragmentManager = getChildFragmentManager();
        }
        i.appInfo.page = pageIndex;
        i.rowIndex = i.appInfo.positionInPage / columnCount;
        i.columnIndex = i.appInfo.positionInPage % columnCount;
        positionIcon(i);
        if (layout) {
            layoutIcons();
        }

    }

    @Override
    public void removeIcon(IconLayout i, Boolean layout, boolean removeView) {
        icons.remove(i);
        if (removeView) {
            iconLayer.removeView(i);
            i.setIconFragment(null);
            i.setOnDragListener(null);
        }
        if (layout) {
            layoutIcons();
        }
    }

    /**
     * Adds two full-height strips at the left and right edges, sharing one ScrollDragListener
     * bound to this page; iconLayer must exist first.
     */
    public void createDropZones() {
        android.widget.RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                Home.getConfig().getDropZoneWidth(folderMode), ViewGroup.LayoutParams.MATCH_PARENT);
        leftDropZone = new View(appContext);
        leftDropZone.setLayoutParams(params);
        iconLayer.addView(leftDropZone);
        ScrollDragListener scrollListener = new ScrollDragListener();
        scrollListener.setPage(this);
        leftDropZone.setOnDragListener(scrollListener);
        params = new RelativeLayout.LayoutParams(Home.getConfig().getDropZoneWidth(folderMode),
                ViewGroup.LayoutParams.MATCH_PARENT);
        rightDropZone = new View(appContext);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rightDropZone.setLayoutParams(params);
        iconLayer.addView(rightDropZone);
        rightDropZone.setOnDragListener(scrollListener);
    }

    public void addAppIcon(AppItem appInfo) {
        // Metrics are computed here as well, because this can run before the page has loaded its
        // content.
        computeLayoutMetrics();
        IconLayout icon = createIconView(appInfo);
        if (icon != null) {
            // Appended at the end, then the whole page is relaid out.
            insertIcon(icon, -1, false, true);
           positionIcon(icon);
            icon.setOnTouchListener(new IconTouchListener());
            layoutIcons();
            if (app.editMode) {
                final IconLayout q = icon;
                // Posted to the UI thread queue, so the delete button is placed after this call
                // returns and the view is attached.
                icon.post(new Runnable() {

                    @Override
                    public void run() {
                        q.positionDeleteButton();
                        q.startIconAnimation();
                    }

                });
            }
            Home.lastDataString = "";
        }
    }

    /**
     * Puts the icon at once, no animation, e.g. cell height 220, row 2, margin 20 gives y = 460.
     */
    public void positionIcon(IconLayout icon) {
        int p = Home.getConfig().getContainerMargin(false);
        int x = (icon.cellWidth) * icon.columnIndex + p;
        int y = p + (icon.cellHeight) * icon.rowIndex;
        icon.setX(x);
        icon.setY(y);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Any menu item triggers the uninstall screen for the recorded package; with none recorded
        // it does nothing.
        if (uninstallPackage != null) {
            startActivity(new Intent(android.content.Intent.ACTION_DELETE, Uri.fromParts("package",
                    uninstallPackage, null)));
        }
        return true;
    }

    /**
     * Returns null until onCreateView has stored the inflater; folder items raise appCount even in
     * that case.
     */
    public IconLayout createIconView(AppItem appInfo) {

        if (appInfo.type == AppItem.TYPE_FOLDER) {
            app.homeScreen.appCount++;
        }
        if (inflater != null) {
            // viewPager is passed only for layout parameters; the view is not attached here.
            final IconLayout icon = (IconLayout) inflater.inflate(R.layout.applicationnew,
                    viewPager, false);

            icon.setCellSize(Home.getConfig().getCellWidth(), Home.getConfig().getCellHeight());
            icon.setIconFragment(this);
            icon.fragmentManager = getChildFragmentManager();
            icon.setAppInfo(appInfo);

            icon.setOnLongClickListener(new IconLongClickListener(this));

            icon.setOnClickListener(new IconClickListener(this));

            icon.setOnDragListener(new LayoutDragListener());

            if (animateIcons) {
                registerForContextMenu(icon);

            }

            return icon;
        }
        return null;
    }

    @Override
    public void startIconDrag(IconLayout i) {

        if (app.editMode) {
            // In a closed folder, isOpen is false, so the drag is moved to the folder icon itself,
            // four parents above the folder's pager.
            if (isInFolder() && !isOpen()) {
                i = (IconLayout) (((PageFragment) i.getIconFragment()).viewPager.getParent().getParent().getParent().getParent());
            }
            ClipData data = ClipData.newPlainText("", "");
            DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(i);

            MyApplication.getInstance().homeScreen.setDraggedIcon(i);
            i.startDrag(data, shadowBuilder, i, 0);
            i.getInnerWrapper().setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public void expandFolder(final IconLayout folderIcon) {
        if (folderAnimationDone) {
            folderAnimationDone = false;
            if (!folderOpen) {
                folderOpen = true;
                // Hides the icon four places earlier, the cell directly above on a 4-column page;
                // collapseFolder shows it again.
                int p = icons.indexOf(folderIcon) - 4;
                if (p >= 0) {
                    icons.get(p).setVisibility(View.GONE);
                }
                MyApplication.getInstance().homeScreen.folderOpen = true;
                MyApplication.getInstance().homeScreen.openFolderIcon = folderIcon;
                TextView label = (TextView) folderIcon.findViewById(R.id.label);
                ViewGroup container = (ViewGroup) folderIcon.findViewById(R.id.icon_container);
                openFolder = (FolderView) container.getChildAt(0);
                openFolderIcon = folderIcon;
                MyApplication.getInstance().homeScreen.openFolder = openFolder;
                // The folder's first page must hold at least one icon, whose label is hidden here.
                PageFragment firstPage = openFolder.pagerAdapter.pages.get(0);
                IconLayout firstIcon = firstPage.getApplications().get(0);
                TextView firstLabel = (TextView) firstIcon.findViewById(R.id.label);
                firstLabel.setVisibility(View.GONE);

                // zoom the page so that the folder preview fills the screen
                int eventualFragmentSize = fragmentWidth / columnCount;
                // The zoom is the inverse of the preview's own scale, e.g. a preview drawn at 0.25
                // zooms the page by 4.
                float smallScaleX = 1 / (openFolder.getScaleX());
                float smallScaleY = 1 / ((openFolder.getScaleY()));
                // Uses the horizontal centre of the folder's column, one column being
                // fragmentWidth / columnCount wide.
                float smallX = folderIcon.getX();
                smallX += (eventualFragmentSize / 2);
                // Top of the icon image inside its cell, raised by the title height plus 40 in
                // unzoomed pixels, so the zoomed folder leaves room for the title.
                float smallY = folderIcon.getY()
                        + (folderIcon.cellHeight - folderIcon.iconHeight - folderIcon.findViewById(R.id.label).getMeasuredHeight())
                        - (int) (titleEdit.getTextSize() + 40) / smallScaleY;
                iconLayer.setPivotX(0);
                iconLayer.setPivotY(0);
                // With the pivot at 0, 0 this centres smallX, e.g. smallX 550, zoom 4, width 1040
                // gives -2200 + 520 = -1680.
                float vx = -smallX * smallScaleX + iconLayer.getWidth() / 2;
                ObjectAnimator transX = ObjectAnimator.ofFloat(iconLayer, "x", vx);
                ObjectAnimator transY = ObjectAnimator.ofFloat(iconLayer, "y", -smallY
                        * smallScaleY);
                ObjectAnimator scaleX = ObjectAnimator.ofFloat(iconLayer, "scaleX", smallScaleX);
                ObjectAnimator scaleY = ObjectAnimator.ofFloat(iconLayer, "scaleY", smallScaleY);
                AnimatorSet set = new AnimatorSet();
                set.playTogether(transX, transY, scaleX, scaleY);
                set.setDuration(325);
                set.addListener(new AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The title is added only when the big container is empty, which keeps two
                        // titles from stacking; edit mode shows the editable field.
                        if (Home.bigFolderContainer.getChildCount() <= 0) {
                            final TextView labelView;
                            if (!app.editMode) {
                                Home.bigFolderContainer.addView(titleView);
                                labelView = titleView;
                            } else {
                                Home.bigFolderContainer.addView(titleEdit);
                                labelView = titleEdit;
                            }

                            // The set's 625 ms duration is applied to this child as well,
                            // replacing its own 2000 ms.
                            ObjectAnimator transIn = ObjectAnimator.ofFloat(labelView, "alpha", 0f, 1f);
                            transIn.setDuration(2000);
                            AnimatorSet set = new AnimatorSet();
                            set.play(transIn);
                            set.setDuration(625);
                            set.start();
                            // folderAnimationDone is set again only when the title is added; if the
                            // container already had children, it stays false.
                            folderAnimationDone = true;
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        folderAnimationDone = true;
                    }
                });
                
                 // The folder's own label is hidden while the title shows above it.
                 label.setVisibility(View.INVISIBLE);
                openFolder.setSmallCorners();
                // Enabling paging makes isOpen true for the folder's pages, so their icons can be
                // dragged inside it.
                openFolder.pager.pagingEnabled = true;
                set.start();
                titleView.setText(folderIcon.appInfo.title);
                 titleEdit.setText(folderIcon.appInfo.title);
                openFolder.setLabelsVisible(true);
                // In edit mode the last home page is removed while the folder is open;
                // collapseFolder adds one back.
                if (app.editMode) {
                    app.homeScreen.removeLastPage(true);
                    openFolder.enterEditMode(folderIcon);
                }
                app.homeScreen.hideLauncherPages();
            }
        }
    }

    @Override
    public void collapseFolder(final boolean removeFolder) {

        if (folderAnimationDone) {
            folderAnimationDone = false;
            if (folderOpen && openFolder != null) {

                folderOpen = false;
                MyApplication.getInstance().homeScreen.folderOpen = false;

                // Shows again the icon that expandFolder hid.
                int p = icons.indexOf(openFolderIcon) - 4;
                if (p >= 0) {
                    icons.get(p).setVisibility(View.VISIBLE);
                }
                float scaleX = 1.0f;
                float scaleY = 1.0f;
                // Back to no offset and scale 1, the page's normal state.
                ObjectAnimator transX = ObjectAnimator.ofFloat(iconLayer, "x", 0);
                ObjectAnimator transY = ObjectAnimator.ofFloat(iconLayer, "y", 0);
                ObjectAnimator scaleX1 = ObjectAnimator.ofFloat(iconLayer, "scaleX", scaleX);
                ObjectAnimator scaleY1 = ObjectAnimator.ofFloat(iconLayer, "scaleY", scaleY);
                AnimatorSet set = new AnimatorSet();
                set.playTogether(transX, transY, scaleX1, scaleY1);
                set.setDuration(325);
                set.addListener(new AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                        openFolder.setLargeCorners();
                        openFolder.pager.setCurrentItem(0, true);
                        // An emptied folder is removed; otherwise its preview shows again and
                        // openFolder is cleared.
                        if (removeFolder) {
                            removeIconAnimated(openFolderIcon);
                        } else {
                            openFolderIcon.iconContainer.setVisibility(View.VISIBLE);
                            openFolder = null;
                        }
                        Home.bigFolderContainer.removeAllViews();
                        folderAnimationDone = true;

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        folderAnimationDone = true;
                    }
                });

                // The label is found two parents above the folder view, inside its icon.
                TextView label = (TextView) ((View) openFolder.getParent().getParent()).findViewById(R.id.label);
                
                // A non-empty title renames both the label and the folder's AppItem; an empty
                // title keeps the old name.
                if (titleEdit.getText().length() > 0) {
                    titleEdit.clearComposingText();
                    label.setText(titleEdit.getText());

                    openFolderIcon.appInfo.title = label.getText().toString();
                }
                label.setVisibility(View.VISIBLE);
                // With paging off, isOpen is false again for the folder's pages.
                openFolder.pager.pagingEnabled = false;
                openFolder.pageIndicator.setVisibility(View.VISIBLE);

                openFolder.setLabelsVisible(false);

                // Undoes the edit mode changes made by expandFolder, adding back the home page it
                // removed.
                if (app.editMode) {
                    openFolder.leaveEditMode();
                    app.homeScreen.addPage(null, true);
                }
                app.homeScreen.showLauncherPages();

                Home.bigFolderContainer.removeAllViews();
                set.start();

            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle("Application");
        menu.add(0, v.getId(), 0, "Uninstall");

        for (int i = 0; i < icons.size(); i++) {
            if (icons.get(i).getPackageName().equals((String) v.getTag(R.string.view_package))) {
                uninstallPackage = icons.get(i).getPackageName();
                return;
            }
        }
        // No match clears the record, so choosing the item then does nothing.
        uninstallPackage = null;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Shrinks the icon to nothing, then removes it and moves the following icons up from its old
     * index. Clearing openFolder first keeps later calls from using a folder that is going
     * away.
     */
    public void removeIconAnimated(final IconLayout deletedIcon) {
        MyApplication.getInstance().homeScreen.openFolder = null;
        ObjectAnimator transX = ObjectAnimator.ofFloat(deletedIcon, "scaleX", 0f);
        ObjectAnimator transY = ObjectAnimator.ofFloat(deletedIcon, "scaleY", 0f);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(transX, transY);
        set.setDuration(225);
        set.addListener(new AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The index is read before removal; if it was the last icon, shiftIcons finds
                // nothing past the end and no icon moves.
                int a = icons.indexOf(deletedIcon);
                icons.remove(deletedIcon);
                iconLayer.removeView(deletedIcon);
                deletedIcon.setIconFragment(null);
                deletedIcon.setOnDragListener(null);
                shiftIcons(icons.size(), a);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        set.start();
    }

    @Override
    public List<IconLayout> getApplications() {
        return icons;
    }

    @Override
    public int getColumnCount() {
        return columnCount;
    }

    /**
     * The folder opened from this page and its icon, set by expandFolder; folderOpen stops a
     * second expand.
     */
    public FolderView openFolder = null;
    public IconLayout openFolderIcon = null;
    public boolean folderOpen = false;

    /**
     * Set before loading; loadPendingApps puts it first on the page and then clears it.
     */
    IconLayout pendingIcon = null;
}
