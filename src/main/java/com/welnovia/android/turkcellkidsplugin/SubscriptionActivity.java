/*
 * Hosts the subscription flow in a plain activity. onCreate builds a controller on itself and
 * starts it, and login tokens and back presses are passed on to that controller. Any subscription
 * callback simply finishes the activity.
 */
package com.welnovia.android.turkcellkidsplugin;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.widget.Toast;

import tr.com.turkcell.turkcellid.TurkcellIdManager;

public class SubscriptionActivity extends Activity implements SubscriptionCallback, TurkcellIdManager.TurkcellIdListener {
	
	private SubscriptionController controller;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The controller casts this object to Activity and to the login listener, so both
        // interfaces must stay implemented.
        this.controller = new SubscriptionController(this);
        this.controller.start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	public void checkSubscriptionCallback(boolean tokenIsCorrect){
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
	
}
