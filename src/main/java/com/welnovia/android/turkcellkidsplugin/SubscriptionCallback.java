/*
 * Lets the controller tell its host that the subscription was accepted.
 */
package com.welnovia.android.turkcellkidsplugin;

public interface SubscriptionCallback {
	void checkSubscriptionCallback(boolean tokenIsCorrect);
}
