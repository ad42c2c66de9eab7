/*
 * Lists locally stored upload records and lets the user add, open or delete them. Each row shows a
 * title, time, upload state and a thumbnail taken from the record's first file. uploadList is
 * loaded through BusinessUtil.loadUploadInfos in onCreate and again whenever AddFileActivity
 * returns with request code UPLOADRESULT, so changes made there appear on return. Records can be
 * deleted from a long-press context menu or from per-row delete buttons shown only in edit mode;
 * both paths remove the record through BusinessUtil, drop it from uploadList and redraw. The edit
 * and done buttons swap visibility and set the adapter's bDel flag, which getView reads for every
 * row.
 */
package com.belvenix.mobile.zsxnclient.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatActivity;
import com.belvenix.mobile.utils.CommonUtil;
import com.belvenix.mobile.utils.MyUtils;
import com.belvenix.mobile.zsxnclient.R;
import com.belvenix.mobile.zsxnclient.model.BusinessUtil;
import com.belvenix.mobile.zsxnclient.model.FileItem;
import com.belvenix.mobile.zsxnclient.model.UploadInfo;

import java.util.ArrayList;

public class UploadActivity extends StatActivity implements AdapterView.OnItemClickListener,
		View.OnClickListener {

	/**
	 * Request code used for both adding and opening a record; onActivityResult reloads only for
	 * this code and ignores resultCode, so returning without saving still reloads.
	 */
	private final static int UPLOADRESULT = 0;
	private String tag = "UploadActivity";
	private ListView listView;
	private Button btn_back;
	private Button btn_add;
	private Button btn_search;
	private Button btn_edit;
	private Button btn_editdone;
	private TextView title_txt;
	private ListAdapter listAdapter;
	private LayoutInflater inflater;
	/**
	 * Null means no records: initMainViews shows the empty message instead of the list, and the
	 * adapter reports zero rows.
	 */
	private ArrayList<UploadInfo> uploadList;
	private TextView tv_msg_upload;
	private Toast toast;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.uploadactivity);

		inflater = LayoutInflater.from(this);
		// Loaded before initMainViews, because that method chooses between the list and the empty
		// message based on whether uploadList is null.
		uploadList = BusinessUtil.loadUploadInfos();
		initMainViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MyUtils.showLog("onDestroy");
	}

	private void initMainViews() {
		// 主界面中心标题
		title_txt = (TextView) this.findViewById(R.id.title_center_txt);
		title_txt.setText(R.string.menu_upload);

		// 返回按钮
		btn_back = (Button) this.findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(this);

		// 添加按钮
		btn_add = (Button) this.findViewById(R.id.btn_addlright);
		btn_add.setVisibility(View.VISIBLE);
		btn_add.setOnClickListener(this);

		// 编辑按钮
		btn_edit = (Button) this.findViewById(R.id.btn_editleft);
		btn_edit.setVisibility(View.VISIBLE);
		btn_edit.setOnClickListener(this);

		// 编辑完成按钮
		btn_editdone = (Button) this.findViewById(R.id.btn_editdoneleft);
		// No visibility is set here, so the done button keeps whatever state the layout gives it
		// until edit mode is entered.
		btn_editdone.setOnClickListener(this);

		// 搜索按钮
		btn_search = (Button) this.findViewById(R.id.btn_search);
		btn_search.setVisibility(View.VISIBLE);
		btn_search.setOnClickListener(this);

		// 上传列表
		listView = (ListView) this.findViewById(R.id.listView);
		listAdapter = new ListAdapter();
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(this);
		// Long-pressing a row opens a menu with a single item (id 0); onContextItemSelected does
		// not check the item id, since it is the only one.
		listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				menu.setHeaderTitle("确定删除");
				menu.add(0, 0, 0, "删除");
			}
		});

		// 无上传信息显示
		tv_msg_upload = (TextView) this.findViewById(R.id.tv_msg_upload);
		// Only null counts as empty here; a non-null list with zero items still shows the list
		// view.
		if (uploadList != null) {
			Log.v(tag, "上传文件数：" + uploadList.size());
			tv_msg_upload.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		} else {
			Log.v(tag, "暂时还没有上传文件！");
			tv_msg_upload.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// The position of the long-pressed row is used directly as an index into uploadList.
		int position = menuInfo.position;
		Log.v(tag, "position:" + position);
		// The stored record is deleted first and then the in-memory entry at the same index is
		// removed, so uploadList stays aligned with storage and with the adapter's positions.
		BusinessUtil.deleteUplaodInfo(uploadList.get(position));
		uploadList.remove(position);
		listAdapter.notifyDataSetChanged();
		return super.onContextItemSelected(item);
	}

	private final class ListAdapter extends BaseAdapter {

		/**
		 * Edit-mode flag: when true, every row shows its delete button. It is changed only through
		 * setDelStatus from onClick, and each change is followed by notifyDataSetChanged.
		 */
		boolean bDel = false;

		public void setDelStatus(boolean status) {
			this.bDel = status;
		}

		public boolean getDelStatus() {
			return this.bDel;
		}

		@Override
		public int getCount() {
			return uploadList == null ? 0 : uploadList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (uploadList == null || uploadList.size() - 1 < position)
				return null;
			ItemHolder holder = null;
			if (convertView == null) {
				holder = new ItemHolder();
				convertView = inflater.inflate(R.layout.listitem_upload, null);
				holder.title = (TextView) convertView.findViewById(R.id.tv_title);
				holder.thumb = (ImageView) convertView.findViewById(R.id.iv_thumb);
				holder.publishtime = (TextView) convertView.findViewById(R.id.tv_publishtime);
				holder.uploadstate = (TextView) convertView.findViewById(R.id.tv_uploadstate);
				holder.deleteButton = (Button) convertView.findViewById(R.id.btn_delupload);
				convertView.setTag(holder);
			} else {
				holder = (ItemHolder) convertView.getTag();
			}
			UploadInfo uInfo = uploadList.get(position);
			holder.title.setText(uInfo.getTitle());
			holder.publishtime.setText(uInfo.getDatetime());
			String updatestate = uInfo.getUpdatestate();
			if ("0".equals(updatestate)) {
				holder.uploadstate.setText("未上传");
			} else {
				holder.uploadstate.setText("已上传");
			}
			ArrayList<FileItem> files = uInfo.getFiles();
			// Only the first file decides the thumbnail; type "2" gets the audio icon instead of a
			// loaded bitmap. With no files the row shows no image.
			if (files != null && files.size() > 0) {
				FileItem fi = files.get(0);
				if ("2".equals(fi.getFiletype())) {
					holder.thumb.setImageResource(R.drawable.bl_item_audio);
				} else {
					String thumbname = fi.getThumbname();
					// loadBitmap runs every time a row is bound, including recycled rows, because
					// the holder keeps no bitmap between binds.
					Bitmap bitmap = MyUtils.loadBitmap(thumbname);
					holder.thumb.setImageBitmap(bitmap);
				}
			} else {
				holder.thumb.setImageDrawable(null);
			}
			// The button's tag is reset to the current position on each bind, so a recycled row's
			// button deletes the right record. When edit mode is off, the button is hidden but
			// keeps its old tag and listener.
			if (bDel) {
				holder.deleteButton.setTag(position);
				holder.deleteButton.setVisibility(View.VISIBLE);
				holder.deleteButton.setOnClickListener(UploadActivity.this);
			} else {
				holder.deleteButton.setVisibility(View.GONE);
			}
			return convertView;
		}

		class ItemHolder {
			TextView title;
			ImageView thumb;
			TextView publishtime;
			TextView uploadstate;
			Button deleteButton;
		}
	}

	@Override
	public void onClick(View v) {
		Log.v(tag, "vid:" + v.getId());
		switch (v.getId()) {
		case R.id.btn_back:
			Log.v(tag, "click btn_back");
			finish();
			break;
		case R.id.btn_addlright:
			Log.v(tag, "click add");
			Intent intent = new Intent(this, AddFileActivity.class);
			// Same request code as opening a record, but no "Id" extra is sent; onActivityResult
			// reloads the list when AddFileActivity returns.
			startActivityForResult(intent, UPLOADRESULT);
			break;
		case R.id.btn_search:
			Intent searchIntent = new Intent(this, SearchActivity.class);
			startActivity(searchIntent);
			break;
		case R.id.btn_editleft:
			btn_edit.setVisibility(View.GONE);
			btn_editdone.setVisibility(View.VISIBLE);
			listAdapter.setDelStatus(true);
			listAdapter.notifyDataSetChanged();
			break;
		case R.id.btn_editdoneleft:
			btn_edit.setVisibility(View.VISIBLE);
			btn_editdone.setVisibility(View.GONE);
			listAdapter.setDelStatus(false);
			listAdapter.notifyDataSetChanged();
			break;
		case R.id.btn_delupload:
			// Position comes from the tag set in getView while edit mode is on; deletion follows
			// the same order as the context-menu path.
			int position = (Integer) v.getTag();
			BusinessUtil.deleteUplaodInfo(uploadList.get(position));
			uploadList.remove(position);
			listAdapter.notifyDataSetChanged();
			break;
		}
	}

	private void showToast(int resId) {
		toast = CommonUtil.getToastInstance(this, getString(resId),
				-1);
		toast.show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Log.v(tag, "click item " + position);
		// Subtracting header views turns the list position into an index into uploadList; for
		// example, with one header, tapping list position 1 opens record 0.
		position -= listView.getHeaderViewsCount();
		UploadInfo uploadInfo = uploadList.get(position);
		Intent intent = new Intent(UploadActivity.this, AddFileActivity.class);
		// AddFileActivity receives the record id as a string extra under "Id".
		intent.putExtra("Id", String.valueOf(uploadInfo.getId()));
		startActivityForResult(intent, UPLOADRESULT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == UPLOADRESULT) {
			// The whole list is reloaded from storage rather than patched, so adds, edits and
			// deletes made in AddFileActivity all show up.
			uploadList = BusinessUtil.loadUploadInfos();
			// 隐藏：还没有上传过任何东西
			if (uploadList != null && uploadList.size() > 0) {
				tv_msg_upload.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
			}
			// notifyDataSetChanged is enough after replacing uploadList, because the adapter reads
			// the field on every call instead of holding its own copy.
			listAdapter.notifyDataSetChanged();
		}
	}
}
