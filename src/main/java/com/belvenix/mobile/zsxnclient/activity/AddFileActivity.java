/*
 * Collects a title, description, contact name and phone plus a list of videos, audio recordings
 * and photos, stores them as an UploadInfo record, and can upload that record. onCreate loads the
 * record named by the "Id" extra or starts a new one, fills the form and the gallery from it, and
 * locks the form when the record's update state is "1". Media comes back through onActivityResult,
 * which copies or renames some files into the upload folder on external storage, writes 120x120
 * thumbnails for photos and videos, and appends FileItem entries to fileList, the list the gallery
 * adapter draws. Submitting validates the form and opens a popup to save locally or upload now.
 * Uploading needs a login, saves the record, fetches the server host and port on a background
 * task, then hands the record to UGCUpload. Status messages reach the main thread through
 * setProgressStatus and the handler, which drive the progress dialog and mark the record uploaded
 * on success.
 */
package com.belvenix.mobile.zsxnclient.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatActivity;
import com.belvenix.mobile.utils.CommonUtil;
import com.belvenix.mobile.utils.MyUtils;
import com.belvenix.mobile.utils.StringUtil;
import com.belvenix.mobile.zsxnclient.R;
import com.belvenix.mobile.zsxnclient.model.BusinessUtil;
import com.belvenix.mobile.zsxnclient.model.FileItem;
import com.belvenix.mobile.zsxnclient.model.MyGallery;
import com.belvenix.mobile.zsxnclient.model.SelectPicPopupWindow;
import com.belvenix.mobile.zsxnclient.model.SelectVideoPopupWindow;
import com.belvenix.mobile.zsxnclient.model.UGCUpload;
import com.belvenix.mobile.zsxnclient.model.UploadInfo;
import com.belvenix.mobile.zsxnclient.model.UploadPopupWindow;
import com.belvenix.mobile.zsxnclient.model.WAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 文件添加
 */
public class AddFileActivity extends StatActivity implements OnClickListener {

	private String tag="AddFileActivity";
	
	/**
	 * Set to true by checkLogin once a non-empty username is found; nothing in this class sets it
	 * back to false.
	 */
	private boolean isLogin = false;// 是否已经登陆
	private String username;// 用户名
	
	/**
	 * Replaced by onCreateDialog when PROGRESS_DIALOG is first shown, so the handler always acts
	 * on whichever dialog was assigned last.
	 */
	ProgressDialog pd;			// 进度窗口
	
	/**
	 * Request codes for startActivityForResult; onActivityResult branches on them, and the login
	 * dialog uses LOGIN.
	 */
	private static final int NONE = 0;
	private static final int PHOTO_GRAPH = 1;// 拍照
	private static final int PHOTO_RESULT = 3;// 结果
	private static final int VIDEO = 4;//录像
	private static final int VIDEO_RESULT = 5; // 视频结果
	private static final int AUDIO_RESULT = 6;//录音结果
	
	private static final int LOGIN = 7;//登陆
	
	private static final String IMAGE_UNSPECIFIED = "image/*";
	private static final String VIDEO_UNSPECIFIED = "video/*";
	
	/**
	 * Root folder for this screen's files; onCreate creates its upload subfolder, where copies,
	 * renamed videos and thumbnails are written.
	 */
	private final String basepath=Environment.getExternalStorageDirectory().getPath()+"/zsxn";
	/**
	 * Fixed camera output file passed through EXTRA_OUTPUT; each new photo overwrites it, and
	 * savePic copies it out under a timestamped name.
	 */
	private final String takephotopath=basepath+"/upload/takephototemp.jpg";
	
	private RelativeLayout rl_titlebar;
	private Button btn_back;//返回按钮
	private TextView title_txt;
	private Button btn_add;//添加按钮
	private EditText edt_title; //标题
	private EditText edt_description;//文件描述
	private MyGallery gallery;
	private EditText edt_contactname;
	private EditText edt_contactphone;
	private Button btn_ugc_video;//添加视频按钮
	private Button btn_ugc_audio;//添加音频按钮
	private Button btn_ugc_photo;//添加图片按钮
	
	private LayoutInflater inflater;
	private LinearLayout ll_ugc_addfile;
	
	private Toast toast;
	
