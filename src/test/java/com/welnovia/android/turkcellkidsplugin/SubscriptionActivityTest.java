/*
 * Drives the subscription activities end to end under Robolectric against a local HTTP
 * subscription service, checking which page each WebView loads, what the page bridge does, and
 * what lands in the shared preferences. Tests share one service, started once per class, where
 * only "paid-token" is subscribed. Each test stores a reply or sets the network state before
 * launching, and helpers reach the WebView as the content view's last child. Requests finish
 * inside execute(), so a test only idles the main looper to deliver a result.
 */
package com.welnovia.android.turkcellkidsplugin;

import static android.os.Looper.getMainLooper;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.example.game.GameActivity;

import example.subscriptions.kids.SubscriptionService;

import java.io.IOException;
import java.time.Duration;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionActivityTest {

	private static final String SERVICE = "http://kids.subscriptions.example/";
	private static final String SECRET_QUERY = "?secret=demo-secret-key&p=3";
	/**
	 * Valid stored reply with page count 4; an offline pass raises it to 5.
	 */
	private static final String SUBSCRIBED = "{\"sub\":true,\"exp\":\"2099-01-01 00:00:00\",\"pc\":4}";

	/**
	 * Static because one server on port 80 serves every test; any other token gets an unpaid
	 * reply.
	 */
	private static SubscriptionService service;

	@BeforeClass
	public static void startService() throws IOException {
		service = new SubscriptionService();
		service.start();
		service.subscribe("paid-token", "2099-01-01 00:00:00");
	}

	@AfterClass
	public static void stopService() {
		service.stop();
	}

	@Before
	public void runRequestsInPlace() {
		// doInBackground runs inside execute(); onPostExecute still waits for the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@Test
	public void onlineStartLoadsWelcomePageWithBridge() {
		// With no network change the activity is online, so it asks the service and shows the
		// welcome page.
		Activity activity = launch(SubscriptionActivity.class);
		assertEquals(SERVICE + "welcome.jsp" + SECRET_QUERY, url(activity));
		assertTrue(bridge(activity) instanceof HtmlNativeInterface);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, page(activity).getLayoutParams().height);

		// Set after the first launch, so the second launch shows this installer name changing p
		// from 3 to 2.
		getApplication().getPackageManager().setInstallerPackageName(getApplication().getPackageName(), "com.android.vending");
		assertEquals(SERVICE + "welcome.jsp?secret=demo-secret-key&p=2", url(launch(SubscriptionActivity.class)));
	}

	@Test
	public void offlineStoredSubscriptionPassesAndCountsPage() {
		// A null active network means offline, so only the stored reply decides the outcome.
		setNetwork(null);
		storeReply(SUBSCRIBED);
		assertTrue(launch(SubscriptionActivity.class).isFinishing());
		assertTrue(storedReply().endsWith(",\"pc\":5}"));
	}

	@Test
	public void offlineWithoutValidSubscriptionShowsErrorPagesThatTryAgain() {
		// Keeps the real network info so it can be restored before the retry.
		NetworkInfo online = setNetwork(null);
		storeReply("{\"sub\":true,\"exp\":\"2000-01-01 00:00:00\"}");
		// An expired date and a missing date both count as not valid and give the same error page.
		assertTrue(data(launch(SubscriptionActivity.class)).contains("üyeliğinizi kontrol"));
		storeReply("{\"sub\":true}");
		assertTrue(data(launch(SubscriptionActivity.class)).contains("üyeliğinizi kontrol"));

		// A stored reply without a subscription gives the other error page, whose button calls the
		// bridge with try_again.
		storeReply("{\"sub\":false}");
		Activity activity = launch(SubscriptionActivity.class);
		assertTrue(data(activity).contains("internet bağlantısı gerekmektedir"));
		assertTrue(data(activity).contains("PixoSubscribe.messegeWithParam(\"try_again\")"));
		setNetwork(online);
		bridge(activity).messegeWithParam("try_again");
		assertEquals(SERVICE + "welcome.jsp" + SECRET_QUERY, url(activity));
	}

	@Test
	public void signInChecksSubscription() {
		Activity activity = launch(SubscriptionActivity.class);
		// close_view is what opens the sign-in dialog that signIn then fills in.
		bridge(activity).messegeWithParam("close_view");
		signIn("unpaid-token");
		assertEquals(SERVICE + "confirm.jsp" + SECRET_QUERY, url(activity));
		assertFalse(activity.isFinishing());

		activity = launch(SubscriptionActivity.class);
		bridge(activity).messegeWithParam("close_view");
		signIn("paid-token");
		assertTrue(activity.isFinishing());
		// The stored value is the service reply as sent, with no page count yet.
		assertEquals("{\"sub\":true,\"exp\":\"2099-01-01 00:00:00\"}", storedReply());
	}

	@Test
	public void subscribeAsksToSignInFirst() {
		Activity activity = launch(SubscriptionActivity.class);
		// Without a token the service answers err 103, and the idle lets that reply reach the
		// store before it is read.
		bridge(activity).messegeWithParam("confirm_create");
		shadowOf(getMainLooper()).idle();
		assertEquals("103", new SubscriptionStore(activity, "com.welnovia.subscription").getError());
		signIn("paid-token");
		assertTrue(activity.isFinishing());
	}

	@Test
	public void unpaidSubscribeShowsErrorPageWithReply() {
		Activity activity = launch(SubscriptionActivity.class);
		bridge(activity).messegeWithParam("confirm_create");
		shadowOf(getMainLooper()).idle();
		signIn("unpaid-token");
		// The raw reply is passed unencoded in the e parameter.
		assertEquals(SERVICE + "error.jsp?e={\"sub\":false,\"err\":\"unpaid\"}", url(activity));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void backLeavesMarketThenNeedsSecondPressWithinTwoSeconds() {
		Activity activity = launch(SubscriptionActivity.class);
		// Opening the market replaces the WebView, so the first back press must swap in a new one.
		bridge(activity).messegeWithParam("goto_market");
		WebView market = page(activity);
		activity.onBackPressed();
		assertNotSame(market, page(activity));
		assertEquals(SERVICE + "welcome.jsp" + SECRET_QUERY, url(activity));
		assertEquals(0, ShadowToast.shownToastCount());

		// First press on the welcome page only warns; the second within the window goes to the
		// home screen.
		activity.onBackPressed();
		assertEquals("Uygulamayı kapatmak için geri tuşuna tekrar basın.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
		activity.onBackPressed();
		assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

		// Two seconds pass the window, so this press warns again instead of leaving.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		activity.onBackPressed();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void storeLinksAndOtherSitesOpenOutsideServiceLinksLoadInPlace() {
		Activity activity = launch(SubscriptionActivity.class);
		WebView view = page(activity);
		WebViewClient client = shadowOf(view).getWebViewClient();
		// Each store link is handled outside the WebView with a view intent carrying the link
		// unchanged.
		String[] storeLinks = { "https://play.google.com/store/apps/details?id=game", "itunes.apple.com/app/id1",
				"http://www.t-market.com/app", "http://shop.example/details.jsp" };
		for (String link : storeLinks) {
			assertTrue(link, client.shouldOverrideUrlLoading(view, link));
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(link, intent.getDataString());
		}
		assertTrue(client.shouldOverrideUrlLoading(view, "http://other.example/page"));
		assertEquals("http://other.example/page", shadowOf(activity).getNextStartedActivity().getDataString());
		// Only a service address returns false and loads in this WebView; the null check confirms
		// no intent was started.
		assertFalse(client.shouldOverrideUrlLoading(view, SERVICE + "help.jsp"));
		assertEquals(SERVICE + "help.jsp", shadowOf(view).getLastLoadedUrl());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void unityGateStartsNextActivityUnlessUnknown() {
		setNetwork(null);
		storeReply(SUBSCRIBED);
		Activity activity = launch(SubscriptionUnityActivity.class);
		assertTrue(activity.isFinishing());
		assertEquals(GameActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// Changes the app's next_activity metadata so the gate cannot find the class; it still
		// finishes but starts nothing.
		shadowOf(getApplication().getPackageManager())
				.getInternalMutablePackageInfo(getApplication().getPackageName())
				.applicationInfo.metaData.putString("next_activity", "com.example.game.NoSuchActivity");
		activity = launch(SubscriptionUnityActivity.class);
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	private static Activity launch(Class<? extends Activity> activityClass) {
		// setup() runs create, start and resume, so the page has loaded before this returns.
		return Robolectric.buildActivity(activityClass).setup().get();
	}

	private static WebView page(Activity activity) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The shown page is added last, so after a page swap this returns the newest WebView.
		return (WebView) content.getChildAt(content.getChildCount() - 1);
	}

	private static String url(Activity activity) {
		return shadowOf(page(activity)).getLastLoadedUrl();
	}

	private static String data(Activity activity) {
		// Error pages are loaded as data, not by URL.
		return shadowOf(page(activity)).getLastLoadData().data;
	}

	private static HtmlNativeInterface bridge(Activity activity) {
		// Looked up under the name the error page's script calls.
		return (HtmlNativeInterface) shadowOf(page(activity)).getJavascriptInterface("PixoSubscribe");
	}

	/**
	 * Needs a dialog that is already showing; the idle delivers the service reply after the OK
	 * click.
	 */
	private static void signIn(String authToken) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		((EditText) shadowOf(dialog).getView()).setText(authToken);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
	}

	/**
	 * Returns the previous info so a test can go back online.
	 */
	private static NetworkInfo setNetwork(NetworkInfo networkInfo) {
		ConnectivityManager manager = (ConnectivityManager) getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo previous = manager.getActiveNetworkInfo();
		shadowOf(manager).setActiveNetworkInfo(networkInfo);
		return previous;
	}

	private static SharedPreferences preferences() {
		// Same preferences file that SubscriptionStore is given elsewhere in these tests.
		return getApplication().getSharedPreferences("com.welnovia.subscription", Context.MODE_PRIVATE);
	}

	private static void storeReply(String json) {
		preferences().edit().putString("json", json).commit();
	}

	private static String storedReply() {
		return preferences().getString("json", "");
	}
}
