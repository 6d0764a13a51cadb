/*
 * Holds one licence purchase: the product name, when it was bought, the free days bought and a
 * status string. Only the status can change after construction, through a synchronized setter.
 */
package com.sytenor.common.net.license;

import java.util.Calendar;

public class Purchase {

	// the product name that the licence server gives this app's licences
	public static String product = "CannedResponsesForGMail";

	private String productName;
	private Calendar purchasedOn;
	private int freeDaysPurchased;
	private String status;

	public Purchase(String productName, Calendar purchasedOn, int freeDaysPurchased, String status) {
		this.productName = productName;
		this.purchasedOn = purchasedOn;
		this.freeDaysPurchased = freeDaysPurchased;
		this.status = status;
	}

	public synchronized void setStatus(String status) {
		this.status = status;
	}
}
