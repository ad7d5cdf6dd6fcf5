/*
 * Runs the launcher's home screen: it sizes a four-by-four icon grid, builds a page pager and a
 * dock from the skin's saved layout, and writes the edited layout back to the skin file. Lifecycle
 * callbacks drive most of the work. onCreate starts services, the ad and analytics SDKs, the
 * broadcast receivers and a daily calendar-icon alarm. onResume applies the chosen wallpaper or a
 * camera preview, counts resumes for the rate overlay and the store check, and restarts icon
 * animations; onPause undoes what onResume started and saves the pages. Edit mode lives in
 * MyApplication: addPage turns it on and appends a page, while removeLastPage, reached from the
 * back key and onPause, turns it off, drops empty pages and rebuilds the pager through setupPager.
 * Much of the state is static (pager, indicator, current fragment, grid settings), so it is shared
 * by every caller rather than held per instance.
 */
package com.example.launcherskin.launcher;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.launcherskin.MyApplication;
import com.example.launcherskin.SettingsActivity;
import com.example.launcherskin.common.AnimationManager;
import com.example.launcherskin.common.BitmapUtils;
import com.example.launcherskin.common.DrawableWrapper;
import com.example.launcherskin.common.FakeHome;
import com.example.launcherskin.common.FragmentTabAdapter;
import com.example.launcherskin.common.RestartService;
import com.example.launcherskin.common.StatusBarView;
import com.example.launcherskin.layout.AppItem;
import com.example.launcherskin.layout.GridSettings;
import com.example.launcherskin.layout.LayoutConfig;
import com.example.launcherskin.layout.Page;
import com.example.launcherskin.launcher.drag.IconLongClickListener;
import com.featuredapps.launcher.R;
import com.galvolin.BoostActivity;
import com.galvolin.MoreActivity;
import com.galvolin.NotificationService;
import com.flurry.android.FlurryAgent;
import com.ironsource.mobilcore.MobileCore;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;
import com.startapp.android.publish.model.AdPreferences;
import com.startapp.android.publish.splash.SplashConfig;
import com.startapp.android.publish.splash.SplashHideListener;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.CustomViewPager;
import com.viewpagerindicator.PageIndicator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

@SuppressLint("NewApi")
public class Home extends FragmentActivity {

	
	/**
	 * Opened in onCreate on the "skin_settings" file. It holds the saved page index, the wallpaper
	 * choice, the popup flags and the last update link.
	 */
	public SharedPreferences prefs;
	/**
	 * Set near the end of onCreate. showBoosterIconDelayed and the indicator lookups in
	 * hideLauncherPages and showLauncherPages go through it, so they rely on onCreate having run.
	 */
	public static FragmentActivity instance;
	
	public static int pageIndex = 0;
	
	public static int launchCounter = 0;
	
	/**
	 * Static, so the icon being dragged is shared by every caller of setDraggedIcon and
	 * getDraggedIcon rather than held per activity.
	 */
	private static IconLayout draggedIcon = null;
	
	/**
	 * Set by PackageChangeReceiver on every package broadcast and reset to false in onCreate.
	 */
	public static boolean packageChanged;
	private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
	private final BroadcastReceiver packageReceiver = new PackageChangeReceiver();
	
	/**
	 * Replaced on each setupPager call; setupPager first reads the current item of the previous
	 * pager, when there is one, so the visible page carries over.
	 */
	public static CustomViewPager pager;
	private static PageIndicator indicator;
	
	public static RelativeLayout bigFolderContainer;
	public DockLayout dock;
	public int appCount;
	public IconLayout openFolderIcon;
	/**
	 * Together with hasPage, tells addPage whether an earlier page can be appended again.
	 * removeLastPage clears hasPage when the last page still holds icons, and sets this to null
	 * when it rebuilds the pager.
	 */
	public static PageFragment currentFragment;
	
	public static boolean hasPage;
	public FolderView openFolder = null;

	public boolean active = false;

	public boolean folderOpen = false;
	
	/**
	 * Written only by computeLayoutSizes and returned by getConfig; it stays null until onCreate
	 * has called computeLayoutSizes.
	 */
	public static GridSettings gridSettings;

	/**
	 * Wallpaper key applied by the last onResume. onResume and onRestoreInstanceState reset it to
	 * null, so it never stops a wallpaper from being reapplied.
	 */
	private static String lastWallpaper;
	
	/**
	 * Data string, the package URI, of the last package broadcast that scheduled a layout reload.
	 * PackageChangeReceiver uses it to skip a repeat for the same package.
	 */
	public static String lastDataString = "";
	
	private StatusBarView statusBar;
	
	private FrameLayout cameraSurface;
	
	/**
	 * Created in onCreate together with the alarm fields below; onDestroy cancels the alarm and
	 * unregisters this receiver.
	 */
	private BroadcastReceiver calendarReceiver;
	
	private PendingIntent alarmIntent;
	private AlarmManager alarmManager;
	
	
	/**
	 * Used by the free tag cycle: animHandler holds the pending freeTagRunnable so it can be
	 * cancelled, and random picks its delay.
	 */
	Random random;
	Handler animHandler;
	
	Runnable freeTagRunnable;
   	
	public static GridSettings getConfig() {
		return gridSettings;
	}
	
	/**
	 * Held only while the transparent wallpaper is in use. onResume opens it and adds a preview
	 * view to cameraSurface; onPause stops it, releases it and removes the preview.
	 */
	private Camera camera;
	private CameraPreview cameraPreview;
	
	/**
	 * A safe way to get an instance of the Camera object.
	 */
	public static Camera openCamera() {
		Camera c = null;
		try {
			c = Camera.open(); // attempt to get a Camera instance
			// Rotates the preview a quarter turn clockwise to suit a portrait screen.
			c.setDisplayOrientation(90);
		}
		catch (Exception e) {
			// Camera is not available (in use or does not exist)
		}
		return c; // returns null if camera is unavailable
	}
	
	/** Called when the activity is first created. */
	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final MyApplication app = MyApplication.getInstance();
		app.homeScreen = this;
		
		
		
		// onSaveInstanceState always stores restored=true, so any recreation from saved state
		// starts RestartService and finishes this instance. finish() only marks the activity to
		// close, so the rest of onCreate still runs for it.
		if (savedInstanceState != null) {
			if (savedInstanceState.getBoolean("restored", false)) {
				Intent restartService = new Intent(this.getApplicationContext(), RestartService.class);		        
				startService(restartService);

				finish();
			}
		}

		handler = new Handler();
		random = new Random();	
		animHandler = new Handler();
		
