/*
 * Robolectric tests for NotificationService. Each test starts the service, then reads the ongoing
 * notification with id 1313 from the shadow NotificationManager. It inflates that notification's
 * RemoteViews into a real view tree and drives the panel by clicking its buttons or sending
 * broadcasts. An icon counts as on when its centre pixel has alpha 255 and as off when it has
 * alpha 120. The @After hook destroys any service still held, so receivers and the data poller do
 * not leak into later tests; tests that destroy the service themselves clear the field first.
 */
package com.galvolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.launcherskin.launcher.Home;
import com.featuredapps.launcher.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The notification panel, driven through its RemoteViews and the broadcasts it takes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the service started by start(); it is null before start and after a test destroys the
     * service itself.
     */
    private ServiceController<NotificationService> service;

    @After
    public void stopService() {
        if (service != null) service.destroy();
    }

    private NotificationService start() {
        // Flags 0 and start id 1; the repeated-start test sends a second command with start id 2
        // to the same controller.
        service = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        return service.get();
    }

    private Notification posted() {
        // Returns null when nothing is posted under 1313, which the stopped-service check in the
        // data test relies on.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1313);
    }

    /** The panel as the status bar inflates it from the posted RemoteViews. */
    private View panel() {
        // Each call inflates a fresh view from the latest posted notification, so a view read
        // earlier does not reflect later updates.
        return posted().contentView.apply(app, new FrameLayout(app));
    }

    private void tap(int id) {
        // The click fires the button's pending intent; idling the main looper then lets the
        // service's receivers run and re-post the panel before the test reads it.
        panel().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Bitmap image(int id) {
        return ((BitmapDrawable) ((ImageView) panel().findViewById(id)).getDrawable()).getBitmap();
    }

    private int alpha(int id) {
        Bitmap b = image(id);
        // Samples one pixel in the middle of the bitmap, so an icon with a transparent centre
        // would read as 0 whatever its state.
        return Color.alpha(b.getPixel(b.getWidth() / 2, b.getHeight() / 2));
    }

    private Intent startedActivity() {
        // Each call removes the intent it returns, so consecutive calls walk the started
        // activities in order and give null once none are left.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void startsInForegroundWithTheCustomPanel() {
        NotificationService s = start();
        assertEquals(1313, shadowOf(s).getLastForegroundNotificationId());
        Notification n = posted();
        assertEquals(R.layout.custom_notification, n.contentView.getLayoutId());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }

    /**
     * The broadcast is sticky, so a level sent before the service starts still reaches its
     * receiver when it registers.
     */
    private void battery(int level, int status) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED) // as a phone holds its battery status
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_STATUS, status));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertBattery(String text, int drawable) {
        assertEquals(text, ((TextView) panel().findViewById(R.id.battery_text)).getText().toString());
        assertTrue(image(R.id.battery_image).sameAs(BitmapFactory.decodeResource(app.getResources(), drawable)));
    }

    @Test
    public void batteryTextAndIconFollowTheBatteryBroadcast() {
        battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING);
        start();
        // The expected icons are 50% discharging to level 3, full to charging 6, charging at 7% to
        // the charging frame, and not charging at 95% to level 6.
        assertBattery("50%", R.drawable.notif_battery_level_3);
        battery(100, BatteryManager.BATTERY_STATUS_FULL);
        assertBattery("100%", R.drawable.notif_charging_6);
        battery(7, BatteryManager.BATTERY_STATUS_CHARGING);
        assertBattery("7%", R.drawable.notif_charging_frame);
        battery(95, BatteryManager.BATTERY_STATUS_NOT_CHARGING);
        assertBattery("95%", R.drawable.notif_battery_level_6);
    }

    @Test
    public void wifiButtonFlipsWifiAndTheIconFollowsItsState() {
        start();
        WifiManager wifi = app.getSystemService(WifiManager.class);
        assertTrue(wifi.isWifiEnabled());
        tap(R.id.wifi_wrapper);
        assertFalse(wifi.isWifiEnabled());
        // The icon is checked only after the wifi state-change broadcast is sent, because the test
        // sends that broadcast itself.
        send(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        assertEquals(120, alpha(R.id.wifi_image));
        tap(R.id.wifi_wrapper);
        assertTrue(wifi.isWifiEnabled());
        send(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        assertEquals(255, alpha(R.id.wifi_image));
    }

    private static void waitFor(long millis, java.util.function.BooleanSupplier done) throws InterruptedException {
        // Checks the condition every 50 ms until it holds or the time runs out; on timeout it
        // returns quietly, so the caller asserts afterwards.
        for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
    }

    /** A phone whose data state the service's reflective getter can read, so the poller runs. */
    private TelephonyManager readableDataState() {
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        // Maps the default data subscription to this same manager, so the service's getter reaches
        // the enabled flag set below.
        shadowOf(tm).setTelephonyManagerForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId(), tm);
        return tm;
    }

    @Test
    public void dataIconIsPolledAndPollingEndsWithTheService() throws Exception {
        TelephonyManager tm = readableDataState();
        shadowOf(tm).setDataEnabled(true);
        NotificationService s = start();
        // The monitoring flag is true here because the data state is readable, so the poller has
        // started.
        assertTrue(s.monitoring);
        assertEquals(255, alpha(R.id.data_image));
        shadowOf(tm).setDataEnabled(false);
        waitFor(5000, () -> {
            // The poller runs off the main thread; idling the main looper on each round applies
            // any panel update it has queued.
            shadowOf(Looper.getMainLooper()).idle();
            return alpha(R.id.data_image) == 120;
        });
        assertEquals(120, alpha(R.id.data_image));

        service.destroy();
        service = null;
        Thread.sleep(1500); // the poller's last tick
        // Clears the panel, so any notification seen afterwards must have been posted after the
        // destroy.
        app.getSystemService(NotificationManager.class).cancelAll();
        // Flipping data back gives a poller that is still running a change to post, and the two
        // seconds give it time to do so.
        shadowOf(tm).setDataEnabled(true);
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("a stopped service re-posted the panel", posted());
    }

    private static long pollers() {
        // Counts live threads with any stack frame in a nested or anonymous class of
        // NotificationService, which is how a poller thread is recognised.
        return Thread.getAllStackTraces().values().stream().filter(stack -> java.util.Arrays.stream(stack)
                .anyMatch(f -> f.getClassName().startsWith(NotificationService.class.getName() + "$"))).count();
    }

    @Test
    public void aSecondStartKeepsOneSetOfReceiversAndOnePoller() throws Exception {
        readableDataState();
        hasFlash(true);
        NotificationService s = start();
        int receivers = shadowOf(app).getRegisteredReceivers().size();
        Thread.sleep(100); // lets the first poller start, so the count holds it
        long pollers = pollers(); // a poller of an earlier test may still be ending
        // A second start command on the same service must not register the receivers again, so the
        // receiver count has to stay the same.
        service.startCommand(0, 2);
        assertEquals(receivers, shadowOf(app).getRegisteredReceivers().size());
        Thread.sleep(100);
        // The check uses at most rather than equals because a poller left from an earlier test may
        // end in the meantime.
        assertTrue(pollers() <= pollers);
        // The torch must still work after the repeated start, which shows the button's intent
        // still reaches a live receiver.
        tap(R.id.torch_wrapper);
        Camera camera = ReflectionHelpers.getField(s, "camera");
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
    }

    @Test
    public void unreachableDataGetterStopsPollingAndDataButtonOpensSettings() {
        // Without readableDataState the data getter cannot be reached, so polling never starts and
        // the data icon stays dimmed.
        NotificationService s = start();
        assertFalse(s.monitoring);
        assertEquals(120, alpha(R.id.data_image));
        tap(R.id.data_wrapper);
        Intent settings = startedActivity();
        assertEquals(android.provider.Settings.ACTION_DATA_ROAMING_SETTINGS, settings.getAction());
        // The settings screen is opened from a service rather than an activity, which Android
        // allows only with FLAG_ACTIVITY_NEW_TASK.
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    private void hasFlash(boolean flash) {
        // Sets only the camera-flash system feature on the shadow package manager; the tests use
        // it to choose the flash or no-flash path.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash);
    }

    @Test
    public void torchButtonTurnsTheFlashOnAndOff() {
        hasFlash(true);
        NotificationService s = start();
        assertEquals(120, alpha(R.id.torch_image));
        tap(R.id.torch_wrapper);
        Camera camera = ReflectionHelpers.getField(s, "camera");
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        // Turning the torch on leaves the camera opened and previewing, and turning it off both
        // sets the flash mode off and releases the camera.
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(255, alpha(R.id.torch_image));
        tap(R.id.torch_wrapper);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(120, alpha(R.id.torch_image));
    }

    @Test
    public void torchWithoutFlashSaysSo() {
        hasFlash(false);
        NotificationService s = start();
        tap(R.id.torch_wrapper);
        assertEquals("Flash not available", ShadowToast.getTextOfLatestToast());
        // No camera is ever opened when the device reports no flash.
        assertNull(ReflectionHelpers.getField(s, "camera"));
    }

    /** A camera that another app holds. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void torchWhenTheCameraCannotOpen() {
        hasFlash(true);
        start();
        tap(R.id.torch_wrapper);
        assertEquals("Cannot open torch!", ShadowToast.getTextOfLatestToast());
        // After the failed open the panel still shows the torch as off.
        assertEquals(120, alpha(R.id.torch_image));
    }

    @Test
    public void toggleBroadcastWithoutTheTokenDoesNothing() {
        hasFlash(true);
        NotificationService s = start();
        String pkg = app.getPackageName();
        // The broadcasts target this app's package but carry a wrong token or none, so none of
        // them may toggle wifi, open the camera or start settings.
        send(new Intent("wifiIntent").setPackage(pkg).putExtra("toggleToken", "guess"));
        send(new Intent("torchIntent").setPackage(pkg));
        send(new Intent("dataIntent").setPackage(pkg));
        assertTrue(app.getSystemService(WifiManager.class).isWifiEnabled());
        assertNull(ReflectionHelpers.getField(s, "camera"));
        assertNull(startedActivity());
    }

    @Test
    public void destroyUnregistersReceiversAndReleasesTheCamera() {
        hasFlash(true);
        NotificationService s = start();
        tap(R.id.torch_wrapper);
        Camera camera = ReflectionHelpers.getField(s, "camera");
        service.destroy();
        service = null;
        // Destroying the service with the torch on turns the flash off, releases the camera and
        // unregisters every receiver.
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void panelButtonsOpenPowerUsageAndHomeWhichOpensMoreAndBoost() {
        start();
        tap(R.id.battery_wrapper);
        assertEquals(Intent.ACTION_POWER_USAGE_SUMMARY, startedActivity().getAction());
        tap(R.id.offers_wrapper);
        // The offers button starts an activity carrying the int extra "appstore" set to 13.
        assertEquals(13, startedActivity().getIntExtra("appstore", 0));
        tap(R.id.more_wrapper);
        Intent more = startedActivity();
        tap(R.id.boost_wrapper);
        Intent boost = startedActivity();
        // The more and boost buttons both start Home, which then routes to the matching screen.
        assertEquals(Home.class.getName(), boost.getComponent().getClassName());

        // Launching Home with the more intent forwards to MoreActivity and also starts
        // NotificationService.
        ActivityController<Home> home = Robolectric.buildActivity(Home.class, more).setup();
        assertEquals(MoreActivity.class.getName(), startedActivity().getComponent().getClassName());
        assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Delivering the boost intent to the running Home through newIntent forwards to
        // BoostActivity.
        home.newIntent(boost);
        assertEquals(BoostActivity.class.getName(), startedActivity().getComponent().getClassName());
    }
}
