/*
 * Checks how SubscriptionStore reads and writes the flat JSON reply kept under "json" in a
 * preferences file. Each helper call overwrites that value first, then builds a fresh store on it.
 */
package com.welnovia.android.turkcellkidsplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionStoreTest {

	private static final String PREFS = "com.welnovia.subscription";

	/**
	 * Built but not set up; it only serves as a context for preferences.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).get();

	private SubscriptionStore store(String json) {
		activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("json", json).commit();
		return new SubscriptionStore(activity, PREFS);
	}

	private String stored() {
		return activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("json", "");
	}

	@Test
	public void looksUpValuesByKey() {
		SubscriptionStore store = store("{\"sub\":true,\"err\":\"103\",\"pc\":7}");
		assertTrue(store.isSubscribed());
		assertEquals("103", store.getError());
		assertEquals(7, store.getPageCount());

		// An empty reply gives false, "" and 0.
		store = store("");
		assertFalse(store.isSubscribed());
		assertEquals("", store.getError());
		assertEquals(0, store.getPageCount());
	}

	@Test
	public void writesPageCountIntoEmptyFilledAndExistingReply() {
		// An existing pc is replaced where it stands, otherwise appended before the closing brace.
		store("").setPageCount(1);
		assertEquals("{\"pc\":1}", stored());
		store("{\"sub\":true}").setPageCount(2);
		assertEquals("{\"sub\":true,\"pc\":2}", stored());
		store("{\"pc\":2,\"sub\":true}").setPageCount(3);
		assertEquals("{\"pc\":3,\"sub\":true}", stored());
		SubscriptionStore store = store("{\"sub\":true,\"pc\":3}");
		store.setPageCount(14);
		assertEquals("{\"sub\":true,\"pc\":14}", stored());
		assertEquals(14, store.getPageCount());
	}

	@Test
	public void expiryIsPastFutureOrUnreadable() {
		assertTrue(store("{\"sub\":true,\"exp\":\"2000-01-01 00:00:00\"}").isExpired());
		assertFalse(store("{\"sub\":true,\"exp\":\"2099-01-01 00:00:00\"}").isExpired());
		// With no expiry the subscription counts as expired.
		assertTrue(store("{\"sub\":true}").isExpired());
	}
}
