/*
 * Shows the comment list for one program and lets a logged-in user post a new comment. Each
 * LoadCommentDetail task fetches one page in the background and parses it into its own list. On
 * the UI thread it then replaces or extends commentInfos, which CommentAdapter renders. nextPage
 * is the shared paging state: empty means the next load builds the first-page URL from the intent
 * ids, otherwise it holds the URL the last parse returned. The scroll listener starts another load
 * when the list rests at its last row and no load is running. A successful CommentTask resets
 * nextPage to empty and reloads from the first page.
 */
package com.belvenix.mobile.zsxnclient.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatActivity;
import com.belvenix.mobile.utils.CommonUtil;
import com.belvenix.mobile.utils.StringUtil;
import com.belvenix.mobile.zsxnclient.R;
import com.belvenix.mobile.zsxnclient.model.BusinessUtil;
import com.belvenix.mobile.zsxnclient.model.CommentInfo;
import com.belvenix.mobile.zsxnclient.model.WAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CommentActivity extends StatActivity implements OnClickListener {

    private Button btn_back,btn_comment;
    private TextView title_txt;
    private RelativeLayout rl_titlebar;
    private EditText edt_comment;
    /**
     * Trimmed input captured in onClick just before CommentTask starts; the task's background step
     * sends this value.
     */
    private String commentString;
    private LayoutInflater inflater;
    /**
     * Set to this in initMainViews and used as the toast context.
     */
    private CommentActivity instance;
    private Toast toast;
    private String tag="CommentActivity";
    public ListView listView;
    private CommentAdapter commentAdapter;
    /**
     * Backing list for CommentAdapter; only LoadCommentDetail.onPostExecute clears or appends to
     * it, on the UI thread.
     */
    private List<CommentInfo> commentInfos;
    /**
     * Starts empty so the first load fetches page one; null or empty afterwards stops the scroll
     * listener from requesting more.
     */
    private String nextPage="";
    /**
     * Guards against starting a second page load while one is running; it is set in execute(), on
     * the UI thread, and cleared in onPostExecute.
     */
    private boolean isLoading=false;//标记是否正在加载
    /**
     * Footer row shown while a page is loading; removed after each load and re-added by the scroll
     * listener.
     */
    private View loadingView;
    /**
     * Request code passed to startActivityForResult when opening the login screen.
     */
    private static final int LOGIN = 7;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, which Android requires for window features.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_comment);
        // Views, adapter and list must exist before the load below, since its onPostExecute
        // touches all three.
        initMainViews();
        // Keeps the keyboard hidden on entry and resizes the window when it opens so the input box
        // stays visible.
        getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
						| WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // nextPage is still empty here, so this fetches the first page.
        new LoadCommentDetail().execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 初始化界面
     */
    private void initMainViews() {
        instance=this;
        inflater=LayoutInflater.from(this);
        
        rl_titlebar = (RelativeLayout) findViewById(R.id.title);
        rl_titlebar.setBackgroundColor(Color.parseColor("#F5F5F5"));
        title_txt = (TextView) findViewById(R.id.title_center_txt2);
        title_txt.setVisibility(View.VISIBLE);
        title_txt.setTextColor(Color.BLACK);
        title_txt.setText(R.string.menu_comment);
        btn_back = (Button) findViewById(R.id.btn_back);
        btn_back.setBackgroundResource(R.drawable.btn_back1);
        btn_back.setVisibility(View.VISIBLE);
        btn_back.setOnClickListener(this);
        btn_comment = (Button) findViewById(R.id.btn_comment);
        btn_comment.setOnClickListener(this);
        edt_comment=(EditText)findViewById(R.id.edt_comment);
        
        listView=(ListView)findViewById(R.id.listView);
        loadingView = inflater.inflate(R.layout.message_foot_more, null);//本地添加的,在加载后移除
        
        commentInfos=new ArrayList<CommentInfo>();
        commentAdapter=new CommentAdapter();
        
        // The footer is added before setAdapter, which older ListView versions require.
        listView.addFooterView(loadingView);
        listView.setAdapter(commentAdapter);
        listView.setOnScrollListener(listScrollListener);
    }

    //滚到了listView的低端
	private OnScrollListener listScrollListener = new OnScrollListener() {

		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// 当不滚动时
			if (view.getLastVisiblePosition() == (view.getCount() - 1)
					&& scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
				if (nextPage != null && !"".equals(nextPage)) {
					// The toast appears on every idle stop at the bottom, even if a load is
					// already running.
					showToast(R.string.msg_loading);

					Log.v(tag, "nextpageaaa:" + nextPage);
					if (!isLoading) {
						// The previous load's onPostExecute removed the footer, so it is re-added
						// only when absent.
						if(listView.getFooterViewsCount()==0){
							listView.addFooterView(loadingView);//显示加载中...
						}
						new LoadCommentDetail().execute();
					}
				}
			}
		}

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}

	};
    
	
	/**
	 * 判断是否已登录
	 */
	private boolean checkLogin(){
		// Logged in means BusinessUtil reports a non-empty username.
		return !"".equals(BusinessUtil.getUsername());
	}
	
	private void showLoginDialog_finish() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage("您还没有登录，现在登录？");
		builder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent login = new Intent(CommentActivity.this,
								LoginActivity.class);
						startActivityForResult(login, LOGIN);

					}
				});
		// A null listener makes the cancel button just close the dialog.
		builder.setNegativeButton("取消", null);
		builder.create().show();
	}
	
    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.btn_comment:
            	commentString=StringUtil.StrTrim(edt_comment.getText().toString());
            	// Login is checked first, so a logged-out user gets the login dialog even with an
            	// empty box.
            	if(!checkLogin()){
            		showLoginDialog_finish();
            	}else if("".equals(commentString)){
            		showToast(R.string.notnull_comment);
            	}else{
            		//发表评论
            		new CommentTask().execute();
            		
            	}
                break;
            case R.id.btn_back:
                finish();
                break;
        }
    }
    
    /**
     * 从intent中获取programId
     */
    private String getProgramId(){
    	String result=getIntent().getStringExtra("programId");
        // A missing extra becomes an empty string, which then goes into the request URL and the
        // post parameters.
        if(result==null){
        	result="";
        }
        return result;
    }
    
    private String getCategoryId(){
        // Same empty-string default as getProgramId; the extra key here is all lower case.
        String result=getIntent().getStringExtra("categoryid");
        if(result==null){
        	result="";
        }
        return result;
    }
    
    /**
     * 提示信息
     * @param strId
     */
    private void showToast(int strId){
		toast=CommonUtil.getToastInstance(instance, getString(strId), -1);
		toast.show();
    }
    
    private void showToast(String msg){
		toast=CommonUtil.getToastInstance(this, msg, -1);
		toast.show();
    }
    
    private final class CommentAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// Counts only comments; ListView adds the footer row on top of this count.
			return commentInfos.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the CommentInfo at that position.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CommentHolder holder;

			// A recycled row reuses the holder stored in its tag, so findViewById runs only for
			// newly inflated rows.
			if (convertView == null) {
				holder = new CommentHolder();
				convertView = inflater.inflate(R.layout.listitem_comment, null);
				holder.name = (TextView) convertView
						.findViewById(R.id.tv_username);
				holder.time = (TextView) convertView.findViewById(R.id.tv_time);
				holder.content = (TextView) convertView
						.findViewById(R.id.tv_content);
				convertView.setTag(holder);
			} else {
				holder = (CommentHolder) convertView.getTag();
			}

			// Rows read commentInfos directly, which the loader changes only in onPostExecute.
			holder.name.setText(commentInfos.get(position).username);
			holder.time.setText(commentInfos.get(position).publishtime);
			holder.content.setText(commentInfos.get(position).content);
			
			return convertView;
		}
    	
		class CommentHolder{
			TextView name,time,content;
		}
    }
	
	/**
	 * 发表评论
	 */
	private class CommentTask extends AsyncTask<Object, Void, Void> {

		/**
		 * Filled in doInBackground and read in onPostExecute, which AsyncTask runs after
		 * doInBackground returns.
		 */
		private HashMap<String, String> map;

		@Override
		protected Void doInBackground(Object... params) {
			map = new HashMap<String, String>();
			// The numeric user id is turned into a string by concatenating it with an empty
			// string.
			String result = WAPI.getCommentComitResult(getProgramId(),getCategoryId(),
					BusinessUtil.getUsername(),
					BusinessUtil.getUserID()+"", commentString);

			WAPI.parse_comment_comit_result(result, map);
			return null;
		}
    
		@Override
		protected void onPostExecute(Void result) {
			String code = StringUtil.StrTrim(map.get("code"));
			String msg = StringUtil.StrTrim(map.get("message"));
			if("".equals(msg)){
				msg="添加评论失败！";
			}
			// A code of "0" counts as success; any other code shows the server message, or the
			// fallback text if the message was empty.
			if ("0".equals(code)) {
				showToast(R.string.msg_comit);
				edt_comment.setText("");
				// Emptying nextPage makes the new load set first and fetch page one, so the list
				// is replaced rather than extended.
				nextPage="";
				new LoadCommentDetail().execute();
			} else {
				showToast(msg);
			}
		}
	}

	private class LoadCommentDetail extends AsyncTask<Object,Void,Void>{
		/**
		 * Stays false unless doInBackground finds nextPage empty.
		 */
		private boolean first;	//第一页，载入后替换列表
		/**
		 * Each task parses into its own list, so commentInfos is changed only on the UI thread.
		 */
		private List<CommentInfo> page = new ArrayList<CommentInfo>();

        @Override
        protected void onPreExecute() {
        	isLoading=true;
        }

        @Override
        protected Void doInBackground(Object... params) {
        	String detailContent;
            // The first page replaces the list and builds its URL from the intent ids; later pages
            // use the URL the previous response returned, and their comments are appended.
            if(nextPage.equals("")){
            	first = true;
            	
            	detailContent = WAPI
    					.get_content_from_remote_url("http://www.tvstation.example/mc/commentlist.php?newsid="
    							+ getProgramId()+"&categoryid="+getCategoryId());
            }else{
                detailContent = WAPI.get_content_from_remote_url(nextPage);
            }
            Log.v(tag, "返回评论内容成功！"+detailContent);
            // The parser fills this page's list and returns the next page URL, which becomes the
            // paging state for the scroll listener.
            nextPage=WAPI.parse_comment_detail_content(detailContent,page);//记住下一页地址
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.v(tag,"评论载入成功！");
            listView.removeFooterView(loadingView);//移除正在加载
            // With 20 comments shown and a later page of 10, the list grows to 30; a first-page
            // load clears it before adding.
            if(first){
            	commentInfos.clear();//清空
            }
            commentInfos.addAll(page);
            commentAdapter.notifyDataSetChanged();
            
            // Cleared last, after the adapter is notified, so the scroll listener can start the
            // next page.
            isLoading=false;
        }
    }
}
