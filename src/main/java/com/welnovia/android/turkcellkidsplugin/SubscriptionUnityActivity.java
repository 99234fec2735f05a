/*
 * Runs the same subscription flow as a launch step. It sets a Configuration flag to false and
 * starts the controller. Once the subscription is confirmed, it opens the activity class named in
 * the manifest's next_activity meta-data and then finishes itself.
 */
package com.welnovia.android.turkcellkidsplugin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.widget.Toast;

import tr.com.turkcell.turkcellid.Configuration;
import tr.com.turkcell.turkcellid.TurkcellIdManager;

public class SubscriptionUnityActivity extends Activity implements SubscriptionCallback, TurkcellIdManager.TurkcellIdListener {
	
	private SubscriptionController controller;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The flag is set before the controller is built, so it is in place before start() or any
        // login dialog runs.
        Configuration.PIXO_ADDED_PLATFORM_NATIVE = false;
        this.controller = new SubscriptionController(this);
        this.controller.start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	public void checkSubscriptionCallback(boolean tokenIsCorrect){
		
		String nextActivity = this.getNextActivityName();
        
        // An empty name skips the launch, and a class that cannot be loaded is only logged; the
        // activity finishes either way.
        if (!nextActivity.equals("")){
        	Class<?> clazz;
			try {
				clazz = Class.forName(nextActivity);
				Intent i = new Intent(SubscriptionUnityActivity.this, clazz);
	        	startActivity(i);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
        }
		
		finish();
	}

	@Override
	public void onTurkcellIdAuthorized(String authToken) 
	{
		Toast.makeText(this, "Yükleniyor...", Toast.LENGTH_LONG).show();
		this.controller.onAuthorized(authToken);
	}
	
	@Override
	public void onTurkcellIdDialogDismissed() 
	{
	}
	@Override
	public void onBackPressed() 
	{
		this.controller.onBackPressed();
	}

	

	 private String getNextActivityName(){
	    	String nextActivity = "";
 
	    	ApplicationInfo ai;
	    	try {
	    		ai = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
	    		Bundle aiBundle = ai.metaData;
	    		nextActivity = aiBundle.getString("next_activity");
	    		// A missing or literal null value, ignoring case, becomes an empty string, which
	    		// tells the callback to launch nothing.
	    		if (nextActivity == null || nextActivity.equalsIgnoreCase("null")) nextActivity = "";
	        } catch (PackageManager.NameNotFoundException e) {
	        	e.printStackTrace();
	        }
	    	return nextActivity;
	    }
}
