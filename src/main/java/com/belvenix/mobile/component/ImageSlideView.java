/*
 * Shows a list of SlideImageItem pages in a horizontally swiped pager, each page an image with a
 * one-line title laid over its bottom edge. setImageList installs a fresh SlideAdapter that builds
 * each page on demand from the items list. The page-change listener and the initial check(0) keep
 * an optional RadioGroup pointing at the current page. The adapter reports a tap on a page to the
 * listener with that page's index.
 */
package com.belvenix.mobile.component;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.belvenix.mobile.utils.AsyncImageLoader;

/**
 * 幻灯片：横向翻页的图片，每张下方显示标题。翻到第 i 张时选中 RadioGroup 中 id 为 i 的按钮，
 * 点击一张时把它的序号报给 OnItemClickListener。
 */
public class ImageSlideView extends ViewPager {

	public static class SlideImageItem {
		public int resId;		//本地图片，0 表示用 imageUrl
		public String imageUrl;
		public String title;
		public int itemId;
	}

	public interface OnItemClickListener {
		void onItemClick(ImageSlideView view, int itemIndex);
	}

	/**
	 * One loader per slide view, used only for items whose resId is 0; its cache lives as long as
	 * this view.
	 */
	private final AsyncImageLoader imageLoader = new AsyncImageLoader();
	private List<SlideImageItem> items = new ArrayList<SlideImageItem>();
	private OnItemClickListener listener;
	private RadioGroup radioGroup;

	public ImageSlideView(Context context) {
		this(context, null);
	}

	public ImageSlideView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Radio button ids must equal page indexes (0, 1, 2, …), since the page position is passed
		// straight to check().
		setOnPageChangeListener(new SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				if (radioGroup != null)
					radioGroup.check(position);
			}
		});
	}

	public void setOnItemClickListener(OnItemClickListener l) {
		listener = l;
	}

	public void setRadioGroup(RadioGroup group) {
		radioGroup = group;
	}

	/**
	 * A new adapter is made on every call, so the pager rebuilds all pages; a RadioGroup must be
	 * set before this call to get its first button checked.
	 */
	public void setImageList(List<SlideImageItem> list) {
		items = list;
		setAdapter(new SlideAdapter());
		if (radioGroup != null)
			radioGroup.check(0);
	}

	private class SlideAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			// Items is read live, so changing the list in place without calling setImageList again
			// leaves the pager unaware of the change.
			return items.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			SlideImageItem item = items.get(position);
			Context ctx = getContext();
			FrameLayout page = new FrameLayout(ctx);
			ImageView image = new ImageView(ctx);
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			if (item.resId != 0)
				image.setImageResource(item.resId);
			else
				imageLoader.LoadImage(item.imageUrl, image);
			page.addView(image, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			TextView title = new TextView(ctx);
			title.setText(item.title);
			title.setTextColor(Color.WHITE);
			title.setBackgroundColor(0x99000000);
			title.setSingleLine(true);
			// Five density-independent pixels turned into pixels, e.g. density 2.0 gives 10 px on
			// each side.
			int pad = (int) (5 * getResources().getDisplayMetrics().density);
			title.setPadding(pad, pad, pad, pad);
			page.addView(title, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
			page.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Position is the final parameter captured at build time, so each page reports
					// its own index.
					if (listener != null)
						listener.onItemClick(ImageSlideView.this, position);
				}
			});
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
