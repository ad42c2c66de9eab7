/*
 * Lists the user's saved items and lets them be opened or deleted. initMainViews loads every saved
 * item through BusinessUtil.getAllColllect into collectInfos, which CollectAdapter renders
 * directly by index. The title-bar right button toggles the adapter's delete mode. In that mode,
 * each row shows a delete button tagged with its position; clicking it uncollects the item,
 * removes it from the list and refreshes the view. Tapping a row opens the news, picture or video
 * detail screen according to the item's type.
 */
package com.belvenix.mobile.zsxnclient.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatActivity;
import com.belvenix.mobile.utils.AsyncImageLoader;
import com.belvenix.mobile.zsxnclient.R;
import com.belvenix.mobile.zsxnclient.model.BusinessUtil;
import com.belvenix.mobile.zsxnclient.model.CollectInfo;

import java.util.ArrayList;
import java.util.List;

public class CollectActivity extends StatActivity implements OnItemClickListener,OnClickListener
{
	private final String tag = "CollectActivity";

	public List<CollectInfo> collectInfos;
	private LayoutInflater inflater;
	public ListView listView;
	public CollectAdapter collectAdapter;
	private Button btn_back,btn_search;
	private TextView title_txt;
	private AsyncImageLoader asyImg;
	/**
	 * Holds this activity for use as the Context in the detail-screen calls.
	 */
	private CollectActivity instance;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		initMainViews();
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}

	private void initMainViews()
	{
		// This runs from onCreate before any content is set, as window features require.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_collect);
		instance=this;
		inflater = LayoutInflater.from(this);
		asyImg=new AsyncImageLoader();
		title_txt=(TextView)findViewById(R.id.title_center_txt);
		title_txt.setText(R.string.menu_collect);
		btn_back=(Button)findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(this);	
		btn_search=(Button)findViewById(R.id.btn_search);
		btn_search.setBackgroundResource(R.drawable.btn_collect_set);
		btn_search.setVisibility(View.VISIBLE);
		btn_search.setOnClickListener(this);	

		collectInfos = new ArrayList<CollectInfo>();
		// Fills the list in place. The adapter indexes this same list, so changes to it appear
		// after notifyDataSetChanged.
		BusinessUtil.getAllColllect(collectInfos);
		listView = (ListView)findViewById(R.id.listView);
		collectAdapter = new CollectAdapter();			
		listView.setAdapter(collectAdapter);
		listView.setOnScrollListener(listScrollListener);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.btn_back:
			{
				Log.v(tag, "click btn_back");
				finish();
				break;
			}
			case R.id.btn_search:
			{
				// 切换删除模式
				boolean delStatus=collectAdapter.getDelStatus();
				collectAdapter.setDelStatus(!delStatus);
				// delStatus holds the old mode: leaving normal mode shows the done icon, and
				// leaving delete mode restores the settings icon.
				if(!delStatus)
					btn_search.setBackgroundResource(R.drawable.btn_navbar_done);
				else 
					btn_search.setBackgroundResource(R.drawable.btn_collect_set);
				collectAdapter.notifyDataSetChanged();
				break;
			}
			case R.id.btn_delupload:
			{
				// The tag is the row position set in getView; the list is redrawn right after each
				// removal, so the tags are rebound.
				int index=(Integer)v.getTag();
				// The item is uncollected before it is removed, since remove shifts the later
				// indices.
				BusinessUtil.uncollectNews(collectInfos.get(index).newsid);
				collectInfos.remove(index);
				collectAdapter.notifyDataSetChanged();
				break;
			}
		}
	}
	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) 
	{
		// Item positions include header views, so subtract them to index collectInfos; the size
		// check skips rows beyond the list.
		position-=listView.getHeaderViewsCount();
		if( position < collectInfos.size()){
			CollectInfo ci = collectInfos.get(position);
			// newsid, categoryid and picnum are held as strings, and Integer.valueOf throws
			// NumberFormatException on a non-numeric value.
			int programid = Integer.valueOf(ci.newsid);
			int categoryid = Integer.valueOf(ci.categoryid);
			String categoryType = ci.categoryType;

			if(ci.type.equals("news")){
				BusinessUtil.showNewsDetail(instance, programid, categoryid);
			}
			else if(ci.type.equals("picture")){
				// A picture item opens only if it has at least one image; for example, picnum "0"
				// does nothing.
				if(Integer.valueOf(ci.picnum)>0)
					BusinessUtil.showPictureDetail(instance, programid, categoryid);
			}
			else if(ci.type.equals("video")){
				// A video opens the player only when picnum is 0. Videos with images are drawn in
				// the gallery style by getView and do nothing when tapped.
				if(Integer.valueOf(ci.picnum)==0)
					BusinessUtil.showVideoDetail(instance, programid, categoryid, categoryType);
			}
		}
		
	}
	
	private OnScrollListener listScrollListener = new OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		}

	};

	
	/**
	 * Renders collectInfos. bDel is the delete-mode flag toggled by the title-bar button.
	 */
	private final class CollectAdapter extends BaseAdapter
	{
		boolean bDel=false;
		public void setDelStatus(boolean status){
			bDel=status;
		}
		public boolean getDelStatus(){
			return bDel;
		}
		@Override
		public int getCount() 
		{
			return collectInfos.size();
		}

		@Override
		public Object getItem(int position) 
		{
			return position;
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			CollectHolder holder=null;
			CollectInfo ci = collectInfos.get(position);
			// Reuses the holder stored in a recycled view's tag, so findViewById runs only when a
			// row is first inflated.
			if(convertView == null)
			{
				holder = new CollectHolder();
				convertView = inflater.inflate(R.layout.listitem_collect, null);
				holder.rlnews=(RelativeLayout)convertView.findViewById(R.id.rlnews);
				holder.title = (TextView)convertView.findViewById(R.id.tv_title);
				holder.publishtime = (TextView)convertView.findViewById(R.id.tv_publishtime);
				holder.thumb = (ImageView)convertView.findViewById(R.id.iv_thumb);
				holder.dv=(ImageView)convertView.findViewById(R.id.iv_dv);
				holder.play=(Button)convertView.findViewById(R.id.btn_play);
				
				holder.rlpic=(RelativeLayout)convertView.findViewById(R.id.rlpic);
				holder.titlepic = (TextView)convertView.findViewById(R.id.tv_titlepic);
				holder.picnum = (TextView)convertView.findViewById(R.id.tv_picnum);		
				holder.preview1 = (ImageView)convertView.findViewById(R.id.iv_preview1);
				holder.deleteButton=(Button)convertView.findViewById(R.id.btn_delupload);
				
				convertView.setTag(holder);
			}
			else
			{
				holder = (CollectHolder)convertView.getTag();
			}


			// 图集样式：非新闻且非无图视频
			if(!ci.type.equals("news") &&!(ci.type.equals("video") && Integer.valueOf(ci.picnum)==0))
			{
				// For example, type "picture" or a video with picnum "5" takes this branch, while
				// a video with picnum "0" or any news item uses the news layout.
				holder.rlnews.setVisibility(View.GONE);
				holder.rlpic.setVisibility(View.VISIBLE);
				holder.titlepic.setText(ci.title);
				holder.picnum.setText(ci.picnum+"张");
				holder.preview1.setVisibility(View.INVISIBLE);
				String imageurl=ci.thumburl;
				holder.preview1.setVisibility(View.VISIBLE);
				// The loading image stays until the loader delivers; a null or empty URL keeps it.
				holder.preview1.setImageResource(R.drawable.loading_thumb);
				if( imageurl != null && !"".equals(imageurl)){
					asyImg.LoadImage(imageurl, holder.preview1);
				}
			}
			else
			{			
				holder.rlpic.setVisibility(View.GONE);
				holder.rlnews.setVisibility(View.VISIBLE);
				holder.title.setText(ci.title);
				holder.publishtime.setText(ci.publishtime);

				String imageurl=ci.thumburl;
				// The placeholder first, so a recycled view does not show the previous row's image.
				holder.thumb.setImageResource(R.drawable.default_thumb);
				if( imageurl != null && !"".equals(imageurl))
				{
					asyImg.LoadImage(imageurl, holder.thumb);
				}
				// Both branches set play and dv visibility, because the view may be recycled from
				// a different row type.
				if("video".equals(ci.type))
				{
					holder.play.setVisibility(View.VISIBLE);
					holder.dv.setVisibility(View.VISIBLE);
				}
				else
				{
					holder.play.setVisibility(View.GONE);
					holder.dv.setVisibility(View.GONE);
					holder.thumb.setClickable(false);
				}
				
			}
			// The tag is refreshed on each bind, so a recycled row's button reports its current
			// position.
			if(bDel)
			{
				holder.deleteButton.setTag(position);
				holder.deleteButton.setVisibility(View.VISIBLE);
				holder.deleteButton.setOnClickListener(CollectActivity.this);
			}
			else
			{
				holder.deleteButton.setVisibility(View.GONE);
			}
			return convertView;
		}

		/**
		 * Holds a row's views for both layouts; one layout is hidden for each item.
		 */
		class CollectHolder
		{
			RelativeLayout rlnews;
			RelativeLayout rlpic;
			TextView title;
			TextView publishtime;
			TextView picnum;
			TextView titlepic;
			ImageView thumb;
			ImageView preview1;
			ImageView dv;
			Button play;
			Button deleteButton;
		}
	}
}
