/*
 * Covers edit mode starting and ending, the icon animation chosen in settings, the delete button,
 * and how a running Home reacts to package added and removed broadcasts. Background tasks keep
 * their real executor, so waitFor alternates simulated looper time with short real pauses until a
 * condition holds. Layout tests build a modified JSON layout with item() and page(), write it with
 * store() before start(), and find icons by title through allIcons(), which walks the dock, every
 * page and each folder's pages.
 */
package com.example.launcherskin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationSet;

import com.example.launcherskin.common.AnimationManager;
import com.example.launcherskin.common.ClearableRotateAnimation;
import com.example.launcherskin.common.GroupScaleAnimation;
import com.example.launcherskin.launcher.FolderView;
import com.example.launcherskin.launcher.Home;
import com.example.launcherskin.launcher.IconLayout;
import com.example.launcherskin.launcher.PageFragment;
import com.featuredapps.launcher.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** Edit mode, the delete button, and apps installed or removed while Home runs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EditModeTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private ActivityController<Home> controller;
    private Home home;

    /**
     * The animation manager is a static singleton built once per JVM. Clearing it by reflection
     * makes each test build it again from the current preference. The static lastDataString is
     * reset for the same reason: static state outlives the activity between tests.
     */
    @Before
    public void freshProcess() throws Exception {
        // A new process: the animation sets are built once per process, for the type chosen then.
        Field instance = AnimationManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Home.lastDataString = "";
        LauncherApps.installPhoneApps();
    }

    @Test
    public void longPressStartsEditModeEverywhere() {
        int pages = start();
        // A long press on any icon starts edit mode. That adds one empty page at the end and, with
        // no animation chosen, gives every icon GroupScaleAnimation.
        icon("Zebra").performLongClick();
        assertTrue(MyApplication.getInstance().editMode);
        assertEquals(pages + 1, pages().size());
        assertTrue(pages().get(pages).getApplications().isEmpty());
        assertAllAnimate(GroupScaleAnimation.class);
        // Exactly these three icons get a delete drawable; the rest keep a visible delete button
        // with none.
        assertEquals("Atlas,Notes,Zebra", allIcons().stream().filter(i -> i.deleteButton.getDrawable() != null)
                .map(i -> i.appInfo.title).sorted().collect(Collectors.joining(",")));
    }

    @Test
    public void backEndsEditMode() {
        int pages = start();
        icon("Zebra").performLongClick();
        back();
        assertEditModeOver(pages);
    }

    @Test
    public void screenTurningOffEndsEditMode() {
        int pages = start();
        icon("Zebra").performLongClick();
        // With the power manager reporting the screen off, pausing the activity ends edit mode.
        shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        controller.pause();
        assertEditModeOver(pages);
    }

    @Test
    public void shakeRunsAndStops() {
        animationRunsAndStops("value_shake", ClearableRotateAnimation.class);
    }

    @Test
    public void anyOtherChoiceRunsTheTranslateSet() {
        animationRunsAndStops("value_translate", AnimationSet.class);
    }

    @Test
    public void iconsLoadedInEditModeAnimate() {
        // The activity is built directly instead of through start(), so the long press can land
        // while page 1 is still empty. Icons that load afterwards must still pick up the edit-mode
        // animation.
        home = Robolectric.buildActivity(Home.class).setup().get();
        waitFor(() -> MyApplication.getInstance().pagerAdapter != null && pages().size() > 1
                && !pages().get(0).getApplications().isEmpty());
        assertTrue(pages().get(1).getApplications().isEmpty());
        pages().get(0).getApplications().get(0).performLongClick();
        waitFor(() -> loaded(pages()));
        assertAllAnimate(GroupScaleAnimation.class);
    }

    @Test
    public void deleteButtonAsksToUninstallItsApp() {
        start();
        icon("Zebra").performLongClick();
        icon("Zebra").deleteButton.performClick();
        Intent uninstall = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        // The uninstall request names the app's own package.
        assertEquals(Uri.parse("package:org.example.zebra"), uninstall.getData());
    }

    @Test
    public void installedAppJoinsTheLastPage() {
        start();
        install("Yak");
        // Yak goes after Atlas, Calculator, Notes and Zebra on page 1, at zero-based position 4.
        assertSame(pages().get(1).iconLayer, icon("Yak").getParent());
        assertEquals(4, icon("Yak").appInfo.positionInPage);
    }

    @Test
    public void installedAppStartsANewPageWhenTheLastIsFull() {
        // 'A' to 'L' is twelve apps. Added to page 1's four, they fill it to sixteen, so Yak needs
        // a third page.
        for (char c = 'A'; c < 'M'; c++) {
            LauncherApps.install("org.fill." + c, "org.fill." + c + ".Main", "Fill" + c, false);
        }
        start();
        assertEquals(16, pages().get(1).getApplications().size());
        install("Yak");
        assertEquals(3, pages().size());
        assertSame(pages().get(2).iconLayer, icon("Yak").getParent());
    }

    @Test
    public void uninstalledAppShrinksAwayAndTheRestMoveUp() {
        start();
        IconLayout atlas = icon("Atlas");
        // The x position is recorded so that Calculator can be checked to slide into Atlas's
        // place. Zebra's position drops from 3 to 2.
        float x = atlas.getX();
        uninstall("org.example.atlas");
        // Scale 0 and no parent show that the shrink ran to the end before the icon was removed.
        assertEquals(0f, atlas.getScaleX(), 0f);
        assertNull(atlas.getParent());
        assertEquals(x, icon("Calculator").getX(), 0f);
        assertEquals(2, icon("Zebra").appInfo.positionInPage);
    }

    @Test
    public void uninstalledAppLeavesItsFolderAndTheDock() throws Exception {
        // The saved layout gains a page holding one folder (type 3) with Zebra and Atlas, and
        // Notes as the dock's fourth app.
        JSONObject layout = new JSONObject(MyApplication.getInstance().readSkinJson());
        JSONObject folder = item("Folder 1", "folder.1/none", 3).put("children", new JSONArray().put(
                page(item("Zebra", "org.example.zebra/.MainActivity", 2), item("Atlas", "org.example.atlas/.MainActivity", 2))));
        layout.getJSONArray("pages").put(page(folder));
        layout.getJSONArray("dock").getJSONObject(0).getJSONArray("apps")
                .put(3, item("Notes", "com.example.notes/.NotesActivity", 2));
        store(layout);
        start();
        IconLayout zebra = icon("Zebra");
        uninstall("org.example.zebra");
        assertNull(zebra.getParent());
        assertEquals("Atlas", folder(icon("Folder 1")).pagerAdapter.pages.get(0).getApplications().get(0).appInfo.title);
        IconLayout notes = home.dock.getApplications().get(3);
        uninstall("com.example.notes");
        assertEquals(3, home.dock.getApplications().size());
        assertNull(notes.getParent());
    }

    @Test
    public void neighbouringUninstalledAppsAllLeaveTheLayoutAtStart() throws Exception {
        JSONObject layout = new JSONObject(MyApplication.getInstance().readSkinJson());
        // None of the Gone apps is installed. All six leave at start, even when they sit next to
        // each other, inside a folder or in the dock, and the dock keeps its four installed apps.
        JSONObject folder = item("Folder 1", "folder.1/none", 3).put("children", new JSONArray().put(page(
                item("Gone1", "org.example.gone1/.Main", 2), item("Gone2", "org.example.gone2/.Main", 2),
                item("Zebra", "org.example.zebra/.MainActivity", 2))));
        layout.getJSONArray("pages").put(page(item("Gone3", "org.example.gone3/.Main", 2),
                item("Gone4", "org.example.gone4/.Main", 2), folder));
        layout.getJSONArray("dock").getJSONObject(0).getJSONArray("apps")
                .put(item("Gone5", "org.example.gone5/.Main", 2)).put(item("Gone6", "org.example.gone6/.Main", 2));
        store(layout);
        start();
        assertEquals("[]", allIcons().stream().map(i -> i.appInfo.title).filter(t -> t.startsWith("Gone"))
                .collect(Collectors.toList()).toString());
        assertEquals(4, home.dock.getApplications().size());
    }

    @Test
    public void pageEmptiedByUninstallIsRenumberedAwayWhenEditModeEnds() throws Exception {
        // Zebra and Atlas are saved on two pages of their own. Zebra's page empties on uninstall
        // but stays until edit mode ends; the pages are then renumbered, so Atlas's page becomes
        // index 1 and its view is hosted by the pager.
        JSONObject layout = new JSONObject(MyApplication.getInstance().readSkinJson());
        layout.getJSONArray("pages").put(page(item("Zebra", "org.example.zebra/.MainActivity", 2)))
                .put(page(item("Atlas", "org.example.atlas/.MainActivity", 2)));
        store(layout);
        start();
        uninstall("org.example.zebra");
        assertTrue(pages().get(1).getApplications().isEmpty());
        icon("Atlas").performLongClick();
        back();
        waitFor(() -> pages().size() == 2 && loaded(pages()) && icon("Atlas") != null);
        assertEquals(1, icon("Atlas").appInfo.page);
        assertSame(pages().get(1).iconLayer, icon("Atlas").getParent());
        assertSame(Home.pager, pages().get(1).getView().getParent());
    }

    /** Starts Home and waits for every page to show its icons; returns the page count. */
    private int start() {
        controller = LauncherApps.startHome();
        home = controller.get();
        waitFor(() -> loaded(pages()));
        return pages().size();
    }

    private void back() {
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /**
     * The choice is written before start() so that the freshly reset animation manager reads it.
     */
    private void animationRunsAndStops(String choice, Class<?> type) {
        context.getSharedPreferences("skin_settings", Context.MODE_PRIVATE).edit()
                .putString(context.getString(R.string.preferences_animation_key), choice).commit();
        int pages = start();
        icon("Zebra").performLongClick();
        assertAllAnimate(type);
        back();
        assertEditModeOver(pages);
    }

    private void assertAllAnimate(Class<?> type) {
        for (IconLayout icon : allIcons()) {
            // The icon's title is the failure message, so a failing check names the icon.
            assertTrue(icon.appInfo.title, type.isInstance(icon.getInnerWrapper().getAnimation()));
            assertEquals(View.VISIBLE, icon.deleteButton.getVisibility());
        }
    }

    private void assertEditModeOver(int pages) {
        assertFalse(MyApplication.getInstance().editMode);
        assertEquals(pages, pages().size());
        for (IconLayout icon : allIcons()) {
            assertNull(icon.appInfo.title, icon.getInnerWrapper().getAnimation());
            assertEquals(icon.appInfo.title, View.INVISIBLE, icon.deleteButton.getVisibility());
        }
    }

    private void install(String label) {
        // "Yak" gives package org.example.yak with activity org.example.yak.Main.
        String pkg = "org.example." + label.toLowerCase();
        LauncherApps.install(pkg, pkg + ".Main", label, false);
        broadcast(Intent.ACTION_PACKAGE_ADDED, pkg);
        waitFor(() -> icon(label) != null && icon(label).getParent() != null);
    }

    /** What the system does once an app is uninstalled. */
    private void uninstall(String pkg) {
        PackageManager pm = context.getPackageManager();
        // Each launcher activity of the package is removed before the package itself, as they are
        // on a device.
        for (ResolveInfo info : pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).setPackage(pkg), 0)) {
            shadowOf(pm).removeActivity(new ComponentName(pkg, info.activityInfo.name));
        }
        shadowOf(pm).removePackage(pkg);
        // The count is taken before the broadcast so waitFor can see an icon disappear. The 500 ms
        // that follow cover the shrink animation.
        int before = allIcons().size();
        broadcast(Intent.ACTION_PACKAGE_REMOVED, pkg);
        waitFor(() -> allIcons().size() < before);
        idle(500);
    }

    private void broadcast(String action, String pkg) {
        context.sendBroadcast(new Intent(action, Uri.fromParts("package", pkg, null)));
    }

    private static List<PageFragment> pages() {
        return MyApplication.getInstance().pagerAdapter.getItems();
    }

    private static FolderView folder(IconLayout icon) {
        return (FolderView) icon.iconContainer.getChildAt(0);
    }

    /** True once each page shows the apps it was handed, folders included. */
    private static boolean loaded(List<PageFragment> pages) {
        for (PageFragment page : pages) {
            if (page.getApplications().size() < page.pendingApps.size()) {
                return false;
            }
            for (IconLayout icon : page.getApplications()) {
                if (icon.getParent() == null || icon.isFolder()
                        && (folder(icon).pagerAdapter == null || !loaded(folder(icon).pagerAdapter.pages))) {
                    return false;
                }
            }
        }
        return true;
    }

    private List<IconLayout> allIcons() {
        List<IconLayout> icons = new ArrayList<>(home.dock.getApplications());
        List<PageFragment> pages = pages();
        for (PageFragment page : pages) {
            for (IconLayout icon : page.getApplications()) {
                icons.add(icon);
                // For an icon that is not a folder, subList(0, 0) is an empty list and adds
                // nothing. Only one level of folder nesting is walked.
                for (PageFragment inner : icon.isFolder() ? folder(icon).pagerAdapter.pages : pages.subList(0, 0)) {
                    icons.addAll(inner.getApplications());
                }
            }
        }
        return icons;
    }

    private IconLayout icon(String title) {
        return allIcons().stream().filter(i -> i.appInfo.title.equals(title)).findFirst().orElse(null);
    }

    /**
     * A type 3 item (a folder) gets intent "none" and every other item gets "null".
     * unflattenFromString expands a leading dot, so "org.example.zebra/.MainActivity" gives class
     * org.example.zebra.MainActivity.
     */
    private static JSONObject item(String title, String component, int type) throws Exception {
        ComponentName name = ComponentName.unflattenFromString(component);
        return new JSONObject().put("title", title).put("intent", type == 3 ? "none" : "null").put("type", type)
                .put("packagename", name.getPackageName()).put("classname", name.getClassName())
                .put("positioninpage", 0).put("id", -1).put("pastebinlink", "");
    }

    private static JSONObject page(JSONObject... apps) throws Exception {
        return new JSONObject().put("position", 0).put("apps", new JSONArray(apps));
    }

    /** The layout Home saved earlier, read back on start. */
    private void store(JSONObject layout) throws Exception {
        // The same file that Home writes on pause and reads back on start.
        try (FileOutputStream out = context.openFileOutput("appllicalauncher.json", Context.MODE_PRIVATE)) {
            out.write(layout.toString().getBytes("UTF-8"));
        }
    }

    /** Runs the main looper while the app's background tasks finish. */
    private static void waitFor(BooleanSupplier done) {
        // At most 300 rounds, each of 50 ms looper time plus a 10 ms real pause, giving background
        // threads time to post their results; the assert fails the test if the condition never
        // holds.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            idle(50);
            LockSupport.parkNanos(10_000_000);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
