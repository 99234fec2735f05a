/*
 * Bridges JavaScript in a WebView page to the controller: each exposed method forwards a message
 * string to handleMessage, with message() passing an empty string.
 */
package com.welnovia.android.turkcellkidsplugin;

import android.content.Context;
import android.webkit.JavascriptInterface;

public class HtmlNativeInterface {
	private SubscriptionController controller;
	
	HtmlNativeInterface (Context context, SubscriptionController controller){
		this.controller = controller;
	}
	
	@JavascriptInterface 
	public void message() {
	  this.controller.handleMessage("");
	}
	
	@JavascriptInterface 
	public void messegeWithParam(String param) {
	  this.controller.handleMessage(param);
	}
}
