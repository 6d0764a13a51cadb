/*
 * Names three subscription states: subscribed, not subscribed, and unknown.
 */
package com.sytenor.cannedresponsesforgmail.core.billing;

public enum SubscriptionStatus {
	SUBSCRIBED,
	NOT_SUBSCRIBED,
	UNKNOWN
}
