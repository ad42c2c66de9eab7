/*
 * Builds a two-tab download manager screen, with tasks that are downloading or stopped on the
 * first tab and finished downloads on the second. It counts DownloadUtil.downloadList entries by
 * status and puts the totals in the tab labels. Each tab holds a list fragment inside a ViewPager,
 * managed through the TabsAdapter and tab fields inherited from BaseFragmentActivity. The
 * title-bar button toggles delete mode on the shared adapters that DownloadUtil holds, and
 * setTabTitle1/setTabTitle2 let other code refresh the counts.
 */
package com.belvenix.mobile.zsxnclient.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import com.belvenix.mobile.zsxnclient.R;
import com.belvenix.mobile.zsxnclient.model.DownloadInfo;
import com.belvenix.mobile.zsxnclient.model.DownloadUtil;

public class DownloadActivity extends BaseFragmentActivity implements OnClickListener{

	
	/**
	 * Label counts; public so they can be read and are set through setTabTitle1/setTabTitle2.
	 */
	public int tabCount1=0;
	public int tabCount2=0;
	private Button btn_back, btn_search;
	private TextView title_txt;
	/**
	 * The intent's "index" extra selects one of these tags as the opening tab.
	 */
	String[] tabTags = { "tab1", "tab2" };
	/**
	 * Flipped by the title-bar button and pushed to both list adapters.
	 */
	boolean bDel=false;//当前是否为可删除状态
	
	
    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_download);
        
        btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(this);
		title_txt = (TextView) findViewById(R.id.title_center_txt);
		title_txt.setText(R.string.menu_download);
		
		btn_search = (Button) findViewById(R.id.btn_search);
		btn_search.setBackgroundResource(R.drawable.btn_collect_set);
		btn_search.setVisibility(View.VISIBLE);
		btn_search.setOnClickListener(this);
       
        // 状态1、2计入下载任务，状态3计入已下载
        for(DownloadInfo download : DownloadUtil.downloadList.values()){
        	switch (download.status) {
				case DownloadInfo.STATUS_DOWNNING:
				case DownloadInfo.STATUS_STOP:
					tabCount1++;
					break;
				case DownloadInfo.STATUS_DOWNED:
					tabCount2++;
					break;
				}
        }
        
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		// setup() must run before tabs are added when the TabHost is found by id.
		mTabHost.setup();

		mViewPager = (ViewPager) findViewById(R.id.pager);

		mTabsAdapter = new TabsAdapter(this, mTabHost, mViewPager);
		tabIndicators = new View[2];

		tabIndicators[0] = createTabView("下载任务(" + tabCount1 + ")");
		mTabsAdapter.addTab(mTabHost.newTabSpec(tabTags[0]).setIndicator(tabIndicators[0]), AdminDownningListFragment.class, null);
		tabIndicators[1] = createTabView("已下载(" + tabCount2 + ")");
		mTabsAdapter.addTab(mTabHost.newTabSpec(tabTags[1]).setIndicator(tabIndicators[1]), AdminDownedListFragment.class, null);

		// Defaults to the first tab; an index of 1 opens the downloaded tab.
		int index = getIntent().getIntExtra("index", 0);
		String currentTab = tabTags[index];
		mTabHost.setCurrentTabByTag(currentTab);
		mTabsAdapter.switchTabBackground(mTabHost);
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_search:
			bDel=!bDel;
			//更新按钮状态
			if(bDel){
				btn_search.setBackgroundResource(R.drawable.btn_navbar_done);
			}else{
				btn_search.setBackgroundResource(R.drawable.btn_collect_set);
			}
			//更新列表状态
			if(DownloadUtil.downningAdapter!=null){
				DownloadUtil.downningAdapter.setDelStatus(bDel);
				DownloadUtil.downningAdapter.notifyDataSetChanged();
			}
			if(DownloadUtil.downedAdapter!=null){
				DownloadUtil.downedAdapter.setDelStatus(bDel);
				DownloadUtil.downedAdapter.notifyDataSetChanged();
			}
			break;
		}
	}
	
	/**
	 * Replaces the count rather than adding to it, then rewrites the label.
	 */
	public void setTabTitle1(int count) {
		tabCount1 = count;
		setTabView(tabIndicators[0], "下载任务(" + tabCount1 + ")");
	}

	public void setTabTitle2(int count){
		tabCount2 = count;
		setTabView(tabIndicators[1], "已下载(" + tabCount2 + ")");
	}
	
	
}
