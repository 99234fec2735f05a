/*
 * Runs the subscription flow for a host activity. start() shows the welcome page when online, or
 * decides from the cached record when offline. Page messages, login results and back presses then
 * move the state field between STARTED, CHECK, CREATE and MARKET. RequestTask sends check or
 * create requests and acts on each reply. onAuthorized does anything only after start() or a
 * confirm_create message has set the matching state.
 */
package com.welnovia.android.turkcellkidsplugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import tr.com.turkcell.turkcellid.TurkcellIdManager;

public final class SubscriptionController {
	
	/**
	 * doInBackground runs the fetch off the UI thread. onPostExecute then stores the reply and
	 * picks the next screen by the state current at that moment, not the state at launch.
	 */
	public class RequestTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... uri) {
        	return fetch(uri[0]);
        }

        @Override
        protected void onPostExecute(String result) 
        {
        	// The reply is saved before any branch, so later offline starts and getError read this
        	// response, even an empty one from a failed fetch.
        	store.setJson(result);
        	if(state == SubscriptionState.CHECK){
        		boolean isSuccessful = store.isSubscribed();
        		// Not subscribed after a check opens the confirm page with the secret query; for
        		// example, key abc on platform 2 gives confirm.jsp?secret=abc&p=2.
        		if(!isSuccessful){
        			String confirmApi = "http://kids.subscriptions.example/confirm.jsp";
        			String urlToOpen = confirmApi + getSecretQuery();
        			webPage.showPageIfOnline(urlToOpen);
        		}else if(isSuccessful){
            		callback.checkSubscriptionCallback(true);
            	}else{
            		String errorApi = "http://kids.subscriptions.example/error.jsp";
        			errorApi += "?e=" + store.getError();
        			webPage.showPageIfOnline(errorApi);
            	}
        	}else if(state == SubscriptionState.CREATE){
        		if(store.isSubscribed()){
        			callback.checkSubscriptionCallback(true);
        		}else{
        			// Only the err value 103 reopens the login dialog, whose result comes back to
        			// onAuthorized while state is still CREATE.
        			if (store.getError().equals("103")){
        				showLoginDialog();
        			}else{
	    				String errorApi = "http://kids.subscriptions.example/error.jsp";
	        			// Here the whole raw reply, not just its err value, is appended as the e
	        			// parameter.
	        			errorApi += "?e=" + result;
	        			webPage.showPageIfOnline(errorApi);
        			}
        		}
        	}
        }   
    }

	/**
	 * Set by the first back press and cleared by a 2000 ms timer; a second press while it is set
	 * sends the user home.
	 */
	private boolean backPressPending = false;
	private SubscriptionCallback callback;	
	private TurkcellIdManager.TurkcellIdListener listener;
	private SubscriptionState state;
	private WebPageView webPage;
	private SubscriptionStore store;
	private Activity activity;
    private String authToken;
    private String secretKey;
	private String deviceId;
	/**
	 * Holds 2 when the package manager reports an installer package for this app and 3 otherwise,
	 * and is sent as p or platform.
	 */
	private int platform;
	private String model;
	private Toast toast;
    
    public SubscriptionController(SubscriptionCallback callback){
		this.callback = callback;			
		this.listener = (TurkcellIdManager.TurkcellIdListener)callback;			
		this.activity = (Activity)callback;						
        this.webPage = new WebPageView(activity, this);
        store = new SubscriptionStore(activity, "com.welnovia.subscription");
		
        this.authToken = "";
        TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        String id = telephonyManager.getDeviceId();
		if(id == null || id.equals("")){
			this.deviceId = "";
        }else {
        	this.deviceId = id;
        }
		
		this.secretKey = loadSecretKey();
        platform = activity.getPackageManager().getInstallerPackageName(activity.getPackageName()) != null ? 2 : 3;
        
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // startsWith is case-sensitive. Manufacturer acme with model X 10 gives Acme X 10, then
        // Acme_X_10 once spaces become underscores; model acme X stays one name, Acme X.
        if (model.startsWith(manufacturer)) {
        	model = capitalize(model);
        } else {
        	model = capitalize(manufacturer) + " " + model;
        }
        
        model = model.replace(" ", "_");
        this.model = model;
    }
	
	/**
	 * Resets state to STARTED so a later login runs a check. Offline, an unexpired cached
	 * subscription is accepted at once and its page count rises by one. An expired one shows the
	 * membership error, and no subscription shows the network error.
	 */
	public final void start(){
		state = SubscriptionState.STARTED;
        String url = "http://kids.subscriptions.example/welcome.jsp";
		if(isNetworkAvailable()){
			url += getSecretQuery();
			webPage.showPageIfOnline(url);
		}else{
			if(store.isSubscribed()){
				if(!store.isExpired()){
    				callback.checkSubscriptionCallback(true);
    				store.setPageCount(store.getPageCount() + 1);
                }
				else webPage.showMembershipError();
			}else{
				webPage.showNetworkError();
			}
		}
	}
	
	/**
	 * The dialog is built on the UI thread because handleMessage can run on the JavaScript bridge
	 * thread; the login result returns through the listener to onAuthorized.
	 */
	private void showLoginDialog(){
		this.activity.runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
		    	new TurkcellIdManager(activity, "YOUR_APP_ID").showLoginDialog(listener, true);
		    }
		});
	}
	
	/**
	 * Unknown messages, including the empty one from message(), do nothing. goto_market only
	 * records MARKET, so a later back press returns to the welcome page.
	 */
	public final void handleMessage(String message){
		if(message.equals("close_view")) showLoginDialog();
		else if(message.equals("confirm_create")){
			state = SubscriptionState.CREATE;
			Toast.makeText(activity, "Yükleniyor...", Toast.LENGTH_LONG).show();
			String api = "http://kids.subscriptions.example/createSubscription.jsp";
			// firstCome=true marks the request sent straight from the page; the repeat after login
			// in onAuthorized sends false.
			new RequestTask().execute(api + buildAuthQuery(true));  
		}else if(message.equals("goto_market")){
			state = SubscriptionState.MARKET;
		}else if(message.equals("try_again")){
			this.activity.runOnUiThread(new Runnable() {
			    public void run() {
			    	start();
			    }
			});
		}
	}
	
	/**
	 * In STARTED the token triggers a check, and in CREATE it resends the create request. In any
	 * other state, or before start(), the token is dropped.
	 */
	public final void onAuthorized(String authToken){
		if(state == SubscriptionState.STARTED){
			state = SubscriptionState.CHECK;
			this.authToken = authToken;
	        String api = "http://kids.subscriptions.example/checkSubscription.jsp";
	        // The check query carries the cached page count as pc instead of model and firstCome.
	        new RequestTask().execute(api + "?authToken=" + this.authToken + "&secretKey=" + secretKey + "&deviceId=" + deviceId + "&platform=" + platform + "&pc=" + store.getPageCount());
		}else if(state == SubscriptionState.CREATE){
			this.authToken = authToken;
			String api = "http://kids.subscriptions.example/createSubscription.jsp";
			new RequestTask().execute(api + buildAuthQuery(false));
		}
	}
	
	/**
	 * Lines are joined with no separator, so a reply of a, newline, b becomes ab. A null body
	 * gives Error!, and an exception returns whatever was read so far.
	 */
	private static String fetch(String url) {
        String result = "";
        InputStream is = null;
        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse response = httpclient.execute(new HttpGet(url));
            is = response.getEntity().getContent();
            if (is != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                String line = "";
                while ((line = reader.readLine()) != null) {
                    result += line;
                }
                is.close();
                
            } else {
                result = "Error!";
            }
        } catch (Exception e) {

        }
        return result;
    }
	
	/**
	 * Values are appended as they are; for example, key abc on platform 3 gives ?secret=abc&p=3.
	 */
	private String getSecretQuery(){
		return "?secret=" + secretKey + "&p=" + platform;
	}
	
	private String buildAuthQuery(boolean isNew){
		return "?authToken=" + this.authToken + "&secretKey=" + secretKey + "&deviceId=" + deviceId + "&platform=" + platform + "&model=" + this.model + "&firstCome=" + isNew;
	}
	
	/**
	 * Reads secretKey from the app's manifest meta-data. A null, blank or literal null value, or
	 * any failure, yields Key not found.
	 */
	private String loadSecretKey(){
    	String key = "";
    	ApplicationInfo ai;
    	try {
    		ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
    		Bundle aiBundle = ai.metaData;
            key = aiBundle.getString("secretKey");
            if (key == null || key.trim().equals("") || key.equalsIgnoreCase("null"))
            	key = "Key not found";
        } catch (PackageManager.NameNotFoundException e) {
        	key = "Key not found";
        } catch (Exception e2) {
        	key = "Key not found";
        }
    	return key;
    }
	
	public final boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		boolean available = false;
		if(networkInfo != null && networkInfo.isConnected())
		    available = true;
		return available;
	}
	
	/**
	 * Uppercases only the first character: acme becomes Acme, Acme stays as it is, and null or
	 * empty input gives an empty string.
	 */
	private static String capitalize(String s) {
	    if (s == null || s.length() == 0) {
	        return "";
	    }
	    char first = s.charAt(0);
	    if (Character.isUpperCase(first)) {
	        return s;
	    } else {
	        return Character.toUpperCase(first) + s.substring(1);
	    }
	} 
	
	public final void onBackPressed() 
	{
		if(state == SubscriptionState.MARKET){
			state = SubscriptionState.STARTED;
			String url = "http://kids.subscriptions.example/welcome.jsp";
			webPage.showPageIfOnline(url + getSecretQuery());
		}else{
			// A second press within 2000 ms cancels the hint toast and opens the home screen; the
			// host activity is not finished.
			if (backPressPending){
				if(toast != null) toast.cancel();
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				activity.startActivity(intent);
			}else{
				backPressPending = true;
				toast = Toast.makeText(activity,"Uygulamayı kapatmak için geri tuşuna tekrar basın.", Toast.LENGTH_SHORT);
				toast.show();
				new Handler().postDelayed(new Runnable() {
					public void run() {
						backPressPending = false;
					}
				}, 2000);
			}
		}
	}
	
	enum SubscriptionState{
		WELCOME_PAGE, CHECK, CREATE, MARKET, STARTED
	}
	
}
