package com.elteria.nrcstatedelta.webviewhttp;

/**
 *
 * CallBack derived within the server itself
 *
 */
public interface HttpCallBack {

	/**
	 *
	 * doResponseAction
	 *
	 * http server callback-method
	 *
	 */
	public HttpRequestDesc doResponseAction( HttpRequestObject httpRequest );
}
