/*
 * Builds the content view for an AlertDialog in code: a 300dp-wide centered panel holding a title,
 * a message and a row or column of buttons. The buttons come from a text spec given to setButtons,
 * and each button's view id is its index in that spec. A click forwards that index, this view and
 * the AlertDialog given to the constructor to the registered listener. The constructor builds the
 * title and message views, so setTitle, setMessage and setButtons may be called any time after it.
 */
package com.belvenix.mobile.zsxnclient.common;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvenix.mobile.utils.MyUtils;
import com.belvenix.mobile.zsxnclient.R;

import java.util.ArrayList;

public class MyAlertDialog extends LinearLayout implements View.OnClickListener
{
	public interface OnMyAlertDialogButtonClickedListener
	{
		/**
		 * 按钮被点击
		 * dialog: 对话框
		 * buttonId: 按钮id，对应setButtons传入的按钮顺序位置（从0开始）
		 */
		public void onMyAlertDialogButtonClicked(View myAlertDialog,AlertDialog dialog, int buttonId);
	}
	
	private Context mContext = null;
    private TextView mTitleTextView = null;
    private TextView mMessageTextView = null;
    
    private LinearLayout contentView = null;
    
    /**
     * One parsed button; its type comes from the spec suffix and picks the background and text
     * color.
     */
    private class ButtonInfo
    {
    	String title = "";
    	int type = 0;	//0:灰色，1：红色，2：黑色
    };
    
    private ArrayList<ButtonInfo> mButtonList = new ArrayList<ButtonInfo>();
    
    private OnMyAlertDialogButtonClickedListener mOnButtonClickedListener = null;
    
    /**
     * Neither shown nor dismissed here; it is only handed back to the listener on each click.
     */
    private AlertDialog mAlertDialog = null;
    
	public MyAlertDialog(Context context,AlertDialog dlg)
	{
		super(context);
		mContext = context;
		mAlertDialog = dlg;
		setOrientation(LinearLayout.VERTICAL);
		buildUI();
	}
	
    public void setOnButtonClickedListener(OnMyAlertDialogButtonClickedListener listener)
    {
    	mOnButtonClickedListener = listener;
    }
    
    public void setTitle(String title)
    {
    	this.mTitleTextView.setText(title);
    }
    
    public void setMessage(String message)
    {
    	this.mMessageTextView.setText(message);
    }
    
    /**
     * 按钮以逗号分隔，每项格式为 title[_red|_black]
     * 当按钮个数<=3时，按钮横向排列
     * 当按钮个数>3时，按钮纵向排列
     * @param buttonSpec 按钮描述
     */
    public void setButtons(String buttonSpec)
    {
    	mButtonList.clear();
    	// A negative limit keeps empty items, so "OK," gives two buttons, the second with an empty
    	// title.
    	String[] items = buttonSpec.split(",",-1);
    	for(int i=0;i<items.length;i++)
    	{
    		// Only the first two parts count, so "Save_as_red" gives title "Save" with suffix "as"
    		// and a gray button; titles cannot contain an underscore.
    		String[] parts = items[i].split("_",-1);
    		if(parts.length > 0)
    		{
    			ButtonInfo bi = new ButtonInfo();
    			bi.title = parts[0];
    			bi.type = 0;
    			if(parts.length>1)
    			{
    				// Exact, case-sensitive match: "Red" or an unknown suffix leaves the gray
    				// style.
    				if(parts[1].compareTo("red") == 0)
    				{
    					bi.type = 1;
    				}
    				else if(parts[1].compareTo("black") == 0)
    				{
    					bi.type = 2;
    				}
    				else
    					bi.type = 0;
    			}
    			mButtonList.add(bi);
    		}
    	}
    	
    	LinearLayout ll = new LinearLayout(mContext);
    	boolean bVertical = false;
    	// E.g. four buttons stack vertically, while three or fewer share one row.
    	if(mButtonList.size() > 3)
    		bVertical = true;
    	if(bVertical)
    		ll.setOrientation(LinearLayout.VERTICAL);
    	else
    		ll.setOrientation(LinearLayout.HORIZONTAL);
    	int btn_height = MyUtils.dip2px(mContext, 46);
    	int fontsize = 18;
    	for(int i=0;i<mButtonList.size();i++)
    	{
    		ButtonInfo bi = mButtonList.get(i);
    		int resid = R.drawable.button_gray_selector;
    		if(bi.type == 1)
    			resid = R.drawable.button_red_selector;
    		else if(bi.type == 2)
    			resid = R.drawable.button_black_selector;
    		
    		Button btn = new Button(mContext);
    		// The id is the button's index, which onClick passes to the listener as buttonId.
    		btn.setId(i);
    		btn.setBackgroundResource(resid);
    		// Gray buttons get black text; red and black ones get white text.
    		if(bi.type == 0)
    			btn.setTextColor(0xFF000000);
    		else
    			btn.setTextColor(0xFFFFFFFF);
    		btn.setTextSize(fontsize);
    		btn.setText(bi.title);
    		btn.setOnClickListener(this);
    		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
    				LinearLayout.LayoutParams.FILL_PARENT, 
    				btn_height);
    		if(bVertical)
    		{
    			int top_margin = MyUtils.dip2px(mContext, 5);
    			int bottom_margin = MyUtils.dip2px(mContext, 5);
    			// In a column the last button gets 10dp above and 20dp below instead of 5dp each.
    			if(i == mButtonList.size()-1)
    			{
    				top_margin = MyUtils.dip2px(mContext, 10);
    				bottom_margin = MyUtils.dip2px(mContext, 20);
    			}
    			llp.setMargins(MyUtils.dip2px(mContext, 10), top_margin, MyUtils.dip2px(mContext, 10), bottom_margin);
        		ll.addView(btn,llp);
    		}
    		else
    		{
    			// Equal weights split the row evenly, e.g. three buttons each take a third, less
    			// their 5dp side margins.
    			llp.weight = 1;
    			llp.leftMargin=MyUtils.dip2px(mContext, 5);
    			llp.rightMargin=MyUtils.dip2px(mContext, 5);
        		ll.addView(btn,llp);
    		}
    	}
    	
