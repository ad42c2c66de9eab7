// Stand-in for the game-hall program's NoLineClickSpan, for which org.app was written: a link span whose underline
// and link colour follow its flags and whose click opens its URL.
package com.javgame.simplehall.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class NoLineClickSpan extends ClickableSpan {
	private Context context;
	private String url;
	private boolean underline;
	private boolean linkColor;

	public NoLineClickSpan(Context context, String url, boolean underline) {
		this(context, url, underline, false);
	}

	public NoLineClickSpan(Context context, String url, boolean underline, boolean linkColor) {
		this.context = context;
		this.url = url;
		this.underline = underline;
		this.linkColor = linkColor;
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		if (linkColor) {
			ds.setColor(ds.linkColor);
		}
		ds.setUnderlineText(underline);
	}

	@Override
	public void onClick(View widget) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
