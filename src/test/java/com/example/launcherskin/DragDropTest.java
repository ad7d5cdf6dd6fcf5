/*
 * Drives the launcher's Home activity through edit-mode drag and drop by sending synthetic touch
 * and drag events and advancing the paused main looper's clock. Every test starts from the state
 * that start() builds: icon tasks run inline, the set-as-default popup is suppressed, the phone
 * apps are installed, and a long press has entered edit mode. pickUp presses, holds and moves an
 * icon, then announces the drag. drop sends location, drop and end events at a point given as
 * fractions of a target view, which at() turns into window coordinates. Assertions read the
 * resulting order from the dock, page and folder icon lists through titles().
 */
package com.example.launcherskin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.example.launcherskin.launcher.FolderView;
import com.example.launcherskin.launcher.Home;
import com.example.launcherskin.launcher.IconLayout;
import com.example.launcherskin.launcher.PageFragment;
import com.featuredapps.launcher.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.List;

/** Drag and drop in edit mode, folders, and the layout saved on pause. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DragDropTest {
    /**
     * Kept so the layout test can pause, stop and destroy the activity and check what it saved.
     */
    private ActivityController<Home> controller;
    private Home home;
    /**
     * Reassigned after a restart, because a new Home builds new page fragments and this list would
     * still point at the old ones.
     */
    private List<PageFragment> pages;

    /**
     * The long press on page 0's first icon enters edit mode, which every drag below depends on;
     * the 500 ms idle lets its effects settle, including the extra empty page that
     * seventeenthIconOnTheLastPageStartsANewPage relies on.
     */
    @Before
    public void start() {
        // icons load in order (no background threads); the set-as-default overlay was shown before
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        RuntimeEnvironment.getApplication().getSharedPreferences("skin_settings", 0).edit()
                .putBoolean("showSetasdefaultPopup", false).commit();
        LauncherApps.installPhoneApps();
        controller = LauncherApps.startHome();
        home = controller.get();
        pages = MyApplication.getInstance().pagerAdapter.getItems();
        // page 0: Messages, Calendar, Photos, Camera, ... Search (13); page 1: Atlas, Calculator,
        // Notes, Zebra; dock: Phone, Mail, Browser, Music
        pages.get(0).icons.get(0).performLongClick();
        idle(500);
    }

    /**
     * Runs every task and delayed message due on the main looper within the given span of
     * simulated time, so the timing checks in these tests follow this clock and not the wall
     * clock.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Down time and event time are both the current uptime. Coordinates are in the receiving
     * view's own space, which for the decor view is the window's pixels.
     */
    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** Presses the icon, holds it 250 ms and moves: IconTouchListener starts the drag. */
    private void pickUp(IconLayout icon) {
        // heldIconReordersOnItsPage shows that the hold matters: a move after 100 ms leaves the
        // icon in place, while one after 250 ms starts the drag.
        touch(icon, MotionEvent.ACTION_DOWN, 0, 0);
        idle(250);
        touch(icon, MotionEvent.ACTION_MOVE, 0, 0);
        // DRAG_STARTED goes through the window dispatch like every other drag event, so the drop
        // listeners see the drag begin before any location or drop.
        send(DragEvent.ACTION_DRAG_STARTED, new float[2]);
    }

    /** The window's drag dispatch: the event goes to the listener of the view under the point. */
    private void send(int action, float[] p) {
        // Dispatching through the view root lets hit testing pick the listener under the point.
        // The 20 ms idle then runs whatever the listener posted before the next event arrives.
        home.getWindow().getDecorView().getViewRootImpl().dispatchDragEvent(
                DragEventBuilder.newBuilder().setAction(action).setX(p[0]).setY(p[1]).build());
        idle(20);
    }

    /**
     * Example: a view at window (0, 100) that is 400 wide and 200 high, with fx 0.95 and fy 0.5,
     * gives the point (380, 200).
     */
    private static float[] at(View v, float fx, float fy) {
        int[] loc = new int[2];
        v.getLocationInWindow(loc);
        return new float[] {loc[0] + v.getWidth() * fx, loc[1] + v.getHeight() * fy};
    }

    /**
     * The location event comes first so the listener knows where the drop lands; drop and end then
     * follow at the same point. The 1000 ms idle waits out the rearranging animations before
     * anything is asserted.
     */
    private void drop(View v, float fx, float fy) {
        float[] p = at(v, fx, fy);
        send(DragEvent.ACTION_DRAG_LOCATION, p);
        send(DragEvent.ACTION_DROP, p);
        send(DragEvent.ACTION_DRAG_ENDED, p);
        idle(1000);
    }

    private void move(IconLayout icon, View target, float fx, float fy) {
        pickUp(icon);
        drop(target, fx, fy);
    }

    private IconLayout icon(int page, int i) {
        return pages.get(page).icons.get(i);
    }

    /**
     * A separator is added only once the builder holds text, so ["A", "B"] gives "A,B" and an
     * empty list gives "".
     */
    private static String titles(List<IconLayout> icons) {
        StringBuilder b = new StringBuilder();
        for (IconLayout i : icons) {
            b.append(b.length() == 0 ? "" : ",").append(i.appInfo.title);
        }
        return b.toString();
    }

    /** The folder icon's own label, not one of its icons'. */
    private static TextView ownLabel(IconLayout folder) {
        // The condition is checked before each read, so the loop walks the inner wrapper's
        // children from index 0 and stops at the first one whose id is R.id.label.
        View label = null;
        for (int i = 0; label == null || label.getId() != R.id.label; i++) {
            label = folder.getInnerWrapper().getChildAt(i);
        }
        return (TextView) label;
    }

    private static FolderView folderView(IconLayout folder) {
        // The folder's FolderView is the first child of its icon container; folderTitles reads
        // only the folder's first inner page.
        return (FolderView) folder.iconContainer.getChildAt(0);
    }

    private static String folderTitles(IconLayout folder) {
        return titles(folderView(folder).pagerAdapter.pages.get(0).icons);
    }

    /** The dock, each page, and the folder that the layout tests put first on page 0. */
    private String layout() {
        // The result has the form "dock|page 0|page 1|…|folder". The cast in folderView means it
        // works only while page 0's first icon is a folder.
        StringBuilder b = new StringBuilder(titles(home.dock.getApplications()));
        for (PageFragment page : pages) {
            b.append('|').append(titles(page.icons));
        }
        return b.append('|').append(folderTitles(icon(0, 0))).toString();
    }

    /**
     * Only the key-down event is sent; 1000 ms lets the close or end-of-edit animations finish.
     */
    private void back() {
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(1000);
    }

    /** Calendar dropped on Messages: a folder of the two in Messages' place. */
    private IconLayout folder() {
        // A drop at the centre of another app makes a folder, whereas the tests that drop near an
        // icon's left or right edge (0.1 or 0.95) reorder instead.
        move(icon(0, 1), icon(0, 0), 0.5f, 0.5f);
        return icon(0, 0);
    }

    @Test
    public void heldIconReordersOnItsPage() {
        IconLayout messages = icon(0, 0);
        touch(messages, MotionEvent.ACTION_DOWN, 0, 0);
        idle(100);
        touch(messages, MotionEvent.ACTION_MOVE, 0, 0);
        // After 100 ms of holding, the move has not started a drag, so the icon still shows.
        assertEquals(View.VISIBLE, messages.getInnerWrapper().getVisibility());
        idle(150);
        touch(messages, MotionEvent.ACTION_MOVE, 0, 0);
        // After 250 ms in all, the same move makes Messages the dragged icon and hides its inner
        // wrapper.
        assertEquals(messages, home.getDraggedIcon());
        assertEquals(View.INVISIBLE, messages.getInnerWrapper().getVisibility());

        send(DragEvent.ACTION_DRAG_STARTED, new float[2]);
        // A drop on the right part of Photos (x at 0.95 of its width) places Messages after
        // Photos: Calendar,Photos,Messages,Camera.
        drop(icon(0, 2), 0.95f, 0.5f);
        assertTrue(titles(pages.get(0).icons).startsWith("Calendar,Photos,Messages,Camera,"));
        assertEquals(View.VISIBLE, messages.getInnerWrapper().getVisibility());
    }

    @Test
    public void dropPastTheLastIconMovesToTheEnd() {
        // the empty cell right of Search, the last icon (row 3, column 0)
        PageFragment page = pages.get(0);
        // The y fraction is 16 plus 3.5 cell heights (the middle of row index 3) divided by the
        // layer height; the x fraction 0.38 falls in the empty cell to the right of Search.
        float y = (16 + page.icons.get(12).cellHeight * 3.5f) / page.iconLayer.getHeight();
        move(icon(0, 0), page.iconLayer, 0.38f, y);
        assertTrue(titles(page.icons).endsWith("Offers,Search,Messages"));
    }

    @Test
    public void edgeZoneTurnsThePageAfter600ms() {
        pickUp(icon(0, 0));
        send(DragEvent.ACTION_DRAG_LOCATION, at(pages.get(0).rightDropZone, 0.5f, 0.3f));
        idle(500);
        // Still on page 0 after 500 ms of hovering in the right drop zone, but on page 1 by 650
        // ms, so the turn fires in between.
        assertEquals(0, Home.pager.getCurrentItem());
        idle(150);
        assertEquals(1, Home.pager.getCurrentItem());
        // Forty rounds of computeScroll with 16 ms of idle each drive the pager's scroller to the
        // end of its page change before the drop on page 1.
        for (int i = 0; i < 40; i++) {
            Home.pager.computeScroll();
            idle(16);
        }
        drop(pages.get(1).iconLayer, 0.6f, 0.6f);
        assertEquals("Atlas,Calculator,Notes,Zebra,Messages", titles(pages.get(1).icons));
        assertTrue(titles(pages.get(0).icons).startsWith("Calendar,"));
    }

    @Test
    public void iconsMoveBetweenPageAndDockOfFour() {
        // Phone is dropped below the last row of page 0 (y at 0.9), so it is appended after Search
        // and the dock shrinks to three.
        move(home.dock.getApplications().get(0), pages.get(0).iconLayer, 0.38f, 0.9f);
        assertEquals("Mail,Browser,Music", titles(home.dock.getApplications()));
        assertTrue(titles(pages.get(0).icons).endsWith(",Search,Phone"));

        // The right part of the dock refills its fourth slot with Messages, which leaves Calendar
        // first on page 0.
        move(icon(0, 0), home.dock, 0.95f, 0.5f);
        assertEquals("Mail,Browser,Music,Messages", titles(home.dock.getApplications()));

        // With four apps in the dock, Calendar dropped on a dock icon is refused: the dock is
        // unchanged and Calendar goes back to the front of page 0.
        move(icon(0, 0), home.dock.getApplications().get(3), 0.9f, 0.5f);
        assertEquals("Mail,Browser,Music,Messages", titles(home.dock.getApplications()));
        assertEquals("Calendar", icon(0, 0).appInfo.title);
    }

    @Test
    public void seventeenthIconPushesTheLastToTheNextPage() {
        // Each dock app lands on the left part of the first icon and so goes before it, which
        // reverses the dock order to Music,Browser,Mail,Phone. Thirteen plus four gives seventeen,
        // and the page holds sixteen.
        for (int i = 0; i < 4; i++) {
            move(home.dock.getApplications().get(0), icon(0, 0), 0.1f, 0.5f);
        }
        assertEquals(16, pages.get(0).icons.size());
        assertTrue(titles(pages.get(0).icons).startsWith("Music,Browser,Mail,Phone,Messages,"));
        // The overflow, Search, moves to the front of page 1.
        assertEquals("Search,Atlas,Calculator,Notes,Zebra", titles(pages.get(1).icons));
    }

    @Test
    public void seventeenthIconOnTheLastPageStartsANewPage() {
        PageFragment last = pages.get(2); // the empty page that edit mode added
        Home.pager.setCurrentItem(2, false);
        idle(100);
        // The k-th icon goes to cell (k % 4, k / 4). For example, k = 5 gives column 1, row 1, so
        // x = (16 + 1.5 × cellWidth) / layer width. Page 1's four icons are moved first, then page
        // 0's.
        for (int k = 0; k < 16; k++) { // each into the free cell after the last icon
            IconLayout next = pages.get(1).icons.isEmpty() ? icon(0, 0) : icon(1, 0);
            move(next, last.iconLayer, (16 + next.cellWidth * (k % 4 + 0.5f)) / last.iconLayer.getWidth(),
                    (16 + next.cellHeight * (k / 4 + 0.5f)) / last.iconLayer.getHeight());
        }
        assertEquals(16, last.icons.size());
        // A seventeenth icon dropped on the full last page adds a fourth page that holds only the
        // overflow icon, and it must be parented in that page's icon layer.
        move(icon(0, 0), last.icons.get(0), 0.1f, 0.5f);
        assertEquals(4, pages.size());
        assertEquals(16, last.icons.size());
        assertEquals(1, pages.get(3).icons.size());
        assertEquals(pages.get(3).iconLayer, pages.get(3).icons.get(0).getParent());
    }

    @Test
    public void dropOnAppMakesFolderAndOnFolderAddsToIt() {
        // The count is read before the folder exists, because the new folder's title is built from
        // it.
        int count = home.appCount;
        IconLayout folder = folder();
        assertEquals("Folder " + count, folder.appInfo.title);
        assertEquals("Messages,Calendar", folderTitles(folder));

        // Once the folder has replaced Messages and Calendar has left its slot, Photos sits at
        // index 1, and Camera moves up to take its place.
        move(icon(0, 1), folder, 0.5f, 0.5f);
        assertEquals("Messages,Calendar,Photos", folderTitles(folder));
        assertEquals("Camera", icon(0, 1).appInfo.title);
    }

    @Test
    public void folderPageTakesNineAtMost() {
        IconLayout folder = folder();
        // Seven of these drops bring the folder from two icons to nine. The eighth is refused, so
        // Settings, the icon it carried, stays at index 1.
        for (int i = 0; i < 8; i++) {
            move(icon(0, 1), folder, 0.5f, 0.5f);
        }
        assertEquals(9, folderView(folder).pagerAdapter.pages.get(0).icons.size());
        assertEquals("Settings", icon(0, 1).appInfo.title);
    }

    @Test
    public void foldersGoNeitherIntoFoldersNorTheDock() {
        IconLayout first = folder();
        // Photos dropped on Camera makes a second folder at index 1. Dropping the first folder
        // onto it leaves both folders unchanged.
        move(icon(0, 2), icon(0, 1), 0.5f, 0.5f);
        IconLayout second = icon(0, 1);
        move(first, second, 0.5f, 0.5f);
        assertEquals(first, icon(0, 0));
        assertEquals("Photos,Camera", folderTitles(second));

        // A dock slot is freed first, so the refusal that follows is due to the folder itself, not
        // to a full dock.
        move(home.dock.getApplications().get(0), pages.get(0).iconLayer, 0.38f, 0.9f);
        move(first, home.dock, 0.95f, 0.5f);
        assertEquals("Mail,Browser,Music", titles(home.dock.getApplications()));
        assertEquals(first, icon(0, 0));
    }

    @Test
    public void tappedFolderOpensAndBackKeepsItsNewTitle() {
        IconLayout folder = folder();
        // Back ends edit mode first, so the tap opens the folder; 1500 ms covers the opening
        // animation.
        back();
        folder.performClick();
        idle(1500);
        assertTrue(home.folderOpen);
        assertFalse(Home.pager.pagingEnabled);
        assertEquals(View.GONE, home.findViewById(R.id.indicator).getVisibility());
        PageFragment inside = folderView(folder).pagerAdapter.pages.get(0);
        // The open folder's page lays out three columns, and its title moves to the big folder
        // container while the folder's own label is hidden.
        assertEquals(3, inside.getColumnCount());
        assertEquals(View.INVISIBLE, ownLabel(folder).getVisibility());
        assertEquals(folder.appInfo.title,
                ((TextView) Home.bigFolderContainer.getChildAt(0)).getText().toString());

        // A long press inside the open folder turns the big title into an EditText. The text typed
        // there becomes the folder's title when back closes the folder.
        inside.icons.get(0).performLongClick();
        idle(500);
        ((EditText) Home.bigFolderContainer.getChildAt(0)).setText("Games");
        back();
        assertFalse(home.folderOpen);
        assertEquals("Games", folder.appInfo.title);
        assertEquals("Games", ownLabel(folder).getText().toString());
        assertEquals(View.VISIBLE, ownLabel(folder).getVisibility());
    }

    @Test
    public void touchOutsideClosesFolder() {
        IconLayout folder = folder();
        folder.performClick();
        idle(1500);
        assertTrue(home.folderOpen);
        // The point is in the decor view's pixels; at xhdpi the window is 720 × 1280, so (360,
        // 1000) is mid-width near the bottom, outside the open folder.
        touch(home.getWindow().getDecorView(), MotionEvent.ACTION_DOWN, 360, 1000);
        idle(1000);
        assertFalse(home.folderOpen);
    }

    @Test
    public void iconsDragOutAndEmptyFolderGoes() {
        IconLayout folder = folder();
        // Each round opens the folder, picks up its first icon, and hovers outside for 1000 ms
        // before dropping at the lower right of page 0. After both rounds the folder is gone, and
        // Messages and Calendar are appended after Search.
        for (int i = 0; i < 2; i++) {
            folder.performClick();
            idle(1500);
            pickUp(folderView(folder).pagerAdapter.pages.get(0).icons.get(0));
            send(DragEvent.ACTION_DRAG_LOCATION, new float[] {360, 1000});
            idle(1000);
            drop(pages.get(0).iconLayer, 0.9f, 0.9f);
        }
        assertTrue(titles(pages.get(0).icons).startsWith("Photos,"));
        assertTrue(titles(pages.get(0).icons).endsWith(",Search,Messages,Calendar"));
    }

    @Test
    public void pausedLayoutComesBackOnNextStart() throws Exception {
        // Photos is moved ahead of Messages first, so the saved order differs from the default
        // one. The first back closes the renamed folder and the second ends edit mode.
        move(icon(0, 2), icon(0, 0), 0.1f, 0.5f);
        IconLayout folder = folder();
        move(home.dock.getApplications().get(0), pages.get(0).iconLayer, 0.38f, 0.9f);
        folder.performClick();
        idle(1500);
        ((EditText) Home.bigFolderContainer.getChildAt(0)).setText("Games");
        back();
        back();
        String before = layout();
        // Tearing the activity down writes appllicalauncher.json, and the renamed title must be in
        // it.
        controller.pause().stop().destroy();
        assertTrue(new String(java.nio.file.Files.readAllBytes(
                home.getFileStreamPath("appllicalauncher.json").toPath())).contains("Games"));

        // A fresh Home reads that file back, and the whole dock, page and folder layout must come
        // back unchanged.
        home = LauncherApps.startHome().get();
        pages = MyApplication.getInstance().pagerAdapter.getItems();
        assertEquals(before, layout());
        assertEquals("Games", icon(0, 0).appInfo.title);
    }
}
