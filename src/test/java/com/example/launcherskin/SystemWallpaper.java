package com.example.launcherskin;

import android.app.WallpaperManager;
import android.graphics.drawable.Drawable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The phone's system wallpaper, for tests that set one (Robolectric 4.18's own wallpaper shadow
 * names an SDK 36 class and cannot load on SDK 35).
 */
@Implements(WallpaperManager.class)
public class SystemWallpaper {
    public static Drawable wallpaper;

    @Implementation
    protected Drawable peekDrawable() {
        // Both lookups return the same static; null means the phone has no system wallpaper.
        return wallpaper;
    }

    @Implementation
    protected Drawable getDrawable() {
        return wallpaper;
    }
}
