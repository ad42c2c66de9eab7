// Stand-in for Baidu Mobile Statistics' StatActivity: an Activity that reports onResume / onPause to StatService.
package com.baidu.mobstat;

import android.app.Activity;

public class StatActivity extends Activity {

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
