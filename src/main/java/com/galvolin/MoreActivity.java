/*
 * Shows a quick-settings panel over a wallpaper, where each tile toggles a device function or
 * opens the matching system settings screen: brightness, auto brightness, airplane mode, Wi-Fi,
 * Bluetooth, auto-rotation, ringer mode, torch, location and mobile data. onCreate loads the
 * background, sets the starting look of several tiles and installs one touch listener per tile,
 * which acts on ACTION_UP. A tile shows its on state at alpha 1.0 and its off state at 0.5. Two
 * broadcast receivers and a settings observer are registered in onCreate and removed in onDestroy,
 * and they keep the Wi-Fi, location and rotation tiles current. onWindowFocusChanged re-reads
 * every state except rotation and torch, and the torch tile and onDestroy share one Camera field.
 */
package com.galvolin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.example.launcherskin.common.BitmapUtils;
import com.featuredapps.launcher.R;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class MoreActivity extends Activity {

	/**
	 * Handed to BitmapUtils.cropBitmap on every crop, so the same Matrix instance is reused from
	 * call to call.
	 */
	private final Matrix matrix = new Matrix();
	/**
	 * Filled in onCreate before any wallpaper is loaded, because loadScaledBitmap takes its target
	 * size and decode bounds from these two fields.
	 */
	private int screenWidth;
	private int screenHeight;
	/**
	 * Holds the drawable that is set on container, either the decoded wallpaper or the main_bg
	 * resource when loading throws.
	 */
	private Drawable background;
	/**
	 * Null while the torch is off. The torch tile opens the camera lazily and releases it again,
	 * setting the field back to null, when the torch is turned off. onDestroy releases the camera
	 * if it is still held.
	 */
	private Camera camera = null;

	/**
	 * Created in registerRotationObserver and unregistered in onDestroy.
	 */
	private ContentObserver mObserver;

	FrameLayout container;
	/**
	 * Progress from 0 to 100 maps to a brightness fraction. Its touch listener is swapped to block
	 * dragging while automatic brightness is on.
	 */
	SeekBar brightnessSlider;

	/**
	 * Decodes the image at path, using the longer screen side and the screen pixel count as
	 * bounds. For a 1080x1920 screen these are 1920 and 2,073,600. If the decoded size is not
	 * exactly the screen size, the bitmap is passed to cropBitmap with the screen size as the
	 * target.
	 */
	private Bitmap loadScaledBitmap(String path) {

		int width = screenWidth;
		int height = screenHeight;

		Bitmap bitmap = BitmapUtils.decodeFile(Math.max(screenWidth, screenHeight), screenWidth * screenHeight, path, null);

		// A failed decode does not throw here. It yields a blank screen-sized ARGB_8888 bitmap, so
		// the caller's catch that falls back to main_bg is not reached in this case.
		if (bitmap == null) {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		} else {
			int bitmapWidth = bitmap.getWidth();
			int bitmapHeight = bitmap.getHeight();

			if (bitmapWidth != width || bitmapHeight != height) {
				bitmap = BitmapUtils.cropBitmap(matrix, bitmap, width, height, true, true);
			}
		}

		return bitmap;
	}

	/**
	 * Reads ACCELEROMETER_ROTATION first. If that setting is absent, the exception is thrown
	 * before any write, so nothing changes. Otherwise the final write leaves the setting at 1 for
	 * enabled and 0 for disabled.
	 */
	public static void setAutoRotation(Context con, boolean enabled) {
		try {
			if (Settings.System.getInt(con.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) == 1) {
				WindowManager w = (WindowManager) con.getSystemService(Context.WINDOW_SERVICE);
				Display sd = w.getDefaultDisplay();
				// Only when auto-rotation was on, the current display rotation is stored in
				// USER_ROTATION before the accelerometer setting is switched off.
				Settings.System.putInt(con.getContentResolver(), Settings.System.USER_ROTATION, sd.getRotation());
				Settings.System.putInt(con.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
			} else {
				Settings.System.putInt(con.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);

			}
			// This last write decides the stored value, whatever the branch above wrote.
			Settings.System.putInt(con.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, (enabled ? 1 : 0));
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Registered for NETWORK_STATE_CHANGED_ACTION. It ignores the intent's extras and asks
	 * ConnectivityManager for the active network. The tile is bright only when that network is
	 * Wi-Fi, so a Wi-Fi radio that is on but not connected shows dim here. onCreate and
	 * onWindowFocusChanged instead use WIFI_STATE_ENABLED to set this tile.
	 */
	private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = connManager.getActiveNetworkInfo();

			if (netInfo != null) {
				if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
					updateWifiIcon(true);
				} else {
					updateWifiIcon(false);
				}
			} else {
				updateWifiIcon(false);
			}

		}

	};

	/**
	 * Shared by the connectivity receiver; the Wi-Fi tile's own listener sets the same alpha
	 * values directly.
	 */
	private void updateWifiIcon(boolean connected) {

		if (connected) {
			findViewById(R.id.wifi).setAlpha(1.0f);
		} else {
			findViewById(R.id.wifi).setAlpha(0.5f);
		}
	}

	/**
	 * @param on
	 *            - set to true to enable mobile data and visa versa
	 * @param method
	 *            - 1 tries the single-argument setter first and falls back to 2, the setter that also takes the package name
	 */
	private void setMobileDataEnabled(boolean on, int method) {
		// Method 1 reads the private mService field of ConnectivityManager and calls its
		// one-argument setMobileDataEnabled. Any exception, such as a missing field or method or a
		// refused access, falls through to method 2. Method 2 never recurses, so the chain is at
		// most two attempts deep.
		if (method == 1) {
			try {
				ConnectivityManager dataManager = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
				// getDeclaredField and getDeclaredMethod only find members declared on the exact
				// runtime class, not inherited ones, so the lookup uses the class name of the live
				// object.
				Field serviceField = Class.forName(dataManager.getClass().getName()).getDeclaredField("mService");
				serviceField.setAccessible(true);
				Object service = serviceField.get(dataManager);
				Method dataMtd = Class.forName(service.getClass().getName()).getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
				dataMtd.setAccessible(true);
				dataMtd.invoke(service, on);
			} catch (Exception e) {
				setMobileDataEnabled(on, 2);
			}
		} else {
			// Method 2 calls the two-argument setter, passing this package's name before the
			// boolean.
			try {
				ConnectivityManager dataManager = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
				Class<?> managerClass = Class.forName(dataManager.getClass().getName());
				Field serviceField = managerClass.getDeclaredField("mService");
				serviceField.setAccessible(true);
				Object service = serviceField.get(dataManager);
				Class<?> serviceClass = Class.forName(service.getClass().getName());
				Method setMethod = serviceClass.getDeclaredMethod("setMobileDataEnabled", new Class[] { String.class, Boolean.TYPE });
				Object[] args = new Object[] { this.getPackageName(), on };
				setMethod.setAccessible(true);
				setMethod.invoke(service, args);
			} catch (Exception e) {
				// When both reflective calls fail, the data roaming settings screen is opened so
				// the user can change the setting by hand. NEW_TASK is added to the intent before
				// startActivity.
				Intent intent = new Intent(android.provider.Settings.ACTION_DATA_ROAMING_SETTINGS);

				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if (intent != null) {
					startActivity(intent);

				}
			}
		}
	}

	/**
	 * Returns whether auto-rotation is enabled
	 */
	public static boolean isAutoRotationEnabled(Context con) {
		// Starts at true and becomes false when the stored value is anything other than 1 or when
		// the setting is missing. Only an exact 1 counts as enabled.
		boolean auto = true;
		try {
			int autoRotate = Settings.System.getInt(con.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
			if (autoRotate != 1) {
				auto = false;
			}
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
			auto = false;
		}
		return auto;
	}

	/**
	 * Registers the Wi-Fi receiver, the rotation observer and the location receiver. onDestroy
	 * removes each of them in its own try block.
	 */
	private void registerReceivers() {
		registerReceiver(mConnReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		registerRotationObserver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
		filter.addCategory(Intent.CATEGORY_DEFAULT);

		registerReceiver(mLocationReceiver, filter);

	}

	private void registerRotationObserver() {
		// Handler() binds to the calling thread's Looper. Because this runs from onCreate on the
		// main thread, onChange can touch views directly.
		mObserver = new ContentObserver(new Handler()) {
			public void onChange(boolean selfChange) {
				if (isAutoRotationEnabled(getApplicationContext())) {
					findViewById(R.id.rotation).setAlpha(1.0f);
				} else {
					findViewById(R.id.rotation).setAlpha(0.5f);
				}
			}
		};

		// Passing true also reports changes to URIs below the rotation setting's URI.
		getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true, mObserver);
	}

	private BroadcastReceiver mLocationReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Compares the action against the providers-changed action string and then
			// re-evaluates with isLocationEnabled, rather than reading intent extras.
			if (intent.getAction().matches("android.location.PROVIDERS_CHANGED")) {
				if (isLocationEnabled()) {
					findViewById(R.id.gps).setAlpha(1.0f);
				} else {
					findViewById(R.id.gps).setAlpha(0.5f);
				}
			}

		}
	};

	/**
	 * Used by the location receiver and by onWindowFocusChanged. Each provider is queried in its
	 * own try block.
	 */
	public boolean isLocationEnabled() {
		LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
		boolean gps_enabled = false;
		boolean network_enabled = false;
		try {
			gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
		}
		try {
			network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
		}
		// Location counts as enabled when the GPS or the network provider is on. A provider whose
		// check throws counts as off.
		if (!gps_enabled && !network_enabled) {

			return false;
		} else {
			return true;
		}
	}

	/**
	 * Calls the hidden getMobileDataEnabled method through reflection. Any failure leaves the
	 * result false, so the data tile shows off when the lookup is not possible.
	 */
	public boolean isMobileDataEnabled() {
		boolean mobileDataEnabled = false; // Assume disabled
		ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			Class cmClass = Class.forName(cm.getClass().getName());
			Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
			method.setAccessible(true); // Make the method callable
			// get the setting for "mobile data"
			mobileDataEnabled = (Boolean) method.invoke(cm);
		} catch (Exception e) {
		}

		return mobileDataEnabled;
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_layout);
		// Registration comes after setContentView because the receivers and the observer look up
		// tile views with findViewById.
		registerReceivers();
		// The value read here decides the background. "custom" means a file path stored under the
		// custom key, and any other value is taken as an asset name under wallpapers/.
		SharedPreferences prefs = getSharedPreferences("skin_settings", MODE_PRIVATE);
		String lockwalltype = prefs.getString(getString(R.string.preferences_lock_wallpaper_key), getString(R.string.preferences_lock_wallpaper_default));

		container = (FrameLayout) findViewById(R.id.morecontainer);

		Display display = getWindowManager().getDefaultDisplay();

		// Display.getSize needs API 13 (HONEYCOMB_MR2). Older releases fall back to the deprecated
		// getWidth and getHeight.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			display.getSize(size);
			screenWidth = size.x;
			screenHeight = size.y;
		} else {
			screenWidth = getWindowManager().getDefaultDisplay().getWidth();
			screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		}

		if (lockwalltype.equals("custom")) {
			try {

				// If the custom key is missing, the default wallpaper value is used as the file
				// path.
				String customWallpaperPath = prefs.getString(getString(R.string.preferences_lock_wallpaper_custom_key),
						getString(R.string.preferences_lock_wallpaper_default));
				Bitmap bitmap = loadScaledBitmap(customWallpaperPath);
				background = new BitmapDrawable(getResources(), bitmap);
			} catch (Exception e) {
				// Any exception during loading leaves the built-in main_bg drawable as the
				// background.
				background = getResources().getDrawable(R.drawable.main_bg);
			}
		} else {

			try {

				Display dis = getWindowManager().getDefaultDisplay();
				// maxSide is the longer screen side and maxPixels the pixel count, the same two
				// bounds that loadScaledBitmap passes to decodeFile.
				int maxSide = Math.max(dis.getWidth(), dis.getHeight());
				int maxPixels = dis.getHeight() * dis.getWidth();

				// A missing asset throws here and is handled by the outer catch, which falls back
				// to main_bg.
				InputStream ims = getAssets().open("wallpapers/" + lockwalltype);
				try {
					Bitmap bitmap = BitmapUtils.decodeStream(maxSide, maxPixels, ims, null);
					background = new BitmapDrawable(getResources(), bitmap);
				} finally {
					// The stream is closed even when decoding throws. The exception still reaches
					// the outer catch.
					ims.close();
				}
			} catch (Exception e) {
				background = getResources().getDrawable(R.drawable.main_bg);

			}
		}

		container.setBackgroundDrawable(background);

		brightnessSlider = (SeekBar) findViewById(R.id.brightness_slider);

		brightnessSlider.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			// The listener does not check fromUser, so the setProgress calls in onCreate and
			// onWindowFocusChanged also run this write. Progress 50 gives 0.5 and stores 127,
			// because 127.5 is truncated. Progress 0 is raised to 0.01 and stores 2.
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				float curBrightnessValue = Math.max(0.01f, (float) progress / 100f);
				try {
					// Nothing is written unless the brightness mode is manual. A missing mode
					// setting is caught below and also changes nothing.
					if (Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
						Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, (int) (curBrightnessValue * 255));
						WindowManager.LayoutParams layout = getWindow().getAttributes();
						// The window attribute is set as well as the system value, so this window
						// shows the new level at once.
						layout.screenBrightness = curBrightnessValue;
						getWindow().setAttributes(layout);

					}
				} catch (Settings.SettingNotFoundException e) {

				}

			}

			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		try {
			// The slider is positioned only in manual mode. In automatic mode it keeps the
			// position from the layout.
			if (Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
				int curBrightnessValue = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
				// This is the inverse of the slider mapping, from 0..255 back to 0..100, rounded.
				// For example 127 gives 49.8, so the slider shows 50 and writes 127 back.
				float val = ((float) curBrightnessValue / 255) * 100;
				brightnessSlider.setProgress(Math.round(val));

			}
		} catch (Settings.SettingNotFoundException e) {

		}

		// Returning true consumes the gesture from ACTION_DOWN on, so this listener receives the
		// later ACTION_UP. DOWN dims the inner settings_btn view, and UP restores it and opens the
		// system Settings screen.
		findViewById(R.id.more_settings_btn).setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:

					v.findViewById(R.id.settings_btn).setAlpha(0.5f);

					break;
				case MotionEvent.ACTION_UP:
					// Sound effects are switched on before performClick so that the click sound
					// plays.
					v.setSoundEffectsEnabled(true);
					v.performClick();
					v.findViewById(R.id.settings_btn).setAlpha(1.0f);
					Intent intent = new Intent(Settings.ACTION_SETTINGS);
					startActivity(intent);

					break;
				}
				return true;
			}
		});

		// The torch always starts shown as off, since camera is null when the activity is created.
		findViewById(R.id.torch).setAlpha(0.5f);

		findViewById(R.id.torchWrapper).setOnTouchListener(new OnTouchListener() {

			// Any exception from opening the camera, such as the camera being in use, is swallowed
			// and null is returned. The caller then shows the "Cannot open torch!" toast.
			public Camera openCamera() {
				Camera cam = null;
				try {
					cam = Camera.open();
					cam.setDisplayOrientation(90);
				} catch (Exception ex) {
				}
				return cam;
			}

			// Reports true only when this activity holds the camera and its flash mode is torch.
			// Without a held camera the torch counts as off.
			public boolean isTorchOn(Context context) {

				if (camera == null) {
					return false;
				}
				String flashMode = camera.getParameters().getFlashMode();
				if (flashMode != null && Parameters.FLASH_MODE_TORCH.equals(flashMode)) {
					return true;
				}
				return false;
			}

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getActionMasked()) {

				case MotionEvent.ACTION_UP:
					v.performClick();

					if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
						if (camera == null) {
							camera = openCamera();
						}

						if (!isTorchOn(v.getContext())) {
							// The camera could not be opened, so the torch icon stays dim.
							if (camera == null) {
								Toast.makeText(getApplicationContext(), "Cannot open torch!", Toast.LENGTH_SHORT).show();
							} else {
								v.findViewById(R.id.torch).setAlpha(1.0f);

								Parameters params = camera.getParameters();

								params.setFlashMode(Parameters.FLASH_MODE_TORCH);

								camera.setParameters(params);
								camera.startPreview();

							}
						} else {
							v.findViewById(R.id.torch).setAlpha(0.5f);

							try {
								Parameters params = camera.getParameters();

								params.setFlashMode(Parameters.FLASH_MODE_OFF);

								camera.setParameters(params);
								camera.stopPreview();
							} finally {
								camera.release();
								camera = null;
							}
						}
					} else {
						// On devices without the flash feature the camera is never opened.
						Toast.makeText(getApplicationContext(), "Flash not available", Toast.LENGTH_SHORT).show();
					}

					break;
				}
				return true;
			}
		});

		// Blue Start
		{
			boolean btenabled;

			try {
				// On a device without Bluetooth the adapter is null. The isEnabled call below then
				// throws, and the catch greys the tile to 0.2 and removes the listener that was
				// just installed.
				final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

				findViewById(R.id.blueWrapper).setOnTouchListener(new OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getActionMasked()) {

						case MotionEvent.ACTION_UP:
							v.performClick();
							// The icon follows the requested state at once rather than waiting for
							// the adapter. onWindowFocusChanged reads the real state again later.
							if (btAdapter.isEnabled()) {
								btAdapter.disable();
								v.findViewById(R.id.bluetooth).setAlpha(0.5f);

							} else {
								btAdapter.enable();
								v.findViewById(R.id.bluetooth).setAlpha(1.0f);

							}

							break;
						}
						return true;
					}
				});

				btenabled = btAdapter.isEnabled();

				findViewById(R.id.bluetooth).setAlpha(btenabled ? 1.0f : 0.5f);

			} catch (Exception e) {

				findViewById(R.id.blueWrapper).setAlpha(0.2f);
				findViewById(R.id.blueWrapper).setOnTouchListener(null);
			}
		}

		// Blue End

		// Airplane
		final WifiManager wm = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);

		final View airWrapperView = findViewById(R.id.airplaneWrapper);

		airWrapperView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getActionMasked()) {

				case MotionEvent.ACTION_UP:
					v.performClick();
					int isAirplaneModeOn;
					// A missing setting reads as 0 (off), so the first tap writes 1.
					if (Settings.System.getInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 0) {
						isAirplaneModeOn = 1;
					} else {
						isAirplaneModeOn = 0;
					}
					Settings.System.putInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, isAirplaneModeOn);
					// Below API 17 the change is announced with a broadcast that carries the new
					// state in "state". From API 17 on, the airplane mode settings screen is
					// opened instead.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {

						Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
						intent.putExtra("state", isAirplaneModeOn == 1);
						sendBroadcast(intent);
						if (isAirplaneModeOn == 0) {
							v.findViewById(R.id.airplane).setAlpha(0.5f);
							v.setSelected(v.isSelected() ? false : true);
						} else {
							v.findViewById(R.id.airplane).setAlpha(1.0f);

						}

					} else {
						Intent intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}

					break;
				}
				return true;
			}
		});
		// The missing setting default is 0 here too, which shows the tile as off.
		int isAirplaneMode = Settings.System.getInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);

		findViewById(R.id.airplane).setAlpha(isAirplaneMode == 1 ? 1.0f : 0.5f);

		// Wifi Start

		findViewById(R.id.wifiWrapper).setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getActionMasked()) {

				case MotionEvent.ACTION_UP:
					v.performClick();
					// Only WIFI_STATE_ENABLED counts as on, so any other state, including
					// enabling, disabling or unknown, leads to setWifiEnabled(true). The icon is
					// set at once, and the connectivity receiver may set it again when the network
					// changes.
					if (wm.getWifiState() == wm.WIFI_STATE_ENABLED) {
						wm.setWifiEnabled(false);
						findViewById(R.id.wifi).setAlpha(0.5f);
					} else {
						wm.setWifiEnabled(true);
						findViewById(R.id.wifi).setAlpha(1.0f);
					}
					break;
				}
				return true;
			}
		});
		findViewById(R.id.wifi).setAlpha(wm.getWifiState() == WifiManager.WIFI_STATE_ENABLED ? 1.0f : 0.5f);

		// Wifi End

		// Rotate Start
		findViewById(R.id.rotationWrapper).setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getActionMasked()) {

				case MotionEvent.ACTION_UP:
					v.performClick();
					// The tile's alpha is not set here. The rotation observer registered in
					// registerReceivers updates it when the setting changes.
					if (isAutoRotationEnabled(getApplicationContext())) {
						setAutoRotation(getApplicationContext(), false);
					} else {
						setAutoRotation(getApplicationContext(), true);
					}

					break;
				}
				return true;
			}
		});

		if (isAutoRotationEnabled(getApplicationContext())) {
			findViewById(R.id.rotation).setAlpha(1.0f);
		} else {
			findViewById(R.id.rotation).setAlpha(0.5f);
		}
		// Rotate End

		// Sound Start
		final AudioManager audio = (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);

		findViewById(R.id.soundWrapper).setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getActionMasked()) {

				case MotionEvent.ACTION_UP:
					v.performClick();

					// The ringer cycles normal, vibrate, silent, normal. Because the conditions
					// form an else-if chain, a tap moves exactly one step even though each
					// condition calls getRingerMode afresh.
					if (audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
						audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
						((ImageView) findViewById(R.id.sound)).setImageDrawable(getResources().getDrawable(R.drawable.more_sound_vibrate));
						((TextView) findViewById(R.id.soundtext)).setText("Vibrate");
					} else if (audio.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
						audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
						((ImageView) findViewById(R.id.sound)).setImageDrawable(getResources().getDrawable(R.drawable.more_sound_silent));
						((TextView) findViewById(R.id.soundtext)).setText("Mute");
					} else if (audio.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
						audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
						((ImageView) findViewById(R.id.sound)).setImageDrawable(getResources().getDrawable(R.drawable.more_sound_normal));
						((TextView) findViewById(R.id.soundtext)).setText("Sound");
					}

					break;
				}
				return true;
			}
		});
		// checking audio mode
		if (audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
			((ImageView) findViewById(R.id.sound)).setImageDrawable(getResources().getDrawable(R.drawable.more_sound_normal));
			((TextView) findViewById(R.id.soundtext)).setText("Sound");
		} else if (audio.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
			((ImageView) findViewById(R.id.sound)).setImageDrawable(getResources().getDrawable(R.drawable.more_sound_vibrate));
			((TextView) findViewById(R.id.soundtext)).setText("Vibrate");
		} else if (audio.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
			((ImageView) findViewById(R.id.sound)).setImageDrawable(getResources().getDrawable(R.drawable.more_sound_silent));
			((TextView) findViewById(R.id.soundtext)).setText("Mute");
		}
		// Sound End

		// Automatic Brightness Start
		findViewById(R.id.autoWrapper).setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getActionMasked()) {

				case MotionEvent.ACTION_UP:
					v.performClick();
					try {
						// Flips the mode between manual and automatic. If the setting is missing,
						// the outer catch skips both the write and the tile update.
						if (Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
							Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
									Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
						} else {
							Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
									Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
						}

						try {
							// The mode is read back after the write. The tile and the slider
							// follow the stored value, not the requested one.
							if (Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
								findViewById(R.id.autobrightness).setAlpha(0.5f);
								brightnessSlider.setOnTouchListener(null);

							} else {
								findViewById(R.id.autobrightness).setAlpha(1.0f);
								// In automatic mode this listener consumes every touch on the
								// slider, so it cannot be dragged, and shows a toast when the
								// touch is released.
								brightnessSlider.setOnTouchListener(new OnTouchListener() {

									@Override
									public boolean onTouch(View v, MotionEvent event) {
										if (event.getAction() == MotionEvent.ACTION_UP) {
											Toast.makeText(getBaseContext(), "Please disable auto brightness", Toast.LENGTH_SHORT).show();
										}
										return true;
									}
								});
							}
						} catch (SettingNotFoundException e) {

							e.printStackTrace();
						}

					} catch (SettingNotFoundException e) {

						e.printStackTrace();
					}

					break;
				}
				return true;
			}
		});
		// Automatic Brightness End

		// Location Start
		findViewById(R.id.gpsWrapper).setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getActionMasked()) {

				case MotionEvent.ACTION_UP:

					// The location state is not changed here. The providers-changed receiver
					// updates the tile after the user acts on the settings screen.
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(intent);

					v.performClick();
					break;
				}
				return true;
			}
		});
		// Location End

		// Mobile Data Start

		findViewById(R.id.dataWrapper).setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getActionMasked()) {

				case MotionEvent.ACTION_UP:
					try {
						// isMobileDataEnabled returns false when its lookup fails, so a failed
						// lookup always leads to an attempt to enable data.
						if (isMobileDataEnabled()) {
							setMobileDataEnabled(false, 1);
							findViewById(R.id.data).setAlpha(0.5f);
						} else {
							setMobileDataEnabled(true, 1);
							findViewById(R.id.data).setAlpha(1.0f);
						}
					} catch (Exception e1) {

					}
					v.performClick();
					// The icon set above reflects only the request. Two seconds later the state is
					// read again and the icon corrected, covering a fallback to the settings
					// screen or a change that did not take effect.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						public void run() {
							if (isMobileDataEnabled()) {
								findViewById(R.id.data).setAlpha(1.0f);
							} else {
								findViewById(R.id.data).setAlpha(0.5f);
							}
						}
					}, 2000);

					break;
				}
				return true;
			}

		});
		// Mobile Data End
	}

	/**
	 * Each unregister is in its own try block, so an IllegalArgumentException from one does not
	 * skip the others. If the camera is still held, the torch is switched off and the camera is
	 * released before super.onDestroy.
	 */
	@Override
	protected void onDestroy() {
		try {
			unregisterReceiver(mConnReceiver);
		} catch (IllegalArgumentException e) {
		}
		try {
			getContentResolver().unregisterContentObserver(mObserver);
		} catch (Exception ignored) {
		}
		try {
			unregisterReceiver(mLocationReceiver);
		} catch (IllegalArgumentException ignored) {
		}
		if (camera != null) {
			try {
				Parameters params = camera.getParameters();
				params.setFlashMode(Parameters.FLASH_MODE_OFF);
				camera.setParameters(params);
				camera.stopPreview();
			} finally {
				// The camera is released even if the parameter calls throw.
				camera.release();
				camera = null;
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	/**
	 * Runs on both gaining and losing focus and ignores hasFocus. It re-reads the states that may
	 * have changed while the panel was covered, for example after a settings screen opened by a
	 * tile.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);
		
		// Brightness Bar
		try {
			if (Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
				int curBrightnessValue = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
				float val = ((float) curBrightnessValue / 255) * 100;
				// This setProgress also triggers the slider listener, which writes the rounded
				// value back as the system brightness.
				brightnessSlider.setProgress(Math.round(val));

			}
		} catch (Settings.SettingNotFoundException e) {

		}

		// Airplane
		int isAirplaneMode = Settings.System.getInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);

		findViewById(R.id.airplane).setAlpha(isAirplaneMode == 1 ? 1.0f : 0.5f);

		// Wifi
		WifiManager wm = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
		findViewById(R.id.wifi).setAlpha(wm.getWifiState() == WifiManager.WIFI_STATE_ENABLED ? 1.0f : 0.5f);

		// Sound
		final AudioManager audio = (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);
		if (audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
			((ImageView) findViewById(R.id.sound)).setImageDrawable(getResources().getDrawable(R.drawable.more_sound_normal));
			((TextView) findViewById(R.id.soundtext)).setText("Sound");
		} else if (audio.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
			((ImageView) findViewById(R.id.sound)).setImageDrawable(getResources().getDrawable(R.drawable.more_sound_vibrate));
			((TextView) findViewById(R.id.soundtext)).setText("Vibrate");
		} else if (audio.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
			((ImageView) findViewById(R.id.sound)).setImageDrawable(getResources().getDrawable(R.drawable.more_sound_silent));
			((TextView) findViewById(R.id.soundtext)).setText("Mute");
		}

		// Auto brightness
		try {
			// Same slider locking as the auto brightness tile: in automatic mode the slider's
			// touches are consumed, and in manual mode the blocker is removed.
			if (Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
				findViewById(R.id.autobrightness).setAlpha(0.5f);
				brightnessSlider.setOnTouchListener(null);

			} else {
				findViewById(R.id.autobrightness).setAlpha(1.0f);
				brightnessSlider.setOnTouchListener(new OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_UP) {
							Toast.makeText(getBaseContext(), "Please disable auto brightness", Toast.LENGTH_SHORT).show();
						}
						return true;
					}
				});
			}
		} catch (SettingNotFoundException e) {

			e.printStackTrace();
		}

		// Location

		if (isLocationEnabled()) {
			findViewById(R.id.gps).setAlpha(1.0f);
		} else {
			findViewById(R.id.gps).setAlpha(0.5f);
		}

		try {
			// A null adapter throws on isEnabled, and the empty catch leaves the Bluetooth tile as
			// it was.
			BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

			boolean activenow = btAdapter.isEnabled();
			// No need to change bluetooth state
			if (activenow)
				findViewById(R.id.bluetooth).setAlpha(1.0f);
			else
				findViewById(R.id.bluetooth).setAlpha(0.5f);
		} catch (Exception e) {

		}

		// Data Mobile
		if (isMobileDataEnabled()) {
			// A failed reflective lookup reads as false and shows the data tile as off.
			findViewById(R.id.data).setAlpha(1.0f);
		} else {
			findViewById(R.id.data).setAlpha(0.5f);
		}
	}
}
