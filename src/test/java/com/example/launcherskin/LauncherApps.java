package com.example.launcherskin;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.example.launcherskin.launcher.Home;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

/**
 * The phone's part: installs launcher apps with Robolectric's package manager, and starts Home
 * past its loading screen.
 */
public final class LauncherApps {

    private LauncherApps() {
    }

    /** Installs one launcher activity; a system app when system is true. */
    public static void install(String packageName, String className, String label, boolean system) {
        // The package and its one activity share this ApplicationInfo, so the label and the system
        // flag are the same for both.
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = packageName;
        app.name = label;
        app.nonLocalizedLabel = label;
        // Flags are set outright: FLAG_SYSTEM or nothing, with no other bits kept.
        app.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = packageName;
        activity.name = className;
        activity.nonLocalizedLabel = label;
        activity.applicationInfo = app;
        activity.exported = true;
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = app;
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).installPackage(info);
        shadowOf(pm).addOrUpdateActivity(activity);
        // Only activities with a MAIN + LAUNCHER filter are listed as launcher apps; without it
        // the package is installed but never shown.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(new ComponentName(packageName, className), filter);
    }

    /** A browser for VIEW links of the scheme given. */
    public static void installBrowser(String scheme) {
        // The package and class are fixed, so a second call adds another scheme's filter to the
        // same activity instead of a second browser.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme(scheme);
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).addActivityIfNotPresent(browser);
        shadowOf(pm).addIntentFilterForActivity(browser, web);
    }

    /** A clock, a weather app, a notes app, a calculator and two ordinary user apps. */
    public static void installPhoneApps() {
        // Clock and Calculator are system apps and the other four are not; Zebra and Atlas are
        // installed out of alphabetical order.
        install("com.android.deskclock", "com.android.deskclock.clock.ClockActivity", "Clock", true);
        install("com.example.weather", "com.example.weather.WeatherActivity", "Weather", false);
        install("com.example.notes", "com.example.notes.NotesActivity", "Notes", false);
        install("com.example.calculator", "com.example.calculator.Calculator", "Calculator", true);
        install("org.example.zebra", "org.example.zebra.MainActivity", "Zebra", false);
        install("org.example.atlas", "org.example.atlas.MainActivity", "Atlas", false);
    }

    /** Creates Home and lets the loading screen and the layout load finish. */
    public static ActivityController<Home> startHome() {
        // The layout and the icons load in AsyncTasks; running them in order keeps a busy machine
        // from ending the wait before they finish.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
        // 4500 ms of main-looper time passes the loading screen; HomeJobsTest idles the same span
        // before it expects inner_layout to be gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        return controller;
    }
}
