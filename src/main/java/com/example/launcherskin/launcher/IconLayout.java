/*
 * Represents one cell of the launcher grid: a label, either an icon or a miniature folder, a
 * hidden delete button, and the Intent started when the cell is used. setAppInfo is the entry
 * point. It sets the label and grid position, picks a launch intent from the item's intent string,
 * starting with a component intent that later matches replace through setLaunchIntent, and then
 * calls setupIcon to build the content and delete button. Two background threads may replace the
 * launch intent or fill a shared offer list after a network read, and they fall back to values
 * saved in the home screen's preferences. Static fields hold the most recent icon bound for some
 * roles.
 */
package com.example.launcherskin.launcher;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.launcherskin.MyApplication;
import com.example.launcherskin.SettingsActivity;
import com.example.launcherskin.common.AnimationHolder;
import com.example.launcherskin.common.AnimationManager;
import com.example.launcherskin.common.ClearableRotateAnimation;
import com.example.launcherskin.common.GroupScaleAnimation;
import com.example.launcherskin.layout.AppItem;
import com.example.launcherskin.layout.LayoutManager;
import com.featuredapps.launcher.R;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

public class IconLayout extends FrameLayout {
	/**
	 * Each setAppInfo with the music-player intent overwrites this; the same holds for
	 * appStoreLayout and boostLayout with their intents.
	 */
	public static IconLayout musicLayout;
	public static IconLayout appStoreLayout;
	public static IconLayout boostLayout;
	/**
	 * Trimmed comma-separated entries filled by getOffersLinks on a background thread and shared
	 * by all icons.
	 */
	public static String[] offersLinks;
	public Context context;
	public IconFragment iconFragment;
	/**
	 * Volatile because the fetch thread writes it while the UI thread reads it; nothing in this
	 * class sets it back to false.
	 */
	public volatile boolean intentSet;
	public int cellHeight;
	public int iconHeight;
	public int iconWidth;
	public AppItem appInfo;
	public ImageView deleteButton;
	public FragmentManager fragmentManager;
	public int rowIndex;
	public int columnIndex;
	/**
	 * Assigned only for non-folder items, so the offer-link handling in setupIcon needs a
	 * non-folder item.
	 */
	public SkinIconView iconView;
	public Boolean selected = false;
	public boolean isHidden = false;
	public boolean isLocked = false;
	public boolean isPressed = false;
	private GroupScaleAnimation zoomAnimation;
	private ClearableRotateAnimation shakeAnimation;
	private AnimationHolder animation;
	public ViewGroup innerWrapper = null;
	public ViewGroup iconContainer = null;
	public volatile Intent launchIntent;
	public int cellWidth;
	private boolean isFolder;

	public IconLayout(Context context) {
		super(context);
	}

	public IconLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IconLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Runs the network read on a new thread and then calls setLaunchIntent on icon from that
	 * thread. The body is kept only if it is longer than 5 characters. Otherwise the value saved
	 * under "music_link" is used, with the literal text "null" as the fallback.
	 */
	public static void fetchMusicLink(final IconLayout icon) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				URL url;
				BufferedReader in = null;
				StringBuilder packageName_unsplit = new StringBuilder();
				String tempPackageName_unsplit = "";
				try {
					url = new URL("https://pastebin.com/raw.php?i=MUSIC_LINK_PASTE_ID");
					in = new BufferedReader(new InputStreamReader(url.openStream()));
					if (in != null) {
						String str;
						while ((str = in.readLine()) != null) {
							// Lines are rejoined with newlines, so the length test below counts
							// them; the trim that follows removes the last one.
							packageName_unsplit.append(str + "\n");
						}
						in.close();
						tempPackageName_unsplit = new String(packageName_unsplit);

					}
				} catch (Exception e) {
					// A null value marks the read as failed and forces the saved-value branch.
					tempPackageName_unsplit = null;
				}

				String packageName_unsplit_trimmed;
				// A successful read is saved under music_link so a later failed read can reuse it;
				// a 4-character body plus its newline is 5 characters and is rejected.
				if (in != null && tempPackageName_unsplit != null && tempPackageName_unsplit.length() > 5) {
					packageName_unsplit_trimmed = tempPackageName_unsplit.trim();
					MyApplication.getInstance().homeScreen.prefs.edit().putString("music_link", packageName_unsplit_trimmed).commit();

				} else {
					packageName_unsplit_trimmed = MyApplication.getInstance().homeScreen.prefs.getString("music_link", "null");
				}

