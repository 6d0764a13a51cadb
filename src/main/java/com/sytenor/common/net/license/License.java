/*
 * Version limits and the current Purchase as filled in by LicenseApi.refreshLicenses, with
 * synchronized accessors.
 */
package com.sytenor.common.net.license;

import java.util.Calendar;

public class License {

	private int minVersion = 0;
	private int recommendedVersion = 0;
	/**
	 * Until it is replaced, the purchase is for Purchase.product, dated at creation time, with
	 * zero purchased days and status "3".
	 */
	private Purchase purchase = new Purchase(Purchase.product, Calendar.getInstance(), 0, "3");
	
	// days used on this hardware id, as reported by the server
	private int hardwareDaysUsed = 0;
	
	public synchronized Purchase getPurchase() {
		return purchase;
	}
	
	public synchronized void setMinVersion(int minVersion) {
		this.minVersion = minVersion;
	}
	
	public synchronized void setPurchase(Purchase purchase) {
		this.purchase = purchase;
	}
	
	public synchronized void setRecommendedVersion(int recommendedVersion) {
		this.recommendedVersion = recommendedVersion;
	}
	
	public synchronized void setHardwareDaysUsed(int hardwareDaysUsed) {
		this.hardwareDaysUsed = hardwareDaysUsed;
	}
}
