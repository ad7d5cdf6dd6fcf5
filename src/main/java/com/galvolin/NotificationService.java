/*
 * Keeps an ongoing custom notification running as a foreground service, with torch, Wi-Fi, mobile
 * data, battery and shortcut buttons whose icons follow device state. onStartCommand drops earlier
 * receivers, enters the foreground, builds the notification through showNotification, then
 * registers the system-state receivers. Those receivers, the click-driven toggle receivers and the
 * data poller all redraw into the shared remoteViews and re-post notification 1313 from
 * notificationBuilder. So showNotification must run before any update method. Toggle receivers act
 * only on broadcasts carrying this instance's random token, and mobile data is read and set
 * through reflection on ConnectivityManager.
 */
package com.galvolin;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.example.launcherskin.launcher.Home;
import com.featuredapps.launcher.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;

public class NotificationService extends Service
{
	/**
	 * Custom layout shared by every update method; each showNotification call replaces it with a
	 * fresh one.
	 */
	RemoteViews remoteViews;
	NotificationManager notificationManager;
	WifiManager wifiManager;
	TorchReceiver torchReceiver;
	WifiToggleReceiver wifiReceiver;
	DataToggleReceiver dataReceiver;
	private Camera camera = null;
	/**
	 * Last level from the battery broadcast; updateBattery writes this field, not its parameter,
	 * into the percentage text.
	 */
	private int batteryLevel;
	private boolean wifiEnabled;
	private boolean dataEnabled = false;
	/**
	 * Baseline the poller compares each read against; written by showNotification on the main
	 * thread and by the poller thread.
	 */
	public boolean mobileDataEnabled;
	NotificationCompat.Builder notificationBuilder;
	/**
	 * Set on every start command to the service handling it.
	 */
	static NotificationService instance;
	/**
	 * Volatile because onDestroy and a failed isMobileDataEnabled clear it from different threads
	 * while the poller loop reads it.
	 */
	volatile boolean monitoring = true;
	/**
	 * The one data poller of this service; a later start command keeps it.
	 */
	private Thread poller;
	/**
	 * Main-thread handler the poller uses to hand icon changes back to the thread that builds the
	 * notification.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private static final String EXTRA_TOGGLE_TOKEN = "toggleToken";
	/**
	 * Random per service object, so a toggle broadcast matches only if it was built by
	 * toggleIntent in this instance.
	 */
	private final String toggleToken = UUID.randomUUID().toString();
	
	/**
	 * Builds a broadcast limited to this package that carries the token; showNotification wraps
	 * the result in the toggle PendingIntents.
	 */
	private Intent toggleIntent(String action)
	{
		Intent intent = new Intent(action);
		intent.setPackage(getPackageName());
		intent.putExtra(EXTRA_TOGGLE_TOKEN, toggleToken);
		return intent;
	}
	
