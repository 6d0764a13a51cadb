/*
 * Holds the identity built by LicenseApi together with its License; every accessor locks the
 * instance so it can be shared between threads.
 */
package com.sytenor.common.net.license;

public class Account {


	private String userId;
	private String userName;	
	private String email;
	
	private String hardwareId;
	
	private License license;
	
	public synchronized String getUserId() {
		return userId;
	}	

	public synchronized void setLicense(License license) {
		this.license = license;
	}
	
	public synchronized void setUserId(String userId) {
		this.userId = userId;
	}
	
	public synchronized void setUserName(String userName) {
		this.userName = userName;
	}
	
	/**
	 * A null userId means no account is signed in, and LicenseApi then does not ask the server for
	 * account licenses.
	 */
	public synchronized boolean isTrial() {
		return this.userId == null;
	}

	public synchronized void setHardwareId(String hardwareId) {
		this.hardwareId = hardwareId;
	}
	
	public synchronized void setEmail(String email) {
		this.email = email;
	}
}
