/*
 * Pairs a TabHost with a ViewPager so each tab shows a Fragment page. A subclass creates a
 * TabsAdapter with both widgets and calls addTab for each tab. The adapter then acts as the
 * pager's adapter and as the listener of both widgets: a tab choice moves the pager and repaints
 * tab backgrounds, and a swipe selects the matching tab.
 */
package com.belvenix.mobile.zsxnclient.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.belvenix.mobile.zsxnclient.R;

import java.util.ArrayList;

/**
 * Base for screens with tabs over a ViewPager: each tab is a Fragment page, and choosing a tab
 * or swiping a page keeps the two in step.
 */
public class BaseFragmentActivity extends FragmentActivity {
	protected TabHost mTabHost;
	protected ViewPager mViewPager;
	protected TabsAdapter mTabsAdapter;
	protected View[] tabIndicators;

	/** 生成标签视图 */
	protected View createTabView(String text) {
		View view = LayoutInflater.from(this).inflate(R.layout.tab_item, null);
		setTabView(view, text);
		return view;
	}

	/** 修改标签文字 */
	protected void setTabView(View view, String text) {
		((TextView) view.findViewById(R.id.tv_tab)).setText(text);
	}

	public static class TabsAdapter extends FragmentPagerAdapter implements
			TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
		private final Context mContext;
		private final TabHost mTabHost;
		private final ViewPager mViewPager;
		private final ArrayList<String> mClassNames = new ArrayList<String>();
		private final ArrayList<Bundle> mArgs = new ArrayList<Bundle>();

		/**
		 * Registers itself as adapter and as the listener of both widgets, replacing any listeners
		 * already set on them.
		 */
		public TabsAdapter(FragmentActivity activity, TabHost tabHost, ViewPager pager) {
			super(activity.getSupportFragmentManager());
			mContext = activity;
			mTabHost = tabHost;
			mViewPager = pager;
			mTabHost.setOnTabChangedListener(this);
			mViewPager.setAdapter(this);
			mViewPager.setOnPageChangeListener(this);
		}

		/**
		 * The class name and args are stored at the same index as the tab, so tab i always maps to
		 * page i.
		 */
		public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
			// 页面内容在ViewPager中，标签本身只需一个空视图
			tabSpec.setContent(new TabHost.TabContentFactory() {
				@Override
				public View createTabContent(String tag) {
					View v = new View(mContext);
					v.setMinimumWidth(0);
					v.setMinimumHeight(0);
					return v;
				}
			});
			mClassNames.add(clss.getName());
			mArgs.add(args);
			mTabHost.addTab(tabSpec);
			// Tells the pager its page count grew; without this the new page would not appear.
			notifyDataSetChanged();
		}

		/** 当前标签用按下的背景，其余用普通背景 */
		public void switchTabBackground(TabHost tabHost) {
			TabWidget tw = tabHost.getTabWidget();
			for (int i = 0; i < tw.getChildCount(); i++) {
				tw.getChildAt(i).setBackgroundResource(i == tabHost.getCurrentTab()
						? R.drawable.tabbg_pressed : R.drawable.tabbg_normal);
			}
		}

		@Override
		public int getCount() {
			return mClassNames.size();
		}

		@Override
		public Fragment getItem(int position) {
			// Creates a fresh Fragment from the stored class name and args; FragmentPagerAdapter
			// calls this only when no fragment for that position exists yet.
			return Fragment.instantiate(mContext, mClassNames.get(position), mArgs.get(position));
		}

		@Override
		public void onTabChanged(String tabId) {
			// The pager ignores a request for the page it already shows, so this and
			// onPageSelected do not call each other endlessly.
			mViewPager.setCurrentItem(mTabHost.getCurrentTab());
			switchTabBackground(mTabHost);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// TabHost ignores a request for the tab that is already current, which ends the loop
			// started in onTabChanged.
			mTabHost.setCurrentTab(position);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}
}
