/*
 * Turns a tap on a home-screen icon into an action: expanding a folder, starting the icon's launch
 * intent, opening a random offer link, playing the boost animation before starting BoostActivity,
 * or showing an interstitial ad. The tapped icon is read from the view's tag under
 * R.string.view_appinfo, so every clickable view must carry that tag. When the listener was built
 * with a null page, the page is resolved from the pager's current item on each tap. Ad choice
 * depends on the launch intent's "type" extra, and each ad path falls back to other networks when
 * its own ad is not ready.
 */
package com.example.launcherskin.launcher.drag;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.example.launcherskin.MyApplication;
import com.example.launcherskin.launcher.Home;
import com.example.launcherskin.launcher.IconLayout;
import com.example.launcherskin.launcher.PageFragment;
import com.example.launcherskin.layout.AppItem;
import com.featuredapps.launcher.R;
import com.galvolin.BoostActivity;
import com.ironsource.mobilcore.MobileCore;
import com.jirbo.adcolony.s;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.StartAppAd;

import java.util.Random;

/**
 * Handles taps on icons: launches the app, opens folders, or runs the special
 * actions tied to the icon's intent string.
 */
public class IconClickListener implements View.OnClickListener {
	/**
	 * Page this listener was built for; null makes onClick look up the pager's current page at tap
	 * time instead.
	 */
	private PageFragment page;
	/**
	 * Picks the offer link index; created once per listener and reused for every tap.
	 */
	Random random;

	public IconClickListener(PageFragment page) {
		this.page = page;
		random = new Random();
	}

