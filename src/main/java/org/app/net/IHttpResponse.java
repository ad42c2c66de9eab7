package org.app.net;

/**
 * 网络请求回调接口
 * 
 */
public interface IHttpResponse {

	/**
	 * @param response http 返回的json及请求标志等信息
	 */
	public void doHttpResponse(Object... response);

	/**
	 * Called from the task's cancel path with the request id as the only argument.
	 */
	public void doHttpCanceled(Object... extraInfo);

}
