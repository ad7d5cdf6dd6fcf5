/*
 * Checks which intent a tap on a page or dock icon starts, by clicking the icon and taking the
 * next started activity from the shadow application. start() runs AsyncTasks inline and drains the
 * activities started during launch, so tap() returns only what the tap itself started. Tests set
 * preferences, the static offersLinks or a saved layout before start(), and some turn on
 * checkActivities so that an intent with no handler fails as on a device. await waits in real time
 * for background lookups, while idle advances only the looper's clock.
 */
package com.example.launcherskin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;

import com.example.launcherskin.launcher.Home;
import com.example.launcherskin.launcher.IconLayout;
import com.example.launcherskin.launcher.PageFragment;
import com.featuredapps.launcher.R;
import com.galvolin.BoostActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Taps on page and dock icons (IconClickListener with IconLayout.setAppInfo's intents). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class IconTapTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Home home;

    private ActivityController<Home> start() {
        // the layout's AsyncTask runs at once, so a loaded machine cannot leave the pages half built
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<Home> controller = LauncherApps.startHome();
        home = controller.get();
        // Empties the queue of activities started while Home came up, so they are not mistaken for
        // a tap's result.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        return controller;
    }

    /** A phone always has some launcher app (with none, reconcileApps drops the shortcuts too). */
    private static void installOneApp() {
        LauncherApps.install("org.example.zebra", "org.example.zebra.MainActivity", "Zebra", false);
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("skin_settings", Context.MODE_PRIVATE);
    }

    /** The first icon with this title, pages in order, then the dock. */
    private IconLayout icon(String title) {
        // Pages come before the dock, so a title present in both resolves to the page icon.
        List<IconLayout> icons = new ArrayList<>();
        for (PageFragment page : MyApplication.getInstance().pagerAdapter.getItems()) {
            icons.addAll(page.getApplications());
        }
        icons.addAll(home.dock.getApplications());
        for (IconLayout icon : icons) {
            if (icon.appInfo.title.equals(title)) {
                return icon;
            }
        }
        throw new AssertionError("no icon " + title);
    }

    /** Taps the icon and returns what it started, or null. */
    private Intent tap(String title) {
        // The 100 ms idle runs anything the click listener posted before the started activity is
        // read.
        icon(title).performClick();
        idle(100);
        return shadowOf(app).getNextStartedActivity();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits for the background link lookups (the network is unreachable in tests). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 sleeps of 25 ms, about five seconds of real time, then the condition must
        // hold.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void tapsStartAppsAndTheSkinsShortcuts() throws Exception {
        LauncherApps.installPhoneApps();
        LauncherApps.install("com.example.videoplayer", "com.example.Movies", "Movies", false);
        start();
        // Taps must wait until Music's intent has been resolved in the background.
        await(() -> icon("Music").intentSet);

        Intent zebra = tap("Zebra");
        assertEquals(new ComponentName("org.example.zebra", "org.example.zebra.MainActivity"), zebra.getComponent());
        // The flags are compared exactly, so any extra flag on the launch intent fails this check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED, zebra.getFlags());
        // dock icons (the listener without a page)
        assertEquals(Intent.ACTION_DIAL, tap("Phone").getAction());
        assertTrue(tap("Mail").hasCategory(Intent.CATEGORY_APP_EMAIL));
        assertEquals("https://www.google.com", tap("Browser").getDataString());
        assertEquals(MediaStore.INTENT_ACTION_MUSIC_PLAYER, tap("Music").getAction());
        // page shortcuts
        assertEquals(SettingsActivity.class.getName(), tap("Settings").getComponent().getClassName());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, tap("Photos").getData());
        assertEquals("com.example.videoplayer", tap("Videos").getComponent().getPackageName());
        assertEquals("com.example.notes", tap("Notes").getComponent().getPackageName());
        assertEquals("com.example.weather", tap("Weather").getComponent().getPackageName());
        assertEquals("http://play.google.com/store", tap("App Store").getDataString());
        assertEquals("www.searchmobileonline.com", tap("Search").getData().getHost());
    }

    @Test
    public void shortcutsWithoutAMatchingAppTakeTheirFallbacks() throws Exception {
        LauncherApps.install("com.google.android.youtube", "com.google.android.youtube.HomeActivity", "YouTube", false);
        LauncherApps.install("com.google.android.keep", "com.google.android.keep.BrowseActivity", "Keep", false);
        start();

        // With no weather app installed, Weather falls back to a search link, while Videos and
        // Notes resolve to the installed apps.
        assertEquals("http://www.searchmobileonline.com/?query=weather", tap("Weather").getDataString());
        assertEquals("com.google.android.youtube", tap("Videos").getComponent().getPackageName());
        assertEquals("com.google.android.keep", tap("Notes").getComponent().getPackageName());
    }

    @Test
    public void launchesThatFailEndInTheAdFallbacksAndStartNothing() throws Exception {
        installOneApp();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // The static links are cleared so this test cannot inherit a list loaded by an earlier
        // one.
        IconLayout.offersLinks = null;
        start();
        // Turned on only after start(), so the launches during startup are not checked.
        shadowOf(app).checkActivities(true); // as on a phone: an intent nothing handles fails

        assertEquals("android.intent.action.SHOW_CUSTOM_AD", icon("Phone").launchIntent.getAction());
        assertNull(tap("Phone"));
        assertNull(ShadowToast.getLatestToast()); // the "startapp" type takes the startapp ad path
        // the skin's camera shortcut names no installed app: each tap picks one of three ad paths
        for (int i = 0; i < 12; i++) {
            assertNull(tap("Camera"));
        }
        // no offers link known
        assertNull(tap("Offers"));
    }

    @Test
    public void aSavedStartappItemTakesTheAdPath() throws Exception {
        installOneApp();
        JSONObject layout = new JSONObject(MyApplication.getInstance().readSkinJson());
        // Only the first item of page 0 is changed, and the file is written before start() so Home
        // loads it.
        layout.getJSONArray("pages").getJSONObject(0).getJSONArray("apps").getJSONObject(0).put("intent", "startapp");
        try (FileOutputStream out = app.openFileOutput("appllicalauncher.json", Context.MODE_PRIVATE)) {
            out.write(layout.toString().getBytes("UTF-8")); // the layout Home saved earlier
        }
        start();
        shadowOf(app).checkActivities(true);
        assertEquals("android.intent.action.SHOW_CUSTOM_AD", icon("Messages").launchIntent.getAction());
        assertNull(tap("Messages"));
    }

    @Test
    public void offersOpensOneOfTheStoredLinks() throws Exception {
        installOneApp();
        List<String> links = Arrays.asList("http://offers.example/a", "http://offers.example/b");
        // The links are stored as one string separated by a comma and a space. The http browser is
        // installed only after they load, and checkActivities then requires the VIEW intent to
        // resolve.
        prefs().edit().putString("offers_string", links.get(0) + ", " + links.get(1)).commit();
        IconLayout.offersLinks = null;
        start();
        await(() -> IconLayout.offersLinks != null);
        LauncherApps.installBrowser("http");
        shadowOf(app).checkActivities(true);

        Intent offer = tap("Offers");
        assertEquals(Intent.ACTION_VIEW, offer.getAction());
        assertTrue(links.contains(offer.getDataString()));
    }

    @Test
    public void boostSpinsTurnsGreenThenOpensBoostActivity() throws Exception {
        installOneApp();
        start();
        shadowOf(app).checkActivities(true);
        // The spin is checked at three points: after 500 ms it is partway (between 0 and 720
        // degrees) with nothing started; after 1100 ms the icon shows the green bitmap; after 2400
        // ms BoostActivity has started.
        ShadowChoreographer.setPaused(true); // frames follow the clock, so the spin can be watched
        IconLayout boost = icon("Boost");
        View spinning = boost.getInnerWrapper().findViewById(R.id.icon_container);

        boost.performClick();
        idle(500);
        assertTrue(spinning.getRotation() > 0 && spinning.getRotation() < 720);
        assertNull(shadowOf(app).getNextStartedActivity());
        idle(600);
        BitmapDrawable green = (BitmapDrawable) home.getResources().getDrawable(R.drawable.booster_green);
        assertTrue(((BitmapDrawable) boost.iconView.getDrawable()).getBitmap().sameAs(green.getBitmap()));
        idle(1300);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(BoostActivity.class.getName(), started.getComponent().getClassName());
        assertFalse(started.getBooleanExtra("fromwidget", true));
    }

    @Test
    public void musicFollowsTheStoredMusicLink() throws Exception {
        installOneApp();
        // music_link names a package. When that package is installed, a tap launches it.
        prefs().edit().putString("music_link", "org.example.zebra").commit();
        ActivityController<Home> controller = start();
        await(() -> icon("Music").intentSet);
        assertEquals("org.example.zebra", tap("Music").getComponent().getPackageName());

        // not installed: its store page, looked up again 6 s after the next resume
        prefs().edit().putString("music_link", "com.example.player").commit();
        // After the pause and resume, the lookup runs again 6 s later, so 6100 ms of idle passes
        // that point before the wait for the store link.
        controller.pause().resume();
        idle(6100);
        await(() -> icon("Music").launchIntent.getData() != null);
        assertEquals("market://details?id=com.example.player", tap("Music").getDataString());
    }

    @Test
    public void tapsWhileResumedOrInEditModeLaunchNothing() throws Exception {
        installOneApp();
        start();
        PageFragment page = (PageFragment) icon("Zebra").getIconFragment();
        // While the page's resumed flag is set, a tap launches nothing; it is cleared again before
        // the edit-mode check.
        page.resumed = true;
        assertNull(tap("Zebra"));
        page.resumed = false;

        icon("Zebra").performLongClick();
        assertTrue(MyApplication.getInstance().editMode);
        // In edit mode, taps on both page and dock icons launch nothing.
        assertNull(tap("Zebra"));
        assertNull(tap("Phone"));
    }
}
