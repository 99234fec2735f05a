/*
 * Shows the flow's screens in WebViews: remote pages when the device is online, and a built-in
 * error page otherwise. Each page gets the PixoSubscribe bridge so its scripts can send messages
 * to the controller. Its link handling keeps only the subscription host's pages inside the view.
 * The controller's network check, made when a page is requested, decides between a URL and the
 * offline page.
 */
package com.welnovia.android.turkcellkidsplugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class WebPageView {

    private WebView webView;
    private SubscriptionController controller;
    private Activity activity;
	
	/**
	 * Keeps the controller so every page's bridge forwards to the same flow state.
	 */
	public WebPageView(Activity activity, SubscriptionController controller){
		this.controller = controller;
		this.activity = activity;
	}
	
	/**
	 * Each call creates a fresh WebView and adds it full-screen over the current content, so pages
	 * stack on top of earlier ones rather than replacing them.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void loadPage(String page, boolean isUrl){
		webView = new WebView(activity);
		WebSettings webSettings = webView.getSettings();
		// JavaScript must be on for the bridge and for the error page's retry button.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		// LOAD_NO_CACHE makes each page come from the network rather than from an earlier copy.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// Page scripts reach the controller as PixoSubscribe.message() or
		// PixoSubscribe.messegeWithParam(text).
		webView.addJavascriptInterface(new HtmlNativeInterface(activity, controller), "PixoSubscribe");
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
		    {
				// Returning true stops the WebView from loading the URL itself; any other URL is
				// loaded into the same view and false is returned.
				boolean result = false;
				// Store pages and other sites are opened outside the WebView, so only the service's pages reach PixoSubscribe
				if( url.startsWith("https://play.google.com") 
						|| url.startsWith("http://play.google.com")
						|| url.startsWith("play.google.com")
						|| url.startsWith("https://itunes.apple.com")
						|| url.startsWith("http://itunes.apple.com")
						|| url.startsWith("itunes.apple.com")
						|| url.startsWith("https://www.t-market.com")
						|| url.startsWith("http://www.t-market.com")
						|| url.startsWith("www.t-market.com")
						|| url.endsWith("details.jsp")
						|| !"kids.subscriptions.example".equals(Uri.parse(url).getHost())
						){
					// A details.jsp page on the service host also goes out through ACTION_VIEW. So
					// does a URL without a scheme, because it has no host after parsing.
					result = true;
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					activity.startActivity(intent);
				}
				else view.loadUrl(url);
				return result;
		    }
		});
		// HTML strings go through loadData, which is why buildHtml percent-encodes its output.
		if(isUrl) webView.loadUrl(page);
		else webView.loadData(page, "text/html; charset=UTF-8", null);
		// MATCH_PARENT in both directions makes the view cover the whole window.
		activity.addContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}
	
	public final void showNetworkError(){
		// start() uses this page offline when no cached subscription exists, and showPageIfOnline
		// uses it when offline.
		String html = buildHtml("Neşeli Oyun Evi'ne giriş yapabilmek için internet bağlantısı gerekmektedir. İnternet bağlantınızı açıp tekrar deneyiniz.");
    	loadPage(html, false);
	}
	
	/**
	 * start() uses this page offline when the cached subscription has expired.
	 */
	public final void showMembershipError(){
		String html = buildHtml("Neşeli Oyun Evi’nde bu oyunu oynayabilmeniz için üyeliğinizi kontrol etmemiz gerekiyor. İnternet bağlantınızı kontrol edip tekrar deneyiniz.");
    	loadPage(html, false);
	}
	
	/**
	 * If the device is offline at call time, the requested URL is dropped and the network error
	 * page is shown instead.
	 */
	public final void showPageIfOnline(String url){
		if(controller.isNetworkAvailable()) loadPage(url,true);
		else showNetworkError();
	}
	
	/**
	 * Builds a fixed page with the message placed between the ht tags. Submitting its form runs
	 * updateRedirect, which sends try_again over the bridge, and the controller then reruns
	 * start().
	 */
	private static String buildHtml(String message){
		// Percent signs are replaced first in the return below, so the %23 and %3f escapes added
		// afterwards are not encoded again. For example, the CSS 5% becomes 5%25 and #ededed
		// becomes %23ededed.
		String html = "<!DOCTYPE html>\r\n" + 
	    			"<html><head>\r\n" + 
	    			"\t<style type=\"text/css\">\r\n" + 
	    			"\t\tbody {font-family: Helvetica, Arial;font-size:12px;text-align:center;}\r\n" + 
	    			"\t\th1 {font-size:200%;text-align:center;}\r\n" + 
	    			"\t\tht{text-align:center;}\r\n" + 
	    			"\t\t.myButton {\r\n" + 
	    			"\t\t\t-moz-box-shadow:inset 0px 1px 0px 0px #ffffff;\r\n" + 
	    			"\t\t\t-webkit-box-shadow:inset 0px 1px 0px 0px #ffffff;\r\n" + 
	    			"\t\t\tbox-shadow:inset 0px 1px 0px 0px #ffffff;\r\n" + 
	    			"\t\t\tbackground:-webkit-gradient(linear, left top, left bottom, color-stop(0.05, #ededed), color-stop(1, #dfdfdf));\r\n" + 
	    			"\t\t\tbackground:-moz-linear-gradient(top, #ededed 5%, #dfdfdf 100%);\r\n" + 
	    			"\t\t\tbackground:-webkit-linear-gradient(top, #ededed 5%, #dfdfdf 100%);\r\n" + 
	    			"\t\t\tbackground:-o-linear-gradient(top, #ededed 5%, #dfdfdf 100%);\r\n" + 
	    			"\t\t\tbackground:-ms-linear-gradient(top, #ededed 5%, #dfdfdf 100%);\r\n" + 
	    			"\t\t\tbackground:linear-gradient(to bottom, #ededed 5%, #dfdfdf 100%);\r\n" + 
	    			"\t\t\tfilter:progid:DXImageTransform.Microsoft.gradient(startColorstr='#ededed', endColorstr='#dfdfdf',GradientType=0);\r\n" + 
	    			"\t\t\tbackground-color:#ededed;\r\n" + 
	    			"\t\t\t-moz-border-radius:6px;\r\n" + 
	    			"\t\t\t-webkit-border-radius:6px;\r\n" + 
	    			"\t\t\tborder-radius:6px;\r\n" + 
	    			"\t\t\tborder:1px solid #dcdcdc;\r\n" + 
	    			"\t\t\tdisplay:inline-block;\r\n" + 
	    			"\t\t\tcursor:pointer;\r\n" + 
	    			"\t\t\tcolor:#777777;\r\n" + 
	    			"\t\t\tfont-family:arial;\r\n" + 
	    			"\t\t\tfont-size:15px;\r\n" + 
	    			"\t\t\tfont-weight:bold;\r\n" + 
	    			"\t\t\tpadding:6px 24px;\r\n" + 
	    			"\t\t\ttext-decoration:none;\r\n" + 
	    			"\t\t\ttext-shadow:0px 1px 0px #ffffff;\r\n" + 
	    			"\t\t}\r\n" + 
	    			"\t\t.myButton:hover {\r\n" + 
	    			"\t\t\tbackground:-webkit-gradient(linear, left top, left bottom, color-stop(0.05, #dfdfdf), color-stop(1, #ededed));\r\n" + 
	    			"\t\t\tbackground:-moz-linear-gradient(top, #dfdfdf 5%, #ededed 100%);\r\n" + 
	    			"\t\t\tbackground:-webkit-linear-gradient(top, #dfdfdf 5%, #ededed 100%);\r\n" + 
	    			"\t\t\tbackground:-o-linear-gradient(top, #dfdfdf 5%, #ededed 100%);\r\n" + 
	    			"\t\t\tbackground:-ms-linear-gradient(top, #dfdfdf 5%, #ededed 100%);\r\n" + 
	    			"\t\t\tbackground:linear-gradient(to bottom, #dfdfdf 5%, #ededed 100%);\r\n" + 
	    			"\t\t\tfilter:progid:DXImageTransform.Microsoft.gradient(startColorstr='#dfdfdf', endColorstr='#ededed',GradientType=0);\r\n" + 
	    			"\t\t\tbackground-color:#dfdfdf;\r\n" + 
	    			"\t\t}\r\n" + 
	    			"\t\t.myButton:active {\r\n" + 
	    			"\t\t\tposition:relative;\r\n" + 
	    			"\t\t\ttop:1px;\r\n" + 
	    			"\t\t}\r\n" + 
	    			"\t</style>\r\n" + 
	    			"\t<meta http-equiv=Content-Type content=\"text/html; UTF-8\">\r\n" + 
	    			"\t<title>Neşeli Oyun Evi</title>\r\n" + 
	    			"\t<script language=\"JavaScript\">\r\n" + 
	    			"\t\tfunction updateRedirect() \r\n" + 
	    			"\t\t{\r\n" + 
	    			"\t\t\tPixoSubscribe.messegeWithParam(\"try_again\");\r\n" + 
	    			"\t\t}\r\n" + 
	    			"\t</script>\r\n" + 
	    			"</head>\r\n" + 
	    			"<body>\r\n" + 
	    			"\t<div style=\"width:50%;border:5px none #98bf21;padding:1px;margin:auto;margin-top:120px;\">\r\n" + 
	    			"\t\t<h1>Neşeli Oyun Evi<br></h1>\r\n" + 
	    			"\t\t<ht>\r\n" + 
	    				message +
	    			"\t\t</ht>\r\n" + 
	    			"\t\t<form action=\"javascript:updateRedirect();\" method=\"get\">\r\n" + 
	    			"\t\t\t<div style=\"margin-bottom:15px;margin-top:20px;float: none; margin-left: 5px\">\r\n" + 
	    			"\t\t\t\t<input class=\"myButton\" type=\"submit\" value=\"Tekrar dene\">\r\n" + 
	    			"\t\t\t</div>\r\n" + 
	    			"\t\t</form>\t\t\r\n" + 
	    			"\t</div>\r\n" + 
	    			"</body>\r\n" + 
	    			"</html>";
		// Percent-encode characters before the page is passed to loadData
		return html.replace("%", "%25").replace("#", "%23").replace("\\","%27").replace("?","%3f");
	}
}
