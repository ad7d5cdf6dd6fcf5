/*
 * Starts the launcher with six installed apps, prints the icon titles of each pager page and of
 * the dock, and saves the drawn window as a PNG file. It asserts nothing, so it fails only when a
 * step throws.
 */
package com.example.launcherskin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.example.launcherskin.launcher.Home;
import com.example.launcherskin.launcher.IconLayout;
import com.example.launcherskin.launcher.PageFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the launcher the way a phone would (README: "Start the launcher"); not part of the test
 * run. Prints each page and the dock, and writes a screenshot of the window.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LauncherStart {

    @Test
    public void start() throws Exception {
        LauncherApps.installPhoneApps();
        // startHome runs Home's background tasks inline and then advances the main looper past the
        // loading screen, so the pages and the dock are filled before they are read below.
        Home home = LauncherApps.startHome().get();

        // The pages are read from the pager adapter on the application singleton, one printed line
        // per page in adapter order.
        List<PageFragment> pages = MyApplication.getInstance().pagerAdapter.getItems();
        for (int i = 0; i < pages.size(); i++) {
            System.out.println("page " + i + ": " + titles(pages.get(i).getApplications()));
        }
        System.out.println("dock: " + titles(home.dock.getApplications()));

        View window = home.getWindow().getDecorView();
        // The decor view already has its laid-out size after setup, so the bitmap matches the
        // whole window of the configured 360x640dp xhdpi screen.
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        // The path is resolved against the working directory, so the folder named target must
        // already exist there or FileOutputStream throws.
        File file = new File("target/launcher-start.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }

    private static String titles(List<IconLayout> icons) {
        StringBuilder line = new StringBuilder();
        for (IconLayout icon : icons) {
            // A separator goes before every title but the first, so three icons give a line like
            // "Clock, Weather, Notes", and an empty list gives an empty string.
            line.append(line.length() == 0 ? "" : ", ").append(icon.appInfo.title);
        }
        return line.toString();
    }
}
