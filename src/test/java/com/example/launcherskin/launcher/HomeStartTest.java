/*
 * Installs a phone's app set, starts Home, and checks the pages and dock built from the skin
 * against those apps. The dock and first page are compared as whole title lists, so both order and
 * membership must match, and installed apps the skin doesn't place must fill a second page in
 * label order. Each first-page icon's screen position is then checked against the decor view's
 * bounds and a 4-column grid. Pixels are sampled from the calculator and calendar icons. Last, the
 * page indicator and the set-as-default overlay are checked.
 */
package com.example.launcherskin.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.example.launcherskin.LauncherApps;
import com.example.launcherskin.MyApplication;
import com.featuredapps.launcher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** The start shows the skin's pages and dock, reconciled with the installed apps. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeStartTest {

    @Test
    public void startShowsSkinPagesDockAndInstalledApps() {
        // Apps are installed before Home starts, so the start reconciles the skin's layout against
        // this set.
        LauncherApps.installPhoneApps();
        Home home = LauncherApps.startHome().get();
        // Pages are read from the pager adapter held by the application singleton rather than from
        // the Home activity.
        List<PageFragment> pages = MyApplication.getInstance().pagerAdapter.getItems();

        // Comparing the string form of a title list checks order and membership in one assertion.
        assertEquals("[Phone, Mail, Browser, Music]", titles(home.dock.getApplications()).toString());
        assertEquals("[Messages, Calendar, Photos, Camera, Weather, Clock, Notes, Videos, App Store, "
                + "Settings, Boost, Offers, Search]", titles(pages.get(0).getApplications()).toString());
        // The clock and weather apps took the skin's shortcuts; the rest got a page in label order.
        assertEquals("[Atlas, Calculator, Notes, Zebra]", titles(pages.get(1).getApplications()).toString());
        // Index 4 is Weather and index 5 is Clock in the title list above, so these check which
        // installed package now backs each skin shortcut.
        assertEquals("com.example.weather", pages.get(0).getApplications().get(4).appInfo.packageName);
        assertEquals("com.android.deskclock", pages.get(0).getApplications().get(5).appInfo.packageName);

        // Every page icon lies inside the screen, in a 4-column grid.
        View root = home.getWindow().getDecorView();
        // The screen is taken as the decor view's size; contains() only tests the icon's top-left
        // corner, so the bottom edge is checked separately.
        Rect screen = new Rect(0, 0, root.getWidth(), root.getHeight());
        List<IconLayout> icons = pages.get(0).getApplications();
        for (int i = 0; i < icons.size(); i++) {
            int[] at = new int[2];
            icons.get(i).getLocationOnScreen(at);
            assertTrue(icons.get(i).appInfo.title, screen.contains(at[0], at[1])
                    && at[1] + icons.get(i).getHeight() <= screen.bottom);
            // An icon starts in the first column exactly when its x is below its own width. For
            // example, i = 4 gives 4 % 4 == 0, so it must start at the left, while i = 5 must not.
            assertEquals(i % 4 == 0, at[0] < icons.get(i).getWidth());
        }
        assertEquals(View.VISIBLE, home.findViewById(R.id.indicator).getVisibility());

        // The calculator takes the skin's calculator drawable; the calendar shows today's day.
        IconLayout calculator = pages.get(1).getApplications().get(1);
        // The cast assumes the icon view holds a bitmap drawable; only the centre pixel is
        // compared with the decoded skin resource.
        Bitmap calc = ((BitmapDrawable) calculator.iconView.getDrawable()).getBitmap();
        Bitmap skin = BitmapFactory.decodeResource(home.getResources(), R.drawable.ic_calc);
        assertEquals(skin.getPixel(skin.getWidth() / 2, skin.getHeight() / 2),
                calc.getPixel(calc.getWidth() / 2, calc.getHeight() / 2));
        // Index 1 on the first page is Calendar, according to the title list above.
        Bitmap calendar = ((BitmapDrawable) icons.get(1).iconView.getDrawable()).getBitmap();
        int dark = 0;
        // Scans the lower half of the icon and counts pixels whose red channel is under 60. More
        // than 20 such pixels means something dark, taken as the day number, was drawn there.
        for (int y = calendar.getHeight() / 2; y < calendar.getHeight(); y++) {
            for (int x = 0; x < calendar.getWidth(); x++) {
                dark += Color.red(calendar.getPixel(x, y)) < 60 ? 1 : 0;
            }
        }
        assertTrue("day number drawn", dark > 20);

        // Once the loading screen is gone, the set-as-default overlay is up.
        assertNotNull(home.findViewById(R.id.setdefault));
    }

    /**
     * Maps icons to their app titles in the same order, so a whole page can be compared as one
     * list.
     */
    private static List<String> titles(List<IconLayout> icons) {
        List<String> titles = new ArrayList<String>();
        for (IconLayout icon : icons) {
            titles.add(icon.appInfo.title);
        }
        return titles;
    }
}
