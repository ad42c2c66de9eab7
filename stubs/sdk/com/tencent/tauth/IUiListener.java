// Stand-in for the QQ sign-in SDK's IUiListener: the answer to Tencent.login / reAuth.
package com.tencent.tauth;

import org.json.JSONObject;

public interface IUiListener {

	void onComplete(JSONObject response);

	void onError(UiError e);

	void onCancel();
}
