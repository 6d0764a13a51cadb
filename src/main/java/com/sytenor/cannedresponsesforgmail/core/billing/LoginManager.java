/*
 * Runs the app's license login. authenticate either short-circuits for device IDs on a fixed list
 * or starts an AsyncTask that fetches an Account from the license API, keyed by the device's
 * ANDROID_ID. Static flags shared across the app record whether a login is running, whether one
 * has finished and whether it succeeded; other code reads them through isAuthDone and isLoggedIn.
 * The optional callback runs whether or not the login succeeded.
 */
package com.sytenor.cannedresponsesforgmail.core.billing;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;

import com.sytenor.common.dialog.DialogManager;
import com.sytenor.common.dialog.Dialogs;
import com.sytenor.common.net.NetworkException;
import com.sytenor.common.net.license.Account;
import com.sytenor.common.net.license.LicenseApi;
import com.sytenor.cannedresponsesforgmail.activities.BaseBillingActivity;

public class LoginManager {
	public static String appName = "CannedResponsesForGMail";
	public static String domain = "vendor.example";
	public static String siteUrl = "http://www." + domain;
	public static String apiUrl = siteUrl + "/api/";
	private static boolean authRequired = true;
	private static boolean authInProgress = false;
	private static boolean authDone = false;
	private static boolean loggedIn = false;
	/**
	 * Built once when the class loads, from the static URL and app name; changing apiUrl
	 * afterwards does not change this client.
	 */
	private static LicenseApi apiClient = new LicenseApi(apiUrl, appName);

	// Gets the device's id.
	public static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}
	
	/**
	 * Must be called on the UI thread, as AsyncTask requires. Any device not on the list needs a
	 * BaseBillingActivity to supply the DialogManager.
	 */
	public static synchronized void authenticate(final Activity activity, boolean ignoreCache, final boolean showError, final Runnable callback) {
		// if we're already authenticating just stop.
		if (authInProgress == true) return;
		
		// check to see if this is a test device.
		String deviceId = getAndroidId(activity);
		
		// check the test device whitelist
		String[] testDeviceWhitelist = new String[]{
			"5600941ae4183e67",
			"0f960ab05ea91220",
			"a335396ce7aef8ad"
		};
		for(String testDeviceId:testDeviceWhitelist) {
			// A match marks the login as done and successful with no network call, then runs the
			// callback synchronously before returning.
			if(deviceId.equals(testDeviceId)) {
				// this is a test device. Login is always successful.
				authDone = true;
				authInProgress = false;
				setLoggedIn(true);
				if ((callback != null)) callback.run();
				return;
			}
		}
		
		// if this is not expected to be a base billing activity, throw an exception.
		if (!(activity instanceof BaseBillingActivity)) {
			throw new RuntimeException("Fatal Error: Can not run authentication from regular Activity.");
		}
		
		// get the dialog manager
		final DialogManager dialogManager = ((BaseBillingActivity)activity).getDialogManager();
		
		// create the task
		AsyncTask<Void, Void, AuthResult> task = new AsyncTask<Void, Void, AuthResult>() {
			@Override
			protected void onPreExecute() {
				// onPreExecute runs synchronously inside execute on the calling thread, so a
				// second call made after execute sees this flag and returns at once.
				authInProgress = true;
			}
			
			@Override
			protected AuthResult doInBackground(Void... params) {
				// create the result
				AuthResult result;
				
				try {
					// get the token
					Account token = apiClient.fetchLicense(getAndroidId(activity), Integer.valueOf(7));

					// create the result
					result = new AuthResult(token);
				} catch (NetworkException e) {
					// Only a NetworkException becomes an error result; its message is appended
					// after a fixed prefix for the warning dialog.
					result = new AuthResult("Could not login.\n" + e.getMessage());
				}
				
				// ok
				return result;
			}
			
			@Override
			protected void onPostExecute(AuthResult result) {
				authInProgress = false;
				authDone = true;
				// A failed login leaves loggedIn as it was instead of setting it false, and the
				// warning is shown only when showError is set.
				if (result.getToken() != null) setLoggedIn(true);
				else if (showError) Dialogs.showWarning(activity, dialogManager, result.getError());
				if ((callback != null)) callback.run();
			}
		};
		
		// launch the task
		task.execute();
	}
	
	public static boolean isLoggedIn() {
		return loggedIn;
	}
	
	public static boolean isAuthDone() {
		return authDone;
	}

	public synchronized static LicenseApi getApiClient() {
		return apiClient;
	}
	
	private synchronized static void setLoggedIn(boolean value) {
		loggedIn = value;
	}
}
