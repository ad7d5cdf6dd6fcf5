/*
 * Frees memory when asked, but only if a randomized interval has passed. onCreate loads the
 * "CACHE" preferences and calls runCleanIfDue, which compares the time elapsed against a stored
 * delay. When cleaning is due, it records available memory and kills other apps' background
 * processes, and then CleanTask runs. Otherwise a toast is shown and the activity finishes at
 * once. CleanTask may pause, then reads available memory again on the UI thread, reports the
 * difference from memBefore and finishes. Because memBefore is set inside runCleanIfDue, cleaning
 * must run before the task.
 */
package com.galvolin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.example.launcherskin.launcher.Home;

import java.util.List;
import java.util.Random;

public class BoostActivity extends Activity {

	Context appContext;
	Random random;
	SharedPreferences prefs;

	private long memAfter;
	private long memBefore;
	private ProgressDialog progressDialog;
	private boolean fromWidget;

	/**
	 * With precision 1, 1536 becomes "1.5 KB". Negative values fall into the bytes branch, and the
	 * GB branch always uses two decimals.
	 */
	public static String formatSize(long size, int precision) {
		if (1024 > size) {
			return String.valueOf(size) + " B";
		} else if (1024 * 1024 > size) {
			return String.valueOf(String.format("%." + precision + "f",
					size / 1024.0f))
					+ " KB";
		} else if (1024 * 1024 * 1024 > size) {
			return String.valueOf(String.format("%." + precision + "f",
					size / 1024.0f / 1024.0f))
					+ " MB";
		} else {
			return String.valueOf(String.format("%.2f",
					size / 1024.0f / 1024.0f / 1024.0f))
					+ " GB";
		}
	}

	private boolean runCleanIfDue() {
		this.appContext.getPackageManager();

		boolean shouldClean = false;

		// Delay in milliseconds
		long currDate = System.currentTimeMillis();
		// The defaults of 0 and 90,000 ms make the first run due, since the whole current time
		// exceeds 90 s.
		long lastDate = this.prefs.getLong("date_last", 0);
		long tmpDelay = currDate - lastDate;
		long delay = this.prefs.getLong("delay", 90000);

		if (tmpDelay > delay) {
			// The next wait is a random value from 90,000 to 289,999 ms.
			long newDelay = 90000 + random.nextInt(200000);

			long modDate = System.currentTimeMillis();
			SharedPreferences.Editor editor = this.prefs.edit();
			editor.putLong("date_last", modDate);
			editor.putLong("delay", newDelay);

			// Committed synchronously, so the new timestamp is stored before any process is
			// killed.
			editor.commit();
			Home.showBoosterIconDelayed();

			shouldClean = true;

			// Capping elapsed time at one day keeps max within int. For example, 720,000 ms gives
			// 720 s, min 2, tmpDelay 1440 and max 21,600, so nsec falls between 1440 and 21,600.
			int maxdelay = 86400000;

			if (tmpDelay <= maxdelay) {
				maxdelay = (int) tmpDelay;
			}
			tmpDelay = maxdelay / 1000;
			int min = (int) (tmpDelay / 360);

			if (min > 0) {
				tmpDelay *= min;
			}

			int max = (int) tmpDelay * 15;

			int delay_sec = (int) tmpDelay;
			Random r = new Random();
			int nsec = delay_sec + r.nextInt(max - delay_sec + 1);

			// Record available memory, then kill background processes except system ones
			ActivityManager am = (ActivityManager) this.appContext.getSystemService("activity");
			ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
			am.getMemoryInfo(mem);

			// This is the baseline that onPostExecute subtracts from the later reading.
			memBefore = mem.availMem;

			List<ActivityManager.RunningAppProcessInfo> procList = am.getRunningAppProcesses();
			for (int i = 0; i < procList.size(); i++) {
				String processName = procList.get(i).processName;

				// Skips this app's own process and the listed system processes.
				if ((processName.equals(getPackageName())) || (processName.equals("android")) || (processName.equals("com.android.bluetooth")) || (processName.equals("android.process.acore")) || (processName.equals("system")) || (processName.equals("com.android.phone")) || (processName.equals("com.android.systemui")) || (processName.equals("com.android.launcher"))) {
					continue;
				}

				// Each remaining process is asked to be killed three times.
				for (int j = 0; j < 3; j++) {
					am.killBackgroundProcesses(procList.get(i).processName);
				}

			}

			procList = am.getRunningAppProcesses();

		}

		return shouldClean;
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.appContext = getApplicationContext();
		// When the extra is missing this defaults to true, so the toast and the 1.5 s pause apply
		// unless the caller passes false.
		this.fromWidget = getIntent().getBooleanExtra("fromwidget", true);

		random = new Random();
		prefs = this.appContext.getSharedPreferences("CACHE", Context.MODE_PRIVATE);

		if (this.fromWidget) {
			Toast.makeText(this.getApplicationContext(), "Please wait...", Toast.LENGTH_LONG).show();
		}

		String message = String.format("%s", "Please wait...");

		// Cleaning runs synchronously on the main thread before the task starts.
		if (runCleanIfDue() == true) {

			new CleanTask().execute();

		} else {

			Toast.makeText(getBaseContext(), "Your phone is the fastest! Please try later", Toast.LENGTH_LONG).show();
			finish();
		}

	}

	private class CleanTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			if (BoostActivity.this.fromWidget) {
				try {
					// With a widget launch, the second memory reading is taken only after this
					// pause.
					Thread.sleep(1500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (BoostActivity.this.progressDialog != null) {
				BoostActivity.this.progressDialog.dismiss();
			}

			ActivityManager am = (ActivityManager) BoostActivity.this.appContext.getSystemService("activity");
			ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
			am.getMemoryInfo(mem);

			memAfter = mem.availMem;

			String val = String.format("%s %s %s", "Amazing optimization: ", formatSize(memAfter - memBefore, 0), "RAM freed");

			// A zero or negative difference shows the fixed message instead of the formatted size.
			if ((memAfter - memBefore) > 0) {
				Toast.makeText(BoostActivity.this.getApplicationContext(), val, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(BoostActivity.this.getApplicationContext(), "Cleaned memory: 0", Toast.LENGTH_LONG).show();
			}

			BoostActivity.this.finish();
		}

		@Override
		protected void onPreExecute() {
		}
	}

}