    	LinearLayout.LayoutParams llp_1 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, btn_height);
    	llp_1.setMargins(MyUtils.dip2px(mContext, 10), MyUtils.dip2px(mContext, 5), MyUtils.dip2px(mContext, 10), MyUtils.dip2px(mContext, 10));
    	// The buttons are placed after the title and message inside the panel.
    	contentView.addView(ll, llp_1);
    }
    
    @Override
	public void onClick(View v) 
	{
    	int id = v.getId();
    	// Without a listener a click does nothing; the dialog is never dismissed from here.
    	if(this.mOnButtonClickedListener != null)
    	{
    		this.mOnButtonClickedListener.onMyAlertDialogButtonClicked(this, mAlertDialog, id);
    	}
	}

	private void buildUI()
    {
    	//内容部分
    	contentView = new LinearLayout(mContext);
    	contentView.setOrientation(LinearLayout.VERTICAL);
    	contentView.setBackgroundResource(R.drawable.alert_bg);
    	
    	int title_height = MyUtils.dip2px(mContext, 40);
    	//标题
    	this.mTitleTextView = new TextView(mContext);
    	// Default title, replaced by setTitle.
    	this.mTitleTextView.setText("提示");
    	this.mTitleTextView.setTextSize(21);
    	this.mTitleTextView.setTextColor(0xffffffff);
    	this.mTitleTextView.setGravity(Gravity.CENTER);
    	LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
    			LinearLayout.LayoutParams.FILL_PARENT, 
    			title_height);
    	llp.setMargins(MyUtils.dip2px(mContext, 10),
    			MyUtils.dip2px(mContext, 2), 
    			MyUtils.dip2px(mContext, 10) ,
    			MyUtils.dip2px(mContext, 2));
    	contentView.addView(this.mTitleTextView, llp);
    	
    	//消息
    	mMessageTextView = new TextView(mContext);
    	mMessageTextView.setText("");
    	mMessageTextView.setTextSize(18);
    	mMessageTextView.setTextColor(0xffffffff);
    	mMessageTextView.setGravity(Gravity.CENTER);
    	LinearLayout.LayoutParams llp_1 = new LinearLayout.LayoutParams(
    			LinearLayout.LayoutParams.FILL_PARENT, 
    			LinearLayout.LayoutParams.WRAP_CONTENT);
    	llp_1.setMargins(MyUtils.dip2px(mContext, 10),
    			MyUtils.dip2px(mContext, 20), 
    			MyUtils.dip2px(mContext, 10) ,
    			MyUtils.dip2px(mContext, 20));
    	contentView.addView(mMessageTextView, llp_1);
    	
    	
    	// The panel is fixed at 300dp wide and centered within this layout.
    	LinearLayout.LayoutParams llp_content = new LinearLayout.LayoutParams(
    			MyUtils.dip2px(mContext, 300), 
    			LinearLayout.LayoutParams.WRAP_CONTENT
    			);
    	llp_content.gravity = Gravity.CENTER;
    	addView(contentView, llp_content);
    }
}
