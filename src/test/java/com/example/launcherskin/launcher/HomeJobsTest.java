/*
 * Tests Home's timed and background jobs: the status bar receivers, the set-as-default and rate
 * overlays, the calendar alarm, the minute clock, the update check, values loaded from stored
 * preferences, wallpaper changes and restart after restore. Each test starts offline with the
 * static icon fields cleared, because Home sets these statics and a Home from an earlier test
 * would still fill them. Work that runs on real background threads is waited for with await, which
 * sleeps and advances the main looper in turn; timed work on the main looper is reached with idle,
 * which moves Robolectric's clock. The overlays react only to touch events, which touch sends.
 */
package com.example.launcherskin.launcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.example.launcherskin.LauncherApps;
import com.example.launcherskin.common.FakeHome;
import com.example.launcherskin.common.RestartService;
import com.example.launcherskin.SystemWallpaper;
import com.featuredapps.launcher.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

/** Home's timed and background jobs, all without the network. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = SystemWallpaper.class)
public class HomeJobsTest {

    private Application app;
    private SharedPreferences prefs;
    private ConnectivityManager cm;
    /**
     * The active network from before setUp, kept so a test can go back online by setting it again.
     */
    private NetworkInfo network;

    @Before
    public void freshProcessOffline() {
        SkinIconView.clockView = null;
        SkinIconView.calendarView = null;
        // These static fields are read by the waits in start() and in the offers test, so stale
        // values would end those waits early.
        IconLayout.offersLinks = null;
        IconLayout.boostLayout = null;
        IconLayout.musicLayout = null;
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("skin_settings", Context.MODE_PRIVATE);
        cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        network = cm.getActiveNetworkInfo();
        // With no active network the app takes its offline paths; the update test is the only one
        // that puts the network back.
        shadowOf(cm).setActiveNetworkInfo(null);
        LauncherApps.installPhoneApps();
    }

    /** Waits for the app's background threads. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times, 50 ms each, so it waits about 10 seconds at most and then returns
        // without failing; the assertions that follow report the timeout.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            // Each round also advances the main looper by 1 ms so that results posted back to the
            // UI thread are delivered.
            idle(1);
        }
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** LauncherApps.startHome, then waits for the icons that Home builds off the UI thread. */
    private static ActivityController<Home> start() throws InterruptedException {
        ActivityController<Home> home = LauncherApps.startHome();
        // Both clock and calendar icons, and the boost and music layouts' icon views, must be
        // non-null and attached to a window before a test may read them.
        await(() -> shown(SkinIconView.clockView) && shown(SkinIconView.calendarView)
                && IconLayout.boostLayout != null && shown(IconLayout.boostLayout.iconView)
                && IconLayout.musicLayout != null && shown(IconLayout.musicLayout.iconView));
        return home;
    }

    private static boolean shown(View icon) {
        return icon != null && icon.isAttachedToWindow();
    }

    /** The overlays' buttons act on touch, not on click. */
    private static void touch(View v) {
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same instant at (1, 1), which lies inside the view.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        // 500 ms lets the overlay's closing animation and any work it posts finish.
        idle(500);
    }

    private static ActivityController<Home> resumes(ActivityController<Home> home, int count) {
        for (int i = 0; i < count; i++) {
            // Each round is one extra resume, on top of the one that setup already did.
            home.pause().resume();
        }
        return home;
    }

    private void battery(int level) {
        // The broadcast is sticky, so a receiver registered later still gets the last level that
        // was sent.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level));
        idle(1);
    }

    @Test
    public void statusBarFollowsBatteryAndWifiWhileResumed() {
        ActivityController<Home> controller = LauncherApps.startHome();
        Home home = controller.get();
        TextView level = home.findViewById(R.id.battery_level);
        View wifi = home.findViewById(R.id.wifi_icon);
        battery(50);
        assertEquals("50%", level.getText().toString());
        // At xhdpi the density is 2, so the full bar is 44 px and 50% gives 22 px.
        int full = Math.round(22 * home.getResources().getDisplayMetrics().density); // the layout's 22dp
        assertEquals(full / 2, home.findViewById(R.id.battery_icon_bg).getLayoutParams().width);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(1);
        // With no active network, as setUp left it, the wifi icon is hidden.
        assertEquals(View.GONE, wifi.getVisibility());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(1);
        assertEquals(View.VISIBLE, wifi.getVisibility());

        controller.pause();
        battery(20);
        // While paused, the status bar does not follow the battery.
        assertEquals("50%", level.getText().toString());
        controller.resume();
        idle(1);
        // The sticky battery broadcast lets the level shown after resume catch up to 20%.
        assertEquals("20%", level.getText().toString());
    }

    @Test
    public void setAsDefaultShowsAfterLoadingScreenAndSetDefaultOpensHomeChooser() {
        // setup only, without startHome's wait, so the loading screen is still showing and the
        // set-as-default overlay has not been added.
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        assertNotNull(home.findViewById(R.id.inner_layout));
        assertNull(home.findViewById(R.id.setdefault));
        // 4500 ms takes the main looper past the loading screen, the same wait that startHome
        // uses.
        idle(4500);
        assertNull(home.findViewById(R.id.inner_layout));
        assertEquals(View.VISIBLE, home.findViewById(R.id.wrapper).getVisibility());

        touch(home.findViewById(R.id.setdefault));

        assertNull(home.findViewById(R.id.setdefault));
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertTrue(Intent.ACTION_MAIN.equals(chooser.getAction()) && chooser.hasCategory(Intent.CATEGORY_HOME));
        // Setting the default disables FakeHome as well as starting the home chooser.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, FakeHome.class)));
    }

    @Test
    public void setAsDefaultCloseSlidesAwayAndNeverShowsAgain() throws Exception {
        Home home = start().get();
        // Closing dismisses the overlay without starting any activity.
        touch(home.findViewById(R.id.closeBtn));
        assertNull(home.findViewById(R.id.closeBtn));
        assertNull(shadowOf(home).getNextStartedActivity());

        // A second Home in the same test shares the preferences, so the overlay does not appear
        // again.
        Home again = start().get();
        assertNull(again.findViewById(R.id.setdefault));
    }

    @Test
    public void rateOverlayEveryTenthResumeUntilRated() throws Exception {
        // Turning off the set-as-default popup keeps its overlay from covering the rate overlay's
        // buttons.
        prefs.edit().putBoolean("showSetasdefaultPopup", false).commit();
        // One resume from setup plus 8 more makes 9 resumes, one short of the overlay; the next
        // resume is the 10th, which shows it.
        ActivityController<Home> controller = resumes(start(), 8);
        assertNull(controller.get().findViewById(R.id.okBtn));
        resumes(controller, 1);
        touch(controller.get().findViewById(R.id.closeBtn));
        assertNull(controller.get().findViewById(R.id.okBtn));

        // The count goes on in the next Home: 4 resumes here, 6 there.
        resumes(controller, 4).pause().stop().destroy();
        // The new Home counts on from 14: its setup makes 15, four more make 19, and the single
        // resume below makes 20, which shows the overlay again.
        controller = resumes(start(), 4);
        Home home = controller.get();
        assertNull(home.findViewById(R.id.okBtn));
        resumes(controller, 1);
        touch(home.findViewById(R.id.okBtn));
        assertNull(home.findViewById(R.id.okBtn));
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(),
                shadowOf(home).getNextStartedActivity().getDataString());
        // Rating stores showRatePopup as false, so the 10 further resumes, which reach 30, show
        // nothing.
        assertFalse(prefs.getBoolean("showRatePopup", true));

        resumes(controller, 10);
        assertNull(home.findViewById(R.id.okBtn));
    }

    @Test
    public void calendarAlarmRebuildsIconAndSetsTomorrow() throws Exception {
        Home home = start().get();
        AlarmManager alarms = (AlarmManager) home.getSystemService(Context.ALARM_SERVICE);
        ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        Calendar today = Calendar.getInstance();
        // The first alarm is set for 23:59:59 today; both sides are divided down to whole seconds,
        // so milliseconds are ignored.
        today.set(Calendar.HOUR_OF_DAY, 23);
        today.set(Calendar.MINUTE, 59);
        today.set(Calendar.SECOND, 59);
        assertEquals(today.getTimeInMillis() / 1000, alarm.getTriggerAtMs() / 1000);
        SkinIconView calendar = SkinIconView.calendarView;
        Drawable before = calendar.getDrawable();

        // Firing the alarm's PendingIntent runs the same path as the real midnight alarm.
        alarm.operation.send();
        idle(10);

        assertNotEquals(before, calendar.getDrawable());
        assertEquals(calendar.iconDrawable, calendar.getDrawable());
        // The next alarm should be about 86400000 ms, one day, after the fired one; the delta
        // allows up to one hour of difference.
        assertEquals(alarm.getTriggerAtMs() + 86400000L, shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs(),
                3600000L);
    }

    @Test
    public void clockRedrawsEachMinuteOnlyWhileResumed() throws Exception {
        ActivityController<Home> controller = start();
        Bitmap clock = ((BitmapDrawable) SkinIconView.clockView.getDrawable()).getBitmap();
        int x = clock.getWidth() / 2;
        // Clearing the bitmap to transparent, then sampling its center, shows whether a redraw
        // happened during the following minute.
        clock.eraseColor(0);
        idle(60000);
        assertNotEquals(0, clock.getPixel(x, x));

        controller.pause();
        clock.eraseColor(0);
        idle(60000);
        // While paused, a full minute passes with no redraw.
        assertEquals(0, clock.getPixel(x, x));
        controller.resume();
        idle(10);
        // Resuming redraws right away, without waiting for the next minute.
        assertNotEquals(0, clock.getPixel(x, x));
    }

    @Test
    public void updateCheckRunsOnFifthResumesOnlyWithNetwork() throws Exception {
        // Restores the network saved in setUp, so the update check may run this time.
        shadowOf(cm).setActiveNetworkInfo(network);
        ActivityController<Home> controller = start();
        resumes(controller, 2);
        await(() -> !ShadowLog.getLogsForTag("push").isEmpty());
        // After start and two resumes, exactly one entry is expected under the log tag push.
        assertEquals(1, ShadowLog.getLogsForTag("push").size());

        shadowOf(cm).setActiveNetworkInfo(null);
        resumes(controller, 5);
        // The check runs on a background thread, so half a second of real time is slept before
        // confirming that no new entry appeared offline.
        Thread.sleep(500);
        assertEquals(1, ShadowLog.getLogsForTag("push").size());
    }

    @Test
    public void updateDialogOpensStoredLinkWhenFetchFails() throws Exception {
        Home home = start().get();
        // A stored link that is not a URL must not produce a dialog.
        prefs.edit().putString("pushlink", "not a link").commit();
        home.checkForUpdate();
        // Real sleep for the background check, then a short idle to deliver anything it posted to
        // the UI thread.
        Thread.sleep(1000);
        idle(10);
        assertNull(ShadowDialog.getLatestDialog());

        prefs.edit().putString("pushlink", "http://updates.example/app").commit();
        home.checkForUpdate();
        await(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("NEW VERSION", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        // The dialog's positive button opens the stored pushlink.
        assertEquals("http://updates.example/app", shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void offlineMusicAndOffersLinksComeFromStoredValues() throws Exception {
        prefs.edit().putString("music_link", "com.example.notes")
                .putString("offers_string", "http://a.example/1, http://b.example/2").commit();
        start();
        // Both values are loaded on background threads, so the test waits until the offers array
        // and the music intent's package are set.
        await(() -> IconLayout.offersLinks != null && IconLayout.musicLayout.launchIntent.getPackage() != null);
        assertEquals("com.example.notes", IconLayout.musicLayout.launchIntent.getPackage());
        // The second link has no leading space, so the split is expected to trim each part.
        assertEquals("http://b.example/2", IconLayout.offersLinks[1]);
    }

    @Test
    public void wallpaperChangeShowsNewWallpaperOnlyWhenCustom() throws Exception {
        Bitmap green = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.GREEN);
        SystemWallpaper.wallpaper = new BitmapDrawable(app.getResources(), green);
        Home home = start().get();
        View window = home.getWindow().getDecorView();
        Drawable asset = window.getBackground();
        home.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        idle(10);
        // With the default setting, a wallpaper change leaves the bundled background object in
        // place.
        assertEquals(asset, window.getBackground());

        // The key is read from the same string resource that the app uses, and "custom" is written
        // synchronously.
        prefs.edit().putString(home.getString(R.string.preferences_launch_wallpaper_key), "custom").commit();
        home.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        idle(10);
        Bitmap shown = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        window.getBackground().setBounds(0, 0, 4, 4);
        // The new background is drawn into a 4x4 bitmap; green shows that the system wallpaper is
        // now displayed.
        window.getBackground().draw(new Canvas(shown));
        assertEquals(Color.GREEN, shown.getPixel(1, 1));
    }

    @Test
    public void restoredHomeRestartsThroughRestartService() throws Exception {
        ActivityController<Home> controller = start();
        Bundle state = new Bundle();
        controller.pause().saveInstanceState(state).stop();
        // Services started during start(), such as the notification service, are cleared so the
        // next started service comes from the restore.
        shadowOf(app).clearStartedServices();

        // Home built from saved state is expected to finish at once and hand off to
        // RestartService.
        assertTrue(Robolectric.buildActivity(Home.class).create(state).get().isFinishing());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(RestartService.class.getName(), start.getComponent().getClassName());

        shadowOf(app).clearNextStartedActivities();
        // The service is built from the intent Home sent and receives a single start command with
        // start id 1.
        ServiceController<RestartService> service = Robolectric.buildService(RestartService.class, start)
                .create().startCommand(0, 1);
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(Home.class.getName(), home.getComponent().getClassName());
        // The flags must be exactly FLAG_ACTIVITY_NEW_TASK, which a service needs in order to
        // start an activity.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, home.getFlags());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
