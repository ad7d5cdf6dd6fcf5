package com.example.launcherskin.launcher;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeStartTest {

    @Test
    public void startShowsPagesAndDock() {
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Home home = controller.get();
        System.out.println("dock: " + home.dock.getApplications().size());
        System.out.println("pages: " + com.example.launcherskin.MyApplication.getInstance().commonSettings.getCount());
    }
}