				// The literal "null" means no usable package, so the generic music-player intent
				// is used.
				if (packageName_unsplit_trimmed.equals("null")) {
					Intent startIntent = new Intent(MediaStore.INTENT_ACTION_MUSIC_PLAYER);
					icon.setLaunchIntent(startIntent);
				} else {
					// An installed package is launched directly; otherwise the icon opens that
					// package's store page through a market: URI.
					if (isPackageInstalled(packageName_unsplit_trimmed)) {
						Intent startIntent = MyApplication.getInstance().homeScreen.getPackageManager().getLaunchIntentForPackage(packageName_unsplit_trimmed);
						icon.setLaunchIntent(startIntent);
					} else {
						try {
							Intent startIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + packageName_unsplit_trimmed));
							icon.setLaunchIntent(startIntent);

						} catch (Exception e) {
							Intent startIntent = new Intent(MediaStore.INTENT_ACTION_MUSIC_PLAYER);
							icon.setLaunchIntent(startIntent);
						}
					}
				}
			}

		}).start();

	}

	/**
	 * Probes the package manager and treats NameNotFoundException as not installed; it needs
	 * homeScreen to be set.
	 */
	public static boolean isPackageInstalled(String packagename) {
		PackageManager pm = MyApplication.getInstance().homeScreen.getPackageManager();
		boolean installed = false;
		try {
			pm.getPackageInfo(packagename, PackageManager.GET_META_DATA);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

	/**
	 * Folders get a FolderView built from the item's child pages. Any other item gets a
	 * SkinIconView sized to the whole cell and given the current launch intent and intentSet, so
	 * it must run after the intent is chosen. The isFolder field records which case ran.
	 */
	private View getIconContent() {
		View iconContent;
		if (appInfo.type == AppItem.TYPE_FOLDER) {
			FolderView containerView = new FolderView(getContext(), cellWidth, cellHeight, iconWidth, iconHeight, appInfo.children);
			containerView.setFragmentManager(this.fragmentManager);
			iconContent = containerView;
			isFolder = true;
			// The field is filled only for folders; setupIcon does its own local lookup instead.
			iconContainer = (ViewGroup) findViewById(R.id.icon_container);
		} else {
			SkinIconView iconView = new SkinIconView(getContext());
			iconContent = iconView;
			iconView.iconWidth = cellWidth;
			iconView.iconHeight = cellHeight;
			iconView.intent = launchIntent;
			iconView.skipComponent = intentSet;
			iconView.bindInfo(appInfo);
			isFolder = false;
			this.iconView = iconView;

		}

		return iconContent;
	}

	/**
	 * Order matters here: innerWrapper must be found before addDeleteButton, which adds the button
	 * into it.
	 */
	protected void setupIcon() {
		ViewGroup iconContainer = (ViewGroup) this.findViewById(R.id.icon_container);
		iconContainer.addView(getIconContent());
		ViewGroup.LayoutParams params = iconContainer.getLayoutParams();
		params.width = iconWidth;
		params.height = iconHeight;
		iconContainer.setLayoutParams(params);
		innerWrapper = (ViewGroup) findViewById(R.id.inner_wrapper);

		addDeleteButton();

		// Replaces iconWidth and iconHeight with the configured icon size and applies the
		// cell-sized layout params.
		setCellSize(cellWidth, cellHeight);

		if (appInfo.intent.equals("appstore_click")) {
			try {
				setLaunchIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store")));
			} catch (Exception e) {
				setLaunchIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps")));
			}
		}

		// Offer icons swap the static image for an animated background. The start is deferred to
		// the first global layout, and the listener removes itself after one run, so the animation
		// is started once.
		if (appInfo.intent.equals("offers_links_intent"))
		{
			iconView.setImageDrawable(null);
			iconView.setBackgroundResource(R.drawable.icon_animation);
			ViewTreeObserver viewTreeObserver3 = iconView.getViewTreeObserver();
			if (viewTreeObserver3.isAlive()) {
				viewTreeObserver3.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

					@SuppressLint("NewApi")
					@Override
					public void onGlobalLayout() {
						try {
							((AnimationDrawable) iconView.getBackground()).start();
						} catch (Exception e) {
						}
						// The removal method was renamed at Jelly Bean; older releases only have
						// removeGlobalOnLayoutListener.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
							iconView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						} else {
							iconView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						}

					}
				});

			}
			getOffersLinks();
		}

	}

	/**
	 * The icon size always comes from the launcher config and is square, whatever the arguments
	 * are; the layout params are RelativeLayout ones.
	 */
	public void setCellSize(int width, int height) {
		iconWidth = iconHeight = Home.getConfig().getIconSize();
		cellWidth = width;
		cellHeight = height;
		setLayoutParams(new RelativeLayout.LayoutParams(cellWidth, cellHeight));
	}

	/**
	 * Builds the standard main and launcher intent for an explicit component. It leaves intentSet
	 * untouched, which is how a component intent is told apart from one set by setLaunchIntent.
	 */
	public final void setComponentIntent(ComponentName componentName, int flags) {
		launchIntent = new Intent("android.intent.action.MAIN");
		launchIntent.addCategory("android.intent.category.LAUNCHER");
		launchIntent.setComponent(componentName);
		launchIntent.setFlags(flags);
	}

	public void setAppInfo(AppItem item) {
		appInfo = item;
		setTag(R.string.view_appinfo, this);

		setSoundEffectsEnabled(false);		

		TextView textView = (TextView) this.findViewById(R.id.label);
		textView.setText(appInfo.title);
		// Labels are hidden inside folders, which only works if setIconFragment ran before this
		// call.
		if (getIconFragment() != null && getIconFragment().isInFolder()) {
			textView.setVisibility(INVISIBLE);
		}
		// Positions are 1-based in a four-column grid: position 6 gives row 1, column 1, and
		// position 4 gives row 0, column 3.
		rowIndex = (appInfo.positionInPage - 1) / 4;
		columnIndex = (appInfo.positionInPage - 1) % 4;
		// Every other path builds the component intent first, and later matches may replace it
		// through setLaunchIntent.
		if (appInfo.intent.equals("startapp")) {
			setLaunchIntent(new Intent("android.intent.action.SHOW_CUSTOM_AD").putExtra("type", "startapp"));
		} else {
			setComponentIntent(new ComponentName(appInfo.packageName, appInfo.className), Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		}

		if (appInfo.intent.equals(MediaStore.INTENT_ACTION_MUSIC_PLAYER)) {
			musicLayout = this;
		}
		// Any intent string that contains ConversationComposer launches a generic messaging intent
		// chosen by MIME type.
		if (appInfo.intent.contains("ConversationComposer")) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setType("vnd.android-dir/mms-sms");
			setLaunchIntent(intent);
		}

		// The first cached app whose package name contains weather and has a launch intent wins;
		// if none has one, a web search page for weather is opened instead.
		if (appInfo.intent.equals(".*(w|W)eather.*")) {
			Intent startIntent = null;
			for (AppItem i : LayoutManager.cachedApps) {
				if (i.packageName.contains("weather") || i.packageName.contains("Weather")) {
					startIntent = MyApplication.getInstance().homeScreen.getPackageManager().getLaunchIntentForPackage(i.packageName);
					if (startIntent != null) {
						setLaunchIntent(startIntent);
						break;
					}
				}
			}

			if (startIntent == null) {
				try {
					setLaunchIntent(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://www.searchmobileonline.com/?query=weather")));
				} catch (Exception e) {

				}

			}
		}
		if (appInfo.intent.equals("appstore_click")) {
			appStoreLayout = this;
		}

		if (appInfo.intent.equals("chrome_intent")) {
			setLaunchIntent(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://www.google.com")));
		}
		if (appInfo.intent.equals("searchmobileonline_intent")) {
			setLaunchIntent(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://www.searchmobileonline.com/?pubid=YOUR_PUB_ID")));
		}

		if (appInfo.intent.equals("com\\.google\\.android\\.phone.*")) {
			// Devices without telephony get the custom ad intent in place of the dialer.
			TelephonyManager manager = (TelephonyManager) Home.instance.getSystemService(Context.TELEPHONY_SERVICE);
			if (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
				setLaunchIntent(new Intent(Intent.ACTION_DIAL));
			} else {
				setLaunchIntent(new Intent("android.intent.action.SHOW_CUSTOM_AD").putExtra("type", "startapp"));
			}
		}

		if (appInfo.intent.equals("com\\.google\\.android\\.gm.*")) {
			Intent gmailIntent;
			// From API 15 the email app category is used; older releases fall back to an empty
			// plain-text send intent.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				gmailIntent = new Intent(Intent.ACTION_MAIN);
				gmailIntent.addCategory(Intent.CATEGORY_APP_EMAIL);
			} else {
				gmailIntent = new Intent(Intent.ACTION_SEND);
				gmailIntent.setType("plain/text");
				gmailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
				gmailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
				gmailIntent.putExtra(Intent.EXTRA_TEXT, "");

			}
			setLaunchIntent(gmailIntent);
		}
		if (appInfo.intent.equals("SettingsActivity")) {
			Intent startIntent = new Intent(Home.instance, SettingsActivity.class);
			startIntent.setAction("whatevs");
			setLaunchIntent(startIntent);
		}
		if (appInfo.intent.equals(".*(Gallery)|(AlbumMain)")) {
			setLaunchIntent(new Intent(Intent.ACTION_VIEW, MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
		}

		if (appInfo.intent.equals(".*videoplayer.*")) {
			// Same search over cached apps, keyed on videoplayer, and then one fixed video package
			// is tried. If that package is not installed, getLaunchIntentForPackage returns null
			// and the component intent from above stays.
			Intent startIntent = null;
			for (AppItem i : LayoutManager.cachedApps) {
				if (i.packageName.contains("videoplayer")) {
					startIntent = MyApplication.getInstance().homeScreen.getPackageManager().getLaunchIntentForPackage(i.packageName);
					if (startIntent != null) {
						setLaunchIntent(startIntent);
						break;
					}
				}
			}
			if (startIntent == null) {
				try {
					startIntent = MyApplication.getInstance().homeScreen.getPackageManager().getLaunchIntentForPackage("com.google.android.youtube");
					if (startIntent != null) {
						setLaunchIntent(startIntent);
					}
				} catch (Exception e) {
					;
				}

			}
		}

		if (appInfo.intent.equals(".*(Memo)|(Notes).*")) {
			// Matches only the lowercase notes or memo, then tries one fixed notes package; if
			// neither yields an intent, the component intent stays.
			Intent startIntent = null;
			for (AppItem i : LayoutManager.cachedApps) {
				if (i.packageName.contains("notes") || i.packageName.contains("memo")) {
					startIntent = MyApplication.getInstance().homeScreen.getPackageManager().getLaunchIntentForPackage(i.packageName);
					if (startIntent != null) {
						setLaunchIntent(startIntent);
						break;
					}
				}
			}
			if (startIntent == null) {
				try {
					startIntent = MyApplication.getInstance().homeScreen.getPackageManager().getLaunchIntentForPackage("com.google.android.keep");
					if (startIntent != null) {
						setLaunchIntent(startIntent);
					}
				} catch (Exception e) {
					;
				}

			}
		}

		if (appInfo.intent.equals("boost_widget")) {
			boostLayout = this;
		}

		// Any non-empty pastebinLink starts the music-link fetch, whatever the item's type; its
		// result arrives later on another thread and replaces the intent chosen here.
		if (appInfo.pastebinLink != null && !appInfo.pastebinLink.equals("")) {
			fetchMusicLink(this);
		}

		// The package comes from the launch intent chosen above.
		setTag(R.string.view_package, getPackageName());
		// Runs last so the SkinIconView is bound with the intent this method settled on.
		setupIcon();
	}

	public void setLabelVisible(Boolean enabled) {
		TextView textView = (TextView) this.findViewById(R.id.label);
		if (!enabled) {
			textView.setVisibility(View.INVISIBLE);
		} else {
			textView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Centres the button on the icon's top-left corner using measured sizes, so it needs a
	 * completed measure pass. A 100 by 120 cell, a 60-pixel icon, a 20-pixel label and a 30-pixel
	 * button give x = 20 - 15 = 5 and y = 120 - 60 - 20 - 15 = 25.
	 */
	public void positionDeleteButton() {
		float pad_x = (cellWidth - iconWidth) / 2;
		float x = pad_x - deleteButton.getMeasuredWidth() / 2;
		float y = cellHeight - iconHeight - findViewById(R.id.label).getMeasuredHeight() - deleteButton.getMeasuredHeight() / 2;
		deleteButton.setX(x);
		deleteButton.setY(y);
		deleteButton.setVisibility(View.VISIBLE);
	}

	public void hideDeleteButton() {
		deleteButton.setVisibility(View.INVISIBLE);

	}

	/**
	 * Creates the button only once. Only user apps get an image, drawn into a square bitmap a
	 * third of the cell width (a 90-wide cell gives 30 by 30), so other items get an empty view.
	 * It needs innerWrapper to be set.
	 */
	public void addDeleteButton() {
		if (deleteButton == null) {
			deleteButton = new ImageView(getContext());
			context = getContext();

			if (appInfo.type == AppItem.TYPE_USER_APP) {
				Drawable dr = getResources().getDrawable(R.drawable.deleteicon);
				dr.setBounds(0, 0, cellWidth / 3, cellWidth / 3);
				Bitmap bmp = Bitmap.createBitmap(cellWidth / 3, cellWidth / 3, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bmp);
				dr.draw(canvas);
				Drawable drawable = new BitmapDrawable(context.getResources(), bmp);
				drawable.setBounds(0, 0, cellWidth / 3, cellWidth / 3);
				deleteButton.setImageDrawable(drawable);

			}

			final IconLayout layout = this;
			deleteButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// The uninstall target is the package taken from the current launch intent.
					// intentSet tells the extractor whether that intent came from setLaunchIntent
					// rather than from a component.
					if (layout.launchIntent != null) {
						Uri packageURI = Uri.parse("package:" + SkinIconView.extractPackageName(launchIntent, intentSet));
						Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
						context.startActivity(uninstallIntent);

					}
				}
			});

			innerWrapper.addView(deleteButton);
			deleteButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Picks shake, zoom, or translate for any other setting, from AnimationManager's global type,
	 * and keeps the animation it starts in a field.
	 */
	public void startIconAnimation() {
		if (AnimationManager.animationType.equals("value_shake")) {
			shakeAnimation = AnimationManager.getInstance().startShake(getInnerWrapper());
			getInnerWrapper().startAnimation(shakeAnimation);
		} else if (AnimationManager.animationType.equals("value_zoom")) {
			zoomAnimation = AnimationManager.getInstance().startZoom(getInnerWrapper());
			getInnerWrapper().startAnimation(zoomAnimation);
		} else {
			animation = AnimationManager.getInstance().startTranslate(getInnerWrapper());
			getInnerWrapper().startAnimation(animation.animation);
		}

	}

	public boolean isFolder() {
		return isFolder;
	}

	/**
	 * Needs the owning fragment to be set and to be a PageFragment.
	 */
	public void removeIcon() {
		((PageFragment) getIconFragment()).removeIconAnimated(this);
	}

	public IconFragment getIconFragment() {
		return iconFragment;
	}

	public ViewGroup getInnerWrapper() {
		return innerWrapper;
	}

	// Offer links

	public void getOffersLinks() {
		// Reads a comma-separated list on a new thread. A non-empty body is split and trimmed into
		// offersLinks and saved under offers_string. An empty or failed read reloads the saved
		// string instead, unless it is the literal "null". A body of "a, b ,c" becomes a, b and c.
		new Thread(new Runnable() {

			@Override
			public void run() {
				OkHttpClient okHttpClient = new OkHttpClient();

				Request request = new Request.Builder().url("https://pastebin.com/raw.php?i=OFFERS_PASTE_ID").build();

				String tempString = null;
				try {
					tempString = okHttpClient.newCall(request).execute().body().string();
				} catch (IOException e1) {
					;

				}

				if (tempString != null && !tempString.equals("")) {

					offersLinks = tempString.split(",");
					for (int i = 0; i < offersLinks.length; i++) {
						offersLinks[i] = offersLinks[i].trim();
					}
					MyApplication.getInstance().homeScreen.prefs.edit().putString("offers_string", tempString).commit();

				} else {

					try {
						String savedOffersString = MyApplication.getInstance().homeScreen.prefs.getString("offers_string", "null");
						if (!savedOffersString.equals("null")) {
							offersLinks = savedOffersString.split(",");
							for (int i = 0; i < offersLinks.length; i++) {
								offersLinks[i] = offersLinks[i].trim();
							}

						}
					} catch (Exception e) {

					}

				}
			}

		}).start();

	}

	/**
	 * Returns "" when there is no intent or the intent has no component, for example with
	 * action-only intents from setLaunchIntent.
	 */
	public String getPackageName() {
		String packageName = "";
		if (launchIntent != null) {
			ComponentName c = launchIntent.getComponent();
			if (c != null) {
				packageName = c.getPackageName();
			}
		}
		return packageName;
	}

	/**
	 * Every special-case intent goes through here so that intentSet records it did not come from
	 * setComponentIntent.
	 */
	public final void setLaunchIntent(Intent intent) {
		launchIntent = intent;
		intentSet = true;
	}

	// Setters
	public void setFolder(boolean isFolder) {
		this.isFolder = isFolder;
	}

	public void setIconFragment(IconFragment iconFragment) {
		this.iconFragment = iconFragment;
	}
}
