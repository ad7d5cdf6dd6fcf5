/*
 * Feeds a ViewPager from a list of PageFragment objects and forwards each page selection to a
 * PageIndicator. The constructors register the adapter with the pager as both its adapter and its
 * page-change listener, so creating one is enough to attach it. Pages are looked up by their own
 * pageIndex through getOrCreateItem, and every change to the list calls notifyDataSetChanged.
 */
package com.example.launcherskin.common;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.example.launcherskin.launcher.PageFragment;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;

public class FragmentTabAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

	private final ViewPager viewPager;
	public ArrayList<PageFragment> pages = new ArrayList<PageFragment> ();
	private PageIndicator indicator;
	private int maxPosition = 0;
	public int pageLimit = 1;
	private boolean folderMode;

	public FragmentTabAdapter(FragmentActivity activity, ViewPager pager, PageIndicator indicator) {
		this(activity.getSupportFragmentManager(), pager, indicator);
	}
	
	public FragmentTabAdapter(FragmentManager fm, ViewPager pager, PageIndicator indicator) {
		this(fm, pager, indicator, false);
	}

	public FragmentTabAdapter(FragmentManager fm, ViewPager pager, PageIndicator indicator, boolean folder) {
		super(fm);
		folderMode = folder;
		viewPager = pager;
		this.indicator = indicator;
		this.viewPager.setAdapter(this);
		this.viewPager.setOnPageChangeListener(this);
	}

	/**
	 * Every fragment is reported as unchanged, so after notifyDataSetChanged the pager keeps the
	 * fragments it already holds in their places instead of rebuilding them.
	 */
	@Override
	public int getItemPosition(Object object){
	  return POSITION_UNCHANGED;
	}
	
	@Override
	public Fragment getItem(int position) {
		return pages.get(position);
	}

	// Ids follow the page, not its position, so an adapter rebuilt on the same pager
	// (Home.setupPager) does not take up the fragments of the pages it replaces.
	@Override
	public long getItemId(int position) {
		return System.identityHashCode(pages.get(position));
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	public void addItem(PageFragment fragment) {
		pages.add(fragment);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	/**
	 * Relies on indicator being non-null once the pager can select pages.
	 */
	@Override
	public void onPageSelected(int position) {
		indicator.setCurrentItem(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	public void clearItems() {
		pages.clear();
		notifyDataSetChanged();
	}
	
	public void removeItem(int index) {
		pages.remove(index);
		notifyDataSetChanged();
	}
	
	/**
	 * Matches on each fragment's pageIndex, not its list slot, so index 2 finds the page built for
	 * index 2 even if it sits first in the list. If none matches, a new page is appended at the
	 * end with the adapter's folder mode.
	 */
	public PageFragment getOrCreateItem(int index) {
		// search for existing page fragment
		for(int i = 0; i < pages.size(); i++) {
			PageFragment frag = pages.get(i);
			if (frag.pageIndex == index) {
				if (index >= maxPosition)
					maxPosition = index;
				return frag;
			}
		}
		// create new page
		PageFragment frag = PageFragment.newInstance();
		frag.folderMode = folderMode;
		frag.pageIndex = index;
		this.addItem(frag);
		return frag;
	}

	public ArrayList<PageFragment> getItems() {
		return pages;
	}
	
}