		// Second half of the free tag cycle that startFreeTagAnimation begins. It fades the tag,
		// child 3 of the app store icon's inner wrapper, out over 1200 ms and then clears its
		// background, which removes the frame animation set there.
		freeTagRunnable = new	Runnable() {

			@Override
			public void run() {
							        AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
							        fadeOutAnimation.setDuration(1200);
							        fadeOutAnimation.setFillAfter(true);
							        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

										@Override
										public void onAnimationEnd(
												Animation animation) {
											((ImageView) IconLayout.appStoreLayout
													.getInnerWrapper()
													.getChildAt(3)).setBackground(null);
										}

										@Override
										public void onAnimationRepeat(
												Animation animation) {
										}

										@Override
										public void onAnimationStart(
												Animation animation) {
										}
							        	
							        });
							        ((ImageView) IconLayout.appStoreLayout
											.getInnerWrapper().getChildAt(3)).startAnimation(fadeOutAnimation);
			}

			
		};

		// onNewIntent checks the same three extras. Here the ad is posted 100 ms later on the main
		// handler instead of being shown at once, and loadAd follows showAd so that another ad is
		// requested.
		if (getIntent().getIntExtra("appstore", 0) == 13) {

			final Runnable showAdRunnable = new Runnable() {
				@Override
				public void run() {
					startAppAd.showAd();
					startAppAd.loadAd();
				}
			};

			handler.postDelayed(showAdRunnable, 100);

		}
		if (getIntent().getIntExtra("boostintent", 0) == 33) {

			startBoostActivity();

		}
		if (getIntent().getIntExtra("moreintent", 0) == 53) {

			startMoreActivity();

		}

		prefs = getSharedPreferences("skin_settings", Context.MODE_PRIVATE);

		// The zoom animation is used when no preference has been stored.
		AnimationManager.animationType = prefs.getString(
				getString(R.string.preferences_animation_key),
				"value_zoom");
		
		// A missing preference counts as on, so the notification service starts unless the user
		// has turned it off.
		if (prefs.getBoolean(
				getString(R.string.preferences_launch_notification_key), true))
			startService(new Intent(getApplicationContext(),
					NotificationService.class));

		app.loadSkinConfig();
		
		StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", false);
		
		MobileCore.init(this, "YOUR_MOBILECORE_DEV_HASH", MobileCore.LOG_TYPE.PRODUCTION, MobileCore.AD_UNITS.INTERSTITIAL);
		
		// A splash ad is shown over the activity. Once it hides, an interstitial is requested from
		// the MobileCore SDK.
		StartAppAd.showSplash(this, savedInstanceState,
		        new SplashConfig()
		            .setTheme(com.startapp.android.publish.splash.SplashConfig.Theme.OCEAN)
		            .setLogo(R.drawable.ic_launcher)
		            .setOrientation(SplashConfig.Orientation.PORTRAIT),
		        new AdPreferences(),
		        new SplashHideListener() {
			
			@Override
			public void splashHidden() {
				MobileCore.showInterstitial(Home.this, null);
			}
		});
		
		// Runs before setContentView inflates the home layout, so gridSettings is already filled
		// in when those views are created.
		computeLayoutSizes();
		AnimationManager.getInstance();
		// These statics outlive an earlier instance in the same process, so they are reset here
		// for the new one.
		pageIndex = 0;
		packageChanged = false;
		currentFragment = null;
		hasPage = true;
		app.pendingCount = 0;

		setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
		setContentView(R.layout.home);
		
		// The loading screen is laid over the parent container at full size and faded out by the
		// timer below.
		final RelativeLayout loadingScreen = (RelativeLayout)((LayoutInflater)getSystemService
				(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.loading_screen, null);
		
		  loadingScreen.setLayoutParams(new ViewGroup.LayoutParams(
		  ViewGroup.LayoutParams.MATCH_PARENT,
		  ViewGroup.LayoutParams.MATCH_PARENT));
		  ((ViewGroup)findViewById(R.id.parentcontainer)).addView(loadingScreen);
		  
		  final RelativeLayout innerLayout = (RelativeLayout)loadingScreen.findViewById(R.id.inner_layout);
		  
		  // The timer runs for 4 s with a tick about every 100 ms. Each tick lowers the background
		  // alpha by 5 from 200. Once alpha drops below 100 (95, on the 21st tick) the inner
		  // layout also loses 0.1 opacity per tick, reaching 0 after ten such ticks.
		  CountDownTimer timer = new CountDownTimer(4000, 100){
			int alphaLevel = 200;
			float dimAlpha = 1.0f;
				
			@Override
			public void onFinish() {
				((ViewGroup)findViewById(R.id.parentcontainer)).removeView(loadingScreen);
				
				// showSetAsDefaultPopup is read at the end of onCreate, long before this 4 s timer
				// finishes.
				if(showSetAsDefaultPopup){
					showSetAsDefaultOverlay();
				}
				
			}

			@Override
			public void onTick(long seconds) {
				alphaLevel -=5;
				loadingScreen.getBackground().setAlpha(alphaLevel);
				
				if (alphaLevel < 100){ 
					dimAlpha -=0.1f;	
			    innerLayout.setAlpha(dimAlpha);
				}
			}
		}.start();
		
		
		bigFolderContainer = (RelativeLayout) findViewById(R.id.bigfoldercontainer);

		registerReceivers();

		initStatusBar();

		dock = (DockLayout) findViewById(R.id.faves_and_recents);

		// The version name is passed to AdColony; "1.0" is kept if the package lookup fails.
		String versionCode = "1.0";

		try {
			versionCode = getPackageManager().getPackageInfo(getPackageName(),
					0).versionName;
		} catch (PackageManager.NameNotFoundException ex) {
		}
		com.jirbo.adcolony.AdColony.configure(this, "version:" + versionCode
				+ ",store:google", "YOUR_ADCOLONY_APP_ID",
				"YOUR_ADCOLONY_ZONE_ID");

		cameraSurface = (FrameLayout)findViewById(R.id.camSurface);
		
		FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");

		instance = this;

		// each day at 23:59
		
		final Calendar calendar = Calendar.getInstance();
	    calendar.set(Calendar.HOUR_OF_DAY, 23);
	    calendar.set(Calendar.MINUTE, 59);
	    calendar.set(Calendar.SECOND, 59);
		
	      calendarReceiver = new BroadcastReceiver() 
	    {
	        @Override
	        public void onReceive(Context context, Intent intent) 
	        {
	            // The icon is rebuilt and the alarm set again only while a calendar icon view
	            // exists. Without one, no further alarm is scheduled.
	            if (SkinIconView.calendarView != null) {
	            	SkinIconView.calendarView.iconDrawable = getApplicationContext().getResources().getDrawable(R.drawable.ic_calendar);
					
					// The mask is scaled to the icon's size when they differ, and the unscaled
					// bitmap is recycled. For example, a 192x192 mask for a 144x144 icon is scaled
					// down to 144x144.
					Bitmap mask = BitmapFactory.decodeResource(
							getResources(), R.drawable.icon_mask);
					 if (SkinIconView.calendarView.iconWidth != mask.getWidth() || SkinIconView.calendarView.iconHeight != mask.getHeight()) {								
						Bitmap old = mask;
						
						 mask = Bitmap.createScaledBitmap(mask, SkinIconView.calendarView.iconWidth, SkinIconView.calendarView.iconHeight, true);
						old.recycle();
					}
					
					SkinIconView.calendarView.cacheValid = false;
					
					SkinIconView.calendarView.buildIcon(getApplicationContext(), SkinIconView.calendarView.iconWidth, SkinIconView.calendarView.iconHeight, mask);
					SkinIconView.calendarView.setImageDrawable(SkinIconView.calendarView.iconDrawable);
					SkinIconView.calendarView.requestLayout();
					
					// Move on to the same time tomorrow so the alarm does not fire again at once
					calendar.add(Calendar.DAY_OF_MONTH, 1);
					alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(), alarmIntent);
					
	            }
	        }
	    };        
	    // The receiver is registered before alarmIntent and alarmManager are assigned. It reads
	    // them only when a broadcast arrives, and the first alarm is set after both exist.
	    registerReceiver(calendarReceiver, new IntentFilter("com.calendar.cucu"));
	    
	    // The same PendingIntent, request code 0, is used to set the alarm here, set it again in
	    // the receiver and cancel it in onDestroy.
	    alarmIntent = PendingIntent.getBroadcast( this, 0, new Intent("com.calendar.cucu"),0);
	    alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
	    
	    
	    
	    alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(), alarmIntent);
	    //Repeat every day

	
		showRatePopup = prefs.getBoolean("showRatePopup", true);
		rateCount = prefs.getInt("showRateCount", 0);
		showSetAsDefaultPopup = prefs.getBoolean("showSetasdefaultPopup", true);
		
	}

	@Override
	@SuppressLint("NewApi")
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		return super.onCreateView(name, context, attrs);
	}
	
	/**
	 * Moves the dock by fractions of its own height. (0, 1) slides it down by its full height, and
	 * (1, 0) slides it back to its place. fillAfter keeps the end position. The view stays VISIBLE
	 * throughout, so after sliding out it is drawn one dock height lower.
	 */
	public void slideDockIn(float from, float to) {
		dock.setVisibility(View.VISIBLE);

		AnimationSet animation = new AnimationSet(false);

		TranslateAnimation translation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
				0f, Animation.RELATIVE_TO_SELF, from,
				Animation.RELATIVE_TO_SELF, to);

		animation.setDuration(200);
		animation.addAnimation(translation);

		animation.setFillAfter(true);

		dock.startAnimation(animation);

	}
	
	/**
	 * Moves only when the target index lies inside the adapter. From page 0, a direction of -1
	 * gives -1 and nothing happens; on the last page, +1 is ignored.
	 */
	public void goToPage(int direction) {
		MyApplication app = MyApplication.getInstance();
		int target = pager.getCurrentItem() + direction;
		if (target >= 0 && target < app.pagerAdapter.getCount()) {
			pager.setCurrentItem(pager.getCurrentItem() + direction, true);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();		
		startAppAd.onPause();
		final MyApplication app = MyApplication.getInstance();		

		if (pager != null) {
			prefs.edit().putInt("currentPage", pager.getCurrentItem()).commit();
		}

		if (statusBar != null) {
			statusBar.unregister();
		}
		
		// Edit mode is ended here only when the screen is off. A pause with the screen on leaves
		// the edit state as it is.
		boolean isScreenOn = ((PowerManager) getSystemService(Context.POWER_SERVICE)).isScreenOn();
		
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
			if (cameraPreview!= null) {
				cameraSurface.removeView(cameraPreview);
			}
		}
		
		
		if (pager != null && app.pagerAdapter != null) {
			if (isScreenOn == false) {
				// Every branch ends edit mode. Only in edit mode with a folder open is the folder
				// on the current page collapsed first.
				if (folderOpen == false) {
					removeLastPage(false);
				} else {
					if (app.editMode == true) {
						PageFragment fragment = MyApplication
								.getInstance().pagerAdapter.pages
								.get(pager.getCurrentItem());

						if (fragment.folderOpen == true) {
							fragment.collapseFolder(false);
						}
						removeLastPage(false);
					} else {
						removeLastPage(false);
					}
				}
			}

			// Runs on every pause while both the pager and its adapter exist, whether or not the
			// screen is off.
			savePages();
		}
		
		// The clock ticker is removed here and posted again in onResume.
		if (SkinIconView.clockView != null) {
			SkinIconView.clockHandler.removeCallbacks(SkinIconView.clockTicker);
		}
		
	}

	/**
	 * Relies on instance having been set by onCreate, and on a Looper in the calling thread for
	 * the new Handler. After the delay stored under "delay" in the CACHE preferences (90000 ms, 90
	 * s, by default), the booster icon switches to its red image.
	 */
	public static void showBoosterIconDelayed() {

		SharedPreferences cachePrefs = instance.getSharedPreferences("CACHE", Context.MODE_PRIVATE);
		long delay = cachePrefs.getLong("delay", 90000);
        
        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                       IconLayout.boostLayout.iconView.setImageDrawable(instance.getResources().getDrawable(R.drawable.booster_red));

                }
        }, delay);
        
	}//show booster icon 
	
	/**
	 * Both receivers stay registered until onDestroy unregisters them.
	 */
	private void registerReceivers() {
		IntentFilter filter = new IntentFilter(
				Intent.ACTION_WALLPAPER_CHANGED);
		registerReceiver(wallpaperReceiver, filter);

		filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);

		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		// Package broadcasts carry a package: URI as their data, so the filter must name this
		// scheme to match them.
		filter.addDataScheme("package");

		registerReceiver(packageReceiver, filter);

	}

	/**
	 * Example with a 1080x1920 screen, a 16 px margin, a 300 px dock, a 75 px status bar and a 30
	 * px indicator: w = (1080 - 32) / 4 = 262 and h = (1920 - 300 - 75 - 30 - 32) / 4 = 370. If
	 * the icon width dimension is 192, the icon size is min(192, 144.1, 203.5), which is 144.
	 */
	public void computeLayoutSizes() { // Computes main screen layout sizes
		GridSettings config = new GridSettings();

		Display display = getWindowManager().getDefaultDisplay();

		// Screen height is set only on API 13 and above; on older versions this method does not
		// set it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			display.getSize(size);
			config.setScreenWidth(size.x);
			config.setScreenHeight(size.y);
		} else {
			config.setScreenWidth(display.getWidth());
		}

		final int launcherContainerMargin = (int) getResources().getDimension(
				R.dimen.launcher_container_margin);

		config.setDockWidth(config.getScreenWidth());
		
		// Computing the height of the grid icons
		final int cols = 4;
		// The cast applies before the division by cols, so the cell width comes from integer
		// division.
		final int w = (int) (config.getScreenWidth()
				- getResources().getDimension(R.dimen.launcher_container_margin)
				* 2.0f) / cols;

		final int h = (int) ((config.getScreenHeight()
				- getResources().getDimension(R.dimen.dock_height)
				- getResources().getDimension(R.dimen.status_bar_height)
				- getResources().getDimension(R.dimen.indicator_height)
				- getResources().getDimension(R.dimen.launcher_container_margin) * 2.0f) / 4.0f);

		final int size = (int) Math
				.min(getResources().getDimension(R.dimen.launcher_app_icon_width),
						Math.min(w * 0.55, h * 0.55));

		config.setCellWidth(w);
		config.setCellHeight(h);
		// The icon padding is given the icon size itself.
		config.setIconPadding(size);

		config.setContainerMargin(launcherContainerMargin);
		config.setLabelSize((config.getScreenWidth()
				- launcherContainerMargin * 2) / cols);
		config.setIconSize(size);
		
		gridSettings = config;
	}

	
	
	public void setDraggedIcon(IconLayout icon) {
		Home.draggedIcon = icon;
	}

	/**
	 * Sets app.editMode, which removeLastPage later checks. It reuses currentFragment while
	 * hasPage is true. Otherwise it creates a page at the end, sized like page 0, so at least one
	 * page must already exist.
	 */
	public void addPage(IconLayout icon, boolean save) {
		MyApplication app = MyApplication.getInstance();
		app.editMode = true;
		if (Home.currentFragment != null && hasPage == true) {
			app.pagerAdapter.addItem(Home.currentFragment);

		} else {
			Home.currentFragment = new PageFragment();
			Home.currentFragment.pageIndex = app.pagerAdapter.getCount();

			app.pagerAdapter.addItem(Home.currentFragment);

			currentFragment.fragmentWidth = ((PageFragment) app.pagerAdapter
					.getItem(0)).fragmentWidth;
			currentFragment.fragmentHeight = ((PageFragment) app.pagerAdapter
					.getItem(0)).fragmentHeight;

			hasPage = true;
		}

		// After the adapter changes, the indicator dots and every page's drag state are refreshed,
		// and the dock then refreshes the given icon.
		indicator.notifyDataSetChanged();

		for (int i = 0; i < app.pagerAdapter.getCount(); i++) {
			app.pagerAdapter.pages.get(i).refreshIconDragState();
		}

		dock.refreshIcon(icon);

	}

	/**
	 * Does nothing unless app.editMode is set, and always clears it. A last page whose icon
	 * layer has exactly 2 children is treated as empty and removed. Otherwise hasPage is cleared
	 * so addPage creates a new page.
	 */
	public void removeLastPage(boolean save) {
		MyApplication app = MyApplication.getInstance();
		
		if (app.editMode == true) {
			
			app.editMode = false;
			// A child count of 2 marks an icon layer with no icons; an empty last page is dropped
			// at once.
			if (app.pagerAdapter.pages.get(app.pagerAdapter.getCount() - 1).iconLayer
					.getChildCount() == 2) {
				
				app.pagerAdapter.removeItem(app.pagerAdapter.getCount() - 1);

				indicator.notifyDataSetChanged();
			} else {
				hasPage = false;
			}
			
			MyApplication.getInstance().editMode = false;
			boolean anyRemoval = false;
			// For each page still left with an empty icon layer, every later page moves down one
			// index and its apps take the new number. With pages 0, 1 and 2 where page 1 is empty,
			// page 2 becomes index 1 and its apps get page = 1. An error on one page is swallowed
			// and the loop goes on.
			for (int i = 0; i < app.pagerAdapter.getCount(); i++) {
				app.pagerAdapter.pages.get(i).hideDeleteButtons();

				try {
					if (app.pagerAdapter.pages.get(i).iconLayer
							.getChildCount() == 2) {
						for (int j = i + 1; j < app.pagerAdapter.getCount(); j++) {

							app.pagerAdapter.pages.get(j).pageIndex--;
							for (int l = 0; l < app.pagerAdapter.pages.get(j).icons
									.size(); l++) {
								app.pagerAdapter.pages.get(j).icons
										.get(l).appInfo.page = app.pagerAdapter.pages
										.get(j).pageIndex;
							}
						}
						anyRemoval = true;
					}
				} catch(Exception ex) {
					
				}
			}
			
			// The renumbered pages are saved first. savePages writes only pages that hold apps, so
			// the adapter can be emptied and rebuilt from that skin data by setupPager.
			if (anyRemoval == true) {
				savePages();
				currentFragment = null;
				app.pagerAdapter.clearItems();
				setupPager();
			}
			
			dock.showIcons();
			AnimationManager.getInstance().stopAll();
			
			// Makes the inner wrapper of the last long-clicked icon visible again and then forgets
			// that icon.
			if (IconLongClickListener.lastLayout != null) {
				IconLongClickListener.lastLayout.getInnerWrapper()
						.setVisibility(View.VISIBLE);
				IconLongClickListener.lastLayout = null;
			}
		}
	}

	/**
	 * Back is always consumed on key down. It closes an open folder, or else ends edit mode.
	 * Back never leaves the launcher.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				// Errors here, such as a pager whose adapter is not set, are swallowed, and the
				// key is still consumed.
				try {
					if (pager != null) {
						PageFragment fragment = MyApplication
								.getInstance().pagerAdapter.pages
								.get(pager.getCurrentItem());

						if (fragment.folderOpen == true) {
							fragment.collapseFolder(false);
						} else {
							removeLastPage(false);
						}
					}
				} catch (Exception ex) {
				}
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}
	

	/**
	 * Rebuilds the dock and all pages from the skin info. The item to restore is the current item
	 * of an existing pager, or else the saved "currentPage".
	 */
	public void setupPager() {
		int targetPage = 0;

		dock.reload();
		MyApplication app = MyApplication.getInstance();
		if (pager != null) {
			targetPage = pager.getCurrentItem();
		} else {
			targetPage = prefs.getInt("currentPage", 0);
		}

		pager = (CustomViewPager) findViewById(R.id.all_apps);
		// With an offscreen limit of 100, up to 100 pages on each side stay created instead of
		// being destroyed while out of view.
		pager.setOffscreenPageLimit(100);

		app.pagerAdapter = new FragmentTabAdapter(this, pager, indicator);

		// Each skin page gets a fragment from the adapter, and its apps are queued with
		// addPendingApp.
		for (int i = 0; i < app.getSkinInfo().pages.size(); i++) {
			Page page = app.getSkinInfo().pages.get(i);
			PageFragment lyt = app.pagerAdapter.getOrCreateItem(i);
			for (int j = 0; j < page.apps.size(); j++) {
				lyt.addPendingApp(page.apps.get(j));
			}
		}

			// The indicator is bound only after the adapter and its pages exist, and the saved
			// item is selected after that binding.
			indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		
		indicator.setViewPager(pager);



		
		pager.setCurrentItem(targetPage);

		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {


			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}

			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}

			@Override
			public void onPageSelected(int selectedPageIndex) {
				
				try {

					// The tag animates only while the page holding the app store icon is in view.
					// On any other page, the pending cycle is cancelled and the tag cleared at
					// once. In the dock the icon is always in view, and its tag is left running.
					if ((IconLayout.appStoreLayout
							.getIconFragment() instanceof PageFragment)
							&& (((PageFragment) IconLayout.appStoreLayout
									.getIconFragment()).pageIndex != selectedPageIndex)) {
						
					animHandler.removeCallbacks(freeTagRunnable);
					((ImageView) IconLayout.appStoreLayout
							.getInnerWrapper()
							.getChildAt(3)).setBackground(null);
					
					return;
					} else if (((PageFragment) IconLayout.appStoreLayout.getIconFragment()).pageIndex == selectedPageIndex){
						startFreeTagAnimation();
					}
				} catch (Exception ex) {

				}
			}

		});
	}

	/**
	 * showLauncherPages undoes each step: paging, the dock slide, dock dragging and the indicator.
	 */
	public void hideLauncherPages() {
		pager.pagingEnabled = false;
		slideDockIn(0, 1);
		dock.setCanDragIcons(false);
		instance.findViewById(R.id.indicator).setVisibility(View.GONE);

		try {
			// The tag cycle is started here only when the app store icon sits on a page fragment;
			// errors, such as no app store icon, are swallowed.
			if (IconLayout.appStoreLayout
					.getIconFragment() instanceof PageFragment) {
				
						startFreeTagAnimation(); // Start Free tag animation
				
			}
		} catch (Exception ex) {

		}

	}// hideLauncherpages

	/**
	 * Any pending fade-out is cancelled first, so repeated calls never leave two cycles queued.
	 * The tag gets its frame animation and fades in over 1000 ms after a 500 ms offset. When the
	 * fade ends, the frames start and freeTagRunnable is posted to fade the tag out.
	 */
	protected void startFreeTagAnimation() {
		//Start free tag Animation
				try {
				animHandler.removeCallbacks(freeTagRunnable);
							final ImageView tag = (ImageView) IconLayout.appStoreLayout
									.getInnerWrapper()
									.getChildAt(3);
							tag.setBackgroundResource(R.drawable.free_tag_animation);
				        AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
				        fadeInAnimation.setDuration(1000);
				        fadeInAnimation.setStartOffset(500);
				        fadeInAnimation.setFillAfter(true);
				        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {

								@Override
								public void onAnimationEnd(Animation animation) {
									
									
									 try {	
								    	 ((AnimationDrawable) tag.getBackground()).start();		

										 // random.nextInt(3) gives 0 to 2, so randomRepeat is 4, 5
										 // or 6, and the fade-out comes 9440, 11800 or 14160 ms
										 // after the fade-in ends.
										 int randomRepeat = random.nextInt(3) + 4;     // Repeat free tag animation with random delay																							
									    	
										 animHandler.postDelayed(freeTagRunnable, randomRepeat * 2360);
								         }
								         catch (Exception ex) {
								         }											
								}

								@Override
								public void onAnimationRepeat(
										Animation animation) {
								}

								@Override
								public void onAnimationStart(
										Animation animation) {
								}
				        	
				        });
				        tag.startAnimation(fadeInAnimation);	
				} catch(Exception ex) {
					
				}
	}
	
	public void showLauncherPages() {
		pager.pagingEnabled = true;
				
		slideDockIn(1, 0);
		dock.setCanDragIcons(true);

		instance.findViewById(R.id.indicator).setVisibility(View.VISIBLE);
	}

	public IconLayout getDraggedIcon() {
		return Home.draggedIcon;
	}

	/**
	 * Collects every pager page's apps, with folder contents, plus the dock into a LayoutConfig,
	 * and writes it over the skin's pages and dock. Any exception while collecting returns before
	 * anything is written.
	 */
	public void savePages() {
		LayoutConfig config = new LayoutConfig();
		try {
			for (int i = 0, y = 0; i < MyApplication.getInstance().pagerAdapter
					.getCount(); i++) {
				Page page = new Page();
				ArrayList<AppItem> apps = new ArrayList<AppItem>();

				for (int j = 0; j < MyApplication.getInstance().pagerAdapter
						.getItems().get(i).icons.size(); j++) {
					if (MyApplication.getInstance().pagerAdapter
							.getItems().get(i).icons.get(j).isFolder()) {

						// A folder's saved children are rebuilt from its FolderView, child 0 of
						// the icon container, with one Page per folder page that holds icons;
						// empty folder pages are left out.
						MyApplication.getInstance().pagerAdapter
								.getItems().get(i).icons.get(j).appInfo.children
								.clear();
						FolderView fv = (FolderView) ((ViewGroup) MyApplication
								.getInstance().pagerAdapter.getItems().get(i).icons
								.get(j).findViewById(R.id.icon_container))
								.getChildAt(0);

						for (int k = 0; k < fv.pagerAdapter.getCount(); k++) {
							if (fv.pagerAdapter.pages.get(k).icons.size() != 0) {
								Page page2 = new Page();
								MyApplication.getInstance().pagerAdapter
										.getItems().get(i).icons.get(j).appInfo.children
										.add(page2);
								for (int l = 0; l < fv.pagerAdapter.pages
										.get(k).icons.size(); l++) {
									page2.apps.add(fv.pagerAdapter.pages
											.get(k).icons.get(l).appInfo);
								}
							}
						}
					}

					apps.add(MyApplication.getInstance().pagerAdapter
							.getItems().get(i).icons.get(j).appInfo);

				}
				page.apps = apps;
				page.position = y;
				// Positions count only pages with apps. Pager pages holding 3, 0 and 5 apps are
				// saved with positions 0 and 1.
				if (page.apps.size() > 0) {
					config.pages.add(page);
					y++;
				}
			}

			Page page = new Page();
			ArrayList<AppItem> apps = new ArrayList<AppItem>();
			for (int i = 0; i < dock.getApplications().size(); i++) {
				apps.add(dock.getApplications().get(i).appInfo);
			}
			page.apps = apps;
			config.dock.add(page);
		} catch (Exception ex) {
			
			return;
		}

		
		// When no page holds any apps, the method returns and the skin file is left as it was.
		if (config.pages == null || config.pages.size() == 0
				|| config.pages.get(0).apps == null
				|| config.pages.get(0).apps.size() < 1) {
			return;
		}

		
		// The saved pages and dock replace the skin's lists completely before the skin is written
		// to its file.
		MyApplication.getInstance().getSkinInfo().dock.clear();
		MyApplication.getInstance().getSkinInfo().pages.clear();
		MyApplication.getInstance().getSkinInfo().pages.addAll(config.pages);
		MyApplication.getInstance().getSkinInfo().dock.add(config.dock.get(0));
		
		MyApplication
				.getInstance()
				.getSkinManager()
				.writeFile(
						MyApplication.getInstance().getSkinManager().configFileName,
						MyApplication.getInstance().getSkinInfo()
								.toJsonString());

	}

	Handler handler;

	/**
	 * Other fields used by onCreate, onResume and the overlays: rateCount counts resumes toward
	 * the rate overlay, and transparentWallpaper is set in onResume when the wallpaper key is
	 * "transparent".
	 */
	public int check = 0;

	int rateCount;

	boolean showRatePopup;

	boolean showSetAsDefaultPopup;

	private boolean transparentWallpaper;
	
	/**
	 * Runs on a new thread. It fetches a link as text, falling back to the one saved under
	 * "pushlink", and when a usable link exists it shows a dialog on the UI thread whose Install
	 * button opens that link. checkStoreAvailability calls it only after the store page answers
	 * 404.
	 */
	public void checkForUpdate() {
		
		
		new Thread(new Runnable() {
			@Override
			public void run() {

				BufferedReader in = null;
				URL getLink;
				try {
					getLink = new URL("https://paste.example/raw.php?i=updatelink");
				} catch (Exception ex) {
					return;
				}
				
				try {
					in = new BufferedReader(new InputStreamReader(
							getLink.openStream()));
				} catch (IOException ex) {
					ex.printStackTrace();
				}

				String inputLine;
				StringBuilder buffer = new StringBuilder();

				if (in != null) {
					try {
						while ((inputLine = in.readLine()) != null) {
							buffer.append(inputLine + "\n");
						}
					} catch (IOException ex) {
						ex.printStackTrace();
						// A read error nulls the buffer, and a close error nulls the reader;
						// either one sends the code below to the saved link.
						buffer = null;
					}

					try {
						in.close();
					} catch (IOException ex) {
						ex.printStackTrace();
						in = null;
					}
				}

				
				// The text "null" serves as the no-link value, both here and as the default for
				// the saved preference.
				String link  = "null";
				
				// Fetched text longer than 5 characters is trimmed and saved as the new link. A
				// failed or shorter fetch falls back to the saved one.
				if (in != null && buffer != null && buffer.length() > 5) {
					link = buffer.toString().trim();
					prefs.edit().putString("pushlink", link).commit();
					
				} else {
					link = prefs.getString("pushlink", "null");
				}

				if (link.equals("null")) {
					return;
				}

				// The link is shown only if it parses as a URL.
				try {
					getLink = new URL(link);
				} catch (Exception ex) {
					return;
				}
				final String finalizedLink = link;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// setCancelable(false) means back and outside taps do not dismiss it; only
						// the two buttons close it.
						Dialog alertDialog = new AlertDialog.Builder(Home.this).setTitle("NEW VERSION")
								.setMessage("A new version of the app is available on Playstore.\nPlease install the updated version!")

								.setPositiveButton("Install",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												Intent intent = new Intent(Intent.ACTION_VIEW)
														.setData(Uri
																.parse(finalizedLink));
												startActivity(intent);

											}
										})
								.setNegativeButton(android.R.string.no,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {

												return;
											}
										}).setIcon(R.drawable.ic_launcher).setCancelable(false).create();

						alertDialog.show();

						TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
						textView.setGravity(Gravity.CENTER);

						// The title view's id is looked up by name in the platform package. When
						// no view is found, the title keeps its gravity.
						int alertTitleId = getResources().getIdentifier("alertTitle", "id", "android");
						TextView alertTitle = (TextView) alertDialog.findViewById(alertTitleId);
						if (alertTitle != null) {
							alertTitle.setGravity(Gravity.CENTER);
						}
						return;
					}
				});

			}
		}).start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuItem settings = menu.add(0, 3, 0, R.string.launchersettings);
		menu.add(0, 4, 0, R.string.systemsettings).setIntent(
				new Intent(Settings.ACTION_SETTINGS));

		menu.add(0, 5, 0,
				getString(R.string.preferences_more_apps_title));

		menu.add(0, 6, 0,
				getString(R.string.preferences_rate_title));

		menu.add(0, 7, 0,
				getString(R.string.preferences_feedback_title));
		
		// The settings item is always shown in the action bar with a custom arrow view.
		settings.setActionView(R.layout.pref_arrow);

		settings.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		MyApplication app = MyApplication.getInstance();

		switch (item.getItemId()) {
		case 3:
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
			return true;
		case 5:
			
			// Shows the ad and requests the next one; any failure is swallowed, and the item still
			// counts as handled.
			try {
				startAppAd.showAd();
				startAppAd.loadAd();
			} catch (Exception ex) {
				
			}
			
			return true;
		case 6:
			Intent rateIntent = new Intent(Intent.ACTION_VIEW);

			final String appPackageName = getApplicationContext()
					.getPackageName();
			// The market: scheme is tried first. If no activity can handle it, the web store URL
			// from resources is used with the same package id.
			try {
				rateIntent.setData(Uri
						.parse("market://details?id=" + appPackageName));
				startActivity(rateIntent);
			} catch (ActivityNotFoundException anfe) {
				rateIntent.setData(Uri.parse(getString(R.string.playstore_url)
						+ "?id=" + appPackageName));
				startActivity(rateIntent);
			}
			return true;
		case 7:

			Intent feedbackintent = new Intent(Intent.ACTION_VIEW);

			// A mailto URI with no address and only a subject, so the mail app opens with an empty
			// recipient.
			StringBuilder builder = new StringBuilder();
			builder.append("mailto:");
			builder.append("?subject="
					+ Uri.encode("Feedback "
							+ Uri.encode(getResources().getString(
									R.string.app_name))));

			feedbackintent.setData(Uri.parse(builder.toString()));
			startActivity(feedbackintent);

			return true;
			
		case 2:

			Intent chooserIntent = new	Intent(Intent.ACTION_SET_WALLPAPER);
		    startActivity(Intent.createChooser(chooserIntent, "pick wall"));

			return true;
		
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		// Releases what onCreate registered. rateCount is saved only here, so resumes counted
		// since the last destroy are lost if the process ends without it.
		super.onDestroy();
		unregisterReceiver(wallpaperReceiver);
		unregisterReceiver(packageReceiver);
		
		alarmManager.cancel(alarmIntent);
		unregisterReceiver(calendarReceiver);
		SkinIconView.calendarView = null;
		
		prefs.edit().putInt("showRateCount", rateCount).commit();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		startAppAd.onResume();
		final MyApplication app = MyApplication.getInstance();		
		// onPause unregisters the status bar's receivers.
		if (statusBar != null) {
			statusBar.register();
		}
		

		if (pager != null)
			pager.setCurrentItem(prefs.getInt("currentPage", 0));

		// The status bar container is hidden and collapsed to zero height, so it takes no room in
		// the layout.
		findViewById(R.id.status_bar_ct).setVisibility(View.INVISIBLE);

		findViewById(R.id.status_bar_ct).getLayoutParams().height = 0;

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		final String wallpaper = prefs.getString(
				getString(R.string.preferences_launch_wallpaper_key),
				getString(R.string.preferences_launch_wallpaper_default));

		
		// Resetting the key first makes the check below always true, so the wallpaper is applied
		// again on every resume.
		lastWallpaper= null;
		
		if (lastWallpaper == null || lastWallpaper != wallpaper) {
			// "custom" uses the system wallpaper. If none can be peeked, the wallpaper is cleared
			// and the built-in background is used.
			if (wallpaper.equals("custom")) {
				this.transparentWallpaper = false;
				final Drawable drawable = peekWallpaper();

				if (drawable == null) {
					try {
						clearWallpaper();
					} catch (IOException ex) {
						Log.e("Home", "Failed to clear wallpaper " + ex);
					}
					getWindow().setBackgroundDrawableResource(
							R.drawable.main_bg);
				} else {
					getWindow().setBackgroundDrawable(
							new DrawableWrapper(drawable));
				}
			} else if (wallpaper.equals("transparent")){
				this.transparentWallpaper = true; 
			}
			else {
				// Any other key names an asset under wallpapers/. It is decoded within the display
				// limits, for example maxSide 1920 and maxPixels 2073600 on a 1080x1920 screen;
				// any failure falls back to the built-in background.
				this.transparentWallpaper = false;
				try {
					Display d = getWindowManager().getDefaultDisplay();
					int maxSide = Math.max(d.getWidth(), d.getHeight());
					int maxPixels = d.getWidth() * d.getHeight();

					Bitmap bmp = BitmapUtils.decodeStream(maxSide, maxPixels,
							getAssets().open("wallpapers/" + wallpaper), null);

					getWindow().setBackgroundDrawable(
							new BitmapDrawable(getResources(), bmp));
				} catch (Exception ex) {
					getWindow().setBackgroundDrawableResource(
							R.drawable.main_bg);
				}
			}
			
			lastWallpaper = wallpaper;
		}
		
		
		// The camera is opened only when none is held and the wallpaper is transparent; onPause
		// releases it, so each resume opens it again.
		if(camera == null && this.transparentWallpaper){
			// Create an instance of Camera

			camera = openCamera();

	
			// Create our Preview view and add it to the camera surface; with no camera there is
			// nothing to preview, and onPause would not remove it.
			if (camera != null) {
				cameraPreview = new CameraPreview(this, camera);
				cameraSurface.addView(cameraPreview);
			}
			
		}
		
	    // Counts this resume toward the periodic store check.
	    checkStoreAvailability();

		Handler handler = new Handler();

		// The music link is fetched 6 s after the resume, and only when a music icon exists;
		// errors are swallowed.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				try {
					if (IconLayout.musicLayout != null)
					IconLayout.fetchMusicLink(IconLayout.musicLayout);
				} catch (Exception ex) {
					
				}
				
			}

		}, 6000);

		
		// Every tenth resume while the popup is enabled shows the rate overlay and starts the
		// count over from 0.
		if(showRatePopup){
			rateCount++;
			if(rateCount == 10){
				rateCount = 0;
				showRateOverlay();
			}
		} 

		// The tag cycle restarts when the app store icon is in the dock, or on the page that is
		// now shown.
		try {
			if ((!(IconLayout.appStoreLayout
					.getIconFragment() instanceof PageFragment)) // if AppStoreIcon is on dock
						|| (IconLayout.appStoreLayout
									.getIconFragment() instanceof PageFragment)  // if AppStoreIcon is on pager...than check which page is currently in view 
									 && (((PageFragment) IconLayout.appStoreLayout
											.getIconFragment()).pageIndex == Home.pager
											.getCurrentItem())) {
				startFreeTagAnimation(); // Start Free tag animation
			}

		} catch (Exception ex) {

		}

		
		if (SkinIconView.clockView != null) {
			SkinIconView.clockHandler.post(SkinIconView.clockTicker);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The analytics session opens here and closes in onStop.
		FlurryAgent.onStartSession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate, where it makes a recreated instance restart and finish.
		outState.putBoolean("restored", true);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		lastWallpaper = null;
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// getExtras may return null. Each check sits in its own try, so a failed one does not stop
		// the next; unlike onCreate, the ad is shown at once.
		Bundle b = intent.getExtras();

		try {
			if (b.getInt("appstore") == 13) {

				startAppAd.showAd();
				startAppAd.loadAd();
			}

		} catch (Exception ex) {
		}
		try {
			if (b.getInt("boostintent") == 33) {

				startBoostActivity();
			}

		} catch (Exception ex) {
		}

		try {
			if (b.getInt("moreintent") == 53) {

				startMoreActivity();
			}

		} catch (Exception ex) {
		}

		// When the launcher is already running, a home press arrives here as ACTION_MAIN, and any
		// open menu panels are closed.
		if (Intent.ACTION_MAIN.equals(intent.getAction())) {
			getWindow().closeAllPanels();
		}
	}

	public boolean isNetworkConnected() {
		// Returns false when there is no active network, as well as when the active one is not
		// connected.
		ConnectivityManager manager = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return (info != null && info.isConnected());
	}

	/**
	 * Starts at -3 so that the first store check happens on the third resume (counts -2, -1, 0),
	 * and then on every fifth one: the 8th, the 13th and so on.
	 */
	int pushCheckCount = -3;

	public void startBoostActivity() {
		Intent boostActivityIntent = new Intent(this, BoostActivity.class);

		startActivity(boostActivityIntent);
	}

	public void startMoreActivity() {
		Intent moreActivityIntent = new Intent(this, MoreActivity.class);

		startActivity(moreActivityIntent);
	}

	/**
	 * Built when the activity object is created; onPause and onResume forward their calls to it.
	 */
	private StartAppAd startAppAd = new StartAppAd(this);

	/**
	 * Acts only while the wallpaper key is "custom", and then replaces the window background with
	 * the new system wallpaper.
	 */
	private class WallpaperChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (prefs
					.getString(
							getString(R.string.preferences_launch_wallpaper_key),
							getString(R.string.preferences_launch_wallpaper_default))
					.equals("custom"))
				Home.this.getWindow().setBackgroundDrawable(
						new DrawableWrapper(Home.this.getWallpaper()));
		}
	}

	private class PackageChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only a data string different from the previous one schedules a reload. A second
			// broadcast in a row for the same package, such as removed then added on an update,
			// causes a single reload 1500 ms later.
			packageChanged = true;
			if (!lastDataString.equals(intent.getDataString())) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						MyApplication.getInstance().getSkinManager().reloadLayout(true);
					}
				}, 1500);
				lastDataString = intent.getDataString();
			}
		}

	}

	/**
	 * Needs a network connection, and only runs on the resumes picked by pushCheckCount. It
	 * requests this package's store page on a new thread with 100 s connect and read timeouts; a
	 * 404 reply starts checkForUpdate, and errors are only logged.
	 */
	public void checkStoreAvailability() {
		pushCheckCount++;
		if (pushCheckCount % 5 == 0 && isNetworkConnected()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {

						final String appPackageName = getPackageName();
						URL obj = new URL(
								"https://play.google.com/store/apps/details?id="
										+ appPackageName);
						HttpURLConnection con = (HttpURLConnection) obj
								.openConnection();
						con.setReadTimeout(100000);
						con.setConnectTimeout(100000);
						con.connect();
						if (con.getResponseCode() == 404)
							checkForUpdate();
						con.disconnect();

					} catch (Exception e) {
						Log.d("push", "exception" + e.toString());
					}
				}
			}).start();
		}
	}

	private void initStatusBar() {
		statusBar = new StatusBarView(this);
	}

	/**
	 * Adds a full-screen overlay that slides its wrapper in. Close slides it out and removes it.
	 * Set-as-default slides it out and then sends a HOME intent. Its preference is cleared at the
	 * end, so later onCreate calls do not show it again.
	 */
	private void showSetAsDefaultOverlay(){
		final RelativeLayout setDefView = (RelativeLayout)((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.setasdefault_layout, null);
		((RelativeLayout)findViewById(R.id.parentcontainer)).addView(setDefView);
		
		setDefView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Returning true consumes every touch on the overlay, so the launcher beneath gets none
		// while it is shown.
		setDefView.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}			
		});
		setDefView.findViewById(R.id.closeBtn);
		ViewGroup parentLayout = (ViewGroup)setDefView.findViewById(R.id.linear);
		
		setDefView.findViewById(R.id.setdefault);
			
		
		// Posted so that the slide-in starts after the overlay has been attached and laid out.
		setDefView.post(new Runnable(){
		    @Override
		    public void run() {
		          
		          setDefView.findViewById(R.id.wrapper).setVisibility(View.VISIBLE);
		          Animation animationFadein =  AnimationUtils.loadAnimation(getApplicationContext(), R.anim.setasdef_fromright);
		          setDefView.findViewById(R.id.wrapper).startAnimation(animationFadein);
		        
		    }
		}); 
		setDefView.findViewById(R.id.closeBtn).setOnTouchListener(new View.OnTouchListener(){
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					setDefView.findViewById(R.id.closeBtn).setAlpha(0.8f);
										
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					setDefView.findViewById(R.id.closeBtn).setAlpha(1.0f);	
					
					setDefView.setClipChildren(true);
					 ((ViewGroup)setDefView.findViewById(R.id.wrapper)).setClipChildren(true);
					 
					 Animation animationFadeout =  AnimationUtils.loadAnimation(getApplicationContext(), R.anim.setasdef_toleft);
					 animationFadeout.setAnimationListener(new Animation.AnimationListener(){
						
						@Override
						public void onAnimationEnd(Animation animation) {
							((RelativeLayout)findViewById(R.id.parentcontainer)).removeView(setDefView);
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						
						@Override
						public void onAnimationStart(Animation animation) {
						}
					});
				          setDefView.findViewById(R.id.wrapper).startAnimation(animationFadeout);
				}
				return true;
			}
			
		});
		setDefView.findViewById(R.id.setdefault).setOnTouchListener(new View.OnTouchListener(){
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					setDefView.findViewById(R.id.setdefault).setAlpha(0.6f);
										
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					setDefView.findViewById(R.id.setdefault).setAlpha(1.0f);	
					
					 Animation animationFadeout =  AnimationUtils.loadAnimation(getApplicationContext(), R.anim.setasdef_toleft);
					 animationFadeout.setAnimationListener(new Animation.AnimationListener(){
						
						@Override
						public void onAnimationEnd(Animation animation) {
							((RelativeLayout)findViewById(R.id.parentcontainer)).removeView(setDefView);
							
							
							// This package's preferred activities are cleared and FakeHome is
							// enabled before the HOME intent is sent, so the intent has no default
							// home app to go to; FakeHome is disabled again right after.
							getPackageManager().clearPackagePreferredActivities(getPackageName());

							    

								ComponentName cName = new ComponentName(getApplicationContext(), FakeHome.class);
	
								PackageManager p = getPackageManager();

	
								if (p.getComponentEnabledSetting(cName) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED){
	
								}

	
								p.setComponentEnabledSetting(cName,
										  PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
										  PackageManager.DONT_KILL_APP);

						

							Intent intent = new Intent(Intent.ACTION_MAIN);

							intent.addCategory(Intent.CATEGORY_HOME);

							startActivity(intent);

							p.setComponentEnabledSetting(cName,
									  PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
									  PackageManager.DONT_KILL_APP);


						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						
						@Override
						public void onAnimationStart(Animation animation) {
						}
					});
				          setDefView.findViewById(R.id.wrapper).startAnimation(animationFadeout);
				         
				}
				return true;
			}
			
		});
		
		prefs.edit().putBoolean("showSetasdefaultPopup", false).commit();
		
	}
	
	/**
	 * Adds a full-screen rate overlay that blocks touches. Close only removes it, so it comes back
	 * after another ten resumes. OK turns the popup off for good, opens this app's store page and
	 * removes the overlay.
	 */
	private void showRateOverlay() {
		final RelativeLayout rateView = (RelativeLayout)((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.rate_layout, null);
		((RelativeLayout)findViewById(R.id.parentcontainer)).addView(rateView);
		
		rateView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		rateView.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}			
		});
		final View closeBtn = rateView.findViewById(R.id.closeBtn);
		closeBtn.setOnTouchListener(new View.OnTouchListener(){
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					rateView.findViewById(R.id.closeBtn).setAlpha(0.6f);
										
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					rateView.findViewById(R.id.closeBtn).setAlpha(1.0f);	
					
					((RelativeLayout)findViewById(R.id.parentcontainer)).removeView(rateView);
				}
				return true;
			}
			
		});
		
		
		
		View okBtn = rateView.findViewById(R.id.okBtn);
		okBtn.setOnTouchListener(new View.OnTouchListener(){
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					rateView.findViewById(R.id.okBtn).setAlpha(0.6f);
										
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					rateView.findViewById(R.id.okBtn).setAlpha(1.0f);	
					
					showRatePopup = false;
					prefs.edit().putBoolean("showRatePopup", showRatePopup).commit();
					
					String link = "https://play.google.com/store/apps/details?id="+getPackageName();
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(link));
					startActivity(i);
					
					
					((RelativeLayout)findViewById(R.id.parentcontainer)).removeView(rateView);

				}
				return true;
			}
			
		});
		
	}
}
