/*
 * Hosts the launcher's preference screen, stored in the shared preferences file "skin_settings",
 * and wires a click or change listener to each entry. onCreate starts the ad and analytics
 * libraries, builds the wallpaper list, attaches the listeners and sets adPending; onResume then
 * shows one interstitial and refreshes the "set as default" entry. Several listeners read the
 * choice from the static CustomListPreference.selectedValue instead of their newValue argument.
 * Some of them also reach straight into static SkinIconView and AnimationManager state to redraw
 * live home-screen icons. Picking a lock wallpaper image leaves the activity and comes back
 * through onActivityResult with request code 1.
 */
package com.example.launcherskin;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.launcherskin.common.FakeHome;
import com.example.launcherskin.common.AnimationManager;
import com.example.launcherskin.launcher.SkinIconView;
import com.featuredapps.launcher.R;
import com.galvolin.NotificationService;
import com.flurry.android.FlurryAgent;
import com.ironsource.mobilcore.MobileCore;
import com.jirbo.adcolony.AdColony;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class SettingsActivity extends PreferenceActivity implements OnSharedPreferenceChangeListener {
  private MyApplication app;
  /**
   * Set at the end of onCreate and cleared at the start of showAd, so a new activity instance
   * shows an ad once, on its first onResume, and not on later resumes.
   */
  boolean adPending;
  /**
   * Shows a PIN entry dialog and saves only a four-digit string. An invalid entry calls this
   * listener again, reopening the dialog; the argument is ignored, so passing null is harmless.
   * Any exception while building the dialog gives false.
   */
  Preference.OnPreferenceClickListener pinPreferenceClickListener = new Preference.OnPreferenceClickListener() {
    @SuppressWarnings("deprecation")
    public boolean onPreferenceClick(Preference arg0) {
      try {
        LayoutInflater li = getLayoutInflater();
        View promptsView = li.inflate(R.layout.prompt, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SettingsActivity.this);
        alertDialogBuilder.setView(promptsView);
        TextView promptLabel = (TextView) promptsView.findViewById(R.id.textView1);
        promptLabel.setText(R.string.enterpin);
        final EditText userInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);
        // Because the dialog is not cancelable, only OK or Cancel closes it. For example, "0427"
        // is stored, while "427" or "04a7" shows the error toast and a fresh dialog.
        alertDialogBuilder.setCancelable(false).setPositiveButton(R.string.buttonok,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog,int id) {
                String pin = userInput.getText().toString();
                // The regex alone already demands exactly four digits; the length check just
                // rejects other lengths before matching.
                if (pin.length() == 4 && pin.matches("([0-9]{4})")) {
                  Toast.makeText(SettingsActivity.this, R.string.pinchanged, Toast.LENGTH_SHORT).show();
                  SharedPreferences prefs = getSharedPreferences("skin_settings", MODE_PRIVATE);
                  SharedPreferences.Editor editor = prefs.edit();
                  // The PIN is written under the same key as the preference that opens this
                  // dialog, in the same "skin_settings" file.
                  editor.putString(getString(R.string.preferences_lock_pin_value_key), pin);
                  editor.commit();
                } else {
                  Toast.makeText(SettingsActivity.this, R.string.pininvalid, Toast.LENGTH_SHORT).show();
                  pinPreferenceClickListener.onPreferenceClick(null);
                }
              }
            }).setNegativeButton(R.string.buttoncancel,new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog,int id) {
            SharedPreferences prefs = 
            getSharedPreferences("skin_settings", MODE_PRIVATE);

            dialog.cancel();
          }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        return true;
      } catch (Exception ex) {
      }
      return false;
    }
  };

  /**
   * Resolves a MediaStore content Uri to its file path by reading the DATA column of the first
   * row. managedQuery ties the cursor to this activity's lifecycle.
   */
  public String getPathFromUri(Uri uri) {
    String[] projection = { MediaStore.Images.Media.DATA };
    Cursor cursor = managedQuery(uri, projection, null, null, null);
    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
    cursor.moveToFirst();
    return cursor.getString(column_index);
  }

  @Override
  protected final void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
    // Only request code 1, the lock-screen image pick started by the lock wallpaper listener, is
    // handled; a cancelled pick returns another result code and changes nothing.
    if (resultCode == RESULT_OK) {
      Uri selectedImage;
      switch (requestCode) {
      case 1:
        selectedImage = imageReturnedIntent.getData();
        SharedPreferences prefs = getSharedPreferences("skin_settings", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Stores a file path, not the Uri, so readers of this key get a filesystem path.
        editor.putString(getString(R.string.preferences_lock_wallpaper_custom_key), getPathFromUri(selectedImage));
        editor.commit();
        break;
      }
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }
  
  /**
   * Returns true when a preferred activity for MAIN/HOME belongs to this package. The filters list
   * is filled by getPreferredActivities, one filter beside each activity.
   */
  boolean isDefaultLauncher(){
    final IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);

    filter.addCategory(Intent.CATEGORY_HOME);

    List<IntentFilter> filters = new ArrayList<IntentFilter>();

    final String myPackageName = getPackageName();
    List<ComponentName> activities = new ArrayList<ComponentName>();
    final PackageManager packageManager = getPackageManager();

    // Passing this package's name limits the returned filters to preferred activities this app
    // owns; any one MAIN plus HOME filter among them makes the loop return true.
    packageManager.getPreferredActivities(filters, activities, myPackageName);

    for (IntentFilter preferred : filters) {
        if (preferred.hasAction(filter.getAction(0)) && preferred.hasCategory(Intent.CATEGORY_HOME)) {
            return true;
        }
    }

    return false;
  }
  /**
   * Asks the package manager which activity a plain HOME intent resolves to and returns its
   * package. onResume compares this with our own package, so both this and isDefaultLauncher must
   * agree before the entry is disabled.
   */
  public String getDefaultHomePackage(){
    final Intent intent = new Intent(Intent.ACTION_MAIN);
    intent.addCategory(Intent.CATEGORY_HOME);

    final ResolveInfo res = getPackageManager().resolveActivity(intent, 0);
    return res.activityInfo.packageName;
}
  
  /**
   * Picks one of two ad networks with equal odds, since nextInt(2) gives 0 or 1. The StartApp
   * branch loads a full-page ad, shows it on success and falls back to a MobileCore interstitial
   * on failure. The other branch shows MobileCore if an interstitial is ready, else StartApp if
   * its ad reports ready, else nothing.
   */
  public void showAd() {
    adPending=false;
    String[] adNetworks = new String[]{"mobilecore","startapp"};
    Random r = new Random();
    String adNetwork = adNetworks[r.nextInt(adNetworks.length)];
      if(adNetwork!=null && adNetwork.equals("startapp")) {
        final StartAppAd startAd = new StartAppAd(this);
        startAd.loadAd(StartAppAd.AdMode.FULLPAGE, new AdEventListener(){
    
          @Override
          public void onFailedToReceiveAd(Ad ad) {
            MobileCore.showInterstitial(SettingsActivity.this, null);
          }
    
          @Override
          public void onReceiveAd(Ad arg0) {
            startAd.showAd();
          }
          
        });
      } else {
        if(MobileCore.isInterstitialReady()) {
          MobileCore.showInterstitial(this, null);
        } else {
          final StartAppAd startAd = new StartAppAd(this);
          if(startAd.isReady()){
            startAd.showAd();
          }
        }
      }
  }

  @SuppressWarnings("deprecation")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", false);
    MobileCore.init(this, "YOUR_MOBILECORE_DEV_HASH", MobileCore.LOG_TYPE.PRODUCTION, MobileCore.AD_UNITS.INTERSTITIAL);
    
    // The file name must be set before addPreferencesFromResource, so the inflated preferences
    // read and write "skin_settings", the same file the listeners below open directly.
    getPreferenceManager().setSharedPreferencesName("skin_settings");
    PackageInfo info;
    // Kept as "1.0" if the package lookup throws, so the AdColony client options string is always
    // built.
    String versionName = "1.0";
    try {
      info = getPackageManager().getPackageInfo(getPackageName(), 0);
      versionName = info.versionName;
    } catch (NameNotFoundException e) {
    }
    AdColony.configure(this, "version:" + versionName + ",store:google", "YOUR_ADCOLONY_APP_ID", "YOUR_ADCOLONY_ZONE_ID");


    app = (MyApplication) getApplication();
    getPreferenceManager().setSharedPreferencesName("skin_settings");
    addPreferencesFromResource(R.xml.preferences);
    final SharedPreferences prefs = getSharedPreferences("skin_settings", MODE_PRIVATE);
    // The activity is registered for changes in the same file its preferences are bound to.
    prefs.registerOnSharedPreferenceChangeListener(this);
    onSharedPreferenceChanged(prefs, null);
    JSONObject jObj = null;
    try {
      jObj = new JSONObject("{\"main_bg.jpg\":\"Default\"}");
    } catch (JSONException e1) {
      e1.printStackTrace();
    }
    int i = 0;
    // Two extra slots hold the fixed entries. With the single JSON pair here, length is 1: index 0
    // gets "Default" and "main_bg.jpg", index 1 gets custom and index 2 gets transparent.
    String[] wallpaperNames = new String[jObj.length() + 2];
    String[] wallpaperValues = new String[jObj.length() + 2];
    for (Iterator<String> it = jObj.keys(); it.hasNext();) {
      String key = it.next();
      try {
        wallpaperNames[i] = jObj.getString(key);
        wallpaperValues[i] = key;
      } catch (JSONException e) {
        wallpaperNames[i] = "nill";
        Log.e("CategoryAdapter", "category " + i + " missing/invalid.");
      }
      i++;
    }
    // The fixed entries go at jObj.length() and jObj.length() + 1, right after the slots filled by
    // the loop. If a key's lookup fails, its slot in wallpaperValues stays null, so entries and
    // values still line up by index.
    wallpaperNames[jObj.length()] = getString(R.string.custom_wallpaper);
    wallpaperValues[jObj.length()] = "custom";
    wallpaperNames[jObj.length() + 1] = "Transparent wallpaper";
    wallpaperValues[jObj.length() + 1] = "transparent";

    final ListPreference listPreference = (ListPreference) findPreference(
        getString(R.string.preferences_launch_wallpaper_key));
    listPreference.setEntries(wallpaperNames);
    listPreference.setEntryValues(wallpaperValues);

    // PREFERENCE SET CUSTOM BACKGROUND
    listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (CustomListPreference.selectedValue != null && CustomListPreference.selectedValue.equals("custom")) {
          Intent wallpaperIntent = new Intent(Intent.ACTION_SET_WALLPAPER);
          startActivity(Intent.createChooser(wallpaperIntent, "pick wall"));
        }
        return true;
      }
    });

    findPreference(getString(R.string.preferences_share_key)).setOnPreferenceClickListener(
        new Preference.OnPreferenceClickListener() {
          @Override
          public boolean onPreferenceClick(Preference preference) {
            // Builds a dialog with three share buttons. Each builds a VIEW intent carrying the
            // store link with this package's id and the app name, both Uri-encoded as query
            // values.
            final Dialog dialog = new Dialog(SettingsActivity.this);
            dialog.setTitle(R.string.shareapp);
            dialog.setContentView(R.layout.share);

            View btnTwitter = dialog.findViewById(R.id.btn_twitter);
            btnTwitter.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View arg0) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri
                    .parse(getString(R.string.share_twitter_url)
                        + "?url="
                        + Uri.encode(getString(R.string.playstore_url) + "?id="
                            + getApplicationContext().getPackageName())
                        + "&text=" + Uri.encode(getResources().getString(R.string.app_name))));
                startActivity(i);
              }
            });
            View btnFacebook = dialog.findViewById(R.id.btn_facebook);
            btnFacebook.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View arg0) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(getString(R.string.share_facebook_url) + "?u="
                    + Uri.encode(getString(R.string.playstore_url) + "?id=" + getApplicationContext().getPackageName())
                    + "&t=" + Uri.encode(getResources().getString(R.string.app_name))));
                startActivity(i);
              }
            });
            View btnEmail = dialog.findViewById(R.id.btn_email);
            btnEmail.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View arg0) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                // Only the store URL is encoded here; "?id=" and the package name are appended
                // after it, so they stay literal text in the mail body.
                i.setData(Uri.parse("mailto:?subject=" + Uri.encode(getResources().getString(R.string.app_name))
                    + "&body=" + Uri.encode(getString(R.string.playstore_url)) + "?id="
                    + getApplicationContext().getPackageName()));
                startActivity(i);
              }
            });
            dialog.show();
            return false;
          }
        });

    findPreference(getString(R.string.preferences_rate_key)).setOnPreferenceClickListener(
        new Preference.OnPreferenceClickListener() {
          @Override
          public boolean onPreferenceClick(Preference preference) {
            // Tries the market: scheme first. If no app handles it, startActivity throws
            // ActivityNotFoundException, and the same intent is retried with the web store URL.
            Intent i = new Intent(Intent.ACTION_VIEW);
            String pack = getApplicationContext().getPackageName();
            try {
              i.setData(Uri.parse("market://details?id=" + pack));
              startActivity(i);
            } catch (ActivityNotFoundException anfe) {
              //no market app installed
              i.setData(Uri.parse(getString(R.string.playstore_url) + "?id=" + pack));
              startActivity(i);
            }

            return false;
          }
        });

    findPreference(getString(R.string.preferences_feedback_key)).setOnPreferenceClickListener(
        new Preference.OnPreferenceClickListener() {
          @Override
          public boolean onPreferenceClick(Preference preference) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            // Opens a mail composer with no recipient and a subject of "Feedback" joined directly
            // to the app name.
            i.setData(Uri.parse("mailto:?subject=" + Uri.encode("Feedback" + getResources().getString(R.string.app_name))));
            startActivity(i);
            return false;
          }
        });
    
    findPreference(getString(R.string.preferences_more_apps_key)).setOnPreferenceClickListener(
        new Preference.OnPreferenceClickListener() {
          @Override
          public boolean onPreferenceClick(Preference preference) {
            showAd();
            return true;
          }
        });

    findPreference(getString(R.string.preferences_lock_pin_value_key)).setOnPreferenceClickListener(pinPreferenceClickListener);
    findPreference(getString(R.string.preferences_lock_wallpaper_key)).setOnPreferenceChangeListener(
        new Preference.OnPreferenceChangeListener() {
          @Override
          public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Only "custom" starts the gallery picker, with request code 1 so onActivityResult
            // saves the picked image path; other values are just kept by returning true.
            if (CustomListPreference.selectedValue != null && CustomListPreference.selectedValue.equals("custom")) {
              startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1);
            }
            return true;
          }
        });

    ListPreference prefCalendar = (ListPreference) findPreference(getString(R.string.preferences_calendar_key));
    prefCalendar.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Saves the selection explicitly before the list persists newValue, so the stored value is
        // the one CustomListPreference recorded.
        prefs.edit().putString(getString(R.string.preferences_calendar_key), CustomListPreference.selectedValue).commit();
        // The Handler is created on the UI thread here, so the rebuild runs there one second later
        // and may touch the live calendar icon view.
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            SkinIconView.calendarView.iconDrawable = getApplicationContext().getResources().getDrawable(
                R.drawable.ic_calendar);
            Bitmap tempMask = BitmapFactory.decodeResource(getResources(), R.drawable.icon_mask);
            // The mask is rescaled only when its decoded size differs from the icon's size. For
            // example, a 96x96 mask with a 72x72 icon is scaled to 72x72 and the original bitmap
            // is recycled.
            if (SkinIconView.calendarView.iconWidth != tempMask.getWidth()
                || SkinIconView.calendarView.iconHeight != tempMask.getHeight()) {
              Bitmap b = Bitmap.createScaledBitmap(tempMask, SkinIconView.calendarView.iconWidth, SkinIconView.calendarView.iconHeight,
                  true);
              tempMask.recycle();
              tempMask = b;
            }
            // Clearing cacheValid makes buildIcon redraw rather than reuse its cached image; the
            // drawable is then set again and a layout requested so the change appears.
            SkinIconView.calendarView.cacheValid = false;
            SkinIconView.calendarView.buildIcon(getApplicationContext(), SkinIconView.calendarView.iconWidth,
                SkinIconView.calendarView.iconHeight, tempMask);
            // force redraw of the icon
            SkinIconView.calendarView.setImageDrawable(SkinIconView.calendarView.iconDrawable);
            SkinIconView.calendarView.requestLayout();
          }
        }, 1000);

        return true;
      }
    });

    Preference presetAsDefault = findPreference(getString(R.string.preferences_set_default_key));
    // Only the summary is set here; onResume repeats a stricter check and also toggles whether the
    // entry is enabled.
    if (isDefaultLauncher()) {
      presetAsDefault.setSummary(getString(R.string.preferences_setasdefault_summary_alreadyset));
    } else {
      presetAsDefault.setSummary(getString(R.string.preferences_setasdefault_summary));
    }
    presetAsDefault.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        // Clears any default this package holds and enables FakeHome only for the HOME launch,
        // then disables it again. With the saved default removed, the system can ask the user
        // again which home app to use.
        PackageManager packageManager = getPackageManager();
        getPackageManager().clearPackagePreferredActivities(getPackageName());
        ComponentName componentName = new ComponentName(getApplicationContext(), FakeHome.class);
        packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP);
        Intent selector = new Intent(Intent.ACTION_MAIN);
        selector.addCategory(Intent.CATEGORY_HOME);
        startActivity(selector);

        packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP);

        return true;
      }
    });

    Preference prefNewNotificationEnabled = findPreference(
        getString(R.string.preferences_launch_notification_key));
    prefNewNotificationEnabled.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        // Reads the stored value, with true as fallback, and starts or stops NotificationService
        // to match it.
        boolean prefVal = prefs.getBoolean(preference.getKey(), true);
        Intent serviceIntent = new Intent(getApplicationContext(), NotificationService.class);
        if (prefVal) {
          startService(serviceIntent);
        } else {
          stopService(serviceIntent);
        }
        return true;
      }
    });

    ListPreference prefAnimation = (ListPreference) findPreference(getString(R.string.preferences_animation_key));
    prefAnimation.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object o) {
        // A null selection leaves the animation unchanged; otherwise the static animation type is
        // replaced and the shared AnimationManager rebuilds its animations from it.
        if (CustomListPreference.selectedValue != null) {
          AnimationManager.animationType=CustomListPreference.selectedValue;
          AnimationManager.getInstance().initAnimations();
        }
        return true;
      }
    });

    ListPreference prefClock = (ListPreference) findPreference(getString(R.string.preferences_clock_key));
    prefClock.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Nothing happens unless both a selection and a live clock icon exist. The pending tick is
        // removed before the icon is rebuilt with the mask, scaled to the icon size as for the
        // calendar.
        if (CustomListPreference.selectedValue != null) {
          if (SkinIconView.clockView != null) {
            prefs.edit().putString(getString(R.string.preferences_clock_key), CustomListPreference.selectedValue).commit();
            SkinIconView.clockHandler.removeCallbacks(SkinIconView.clockTicker);
            Bitmap tempMask = BitmapFactory.decodeResource(getResources(), R.drawable.icon_mask);
            if (SkinIconView.clockView.iconWidth != tempMask.getWidth() || SkinIconView.clockView.iconHeight != tempMask.getHeight()) {
              Bitmap b = Bitmap.createScaledBitmap(tempMask, SkinIconView.clockView.iconWidth, SkinIconView.clockView.iconHeight, true);
              tempMask.recycle();
              tempMask = b;
            }
            SkinIconView.clockView.cacheValid = false;
            SkinIconView.clockView.buildIcon(getApplicationContext(), SkinIconView.clockView.iconWidth, SkinIconView.clockView.iconHeight, tempMask);
          }
        }

        return true;
      }
    });

    FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");
    // Set last, so the ad is requested from onResume after all setup is done.
    adPending=true;
  }

  @Override
  public void onResume() {
    super.onResume();
    Preference presetAsDefault = findPreference(getString(R.string.preferences_set_default_key));
    // The entry is disabled only when this package owns a preferred HOME filter and a HOME intent
    // actually resolves to this package.
    if (isDefaultLauncher() && getDefaultHomePackage().equals(getApplicationContext().getPackageName())) {
      presetAsDefault.setSummary(getString(R.string.preferences_setasdefault_summary_alreadyset));
      presetAsDefault.setEnabled(false);
    } else {
      presetAsDefault.setSummary(getString(R.string.preferences_setasdefault_summary));
      presetAsDefault.setEnabled(true);

    }
    // Opening the settings ends the home screen's edit mode.
    if (MyApplication.getInstance().editMode) {
      MyApplication.getInstance().homeScreen.removeLastPage(false);
    }
    // True only on the first resume after onCreate; showAd clears it.
    if(adPending) {
      showAd();
    }
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
  }
  @Override
  protected void onStart() {
    super.onStart();
    // Analytics sessions follow the visible lifetime: started in onStart and ended in the matching
    // onStop.
    FlurryAgent.onStartSession(this);
  }


  @Override
  protected void onStop() {
    super.onStop();
    FlurryAgent.onEndSession(this);
  }

}
