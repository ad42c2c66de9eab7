// Stand-in for the QQ sign-in SDK's UiError: the error handed to IUiListener.onError.
package com.tencent.tauth;

public class UiError {
}