	/**
	 * Shared with uploadInfo: initObject either creates it and passes it to setFiles or takes it
	 * from getFiles, and saveFileInfo passes it to setFiles again.
	 */
	private ArrayList<FileItem> fileList;
	private UploadInfo uploadInfo;
	private ListAdapter listAdapter;
 
	private boolean isNew;
	
	/**
	 * Only the most recently opened popup of each kind is kept; itemsOnClick dismisses every one
	 * that is non-null before acting.
	 */
	SelectPicPopupWindow picWindow;
	SelectVideoPopupWindow videoWindow;
	UploadPopupWindow uploadWindow;
	
	
	
	/**
	 * initObject must run before initMainViews, which reads uploadInfo to fill the fields and
	 * decides from its update state whether the form can be edited.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.addfileactivity);
		
		inflater=LayoutInflater.from(this);
		
		initObject();
		
		initMainViews();
		
		//创建根目录
		File basedir=new File(basepath+"/upload");
		if(!basedir.exists()){
			basedir.mkdirs();
		}
		
		// A first progress dialog from BusinessUtil; the handler uses it for playback and download
		// messages until onCreateDialog replaces it.
		pd=BusinessUtil.getDownloadProgressDialog(AddFileActivity.this);
		
		// Created on the main thread, so handleMessage runs there even when setProgressStatus is
		// called from another thread. Codes: 0 and 0x101 carry progress, 1 means upload done, 2
		// upload failed, 3 only closes the dialog, 0x102 shows it, and 0x103 to 0x106 cover
		// download and playback outcomes.
		handler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(msg.what==0){
					// Percent is arg2 (sent) times 100 over arg1 (total), integer-divided; for
					// example arg1 2000 and arg2 500 give 25. arg1 must not be zero because it is
					// the divisor.
					progressStatus = (msg.arg2*100)/msg.arg1;
					pd.setProgress(progressStatus);
				}else if(msg.what==1){
					//上传完成
					pd.dismiss();
					// Marks the stored record as uploaded, which later makes initMainViews lock
					// the form and makes the adapter hide the delete buttons.
					uploadInfo.setUpdatestate("1");//1那么更新
					BusinessUtil.updateUploadInfo(uploadInfo);
					showMsgDialog_finish("上传成功！");
				}else if(msg.what==2){
					pd.dismiss();
					showMsgDialog("上传失败！");
				}else if(msg.what==3){
					pd.dismiss();
				}else if(msg.what==0x101){
					//重置进度状态
					progressStatus = (msg.arg2*100)/msg.arg1;
					pd.setProgress(progressStatus);
					// Unlike code 0, this code closes the dialog itself once the share reaches
					// 100.
					if(progressStatus>=100){
						pd.dismiss();
					}
				}else if(msg.what==0x102){
					pd.show();
				}else if(msg.what==0x105){//准备播放
					pd.dismiss();
					// curPlayUrl holds the last URL the item listener tried, so this replays it.
					BusinessUtil.playVideo(AddFileActivity.this, curPlayUrl, handler);
				}else if(msg.what==0x104){//下载完成
					pd.dismiss();
					BusinessUtil.showMsgDialog(AddFileActivity.this, "下载成功！");
				}else if(msg.what==0x103){//下载失败
					pd.dismiss();
					BusinessUtil.showMsgDialog(AddFileActivity.this, "下载失败！");
				}else if(msg.what==0x106){
					//未知错误
					pd.dismiss();
					BusinessUtil.showMsgDialog(AddFileActivity.this, "未知错误，请重试！");
				}
			}
		};
	}
	
	/**
	 * Assigned in onCreate; setProgressStatus and BusinessUtil.playVideo post messages to it.
	 */
	Handler handler;
	/**
	 * Local video URL last played from the gallery, kept for the 0x105 replay message.
	 */
	String curPlayUrl;
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		MyUtils.showLog("onDestroy");
	}
	
	
	/**
	 * Any non-empty username counts as logged in.
	 */
	private void checkLogin(){
		username=BusinessUtil.getUsername();
		if(!"".equals(username)){
			//已经登录
			isLogin=true;
		}
	}
	
	/**
	 * uploadInfo must already be set, because the text fields are filled from it here.
	 */
	private void initMainViews(){
		title_txt=(TextView)findViewById(R.id.title_center_txt);
		
		rl_titlebar=(RelativeLayout)findViewById(R.id.title);
		rl_titlebar.setBackgroundColor(Color.parseColor("#F5F5F5"));
		
		btn_back=(Button)findViewById(R.id.btn_back);
		btn_back.setBackgroundResource(R.drawable.btn_back1);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(this);
		
		ll_ugc_addfile=(LinearLayout)findViewById(R.id.ll_ugc_addfile);
		
		edt_description=(EditText)findViewById(R.id.edt_description);
		edt_title=(EditText)findViewById(R.id.edt_title);
		gallery=(MyGallery)findViewById(R.id.gallery);
		
		edt_title.setText(uploadInfo.getTitle());
		edt_description.setText(uploadInfo.getDescription());
		
		//显示附加内容
		listAdapter=new ListAdapter();
		
		gallery.setAdapter(listAdapter);
		
		edt_contactname=(EditText)findViewById(R.id.edt_linkman);
		edt_contactphone=(EditText)findViewById(R.id.edt_linkway);
		
		edt_contactname.setText(uploadInfo.getUserName());
		edt_contactphone.setText(uploadInfo.getUserPhone());
		
		// For an uploaded record the media and submit buttons are never looked up or wired, so
		// btn_add and the three media button fields stay null.
		if("1".equals(uploadInfo.getUpdatestate())){
			//已经上传
			ll_ugc_addfile.setVisibility(View.GONE);
			
			//不可编辑
			edt_description.setFocusable(false);
			edt_title.setFocusable(false);
			edt_contactname.setFocusable(false);
			edt_contactphone.setFocusable(false);
			
		}else{
			btn_ugc_video=(Button)findViewById(R.id.btn_ugc_video);
			btn_ugc_video.setOnClickListener(this);
			
			btn_ugc_audio=(Button)findViewById(R.id.btn_ugc_audio);
			btn_ugc_audio.setOnClickListener(this);
			
			btn_ugc_photo=(Button)findViewById(R.id.btn_ugc_photo);
			btn_ugc_photo.setOnClickListener(this);
			
			btn_add=(Button)findViewById(R.id.btn_add);
			btn_add.setText("");
			btn_add.setBackgroundResource(R.drawable.btn_ugc_submit);
			btn_add.setVisibility(View.VISIBLE);
			btn_add.setOnClickListener(this);
		}
		
		
	}
	
	/**
	 * The media and submit buttons reach this listener only when the record has not been uploaded.
	 */
	@Override
	public void onClick(View v) {
		Log.v(tag, "vid:"+v.getId());
		int vid=v.getId();
		if(vid==R.id.btn_back){
			Log.v(tag, "click btn_back");
			finish();
		}else if(vid==R.id.btn_ugc_video){
			Log.v(tag, "click video");
			// The popup reports its choice to itemsOnClick, which starts the camera or the picker.
			videoWindow=new SelectVideoPopupWindow(AddFileActivity.this,itemsOnClick);
			//显示窗口
            videoWindow.showAtLocation((View) this.findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		}else if(vid==R.id.btn_ugc_audio){
			Log.v(tag, "click audio");
			Intent recordIntent=new Intent(this,RecordActivity.class);
			// RecordActivity's answer comes back to onActivityResult under AUDIO_RESULT, with the
			// file name in the "audioname" extra.
			startActivityForResult(recordIntent, AUDIO_RESULT);
		}else if(vid==R.id.btn_ugc_photo){
			Log.v(tag, "click photo");
			picWindow=new SelectPicPopupWindow(AddFileActivity.this,itemsOnClick);
			//显示窗口
            picWindow.showAtLocation((View) this.findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		}else if(vid==R.id.btn_add){
			Log.v(tag, "click add");
			//保存
			saveFileInfo();
		}
		
	}
	
	/**
	 * Checks run in this order and stop at the first failure: SD card, title, contact name,
	 * contact phone, then at least one attachment; the description may be empty. Nothing is
	 * persisted here; the form is only copied into uploadInfo before the upload popup opens.
	 */
	private void saveFileInfo(){
		boolean hascard=MyUtils.checkSdCardExists();
    	if(!hascard){
    		//没有SD卡
    		showToast(R.string.msg_needSDCard);
    		return;
    	}
    	
    	String title=StringUtil.StrTrim(edt_title.getText().toString());
    	if("".equals(title)){
    		showToast(R.string.notnull_title);
    		return;
    	}
    	
    	String strUserName=StringUtil.StrTrim(edt_contactname.getText().toString());
    	if("".equals(strUserName)){
    		showToast(R.string.notnull_user_name);
    		return;
    	}
    	
    	String strUserPhone=StringUtil.StrTrim(edt_contactphone.getText().toString());
    	if("".equals(strUserPhone)){
    		showToast(R.string.notnull_user_phone);
    		return;
    	}
    	
    	if(fileList.size()==0){
    		//没有添加附件
    		showToast(R.string.notnull_file);
    		return;
    	}
    	
    	String description=StringUtil.StrTrim(edt_description.getText().toString());
    	
    	uploadInfo.setTitle(title);
		uploadInfo.setDescription(description);
		uploadInfo.setUserName(strUserName);
		uploadInfo.setUserPhone(strUserPhone);
		uploadInfo.setFiles(fileList);
		// A saved record starts as not uploaded ("0") and is stamped with the current time in
		// milliseconds as text.
		uploadInfo.setUpdatestate("0");
		uploadInfo.setDatetime(""+System.currentTimeMillis());
		
		uploadWindow=new UploadPopupWindow(AddFileActivity.this,itemsOnClick);
		//显示窗口
        uploadWindow.showAtLocation((View) this.findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    	
	}
	
	//为弹出窗口实现监听类
    private OnClickListener  itemsOnClick = new OnClickListener(){
		// Shared by the picture, video and upload popups, so every popup that exists is dismissed
		// before the clicked button is handled.
		public void onClick(View v) {
			//关闭弹窗
			if(picWindow!=null)
				picWindow.dismiss();
			if(videoWindow!=null)
				videoWindow.dismiss();
			if(uploadWindow!=null)
				uploadWindow.dismiss();
			int id=v.getId();
			//拍照
			if(id == R.id.btn_take_photo){
				Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera writes to takephotopath, so its result may carry no data;
				// onActivityResult accepts PHOTO_GRAPH with null data for this reason.
				intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(takephotopath)));
				startActivityForResult(intent, PHOTO_GRAPH);
			}else if(id == R.id.btn_pick_photo){
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType(IMAGE_UNSPECIFIED);
				intent.putExtra("return-data", true);
				startActivityForResult(intent, PHOTO_RESULT);
			}else if(id == R.id.btn_take_video){
				//录制视频
				Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
				intent.putExtra("android.intent.extra.videoQuality", 1);
				startActivityForResult(intent, VIDEO);

			}else if(id == R.id.btn_pick_video){
				Intent intent = new Intent(Intent.ACTION_PICK,  
						null);  
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,VIDEO_UNSPECIFIED);
				startActivityForResult(intent, VIDEO_RESULT);
			}else if(id==R.id.btn_uploadnow){//立即上传
				Log.v(tag, "uploadnow");
				//检测是否登陆
				checkLogin();
				// Without a login the user is offered LoginActivity and nothing is saved or sent
				// on this tap.
				if(!isLogin){
					showLoginDialog_finish();
				}else{
					//上传数据到服务器
					saveToLocal(uploadInfo);
					
					// The record is saved before the network task starts, so it is stored locally
					// even if fetching the server address or the upload fails.
					new LoadServerTask().execute();
				}
				
				
			}else if(id==R.id.btn_savelocal){//以后上传
				Log.v(tag, "savelocal");
				// Saves with state "0" and leaves; the record can later be opened again through
				// the "Id" extra that initObject reads.
				saveToLocal(uploadInfo);
				//返回
				finish();
			}
		}
	};

	/**
	 * A positive id marks a record already in storage, so it is updated; a record with id 0 or
	 * less is inserted.
	 */
	private void saveToLocal(UploadInfo uploadInfo){
		if(uploadInfo.getId()>0){
			BusinessUtil.updateUploadInfo(uploadInfo);
		}else{
			BusinessUtil.insertUploadInfo(uploadInfo);
		}
	}
	
	private void showToast(String message){
    	toast=CommonUtil.getToastInstance(AddFileActivity.this, message, -1);
    	toast.show();
	}
	private UGCUpload ugcUpload;
	
	/**
	 * Builds the uploader from the current record and the logged-in user's id and name, shows the
	 * managed progress dialog, then starts the upload; an exception from doupload becomes a toast.
	 */
	protected void uploadToServer(String host,String port){
		String username=BusinessUtil.getUsername();
		int userid=BusinessUtil.getUserID();
		ugcUpload=new UGCUpload(uploadInfo,userid,username,host,port);
		try{
			showDialog(PROGRESS_DIALOG);
			ugcUpload.doupload(AddFileActivity.this);
		}catch(Exception e){
			showToast(R.string.msg_upload_err);
		}
	}
	
	/**
	 * Attachments get type "1" for video, "2" for audio and "3" for images, which the adapter uses
	 * to pick thumbnails, buttons and click actions.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(tag, "onActivityResult---requestCode="+requestCode+"-resultCode="+resultCode);
		// A cancelled camera, picker or recorder returns here before data is read.
		if (resultCode == RESULT_CANCELED){
			return;
		}
		
		// This branch runs before the null check below, so it checks data and its Uri itself; a
		// camera that returns neither adds nothing.
		if (requestCode == VIDEO && data != null && data.getData() != null) {
			//视频
			Uri originalUri = data.getData();
			// The file path is read from the media store's DATA column of the returned Uri; the
			// cursor must have at least one row.
			Cursor cursor = managedQuery(originalUri, null, null, null, null);

			int column_path = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			String filepath = cursor.getString(column_path);
			Log.i(tag, "路径:"+filepath);
			
			//拷贝至根目录
			File tempvideo=new File(filepath);
			if(tempvideo.exists()){
				Log.v(tag,"拍摄视频成功！");
			}else{
				Log.v(tag,"拍摄视频失败！");
			}
			
			// The recording is moved into the upload folder under a millisecond name, for example
			// 12345.mp4, and its thumbnail is named s_12345.jpg to match.
			String timestr=""+(System.currentTimeMillis());
			String videopath=this.basepath+"/upload/"+timestr+".mp4";
			File fnew=new File(videopath);
			tempvideo.renameTo(fnew);
			
			//保存默认是视频的缩略图
			String thumbName="s_"+timestr+".jpg";
			
			saveVideo(videopath, thumbName);
			
		}
		// Only PHOTO_GRAPH may arrive with null data, since the camera wrote to a known file;
		// every other branch below reads data.
		if ((data != null) || (requestCode == PHOTO_GRAPH)) {
		if (requestCode == VIDEO_RESULT) {
			// Picked videos are not copied; the item points at the file's original path and only
			// the thumbnail goes into the upload folder.
			Uri originalUri = data.getData();
			String filepath=uri2filePath(originalUri);
			String thumbName="s_"+(System.currentTimeMillis())+".jpg";
			
			saveVideo(filepath,thumbName);
			
		}
		
		if (requestCode == PHOTO_GRAPH) {
			try{
				// A failure while copying the captured photo is only logged, while the
				// picked-photo case below also shows a toast.
				savePic(takephotopath);
			}catch(Exception e){
				e.printStackTrace();
			}
			
		}
		if (requestCode == PHOTO_RESULT) {
			Uri originalUri = data.getData();
			try{
				savePic(uri2filePath(originalUri));
			}catch(Exception e){
				e.printStackTrace();
				showToast("添加图片失败！");
			}
				
		}
		if(requestCode==AUDIO_RESULT){//录音结果
			// The recorder returns a file name rather than a thumbnail, so audio items get the
			// placeholder thumbnail name "default"; setThumb draws a built-in icon for type "2".
			String audioname=StringUtil.StrTrim(data.getExtras().getString("audioname"));
			Log.v(tag, "audioname:"+audioname);
			
			FileItem file=new FileItem();
			file.setFilename(audioname);
			file.setFiletype("2");
			file.setThumbname("default");
			fileList.add(file);
			listAdapter.notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Creates the thumbnail in the upload folder, then appends a type "1" item whose file is
	 * filepath as given and whose thumbnail is the full thumbnail path.
	 */
	private void saveVideo(String filepath,String thumbName){
		String thumbpath=this.basepath+"/upload/"+thumbName;
		
		this.createVideoThumbnail(filepath, thumbName);
		FileItem file=new FileItem();
		file.setFilename(filepath);
		file.setFiletype("1");
		file.setThumbname(thumbpath);
		
		fileList.add(file);
		listAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Copies the image into the upload folder under a millisecond name, for example 12345.jpg, and
	 * saves a 120x120 thumbnail of the source as s_12345.jpg; a null or empty path adds nothing.
	 */
	private void savePic(String filePah){
		Log.i(tag, "filePah=="+filePah);
		if(filePah==null||"".equals(filePah))
			return;
		
		//已经拍摄好的图片（jpeg/png）
		String timestr=""+(System.currentTimeMillis());
		String photopath=this.basepath+"/upload/"+timestr+".jpg";
		String thumbpath=this.basepath+"/upload/s_"+timestr+".jpg";
		
		MyUtils.copyFile(filePah, photopath);
		
		Bitmap thumb= MyUtils.getImageThumbnail(filePah, 120, 120, true);
		
		MyUtils.saveBitmap(thumb, this.basepath+"/upload/","s_"+timestr+".jpg");
		
		// The thumbnail is needed only as the saved file, so its bitmap memory is released once
		// written.
		if(!thumb.isRecycled()){
			thumb.recycle();
		}
		
		FileItem file=new FileItem();
		file.setFilename(photopath);
		file.setFiletype("3");
		file.setThumbname(thumbpath);
		
		fileList.add(file);
		listAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Same naming as the path overload, but both the full image and the thumbnail are written from
	 * the given bitmap.
	 */
	private void savePic(Bitmap photo){
		String timestr=""+(System.currentTimeMillis());
		String photopath=this.basepath+"/upload/"+timestr+".jpg";
		String thumbpath=this.basepath+"/upload/s_"+timestr+".jpg";
		//图片
		MyUtils.saveBitmap(photo, this.basepath+"/upload/",""+(timestr)+".jpg");
		
		Bitmap thumb=MyUtils.extractThumbnail(photo, 120, 120);
		
		MyUtils.saveBitmap(thumb, this.basepath+"/upload/","s_"+(timestr)+".jpg");
		
		FileItem file=new FileItem();
		file.setFilename(photopath);
		file.setFiletype("3");
		file.setThumbname(thumbpath);
		
		fileList.add(file);
		listAdapter.notifyDataSetChanged();
	}

	
	

	/**
	 * Id of the managed upload progress dialog that onCreateDialog builds.
	 */
	final int PROGRESS_DIALOG = 0x112;
	/**
	 * The "Id" extra is parsed with -1 as fallback; if no record loads for it, a new empty record
	 * with a fresh file list is used.
	 */
	private void initObject(){
		//获取上传记录ID
		String id=this.getIntent().getStringExtra("Id");
		Log.v(tag, "Id:"+id);
		uploadInfo=BusinessUtil.loadUploadInfoById(StringUtil.parseStrToInt(id, -1));
		if(uploadInfo==null){
			Log.v(tag, "uploadInfo is null");
			uploadInfo=new UploadInfo();
			fileList=new ArrayList<FileItem>();
			uploadInfo.setFiles(fileList);
			//新建
			this.isNew=true;
		}else{
			Log.v(tag, "uploadInfo is not null");
			fileList=uploadInfo.getFiles();
			this.isNew=false;
		}
		
	}
	
	
	
	/**
	 * Feeds fileList to the gallery; it must be notified after every change to that list, as each
	 * add and delete in this class does.
	 */
	private final class ListAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return fileList==null?0:fileList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the FileItem; rows take their item from fileList and the
			// view tags instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(fileList==null||(fileList.size()-1)<position){
				return null;
			}
			ItemHolder holder;
			// Recycled rows reuse their holder, so findViewById runs once per row view.
			if(convertView==null){
				holder=new ItemHolder();
				convertView=inflater.inflate(R.layout.listitem_file, null);
				
				holder.thumb=(ImageView)convertView.findViewById(R.id.iv_thumb);
				
				//删除/播放按钮
				holder.play=(Button)convertView.findViewById(R.id.btn_play);
				holder.delete=(Button)convertView.findViewById(R.id.btn_delete);
				
				convertView.setTag(holder);
			}else{
				holder=(ItemHolder)convertView.getTag();
			}
			
			// The update state is the same for every row, so once delete is hidden a recycled view
			// never needs it shown again.
			if("1".equals(uploadInfo.getUpdatestate())){
				//已经上传以后的内容 不可删除
				holder.delete.setVisibility(View.GONE);
			}
			
			FileItem fItem=fileList.get(position);
			
			setThumb(holder,fItem);
			
			// Each clickable view carries its FileItem as tag, which ItemClickListener reads back
			// to act on the right item.
			holder.play.setTag(fItem);
			holder.thumb.setTag(fItem);
			holder.delete.setTag(fItem);
			
			//事件监听
			ItemClickListener itemClick=new ItemClickListener();
			
			holder.delete.setOnClickListener(itemClick);
			holder.thumb.setOnClickListener(itemClick);
			
			// Only videos show the play button; audio and images are opened by tapping the
			// thumbnail.
			if("1".equals(fItem.getFiletype())){
				//视频文件
				holder.play.setVisibility(View.VISIBLE);
				holder.play.setOnClickListener(itemClick);
			}else if("2".equals(fItem.getFiletype())){
				//音频文件
				holder.play.setVisibility(View.GONE);
				
			}else if("3".equals(fItem.getFiletype())){
				//图型文件
				holder.play.setVisibility(View.GONE);
			}
			
			return convertView;
		}
		
		class ItemHolder{
			ImageView thumb;
			Button delete;
			Button play;
		}
		
		private void setThumb(ItemHolder holder,FileItem fItem){
			// Audio has no saved thumbnail, so a built-in icon is drawn; other types load the
			// image from the stored thumbnail path.
			if("2".equals(fItem.getFiletype())){//音频用默认的缩略图
				holder.thumb.setImageResource(R.drawable.bl_item_audio);
			}else{
				String thumbname=fItem.getThumbname();
				Bitmap bm=MyUtils.loadBitmap(thumbname);
				
				holder.thumb.setImageBitmap(bm);
			}
		}
		
		/**
		 *事件监听实现类 
		 */
		class ItemClickListener implements OnClickListener{

			@Override
			public void onClick(View v) {
				// The tag set in getView identifies the item, and delete removes that same object
				// from fileList.
				FileItem fi=(FileItem) v.getTag();
				
				int id=v.getId();
				if(id==R.id.iv_thumb){//缩略图
					CommonUtil.writeLog("点击图片");
					if("2".equals(fi.getFiletype())){//音频
						playAudio(fi.getFilename());
					}else if("3".equals(fi.getFiletype())){//图片
						Intent intent=new Intent(AddFileActivity.this,ImageViewActivity.class);
						intent.putExtra("imagepath", fi.getFilename());
						startActivity(intent);
					}else if("1".equals(fi.getFiletype())){//视频
						//播放本地视频
						curPlayUrl="file:/"+fi.getFilename();
						// Playback goes through BusinessUtil with the handler, and the URL is kept
						// in curPlayUrl for the 0x105 replay message.
						BusinessUtil.playVideo(AddFileActivity.this, "file:/"+fi.getFilename(), handler);
					}
				}else if(id==R.id.btn_play){//播放
					CommonUtil.writeLog("点击播放");
					//播放本地视频
					curPlayUrl="file:/"+fi.getFilename();
					BusinessUtil.playVideo(AddFileActivity.this, "file:/"+fi.getFilename(), handler);
				}else if(id==R.id.btn_delete){//删除按钮
					CommonUtil.writeLog("点击删除");
					fileList.remove(fi);
					listAdapter.notifyDataSetChanged();
				}
			}
			
		}
		
	};
	/**
	 * Last percentage computed by the handler.
	 */
	int progressStatus=0;
	
	
	
	/**
	 * Does no background work; once executed it only shows the new-version toast.
	 */
	private class CheckVersion extends AsyncTask<Object, Void, Void>{

		@Override
		protected Void doInBackground(Object... params) {
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			showToast(R.string.msg_isnewversion);
		}
	}
	
	private void playAudio(String filePath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);  
		Uri uri = Uri.fromFile(new File(filePath));
		intent.setDataAndType(uri, "audio/*");  
		startActivity(intent);
	}
	
	private void showToast(int resId){
    	toast=CommonUtil.getToastInstance(AddFileActivity.this, getString(resId), -1);
    	toast.show();
    }
	
	/**
	 * Takes a MINI_KIND frame from the video, scales it to 120x120 and writes it under the given
	 * name in the upload folder.
	 */
	private void createVideoThumbnail(String filePath,String thumbname) {
		 final int THUMBNAIL_SIZE = 120;
		 Bitmap videoThumb = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND);
		 videoThumb = MyUtils.extractThumbnail(videoThumb, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
		
		 MyUtils.saveBitmap(videoThumb, this.basepath+"/upload/", thumbname);
	}
	
	/**
	 * Looks up the DATA column for a content Uri and returns the first row's value as a file path;
	 * the query must return a row.
	 */
	private String uri2filePath(Uri uri){
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, proj, null, null, null);
		int index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(index);
	}
	
    /**
     * The Activity calls this the first time showDialog is used with an id and keeps the result
     * for later calls. It replaces pd with a non-cancelable horizontal bar out of 100 whose cancel
     * button stops ugcUpload; any other id gets the current pd back.
     */
    @Override
    public Dialog onCreateDialog(int id) {
        System.out.println("------create------");
        switch (id) {
            case PROGRESS_DIALOG:
                pd = new ProgressDialog(this);
                pd.setMax(100);
                pd.setMessage("正在上传");
                pd.setCancelable(false);
                pd.setButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//结束请求
						ugcUpload.cancel();
					}
				});
                pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pd.setIndeterminate(false);
                break;
        }
        return this.pd;
    }
    
    /**
     * Packs a status code, total size and sent size into a message so the handler applies them on
     * the main thread; for the progress codes totalsize must be non-zero.
     */
    public void setProgressStatus(int state,int totalsize,int uploadsize){
		Message m=new Message();
		m.what=state;
		m.arg1=totalsize;
		m.arg2=uploadsize;
		handler.sendMessage(m);
	}
    
    private void showMsgDialog(String msg){
		//提示开始
		AlertDialog.Builder localBuilder = new AlertDialog.Builder(AddFileActivity.this);
		localBuilder.setTitle("提示");
		localBuilder.setMessage(msg);
		localBuilder.setPositiveButton("确定", null);
		localBuilder.create().show();
	}
    
    /**
     * Accepting starts LoginActivity under the LOGIN request code; cancel only closes the dialog.
     */
    private void showLoginDialog_finish(){
		AlertDialog.Builder localBuilder = new AlertDialog.Builder(AddFileActivity.this);
		localBuilder.setTitle("提示");
		localBuilder.setMessage("您还没有登录，现在登录？");
		localBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent login=new Intent(AddFileActivity.this,LoginActivity.class);
				startActivityForResult(login, LOGIN);
			}
		});
		localBuilder.setNegativeButton("取消", null);
		localBuilder.create().show();
	}
    
    /**
     * Fetches and parses the server info off the main thread, then decides on the main thread
     * whether to upload.
     */
    private class LoadServerTask extends AsyncTask<Object, Void, Void>{

		private HashMap<String, String> map;
		
		@Override
		protected Void doInBackground(Object... params) {
			map=new HashMap<String, String>();
			
			String content=WAPI.getServerInfoResult();
			// onPostExecute reads the code, message, host and port keys from this map.
			WAPI.parse_server_info_result(content, map);
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			//获得数据
			String ret=StringUtil.StrTrim(map.get("code"));
			String message=StringUtil.StrTrim(map.get("message"));
			
			// The upload starts only when code is "0" and both host and port are non-empty;
			// otherwise a toast shows either an address error or the server's message.
			String host=StringUtil.StrTrim(map.get("host"));
			String port=StringUtil.StrTrim(map.get("port"));
			
			//检查数据
			if("0".equals(ret)){
				//获取成功
				if(("".equals(host))||("".equals(port))){
					//地址有误
					showToast("服务器地址错误！");
				}else{
					//地址正常
					uploadToServer(host,port);
				}
			}else{
				//获取失败
				showToast(message);
			}
		}
	}
    
    
    /**
     * Pressing OK also closes the activity; the handler uses this after a successful upload.
     */
    private void showMsgDialog_finish(String msg){
		//提示开始
		AlertDialog.Builder localBuilder = new AlertDialog.Builder(AddFileActivity.this);
		localBuilder.setTitle("提示");
		localBuilder.setMessage(msg);
		localBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//返回
				finish();
			}
		});
		localBuilder.create().show();
	}
}
