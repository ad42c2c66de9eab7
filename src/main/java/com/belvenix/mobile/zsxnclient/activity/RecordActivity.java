/*
 * Records microphone audio into a temporary file in an upload folder on external storage. A
 * one-second mm:ss clock runs on the UI thread while recording. Start builds and starts a
 * MediaRecorder. Stop releases it and returns the file path to the caller under "audioname", with
 * RESULT_OK. Leaving the screen by back or destroy also releases the recorder.
 */
package com.belvenix.mobile.zsxnclient.activity;

import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatActivity;
import com.belvenix.mobile.zsxnclient.R;

import java.io.File;
import java.io.IOException;

public class RecordActivity extends StatActivity implements View.OnClickListener {

	private String tag = "AboutActivity";
	private Button btn_back;
	private TextView title_txt;
	private TextView minText, secText;
	/**
	 * Set while the activity is paused. The clock messages keep running, but the counter stops
	 * advancing until onResume clears the flag.
	 */
	private boolean isPaused = false;

	private Button start, stop;
	private MediaRecorder recorder;

	private String timeUsed;
	private int timeUsedInsec;

	private File SDPathDir;
	private File tempFile;
	/**
	 * Built when the activity object is created, from the external storage root.
	 */
	private final String basepath = Environment.getExternalStorageDirectory()
			.getPath() + "/zsxn/upload";
	private boolean isSDCardExit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isSDCardExit = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		// SDPathDir stays null when storage is not mounted. startRecorder refuses to record in
		// that case.
		if (isSDCardExit)
			SDPathDir = new File(basepath);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.recordactivity);
		initMainViews();
	}

	private void initMainViews() {
		title_txt = (TextView) findViewById(R.id.title_center_txt);
		title_txt.setText(R.string.menu_record);

		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(this);

		minText = (TextView) findViewById(R.id.min);
		secText = (TextView) findViewById(R.id.sec);
		start = (Button) findViewById(R.id.btn_start);
		stop = (Button) findViewById(R.id.btn_stop);
		start.setOnClickListener(this);
		stop.setOnClickListener(this);

	}

	@Override
	public void onPause() {
		super.onPause();
		isPaused = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		isPaused = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving while recording (the system back key included) ends the clock and frees the
		// microphone.
		uiHandle.removeMessages(1);
		stopRecorder();
	}

	/**
	 * Message 1 is a tick. Each tick adds one second unless paused and always schedules the next
	 * tick one second later, so the chain goes on until removeMessages(1) is called.
	 */
	private Handler uiHandle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (!isPaused) {
					addTimeUsed();
					updateClockUI();
				}
				uiHandle.sendEmptyMessageDelayed(1, 1000);
				break;
			}
		}
	};
	private void startTime(){
		uiHandle.sendEmptyMessageDelayed(1, 1000);
	}

	private void updateClockUI() {
		minText.setText(getMin());
		secText.setText(getSec());
	}

	public void addTimeUsed() {
		timeUsedInsec++;
		// For example, 125 seconds gives "02:05".
		timeUsed = getMin().toString() + ":" + getSec().toString();
	}

	public CharSequence getMin() {
		int min = timeUsedInsec / 60;
		// Values under 10 are padded to two digits. Minutes from 100 upward print with three
		// digits.
		return min < 10 ? "0" + min : String.valueOf(min);
	}

	public CharSequence getSec() {
		int sec = timeUsedInsec % 60;
		return sec < 10 ? "0" + sec : String.valueOf(sec);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			Log.v(tag, "click btn_back");
			stopRecorder();
			finish();
			break;
		case R.id.btn_start:
			initRecorder();
			startRecorder();
			// startRecorder leaves recorder null when it could not start. The buttons and clock
			// then stay unchanged, so the user can try again.
			if (recorder == null)	// 未能开始录音
				break;
			start.setVisibility(View.GONE);
			stop.setVisibility(View.VISIBLE);
			// Pending ticks are removed first, so starting again does not run two chains and the
			// clock does not count double.
			uiHandle.removeMessages(1);
			startTime();
			isPaused=false;
			break;
		case R.id.btn_stop:
			isPaused = true;
			// The counter is reset, and tempFile is the file the recorder just wrote. Its path
			// goes back to the caller before the activity finishes.
			timeUsedInsec = 0;
			stopRecorder();
			Intent data = new Intent();
			data.putExtra("audioname", tempFile.getAbsolutePath());
			this.setResult(RESULT_OK, data);
			finish();
			break;
		}
	}

	private void initRecorder() {
		recorder = new MediaRecorder();
		// MediaRecorder requires this order: audio source, then output format, then encoder, then
		// output file. Only after that may prepare be called.
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		try {
			String timestr = "" + System.currentTimeMillis();
			// The current time in milliseconds is the file name prefix and ".amr" the suffix.
			// createTempFile inserts random characters between them, so names stay unique.
			tempFile = File.createTempFile(timestr, ".amr", SDPathDir);

		} catch (IOException e) {

			e.printStackTrace();
		}
		recorder.setOutputFile(tempFile.getAbsolutePath());
	}

	private void startRecorder() {
		try {
			if (!isSDCardExit) {
				Toast.makeText(this, "请插入SD卡", Toast.LENGTH_LONG).show();
			} else {
				recorder.prepare();
				recorder.start();
				// On success the method returns here with the recorder still alive. Every other
				// path falls through to the release below.
				return;
			}

		} catch (IllegalStateException e) {

			e.printStackTrace();
			Toast.makeText(this, "录音失败", Toast.LENGTH_LONG).show();
		} catch (IOException e) {

			e.printStackTrace();
			Toast.makeText(this, "录音失败", Toast.LENGTH_LONG).show();
		}
		// Not recording: the recorder is freed and left null, so stop is never called on it.
		recorder.release();
		recorder = null;
	}

	private void stopRecorder() {
		// The null check makes a second call harmless. After the back button has stopped the
		// recorder, onDestroy finds it null and does nothing.
		if (recorder != null) {
			recorder.stop();
			recorder.release();
			recorder = null;
		}
	}

}
