/*
 * Tests the More panel's quick-setting tiles and the Boost flow on Robolectric shadows. Helpers
 * write and read Settings.System ints, advance the paused main looper, and open MoreActivity
 * through a controller kept in a field, so later steps can change window focus or destroy the
 * activity. Tile state is read back from view alpha. The Boost tests install apps and start Home,
 * then divert AsyncTask execution into a list, so the cleaning runs only once a test has changed
 * the reported free memory. The "CACHE" preferences hold the last boost time and the delay before
 * the booster icon turns red.
 */
package com.galvolin;

import static android.provider.Settings.System.ACCELEROMETER_ROTATION;
import static android.provider.Settings.System.AIRPLANE_MODE_ON;
import static android.provider.Settings.System.SCREEN_BRIGHTNESS;
import static android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.launcherskin.LauncherApps;
import com.example.launcherskin.launcher.IconLayout;
import com.featuredapps.launcher.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The More panel (MoreActivity) and Boost (BoostActivity, the booster icon on Home). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MoreBoostTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds AsyncTask runnables captured by the executor override; they run only when
     * finishCleaning is called.
     */
    private final List<Runnable> cleanTasks = new ArrayList<>();
    /**
     * Set by openMore; view() and the focus and lifecycle steps dereference it, so openMore must
     * come first in each test.
     */
    private ActivityController<MoreActivity> more;

    /**
     * Runs before each test so reads of the brightness mode and rotation find a value (manual,
     * off) instead of the -1 default.
     */
    @Before
    public void phoneSettings() { // present on every phone
        put(SCREEN_BRIGHTNESS_MODE, 0);
        put(ACCELEROMETER_ROTATION, 0);
    }

    private void put(String name, int value) {
        Settings.System.putInt(app.getContentResolver(), name, value);
    }

    private int setting(String name) {
        // Returns -1 when the setting was never written.
        return Settings.System.getInt(app.getContentResolver(), name, -1);
    }

    private static void idle(long ms) {
        // Runs main-looper tasks that fall due within the given time; idle(0) runs only those
        // already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private MoreActivity openMore() {
        // setup() takes the activity through create, start and resume; focus is then delivered so
        // code driven by focus changes runs before the test reads any state.
        more = Robolectric.buildActivity(MoreActivity.class).setup().windowFocusChanged(true);
        return more.get();
    }

    private View view(int id) {
        return more.get().findViewById(id);
    }

    private static void touch(View v, int action) {
        // The event is at (1, 1) with zero down and event times, so it lands inside any laid-out
        // view.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
    }

    /**
     * A tap is a down followed by an up, each dispatched to a freshly looked-up view.
     */
    private void tap(int id) {
        touch(view(id), MotionEvent.ACTION_DOWN);
        touch(view(id), MotionEvent.ACTION_UP);
    }

    private float alpha(int id) { // on 1.0, off 0.5
        return view(id).getAlpha();
    }

    private void lockWallpaper(String value, String custom) {
        // commit() writes synchronously, so the activity reads these values when it is opened
        // afterwards.
        app.getSharedPreferences("skin_settings", 0).edit().putString("lock_wallpaper", value)
                .putString("lock_wallpaper_custom", custom).commit();
    }

    private Bitmap background() {
        // The cast assumes the container's background is a bitmap drawable, which the wallpaper
        // tests rely on.
        return ((BitmapDrawable) view(R.id.morecontainer).getBackground()).getBitmap();
    }

    @Test
    public void backgroundIsTheLockWallpaperAsset() {
        // No lock_wallpaper preference is set here, so the default asset is used.
        openMore();
        assertEquals(480, background().getWidth()); // assets/wallpapers/main_bg.jpg is 480x800
        assertEquals(800, background().getHeight());
    }

    @Test
    public void customLockImageIsCroppedToTheScreen() throws Exception {
        String path = app.getCacheDir() + "/lock.png";
        try (FileOutputStream out = new FileOutputStream(path)) {
            // A blank 1000x500 PNG is written to the cache directory; its aspect differs from the
            // screen, so matching sizes prove a crop and scale took place.
            Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        lockWallpaper("custom", path);
        Point screen = new Point();
        openMore().getWindowManager().getDefaultDisplay().getSize(screen);
        assertEquals(screen.x, background().getWidth());
        assertEquals(screen.y, background().getHeight());
    }

    @Test
    public void missingWallpaperFallsBackToMainBg() {
        // The wallpaper name doesn't resolve and no custom path is given, so the panel must fall
        // back to the main_bg resource, identified through the shadow's source resource id.
        lockWallpaper("gone.jpg", null);
        openMore();
        assertEquals(R.drawable.main_bg, shadowOf(view(R.id.morecontainer).getBackground()).getCreatedFromResId());
    }

    @Test
    public void sliderWritesBrightnessInManualMode() {
        put(SCREEN_BRIGHTNESS, 127);
        openMore();
        more.windowFocusChanged(false);
        SeekBar slider = (SeekBar) view(R.id.brightness_slider);
        // 127 of 255 is 49.8 percent, and the slider shows 50, so the conversion does not simply
        // truncate.
        assertEquals(50, slider.getProgress());
        assertEquals(127, setting(SCREEN_BRIGHTNESS)); // showing it changes nothing
        slider.setProgress(80);
        // Progress 80 maps to 80 percent of 255, which is 204; the window's own brightness is set
        // to the same 0.8 fraction.
        assertEquals(204, setting(SCREEN_BRIGHTNESS));
        assertEquals(0.8f, more.get().getWindow().getAttributes().screenBrightness, 0.001f);
    }

    @Test
    public void autoBrightnessLocksTheSlider() {
        // 51 is 20 percent of 255; the assertion after the slider is moved checks that this value
        // is left unchanged.
        put(SCREEN_BRIGHTNESS, 51);
        openMore();
        SeekBar slider = (SeekBar) view(R.id.brightness_slider);
        tap(R.id.autoWrapper);
        assertEquals(1, setting(SCREEN_BRIGHTNESS_MODE));
        assertEquals(1.0f, alpha(R.id.autobrightness), 0);
        // Only the release on the slider is dispatched; while auto brightness is on it brings the
        // toast, and the progress change that follows writes nothing.
        touch(slider, MotionEvent.ACTION_UP);
        assertEquals("Please disable auto brightness", ShadowToast.getTextOfLatestToast());
        slider.setProgress(90);
        assertEquals(51, setting(SCREEN_BRIGHTNESS));
        tap(R.id.autoWrapper);
        assertEquals(0, setting(SCREEN_BRIGHTNESS_MODE));
        assertEquals(0.5f, alpha(R.id.autobrightness), 0);
    }

    @Test
    public void togglesActAndShowTheirState() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        openMore();
        // The first wifi tap turns wifi off, so it starts on here.
        tap(R.id.wifiWrapper);
        assertFalse(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
        assertEquals(0.5f, alpha(R.id.wifi), 0);
        tap(R.id.blueWrapper);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(1.0f, alpha(R.id.bluetooth), 0);
        tap(R.id.rotationWrapper);
        // Runs pending main-looper work before the rotation setting and icon are read.
        idle(0);
        assertEquals(1, setting(ACCELEROMETER_ROTATION));
        assertEquals(1.0f, alpha(R.id.rotation), 0);

        // Each sound tap moves to the next mode: from normal to vibrate, then silent, then back to
        // normal. Entry i holds the expected mode, icon and label after tap i + 1.
        int[] modes = {AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_NORMAL};
        int[] icons = {R.drawable.more_sound_vibrate, R.drawable.more_sound_silent, R.drawable.more_sound_normal};
        String[] words = {"Vibrate", "Mute", "Sound"};
        for (int i = 0; i < 3; i++) {
            tap(R.id.soundWrapper);
            assertEquals(modes[i], audio.getRingerMode());
            assertEquals(icons[i], shadowOf(((ImageView) view(R.id.sound)).getDrawable()).getCreatedFromResId());
            assertEquals(words[i], ((TextView) view(R.id.soundtext)).getText().toString());
        }
    }

    @Test
    public void withoutBluetoothTheTileIsDimmedAndTakesNoTaps() {
        // With no Bluetooth support the whole tile is drawn at 0.2 alpha, and a tap leaves the
        // icon at 1.0.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        openMore();
        assertEquals(0.2f, view(R.id.blueWrapper).getAlpha(), 0);
        tap(R.id.blueWrapper);
        assertEquals(1.0f, alpha(R.id.bluetooth), 0);
    }

    @Test
    public void screenTilesOpenTheirSettings() {
        MoreActivity a = openMore();
        tap(R.id.airplaneWrapper);
        assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        tap(R.id.gpsWrapper);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        // Only the press is sent first: the settings icon dims to 0.5 while held, and the settings
        // screen opens on release.
        touch(view(R.id.more_settings_btn), MotionEvent.ACTION_DOWN);
        assertEquals(0.5f, alpha(R.id.settings_btn), 0);
        touch(view(R.id.more_settings_btn), MotionEvent.ACTION_UP);
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        // No hidden data setter here: the data screen opens, the icon follows the real state 2 s on.
        tap(R.id.dataWrapper);
        assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        assertEquals(1.0f, alpha(R.id.data), 0);
        // Two seconds on, the data icon shows the actual state, which is off here.
        idle(2000);
        assertEquals(0.5f, alpha(R.id.data), 0);
    }

    @Test
    public void focusRefreshesTheStates() {
        // The states are changed behind the panel's back; regaining focus must refresh all four
        // tiles.
        openMore();
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        BluetoothAdapter.getDefaultAdapter().enable();
        put(AIRPLANE_MODE_ON, 1);
        more.windowFocusChanged(true);
        assertEquals(0.5f, alpha(R.id.wifi), 0);
        assertEquals("Mute", ((TextView) view(R.id.soundtext)).getText().toString());
        assertEquals(1.0f, alpha(R.id.bluetooth), 0);
        assertEquals(1.0f, alpha(R.id.airplane), 0);
    }

    @Test
    public void torchNeedsAFlashAndDestroyReleasesEverything() {
        openMore();
        tap(R.id.torchWrapper);
        // Without the camera-flash system feature, a torch tap only shows a toast.
        assertEquals("Flash not available", ShadowToast.getTextOfLatestToast());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        tap(R.id.torchWrapper);
        // Reads the activity's private camera field to check the flash mode it set.
        Camera camera = ReflectionHelpers.getField(more.get(), "camera");
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertEquals(1.0f, alpha(R.id.torch), 0);
        // With the torch on, the app has two broadcast receivers registered, and destroy must
        // unregister both, release the camera and remove the rotation observer.
        assertEquals(2, shadowOf(app).getRegisteredReceivers().size());
        more.pause().stop().destroy();
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(0, shadowOf(app).getRegisteredReceivers().size());
        assertTrue(shadowOf(app.getContentResolver())
                .getContentObservers(Settings.System.getUriFor(ACCELEROMETER_ROTATION)).isEmpty());
    }

    private static ActivityManager.RunningAppProcessInfo process(String name) {
        // Only the process name is filled in; the boost code sees these as the running processes.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.processName = name;
        return info;
    }

    /**
     * Sets the free memory the activity manager shadow reports; a later call replaces it, which is
     * how a test simulates freed RAM.
     */
    private ActivityManager memory(long availMem) {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.availMem = availMem;
        shadowOf(am).setMemoryInfo(info);
        return am;
    }

    /**
     * Home must be running so IconLayout.boostLayout exists. The executor override comes after
     * startHome, so only AsyncTasks started afterwards are held in cleanTasks.
     */
    private void startHomeHoldingCleanTask() {
        LauncherApps.installPhoneApps();
        LauncherApps.startHome();
        ShadowPausedAsyncTask.overrideExecutor(cleanTasks::add);
    }

    private void finishCleaning() {
        // Runs the held tasks, then idles so results posted to the main looper are delivered.
        cleanTasks.forEach(Runnable::run);
        idle(0);
    }

    private int boostIcon() {
        // Identifies the booster icon by the resource id its drawable was created from.
        return shadowOf(IconLayout.boostLayout.iconView.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void boostTapCleansAndTheIconTurnsRedAfterTheDelay() {
        startHomeHoldingCleanTask();
        // Free memory starts at 1 MB (1 << 20 bytes).
        ActivityManager am = memory(1 << 20);
        shadowOf(am).setProcesses(Arrays.asList(process("com.example.weather"), process(app.getPackageName()),
                process("android"), process("com.android.systemui"), process("com.android.phone")));
        shadowOf(app).checkActivities(true); // the shortcut's own component can't start, as on a phone
        IconLayout.boostLayout.performClick();
        // Three seconds after the click, the icon shows green and the Boost activity has been
        // requested with fromwidget false.
        idle(3000);
        assertEquals(R.drawable.booster_green, boostIcon());
        Intent boost = shadowOf(app).getNextStartedActivity();
        assertEquals(BoostActivity.class.getName(), boost.getComponent().getClassName());
        assertFalse(boost.getBooleanExtra("fromwidget", true));

        BoostActivity activity = Robolectric.buildActivity(BoostActivity.class, boost).setup().get();
        // The shadow keeps only the last package passed for killing; the own app, android,
        // systemui and phone are in the list too, so the weather app being last is what is
        // checked.
        assertEquals("com.example.weather", shadowOf(am).getBackgroundPackage()); // the last one killed
        // Free memory rises to 4 MB before the held cleaning runs, so the reported gain is (4 <<
        // 20) - (1 << 20) = 3,145,728 bytes, shown as 3 MB.
        memory(4 << 20);
        finishCleaning();
        assertEquals("Amazing optimization:  3 MB RAM freed", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        SharedPreferences cache = app.getSharedPreferences("CACHE", 0);
        long delay = cache.getLong("delay", 0);
        // The stored delay is between 90 and 290 seconds, and date_last was just written.
        assertTrue(delay >= 90000 && delay < 290000);
        assertTrue(System.currentTimeMillis() - cache.getLong("date_last", 0) < 60000);
        // The icon is still green 100 ms before the delay ends and red 100 ms after it.
        idle(delay - 100);
        assertEquals(R.drawable.booster_green, boostIcon());
        idle(200);
        assertEquals(R.drawable.booster_red, boostIcon());
    }

    @Test
    public void boostWithoutExtraWaitsAndReportsNothingFreed() {
        // Without the fromwidget extra the activity shows a wait toast first; free memory stays at
        // 1 MB, so the report is 0.
        startHomeHoldingCleanTask();
        memory(1 << 20);
        Robolectric.buildActivity(BoostActivity.class).setup();
        assertEquals("Please wait...", ShadowToast.getTextOfLatestToast());
        finishCleaning();
        assertEquals("Cleaned memory: 0", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void boostBeforeTheDelayKillsNothing() {
        // A boost recorded just now with a 90-second delay makes a new boost come too early.
        app.getSharedPreferences("CACHE", 0).edit().putLong("date_last", System.currentTimeMillis())
                .putLong("delay", 90000).commit();
        ActivityManager am = memory(0);
        shadowOf(am).setProcesses(Arrays.asList(process("com.example.weather")));
        BoostActivity activity = Robolectric.buildActivity(BoostActivity.class).setup().get();
        assertEquals("Your phone is the fastest! Please try later", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // Nothing is killed and the stored delay is left at 90000.
        assertNull(shadowOf(am).getBackgroundPackage());
        assertEquals(90000, app.getSharedPreferences("CACHE", 0).getLong("delay", 0));
    }
}
