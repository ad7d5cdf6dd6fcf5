/*
 * Tests Home's options menu and the Settings screen by driving them as a user would: rows are
 * clicked through the preference ListView, dialogs are answered through their radio buttons and
 * buttons, and the effects are read back from shared preferences, started activities and services,
 * and Home's window. The helpers share one rule: each tap or button press idles the main looper
 * afterwards, so posted work has run before the next assertion. The started helper consumes
 * intents, so successive calls see successive launches. Some tests build Home and SettingsActivity
 * one after the other and pause and resume Home around settings changes, since Home is expected to
 * pick the changes up on resume.
 */
package com.example.launcherskin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.example.launcherskin.common.ClearableRotateAnimation;
import com.example.launcherskin.common.DrawableWrapper;
import com.example.launcherskin.common.FakeHome;
import com.example.launcherskin.launcher.Home;
import com.example.launcherskin.launcher.IconLayout;
import com.example.launcherskin.launcher.SkinIconView;
import com.featuredapps.launcher.R;
import com.galvolin.MoreActivity;
import com.galvolin.NotificationService;
import com.galvolin.NotificationServiceTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;

/** Home's options menu and the Settings screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = SystemWallpaper.class)
public class SettingsTest {

    /**
     * The web store address that the rate and share actions are expected to use when no app
     * handles market links.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=com.featuredapps.launcher";
    private static final ComponentName NOTIFICATIONS =
            new ComponentName("com.featuredapps.launcher", NotificationService.class.getName());
    /**
     * Robolectric's shadow of the application records started and stopped services and can make
     * unresolvable activity starts throw.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    /**
     * Mode 0 is Context.MODE_PRIVATE; this is the same preference file the app's settings are
     * asserted against.
     */
    private final SharedPreferences prefs =
            RuntimeEnvironment.getApplication().getSharedPreferences("skin_settings", 0);

    @Before
    public void setUp() {
        // The shadow's wallpaper is a static field, so each test starts with no system wallpaper
        // unless it sets one itself.
        SystemWallpaper.wallpaper = null;
        SkinIconView.calendarView = null; // static: a Home of an earlier test would keep them
        SkinIconView.clockView = null;
        LauncherApps.installPhoneApps(); // a phone always has launcher apps
    }

    private static void idle() {
        // Runs every task already due on the paused main looper without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SettingsActivity settings() {
        // setup drives create, start, postCreate, resume and visible, so the preference list has
        // rows before row() walks it.
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** The row of the preference in the list: tapped as the list does, or its view. */
    private static View row(SettingsActivity s, int key, boolean tap) {
        ListView list = s.getListView();
        int i = 0;
        // Compares each adapter item to the Preference by identity until they match, so the key
        // must name a preference that is in the list; otherwise getItem is asked for a position
        // past the end.
        while (list.getAdapter().getItem(i) != s.findPreference(s.getString(key))) {
            i++;
        }
        // Builds a fresh row view for that position instead of reading an on-screen child, so a
        // row off the visible area can still be checked or clicked.
        View row = list.getAdapter().getView(i, null, list);
        if (tap) {
            // Clicks with the adapter position as both position and id, the same path as a real
            // tap on the list, which leads to the preference's onClick.
            list.performItemClick(row, i, i);
            idle();
        }
        return row;
    }

    private static void tap(SettingsActivity s, int key) {
        row(s, key, true);
    }

    private static AlertDialog dialog() {
        // Casts the most recently shown dialog, so it throws ClassCastException when that dialog
        // is not an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static RadioButton radio(int row) {
        // Takes the visible child at that list position and then looks up the view whose id equals
        // the same number, so each row's radio button is expected to carry its position as its id.
        return dialog().getListView().getChildAt(row).findViewById(row);
    }

    private static void press(int button) {
        // Idling after the click lets the dialog's listener, and anything it posts, finish before
        // the caller checks the preferences.
        dialog().getButton(button).performClick();
        idle();
    }

    /** Opens a list row, checks the radio button of one entry, presses OK. */
    private static void choose(SettingsActivity s, int key, int row) {
        tap(s, key);
        radio(row).setChecked(true);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    private static Intent started(Activity a) {
        // getNextStartedActivity removes the intent it returns, so each call yields the next
        // launch, and null once none are left.
        return shadowOf(a).getNextStartedActivity();
    }

    private static String data(Activity a) {
        // Throws NullPointerException when no activity was started.
        return started(a).getDataString();
    }

    private static boolean menu(Home home, int id) {
        // Returns true only when the options menu handled the item with that id.
        return home.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
    }

    @Test
    public void optionsMenuOpensSettingsSystemSettingsMoreAppsRateAndFeedback() {
        Home home = LauncherApps.startHome().get();
        assertTrue(menu(home, 3));
        assertEquals(SettingsActivity.class.getName(), started(home).getComponent().getClassName());
        assertTrue(menu(home, 4));
        assertEquals(Settings.ACTION_SETTINGS, started(home).getAction());
        assertTrue(menu(home, 5));
        assertNull(started(home)); // the stand-in has no ad
        // The result of items 6 and 7 is not asserted; only the link they open is checked.
        menu(home, 6);
        assertEquals("market://details?id=com.featuredapps.launcher", data(home));
        menu(home, 7);
        assertEquals("mailto:?subject=Feedback%20Launcher", data(home));
    }

    @Test
    public void rateOpensTheWebStoreWhenNoAppTakesMarketLinks() {
        // Setup installs no app for market links, and installBrowser adds an activity only for
        // https VIEW links.
        Home home = LauncherApps.startHome().get();
        LauncherApps.installBrowser("https");
        // With activity checking on, starting an intent that nothing resolves throws
        // ActivityNotFoundException, so the market link fails and Home must fall back to the https
        // address.
        app.checkActivities(true);
        menu(home, 6);
        assertEquals(STORE, data(home));
    }

    @Test
    public void settingsScreenRowsAndARadioListThatStoresOnOkOnly() {
        SettingsActivity s = settings();
        // Index 0 of the preference screen is the first category, which is expected to use the
        // custom category class.
        assertTrue(s.getPreferenceScreen().getPreference(0) instanceof CustomPreferenceCategory);
        View notification = row(s, R.string.preferences_launch_notification_key, false);
        assertTrue(notification.findViewById(android.R.id.checkbox) instanceof CustomCheckBox);
        Preference animation = s.findPreference(s.getString(R.string.preferences_animation_key));
        tap(s, R.string.preferences_animation_key);
        // The animation list has three entries, so the dialog's ListView has three rows.
        assertEquals(3, dialog().getListView().getCount());
        assertTrue(radio(1).isChecked()); // the stored value
        radio(0).setChecked(true);
        // Checking one radio button unchecks the others, as in a single-choice list.
        assertFalse(radio(1).isChecked());
        press(AlertDialog.BUTTON_NEGATIVE);
        // Cancel keeps the stored value, so checking row 0 changed nothing in the preferences.
        assertEquals("value_zoom", prefs.getString("icon_animation", null));

        tap(s, R.string.preferences_animation_key);
        ListView list = dialog().getListView();
        // Passing row 1's view as the convertView for position 2 checks that the adapter rewrites
        // the reused view: its text, its radio button's id (now 2) and its checked state, which
        // was true for row 1.
        View recycled = list.getAdapter().getView(2, list.getChildAt(1), list); // row 1's view, scrolled to row 2
        assertEquals("Slide", ((TextView) recycled.findViewById(R.id.custom_list_view_row_text_view)).getText().toString());
        RadioButton slide = recycled.findViewById(2);
        assertFalse(slide.isChecked());
        slide.setChecked(true);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("value_translate", prefs.getString("icon_animation", null));
        // OK stores the value of row 2 and the list preference's summary shows the chosen entry's
        // title.
        assertEquals("Slide", animation.getSummary());
    }

    @Test
    public void wallpaperDefaultCustomAndNoSystemWallpaperAreAppliedOnResume() {
        ActivityController<Home> home = LauncherApps.startHome();
        Window window = home.get().getWindow();
        // With no system wallpaper and the default setting, the window background is expected to
        // be decoded from the app's bundled image.
        assertTrue(window.getDecorView().getBackground() instanceof BitmapDrawable); // main_bg.jpg
        home.pause();
        SettingsActivity s = settings();
        // Choosing row 1 of the wallpaper list does not set a background itself; it opens a
        // chooser whose inner intent is ACTION_SET_WALLPAPER.
        choose(s, R.string.preferences_launch_wallpaper_key, 1);
        Intent chooser = started(s);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SET_WALLPAPER,
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // The system wallpaper is set only while Home is paused, so the change can reach the
        // window only through the next resume.
        SystemWallpaper.wallpaper = new ColorDrawable(Color.BLUE);
        home.resume();
        assertTrue(window.getDecorView().getBackground() instanceof DrawableWrapper);
        home.pause();
        SystemWallpaper.wallpaper = null;
        home.resume();
        // getCreatedFromResId shows that, with no system wallpaper, the background goes back to
        // the main_bg resource.
        assertEquals(R.drawable.main_bg, shadowOf(window.getDecorView().getBackground()).getCreatedFromResId());
    }

    @Test
    public void transparentWallpaperShowsTheCameraPreviewReleasedOnPause() {
        // commit writes synchronously, so Home sees the transparent setting when it is created.
        prefs.edit().putString("launch_wallpaper", "transparent").commit();
        ActivityController<Home> home = LauncherApps.startHome();
        FrameLayout surface = home.get().findViewById(R.id.camSurface);
        // The preview is expected as the first child of camSurface, with the camera it opened in
        // its mCamera field.
        Camera camera = ReflectionHelpers.getField(surface.getChildAt(0), "mCamera");
        home.pause();
        assertEquals(0, surface.getChildCount());
        // The shadow records release(), so this shows that pausing gives the camera back as well
        // as removing the preview view.
        assertTrue(shadowOf(camera).isReleased());
        home.resume();
        assertEquals(1, surface.getChildCount());
    }

    @Test
    @Config(shadows = NotificationServiceTest.BusyCamera.class)
    public void transparentWallpaperWithABusyCameraAddsNoPreview() {
        prefs.edit().putString("launch_wallpaper", "transparent").commit();
        ActivityController<Home> home = LauncherApps.startHome();
        // pause and resume repeat the path that opens the camera again; with the BusyCamera shadow
        // in place, no preview view is left in camSurface.
        home.pause().resume();
        assertEquals(0, ((FrameLayout) home.get().findViewById(R.id.camSurface)).getChildCount());
    }

    @Test
    public void calendarAndClockStylesRebuildTheirIconsOnHome() {
        LauncherApps.startHome();
        SkinIconView calendar = SkinIconView.calendarView;
        // The calendar icon's bitmap from before the change is kept so it can be compared with the
        // rebuilt one.
        Bitmap month = ((BitmapDrawable) calendar.getDrawable()).getBitmap();
        SettingsActivity s = settings();
        // Row 0 of the calendar list and row 1 of the clock list are asserted below to be the day
        // style and the analog style.
        choose(s, R.string.preferences_calendar_key, 0);
        choose(s, R.string.preferences_clock_key, 1);
        // Advancing the main looper by a second lets the icon rebuilds that follow the setting
        // changes run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("value_calendar_day", prefs.getString("calendar_style", null));
        // sameAs compares pixels, so the new day-style calendar must draw differently from the
        // earlier month-style bitmap.
        assertFalse(month.sameAs(((BitmapDrawable) calendar.getDrawable()).getBitmap()));
        assertEquals("value_clock_analog", prefs.getString("clock_style", null));
        assertEquals("ic_analog_clock", SkinIconView.clockView.info.icon);
    }

    @Test
    public void setAsDefaultStartsTheHomeChooserAndTheSummaryFollowsTheDefault() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity s = controller.get();
        Preference row = s.findPreference(s.getString(R.string.preferences_set_default_key));
        assertEquals(s.getString(R.string.preferences_setasdefault_summary), row.getSummary());
        tap(s, R.string.preferences_set_default_key);
        Intent chooser = started(s);
        assertEquals(Intent.ACTION_MAIN, chooser.getAction());
        assertTrue(chooser.hasCategory(Intent.CATEGORY_HOME));
        // The value 2 is PackageManager.COMPONENT_ENABLED_STATE_DISABLED.
        assertEquals(2, s.getPackageManager().getComponentEnabledSetting(new ComponentName(s, FakeHome.class))); // disabled

        // The summary is expected to be computed again on resume, so the preferred home activity
        // is registered between pause and resume.
        controller.pause(); // the user picks this launcher, "Always"
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        ComponentName us = new ComponentName(s, Home.class);
        // addPreferredActivity makes Home the preferred match for MAIN/HOME intents, which is what
        // choosing this launcher with "Always" records.
        s.getPackageManager().addPreferredActivity(home, IntentFilter.MATCH_CATEGORY_EMPTY, new ComponentName[] {us}, us);
        controller.resume();
        assertEquals(s.getString(R.string.preferences_setasdefault_summary_alreadyset), row.getSummary());
        // Once this launcher is the default, the row is disabled as well as given a new summary.
        assertFalse(row.isEnabled());
    }

    @Test
    public void notificationRowStopsAndStartsTheService() {
        SettingsActivity s = settings();
        // The notification preference starts as true, so the first tap turns it off and stops the
        // service, and the second tap turns it on and starts it.
        tap(s, R.string.preferences_launch_notification_key);
        assertFalse(prefs.getBoolean("launch_notification", true));
        assertEquals(NOTIFICATIONS, app.getNextStoppedService().getComponent());
        tap(s, R.string.preferences_launch_notification_key);
        assertEquals(NOTIFICATIONS, app.getNextStartedService().getComponent());
    }

    @Test
    public void homeStartsTheNotificationServiceAtLaunchOnlyWhenItIsOn() {
        // create alone is enough for Home to start the notification service; no resume is needed.
        Robolectric.buildActivity(Home.class).create();
        assertEquals(NOTIFICATIONS, app.getNextStartedService().getComponent());
        prefs.edit().putBoolean("launch_notification", false).commit();
        Robolectric.buildActivity(Home.class).create();
        // With the preference false, a second Home starts no service; the first Home's intent was
        // already consumed above.
        assertNull(app.getNextStartedService());
    }

    @Test
    public void openingSettingsEndsEditMode() {
        ActivityController<Home> home = LauncherApps.startHome();
        MyApplication application = MyApplication.getInstance();
        int pages = application.pagerAdapter.getCount();
        // A long press on the first dock icon is what puts the launcher into edit mode.
        home.get().dock.getApplications().get(0).performLongClick();
        assertTrue(application.editMode);
        home.pause();
        settings();
        // Edit mode lives on the application singleton, so merely creating SettingsActivity is
        // expected to end it, and the page count must match the count from before edit mode.
        assertFalse(application.editMode);
        assertEquals(pages, application.pagerAdapter.getCount());
    }

    @Test
    public void theNextEditModeUsesTheChosenIconAnimation() {
        ActivityController<Home> home = LauncherApps.startHome();
        home.pause();
        // Row 0 of the animation list is chosen while Home is paused, so the new value is read on
        // the next resume.
        choose(settings(), R.string.preferences_animation_key, 0);
        home.resume();
        IconLayout icon = home.get().dock.getApplications().get(0);
        icon.performLongClick();
        // The edit-mode animation is set on the icon's inner wrapper view, not on the IconLayout
        // itself.
        assertTrue(icon.getInnerWrapper().getAnimation() instanceof ClearableRotateAnimation);
    }

    @Test
    public void shareDialogRateFeedbackAndMoreApps() {
        SettingsActivity s = settings();
        tap(s, R.string.preferences_share_key);
        Dialog share = ShadowDialog.getLatestDialog();
        share.findViewById(R.id.btn_twitter).performClick();
        // The tweet link carries the store address URL-encoded and the app name as text.
        assertEquals("https://twitter.com/intent/tweet?url=" + Uri.encode(STORE) + "&text=Launcher", data(s));
        share.findViewById(R.id.btn_email).performClick();
        assertTrue(data(s).startsWith("mailto:?subject=Launcher&body="));
        tap(s, R.string.preferences_rate_key);
        assertEquals("market://details?id=com.featuredapps.launcher", data(s));
        tap(s, R.string.preferences_feedback_key);
        // The link opened from Settings has no encoded space, unlike the one asserted for Home's
        // menu, and both forms are asserted as they are.
        assertEquals("mailto:?subject=FeedbackLauncher", data(s));
        tap(s, R.string.preferences_more_apps_key);
        // Like the matching menu item, the more-apps row starts no activity.
        assertNull(started(s));
    }

    @Test
    public void lockPinStoresFourDigitsAndAsksAgainOtherwise() {
        SettingsActivity s = settings();
        tap(s, R.string.preferences_lock_pin_value_key);
        AlertDialog first = dialog();
        ((EditText) first.findViewById(R.id.editTextDialogUserInput)).setText("12a4");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(s.getString(R.string.pininvalid), ShadowToast.getTextOfLatestToast());
        assertNull(prefs.getString("lock_pin", null));
        // A rejected PIN closes the first dialog and shows a new one, so the latest dialog is a
        // different object and is showing.
        assertTrue(dialog() != first && dialog().isShowing());
        ((EditText) dialog().findViewById(R.id.editTextDialogUserInput)).setText("0427");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(s.getString(R.string.pinchanged), ShadowToast.getTextOfLatestToast());
        // The PIN is stored as a string, so the leading zero of "0427" is kept.
        assertEquals("0427", prefs.getString("lock_pin", null));
    }

    @Test
    public void customLockWallpaperPicksAnImageThatMoreActivityShows() throws Exception {
        SettingsActivity s = settings();
        choose(s, R.string.preferences_lock_wallpaper_key, 1);
        // peek leaves the intent in the queue so that the following get can read its request code.
        Intent pick = shadowOf(s).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(1, shadowOf(s).getNextStartedActivityForResult().requestCode);

        File image = new File(s.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A 1x1 red PNG, so any pixel of the scaled image shown later is still red.
            Bitmap.createBitmap(new int[] {Color.RED}, 1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri picked = Uri.parse("content://gallery/images/7");
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Collections.singletonList(MediaStore.Images.Media.DATA));
        cursor.setResults(new Object[][] {{image.getPath()}});
        // The content resolver returns this cursor for the picked URI, and its only column is the
        // image's file path in MediaStore's DATA column.
        shadowOf(s.getContentResolver()).setCursor(picked, cursor);
        // Delivers the pick result as the gallery would; the activity is expected to resolve the
        // URI to a file path and store it.
        shadowOf(s).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(image.getPath(), prefs.getString("lock_wallpaper_custom", null));

        MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        Bitmap shown = ((BitmapDrawable) more.findViewById(R.id.morecontainer).getBackground()).getBitmap();
        // MoreActivity reads the stored path when it is built, so its background shows the red
        // image, sampled here at the center.
        assertEquals(Color.RED, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
    }
}