	// when a app is clicked launch the associated intent
	@Override
	public void onClick(View v) {
		PageFragment page = this.page != null ? this.page : MyApplication.getInstance().pagerAdapter.getItems().get(Home.pager.getCurrentItem());
		// While the resolved page has its resumed flag set, taps are ignored entirely.
		if (page.resumed) return;
		final IconLayout icon = (IconLayout) v.getTag(R.string.view_appinfo);
		MyApplication app = MyApplication.getInstance();
		// On the page of a closed folder, the tap opens the folder that holds this page.
		// The four getParent calls depend on a fixed view nesting.
		if (icon.getIconFragment().isInFolder() && !icon.getIconFragment().isOpen()) {
			//inside a closed folder: act on the icon of the folder that holds this page
			IconLayout folderIcon = (IconLayout) ((PageFragment) icon.getIconFragment()).viewPager.getParent().getParent().getParent().getParent();
			folderIcon.getIconFragment().expandFolder(folderIcon);
		} else if (icon.appInfo.type == AppItem.TYPE_FOLDER){
			//the target is a folder
			icon.getIconFragment().expandFolder(icon);
		} else if (app.editMode){
			// In edit mode, only the folder branches above do anything.
			return;
		} else if (!app.editMode) { 	
			// The launch intent is tried first unless its action is the custom-ad action; a
			// successful start ends the tap, while a failed start is swallowed and falls through
			// to the intent-string handling below.
			if (icon.launchIntent != null) {
				String action = icon.launchIntent
						.getAction();
				boolean customAd = action.equals("android.intent.action.SHOW_CUSTOM_AD");
				if (!customAd) {
					try {
						page.startActivity(icon.launchIntent);
						return;
					} catch (Exception e) {
					}
				}
				
			}
			
			
			// Offer icons open one of IconLayout.offersLinks, chosen uniformly; on an empty array
			// nextInt throws, and the catch swallows it so nothing opens.
			if (icon.appInfo.intent.equals("offers_links_intent")){
				try {
					int randomoffer = random.nextInt(IconLayout.offersLinks.length);
					page.startActivity(new Intent(
							Intent.ACTION_VIEW, Uri.parse(IconLayout.offersLinks[randomoffer])));
				} catch (Exception e) {
					
				}
			} else {
				// Boost icon: spin the icon container up, swap in the green booster drawable, spin
				// it down, then start BoostActivity with fromwidget false. Execution then
				// continues into the ad choice below, so a boost icon whose launch intent has no
				// type also shows an ad.
				if (icon.appInfo.intent.equals("boost_widget")){
					final View iconContainer = icon.getInnerWrapper().findViewById(R.id.icon_container);
					AnimatorSet accelerationSet =
						    (AnimatorSet) AnimatorInflater.loadAnimator(page.viewPager.getContext(),
						    		R.anim.boost_rotation_accelerate);
					accelerationSet.setTarget(iconContainer);
			
					final AnimatorSet decelarateSet =
						    (AnimatorSet) AnimatorInflater.loadAnimator(page.viewPager.getContext(),
						    		R.anim.boost_rotation_decelarate);
					decelarateSet.setTarget(iconContainer);
					
					
					
					accelerationSet.addListener(new Animator.AnimatorListener() {
						
						@Override
						public void onAnimationStart(Animator animation) {
							
						}
						
						@Override
						public void onAnimationRepeat(Animator animation) {
							
						}
						
						@Override
						public void onAnimationEnd(Animator animation) {
							icon.iconView.setImageDrawable(page.viewPager.getContext().getResources().getDrawable(R.drawable.booster_green));
							// The decelerate listener is attached only when acceleration ends, so
							// BoostActivity starts only after both animation sets have finished.
							decelarateSet.addListener(new Animator.AnimatorListener() {
								
								@Override
								public void onAnimationStart(Animator animation) {
									
								}
								
								@Override
								public void onAnimationRepeat(Animator animation) {
									
								}
								
								@Override
								public void onAnimationEnd(Animator animation) {
									Intent boostintent = new Intent(page.viewPager.getContext(), BoostActivity.class);
									boostintent.putExtra("fromwidget", false);
									page.viewPager.getContext().startActivity(boostintent);
								}
								
								@Override
								public void onAnimationCancel(Animator animation) {
									
								}
							});
							decelarateSet.start();
						}
						
						@Override
						public void onAnimationCancel(Animator animation) {
							
						}
					});
					accelerationSet.start();
				}
				// The "type" extra selects the ad path; a null launch intent leaves it null, which
				// selects a random path. Any other type skips ads and, for icons not of
				// TYPE_USER_APP, shows a "Can't uninstall" toast instead.
				String type = null;
				if (icon.launchIntent != null){
					type = icon.launchIntent.getStringExtra("type");
				}
				// The type "startapp" takes the startapp path; with no type, or the type "random",
				// one of three ad paths is chosen evenly. Each path falls back to another network
				// when its own ad is not ready.
				if (type == null || "random".equals(type) || "startapp".equals(type)){
					String[] adlist = {"mobilecore", "startapp", "adcolony"};
					Random generator = new Random();
					int adtypeint = generator.nextInt(adlist.length);
					// Example: with type "startapp" the random draw is ignored; with type null and
					// a draw of 2 the adcolony branch runs.
					String adtype = "startapp".equals(type) ? type : adlist[adtypeint];
					if (adtype != null && adtype.equals("startapp")){
						final StartAppAd ad = new StartAppAd(page.getActivity());
						// The ad is shown from the load callback, not right away; a failed load
						// tries the adcolony object and otherwise the MobileCore interstitial.
						ad.loadAd(new AdEventListener() {
							
							@Override
							public void onReceiveAd(Ad arg0) {
								ad.showAd();
							}
							
							@Override
							public void onFailedToReceiveAd(Ad arg0) {
								s adcolony = new s();
								if (adcolony.b()) adcolony.f();
								else {
									MobileCore.showInterstitial(page.getActivity(),
											null);
								}
								
							}
						});
					}
					else if (adtype != null && adtype.equals("adcolony")){
						// Order of attempts: the adcolony object, then a StartAppAd if it is
						// already ready, then the MobileCore interstitial.
						s adcolony = new s();
							if (adcolony.b()) adcolony.f();
							else {
								final StartAppAd ad = new StartAppAd(page.getActivity());
								if (ad.isReady()) ad.showAd();
								else {
									MobileCore.showInterstitial(page.getActivity(),
											null);
								}
							}
					}
					else {
						// Order of attempts: the MobileCore interstitial if ready, then a
						// StartAppAd if ready, otherwise f() on the adcolony object.
						if (MobileCore.isInterstitialReady()){
							MobileCore.showInterstitial(page.getActivity(),
									null);
						} else {
							final StartAppAd ad = new StartAppAd(page.getActivity());
							final s adcolony = new s();
							if (ad.isReady()) ad.showAd();
							else adcolony.f();
						}
					}
				}
				else if (icon.appInfo.type != AppItem.TYPE_USER_APP)
					Toast.makeText(page.getActivity(), "Can't uninstall "+icon.appInfo.title , Toast.LENGTH_SHORT).show();			
			}
		}
		
	}
}
