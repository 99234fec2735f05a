package com.welnovia.android.turkcellkidsplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (see README): does the host app's part under Robolectric, launching both activities
 * as a game would, and prints the page that each one's WebView loaded.
 * Not a test: surefire's default run does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void launchBothActivities() {
		for (Class<? extends Activity> activityClass : java.util.List.of(SubscriptionUnityActivity.class, SubscriptionActivity.class)) {
			// setup() drives create, start and resume, so each activity has built and loaded its
			// page before it is read.
			Activity activity = Robolectric.buildActivity(activityClass).setup().get();
			ViewGroup content = activity.findViewById(android.R.id.content);
			// The activity's WebView is taken as the last child added to the content view.
			WebView page = (WebView) content.getChildAt(content.getChildCount() - 1);
			System.out.println(activityClass.getSimpleName() + " shows " + shadowOf(page).getLastLoadedUrl());
		}
	}
}