	/**
	 * A null intent or a missing or different token extra gives false, so the receiver returns
	 * without acting.
	 */
	private boolean isToggleIntent(Intent intent)
	{
		return intent != null && toggleToken.equals(intent.getStringExtra(EXTRA_TOGGLE_TOKEN));
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	
	/**
	 * Clearing monitoring ends the poller after its current sleep, up to about a second later. The
	 * try/finally releases a held torch camera even when switching the flash off throws.
	 */
	@Override
	public void onDestroy()
	{
		monitoring = false;
		unregisterReceivers();
		super.onDestroy();
		
		if (camera != null)
		{
			try
			{
				Parameters params = camera.getParameters();
				params.setFlashMode(Parameters.FLASH_MODE_OFF);
				camera.setParameters(params);
				camera.stopPreview();
			}
			finally
			{
				camera.release();
				camera = null;
			}
		}
	}
	
	/**
	 * Uses the same id 1313 for startForeground and the custom notification, so the notify in
	 * showNotification replaces the placeholder. START_STICKY asks the system to restart the
	 * service after it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		instance = this;
		// A later start command builds the notification and its receivers anew, so the earlier
		// receivers go first.
		unregisterReceivers();
		Notification notification = new Notification(0, null, System.currentTimeMillis());
		notification.flags |= 0xffffffff;
		startForeground(1313, notification);
		// Needed before registerReceivers, because wifiStateReceiver and WifiToggleReceiver both
		// read it.
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		showNotification("something", 1313);
		// Registration comes after showNotification because the sticky battery broadcast arrives
		// straight away and updateBattery needs remoteViews and notificationBuilder.
		registerReceivers();
		return START_STICKY;
	}
	
	/**
	 * A missing extra reads as 0, and a full battery counts as charging, so a plugged-in full
	 * device shows the charging icon.
	 */
	private BroadcastReceiver batteryReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context c, Intent i)
		{
			batteryLevel = i.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			int status = i.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
			boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
			updateBattery(batteryLevel, charging);
		}
	};
	
	/**
	 * Ignores the intent and asks for the current state. Only WIFI_STATE_ENABLED counts as on, so
	 * the enabling and disabling states draw dimmed.
	 */
	private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context c, Intent i)
		{
			updateWifiIcon(wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED);
		}
	};
	
	/**
	 * Any connectivity change triggers a fresh reflective read, which also clears monitoring if
	 * that read fails.
	 */
	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context c, Intent i)
		{
			updateDataIcon(isMobileDataEnabled());
		}
	};
	
	/**
	 * Picks one of seven icons by lower bounds, from the charging or discharging set. Example:
	 * level 60 while discharging fails the 95 and 72 tests and passes 56, giving
	 * notif_battery_level_4 and the text "60%". Anything under 8 gets the empty frame.
	 */
	private void updateBattery(int battery, boolean charging)
	{
		remoteViews.setTextViewText(R.id.battery_text, Integer.toString(batteryLevel) + "%");
		
		if (!charging)
		{
			if (battery >= 95)
			{
				remoteViews.setImageViewResource(R.id.battery_image, R.drawable.notif_battery_level_6);
				
			}
			else if (battery >= 72)
			{
				remoteViews.setImageViewResource(R.id.battery_image, R.drawable.notif_battery_level_5);
			}
			else if (battery >= 56)
			{
				remoteViews.setImageViewResource(R.id.battery_image, R.drawable.notif_battery_level_4);
			}
			else if (battery >= 40)
			{
				remoteViews.setImageViewResource(R.id.battery_image, R.drawable.notif_battery_level_3);
			}
			else if (battery >= 24)
			{
				remoteViews.setImageViewResource(R.id.battery_image, R.drawable.notif_battery_level_2);
			}
			else if (battery >= 8)
			{
				remoteViews.setImageViewResource(R.id.battery_image, R.drawable.notif_battery_level_1);
			}
			else
			{
				remoteViews.setImageViewResource(R.id.battery_image, R.drawable.notif_battery_frame);
			}
			
		}
		else
		{
			if (battery >= 95)
			{
				remoteViews.setImageViewResource(R.id.battery_image, R.drawable.notif_charging_6);
				
			}
			else if (battery >= 72)
			{
				remoteViews.setImageViewResource(R.id.battery_image, R.drawable.notif_charging_5);
			}
			else if (battery >= 56)
			{
				remoteViews.setImageViewResource(R.id.battery_image, R.drawable.notif_charging_4);
			}
			else if (battery >= 40)
			{
				remoteViews.setImageViewResource(R.id.battery_image, R.drawable.notif_charging_3);
			}
			else if (battery >= 24)
			{
				remoteViews.setImageViewResource(R.id.battery_image, R.drawable.notif_charging_2);
			}
			else if (battery >= 8)
			{
				remoteViews.setImageViewResource(R.id.battery_image, R.drawable.notif_charging_1);
			}
			else
			{
				remoteViews.setImageViewResource(R.id.battery_image, R.drawable.notif_charging_frame);
			}
		}
		
		// Re-posting the rebuilt notification is what makes the changed views appear.
		notificationManager.notify(1313, notificationBuilder.build());
	}
	
	/**
	 * Builds the notification, its custom view and every button's PendingIntent, registers the
	 * three toggle receivers, posts notification 1313 and starts the data poller unless one
	 * already exists.
	 */
	@SuppressLint("NewApi")
	private void showNotification(String text, int notificationID)
	{
		text = "'" + text + "'" + " - ";
		notificationBuilder =
				new NotificationCompat.Builder(getApplicationContext())
						.setSmallIcon(R.drawable.ic_launcher)
						.setOngoing(true)
						.setContentTitle("Something")
						.setContentText("text");
		
		notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher));
		Intent resultIntent = new Intent(getApplicationContext(), Home.class);
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		resultIntent.putExtra(getApplication().getPackageName(), true);
		PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent, 123);
		
		notificationBuilder.setContentIntent(resultPendingIntent);
		// The torch icon starts dimmed here whatever the camera state, and the Wi-Fi icon keeps
		// the layout default until wifiStateReceiver runs.
		remoteViews = new RemoteViews(getPackageName(), R.layout.custom_notification);
		Drawable torchDrawable = getResources().getDrawable(R.drawable.notif_torch);
		torchDrawable.setAlpha(120);
		Bitmap torchBitmap = toBitmap(torchDrawable);
		remoteViews.setImageViewBitmap(R.id.torch_image, torchBitmap);
		
		torchReceiver = new TorchReceiver();
		// The filter matches only the action; the token check in onReceive is what rejects
		// broadcasts not built by toggleIntent.
		registerReceiver(torchReceiver, new IntentFilter("torchIntent"));
		// The torch, Wi-Fi and data PendingIntents use request codes 1, 2 and 3, and
		// FLAG_UPDATE_CURRENT refreshes the token extra on an existing match.
		PendingIntent torchPendingIntent = PendingIntent.getBroadcast(this, 1, toggleIntent("torchIntent"), PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.torch_wrapper, torchPendingIntent);
		
		wifiReceiver = new WifiToggleReceiver();
		registerReceiver(wifiReceiver, new IntentFilter("wifiIntent"));
		Intent wifiIntent = toggleIntent("wifiIntent");
		PendingIntent wifiPendingIntent = PendingIntent.getBroadcast(getBaseContext(), 2, wifiIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.wifi_wrapper, wifiPendingIntent);
		
		dataReceiver = new DataToggleReceiver();
		registerReceiver(dataReceiver, new IntentFilter("dataIntent"));
		PendingIntent dataPendingIntent = PendingIntent.getBroadcast(this, 3, toggleIntent("dataIntent"), PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.data_wrapper, dataPendingIntent);
		
		Intent batteryUsage =
				new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
		batteryUsage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent batteryUsageIntent = PendingIntent
				.getActivity(getBaseContext(),
						8, batteryUsage,
						11);
		remoteViews.setOnClickPendingIntent(R.id.battery_wrapper, batteryUsageIntent);
		
		Intent moreIntent = new Intent(getBaseContext(), Home.class);
		moreIntent.putExtra("moreintent", 53);
		PendingIntent morePendingIntent = PendingIntent.getActivity(getBaseContext(), 8, moreIntent, 0);
		remoteViews.setOnClickPendingIntent(R.id.more_wrapper, morePendingIntent);
		
		Intent boostIntent = new Intent(getBaseContext(), Home.class);
		boostIntent.putExtra("boostintent", 33);
		PendingIntent boostPendingIntent = PendingIntent.getActivity(getBaseContext(), 7, boostIntent, 0);
		remoteViews.setOnClickPendingIntent(R.id.boost_wrapper, boostPendingIntent);
		
		Intent offersIntent = new Intent(getBaseContext(), Home.class);
		offersIntent.putExtra("appstore", 13);
		PendingIntent offersPendingIntent = PendingIntent.getActivity(getBaseContext(), 6, offersIntent, 0);
		remoteViews.setOnClickPendingIntent(R.id.offers_wrapper, offersPendingIntent);
		notificationBuilder.setContent(remoteViews);
		
		// Push notification
		
		notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(notificationID, notificationBuilder.build());
		
		// A direct read draws the first data icon and seeds the poller's comparison baseline.
		mobileDataEnabled = isMobileDataEnabled();
		updateDataIcon(mobileDataEnabled);
		
		// Since poller is never cleared, once its loop has ended no later start command creates
		// another.
		if (poller != null)
		{
			return;
		}
		// Polls the mobile data state once a second while the private API is reachable
		poller = new Thread(new Runnable()
		{
			
			@Override
			public void run()
			{
				// Stops once isMobileDataEnabled cannot reach the private getter, because that
				// failure clears monitoring, or once onDestroy clears it. An interrupt only skips
				// one sleep; it does not end the loop.
				while (monitoring)
				{
					try
					{
						Thread.sleep(1000);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					// Example: a read of true while the field holds false posts one update and
					// stores true, so later equal reads post nothing. A failed read returns false
					// and clears monitoring, so this is the last pass.
					final boolean isConnected = isMobileDataEnabled();
					// The icon is updated on the main thread, where every other update of
					// remoteViews runs.
					if (isConnected != mobileDataEnabled)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								updateDataIcon(isConnected);
							}
						});
						mobileDataEnabled = isConnected;
					}
				}
			}
		});
		poller.start();
	}
	
	/**
	 * Alpha is applied to the drawable and then baked into a bitmap, because the view receives a
	 * bitmap; 255 marks enabled and 120 dimmed.
	 */
	private void updateWifiIcon(boolean wifiEnabled)
	{
		this.wifiEnabled = wifiEnabled;
		Drawable wifiDrawable = getResources().getDrawable(R.drawable.notif_wifi);
		if (wifiEnabled)
		{
			wifiDrawable.setAlpha(255);
		}
		else
		{
			wifiDrawable.setAlpha(120);
		}
		Bitmap wifiBitmap = toBitmap(wifiDrawable);
		remoteViews.setImageViewBitmap(R.id.wifi_image, wifiBitmap);
		notificationManager.notify(1313, notificationBuilder.build());
	}
	
	/**
	 * Method 1 calls the one-argument setMobileDataEnabled on ConnectivityManager's mService. Any
	 * exception falls through to method 2, which passes the package name as well. If that fails
	 * too, the data roaming settings screen opens. Any method value other than 1 goes straight to
	 * method 2, so the recursion is at most one level deep.
	 */
	private void setMobileData(boolean enabled, int method)
	{
		if (method == 1)
		{
			try
			{
				
				/* Method One - Use connectivity manager */
				ConnectivityManager dataManager;
				dataManager =
						(ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
				Field serviceField = Class.forName(dataManager.getClass().getName()).getDeclaredField("mService");
				serviceField.setAccessible(true);
				Object service = serviceField.get(dataManager);
				Method dataMtd = Class.forName(service.getClass().getName()).getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
				dataMtd.setAccessible(true);
				dataMtd.invoke(service, enabled);
			}
			catch (Exception e)
			{
				setMobileData(enabled, 2); // try method two
			}
		}
		else
		{
			try
			{
				/* Method Two - Use connectivity manager with package name */
				
				ConnectivityManager connectivityManager = (ConnectivityManager)
						getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
				Class<?> conmanClass = Class.forName(connectivityManager.getClass().getName());
				Field iConnectivityManagerField = conmanClass.getDeclaredField("mService");
				iConnectivityManagerField.setAccessible(true);
				Object iConnectivityManager = iConnectivityManagerField.get(connectivityManager);
				Class<?> iConnectivityManagerClass = Class.forName(iConnectivityManager.getClass().getName());
				Method setMobileDataEnabledMethod = iConnectivityManagerClass.getDeclaredMethod("setMobileDataEnabled", String.class,
						Boolean.TYPE);
				
				setMobileDataEnabledMethod.setAccessible(true);
				
				setMobileDataEnabledMethod.invoke(iConnectivityManager, this.getPackageName(), enabled);
			}
			catch (Exception e)
			{
				Intent i = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
				// NEW_TASK is required because the activity is started from a service context.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if (i != null)
				{
					startActivity(i);
				}
			}
		}
	}
	
	/**
	 * Same rendering as updateWifiIcon, but for the data button.
	 */
	private void updateDataIcon(boolean dataEnabled)
	{
		this.dataEnabled = dataEnabled;
		Drawable dataDrawable = getResources().getDrawable(R.drawable.notif_data);
		if (dataEnabled)
		{
			dataDrawable.setAlpha(255);
		}
		else
		{
			dataDrawable.setAlpha(120);
		}
		Bitmap dataBitmap = toBitmap(dataDrawable);
		remoteViews.setImageViewBitmap(R.id.data_image, dataBitmap);
		notificationManager.notify(1313, notificationBuilder.build());
	}
	
	/**
	 * Draws the drawable at its intrinsic size into a new ARGB bitmap; a drawable without an
	 * intrinsic size makes createBitmap throw.
	 */
	public Bitmap toBitmap(Drawable drawable)
	{
		Bitmap bitmap =
				Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
						Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		drawable.draw(canvas);
		return bitmap;
	}
	
	public void registerReceivers()
	{
		// ACTION_BATTERY_CHANGED is sticky, so the current level is delivered just after
		// registration.
		registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		registerReceiver(wifiStateReceiver, filter);
		registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
	}
	
	/**
	 * Each receiver has its own try, so one that is not registered throws IllegalArgumentException
	 * without stopping the others from being removed.
	 */
	public void unregisterReceivers()
	{
		try
		{
			unregisterReceiver(batteryReceiver);
		}
		catch (IllegalArgumentException e)
		{
		}
		
		try
		{
			unregisterReceiver(wifiStateReceiver);
		}
		catch (IllegalArgumentException e)
		{
		}
		
		try
		{
			unregisterReceiver(connectivityReceiver);
		}
		catch (IllegalArgumentException e)
		{
		}
		
		try
		{
			unregisterReceiver(torchReceiver);
		}
		catch (IllegalArgumentException e)
		{
		}
		
		try
		{
			unregisterReceiver(dataReceiver);
		}
		catch (IllegalArgumentException e)
		{
		}
		try
		{
			unregisterReceiver(wifiReceiver);
		}
		catch (IllegalArgumentException e)
		{
		}
	}
	
	/**
	 * getDeclaredMethod looks only at the concrete ConnectivityManager class, not its
	 * superclasses. Any failure returns false and clears monitoring.
	 */
	public boolean isMobileDataEnabled()
	{
		boolean mobileDataEnabled = false; // Assume disabled
		ConnectivityManager cm =
				(ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		try
		{
			Class<?> cmClass = Class.forName(cm.getClass().getName());
			Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
			method.setAccessible(true); // Make the method callable
			// get the setting for "mobile data"
			mobileDataEnabled = (Boolean) method.invoke(cm);
		}
		catch (Exception e)
		{
			// Private API not accessible, stop polling
			monitoring = false;
		}
		return mobileDataEnabled;
	}
	
	/**
	 * Shares the outer camera field with onDestroy; a non-null camera means it is held open.
	 */
	public class TorchReceiver extends BroadcastReceiver
	{
		
		/**
		 * Returns null when the camera cannot be opened or set up, and onReceive turns that into a
		 * toast.
		 */
		public Camera openCamera()
		{
			Camera c = null;
			try
			{
				c = Camera.open();
				c.setDisplayOrientation(90);
			}
			catch (Exception e)
			{
			}
			return c;
		}
		
		/**
		 * True only while a camera is held and its flash mode equals torch mode.
		 */
		public boolean isTorchOn(Context context)
		{
			boolean on = false;
			if (camera != null && Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters()
					.getFlashMode()))
			{
				on = true;
			}
			return on;
		}
		
		/**
		 * First tap opens the camera, finds the torch off, sets torch mode and draws the icon
		 * fully opaque. The next tap finds torch mode, turns the flash off, releases and clears
		 * the camera, and dims the icon. If the open fails, it returns early without re-posting.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (!isToggleIntent(intent))
			{
				return;
			}
			Drawable torchDrawable = getResources().getDrawable(R.drawable.notif_torch);
			boolean hasCameraFlash =
					getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
			if (hasCameraFlash)
			{
				if (camera == null)
				{
					camera = openCamera();
				}
				
				if (!isTorchOn(getBaseContext()))
				{
					if (camera == null)
					{
						Toast.makeText(getApplicationContext(), "Cannot open torch!",
								Toast.LENGTH_SHORT).show();
						return;
					}
					else
					{
						torchDrawable.setAlpha(255);
						Bitmap torchBitmap = toBitmap(torchDrawable);
						remoteViews.setImageViewBitmap(R.id.torch_image, torchBitmap);
						Camera.Parameters parameters = camera.getParameters();
						parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
						camera.setParameters(parameters);
						camera.startPreview();
					}
				}
				else
				{
					try
					{
						Parameters params = camera.getParameters();
						params.setFlashMode(Parameters.FLASH_MODE_OFF);
						camera.setParameters(params);
						camera.stopPreview();
					}
					finally
					{
						// Releasing in finally frees the camera even if setting parameters throws,
						// and the next tap reopens it.
						camera.release();
						camera = null;
					}
					
					torchDrawable.setAlpha(120);
					Bitmap torchBitmap = toBitmap(torchDrawable);
					remoteViews.setImageViewBitmap(R.id.torch_image, torchBitmap);
				}
			}
			else
			{
				Toast.makeText(getApplicationContext(), "Flash not available", Toast.LENGTH_SHORT)
						.show();
			}
			// Re-posts after both torch branches and after the no-flash toast.
			notificationManager.notify(1313, notificationBuilder.build());
		}
	}
	
	/**
	 * Any state other than enabled, including enabling, disabling and unknown, requests Wi-Fi on.
	 * The icon changes later, through wifiStateReceiver.
	 */
	public class WifiToggleReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (!isToggleIntent(intent))
			{
				return;
			}
			
			//if wifi is enabled
			if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED)
			{
				wifiManager.setWifiEnabled(false);
			}
			else
			{
				wifiManager.setWifiEnabled(true);
			}
		}
	}
	
	/**
	 * Reads the current state and requests the opposite, starting with method 1. A failed read
	 * counts as off, so the tap requests enable and also stops the poller. The icon updates later,
	 * through connectivityReceiver or the poller.
	 */
	public class DataToggleReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (!isToggleIntent(intent))
			{
				return;
			}
			try
			{
				if (isMobileDataEnabled())
				{
					setMobileData(false, 1);
				}
				else
				{
					setMobileData(true, 1);
				}
			}
			catch (Exception e)
			{
			}
		}
	}
}
