/*
 * Holds app-wide state and keeps the single instance in a static field that is set in onCreate.
 * loadSkinConfig reads the skin layout JSON from assets and hands it to LayoutManager.
 * getSkinInfo, getSkinManager and getDrawableMap all go through skinManager, so loadSkinConfig
 * must run before them or they return null or fail. Crash reporting is started through Fabric with
 * Crashlytics, and MultiDex is installed in attachBaseContext.
 */
package com.example.launcherskin;

import io.fabric.sdk.android.Fabric;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.support.multidex.MultiDex;

import com.crashlytics.android.Crashlytics;
import com.example.launcherskin.common.FragmentTabAdapter;
import com.example.launcherskin.launcher.Home;
import com.example.launcherskin.layout.LayoutConfig;
import com.example.launcherskin.layout.LayoutManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Map;

public class MyApplication extends Application {
    public Home homeScreen;
    public boolean editMode;
    public boolean skinLoaded = false;
    public boolean enabled = false;
    public boolean busy = false;
    public FragmentTabAdapter pagerAdapter;
    private LayoutManager skinManager = null;
    /**
     * Null until onCreate runs, so getInstance returns null before then.
     */
    private static MyApplication instance = null;
    public int pendingCount;

    public static MyApplication getInstance(){
        if(instance!=null)
        {
            return instance;
        }else
        {
            return  null;
        }
    }

    public  void loadSkinConfig(){
        String skinConfig = this.readSkinJson();
        this.skinManager = new LayoutManager(skinConfig);
    }
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate, so classes in secondary dex files can be loaded by later code.
        MultiDex.install(this);
    }

    /**
     * Joins the asset's lines without separators, which is harmless for JSON. Any exception, such
     * as a missing file, is swallowed and "[]" is returned.
     */
    public String readSkinJson(){
        String jsonString = "[]";
        try {
            AssetManager assetManager= this.getAssets();
            InputStreamReader inputStreamReader = new InputStreamReader(assetManager.open(LayoutManager.defaultConfigFile));
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            try {
                while ((line = bufferedReader.readLine()) != null)
                {
                    stringBuilder.append(line);
                }
            } finally {
                // Closing the outer reader also closes the asset stream, even when reading fails.
                bufferedReader.close();
            }
            jsonString=stringBuilder.toString();
        }catch(Exception ex){
        }

        return jsonString;
    }

    public LayoutConfig getSkinInfo(){
        return this.skinManager.getLayout();
    }

    public LayoutManager getSkinManager(){
        return this.skinManager;
    }

    public Map<String, Drawable> getDrawableMap(){
        return this.skinManager.iconCache;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        this.editMode=false;
        // From here on, getInstance returns this object.
        instance = this;
        this.pendingCount = 0;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
