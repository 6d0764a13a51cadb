/*
 * Wraps the Google Play in-app billing calls for a yearly subscription: checking that a billing
 * service exists on the device, launching the purchase flow, and asking which subscriptions the
 * user owns. All methods are static and take the bound IInAppBillingService from the caller. A
 * single static flag caches a positive answer. hasActiveSubscription reads that flag first and
 * setSubscribedCache can overwrite it, so once it is true later checks skip the remote call.
 */
package com.sytenor.cannedresponsesforgmail.core.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Billing {
	/**
	 * The cached subscription status of the customer.
	 */
	private static boolean subscribedCache = false;
	
	/**
	 * Starts the google play purchase 
	 * @param service
	 * @param activity
	 */
	public static void startPurchase(IInAppBillingService service, Activity activity) {

		// Start the intent to buy the subscription.
		Log.d("billing", "Showing the google play purchase");
		try {
			// Asks Play for a purchase intent for the subscription.full.year.3 product of type
			// subs; the returned Bundle carries a result code and, on success, the PendingIntent.
			Bundle buyIntentBundle = service.getBuyIntent(3, activity.getPackageName(),"subscription.full.year.3", "subs", null);
			
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			// Only code 0, the billing API's success code, goes on; any other code returns
			// quietly, without showing anything or throwing.
			if (response == 0) {
				// The purchase outcome comes back to the activity's onActivityResult under request
				// code 1001, so the activity must handle that code to see it.
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				
				// send the intent.
				activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
						1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
						Integer.valueOf(0));
			}
		} catch (RemoteException e) {
			// Remote and send failures both surface as unchecked RuntimeExceptions, which callers
			// must catch themselves.
			throw new RuntimeException("Could not get subscription buy intent.", e);
		} catch (IntentSender.SendIntentException e) {
			throw new RuntimeException("Could not send subscription intent.", e);
		}
	} 
	
	/**
	 * Sets the products cache for the subscription.
	 * @param value
	 */
	public static void setSubscribedCache(boolean value) {
		subscribedCache = value;
	}
	
	/**
	 * Determines whether the service is active.
	 * @param context
	 * @return
	 */
	public static boolean isBillingAvailable(Context context) {
		// find the service
		PackageManager packageManager = context.getPackageManager();
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		List<ResolveInfo> queryIntentServices = packageManager.queryIntentServices(serviceIntent, 0);
		
		// True when at least one installed service resolves the billing bind intent; nothing is
		// bound and the account is not checked.
		if(!queryIntentServices.isEmpty()){
			// service available to handle that Intent
			return true;
		} else {
			// no service available to handle that Intent
			return false;
		}
	}
	
	/**
	 * Determines whether the service is subscribed for this app.
	 * @param service
	 * @param context
	 * @return
	 */
    public static boolean hasActiveSubscription(IInAppBillingService service, Context context) {
    	// if we've already cached the result return right away.
		if(subscribedCache) return true;
		
		// if the service is not available return false.
		if(service == null) return false;
		
		// get the subscriptions
		Bundle activeSubscriptions;
        try {
        	// A synchronous remote call; with a null continuation token, only the first page of
        	// owned subscriptions comes back.
        	activeSubscriptions = service.getPurchases(3, context.getPackageName(), "subs", null);
        } catch (RemoteException e) {
            throw new RuntimeException("Could not get subscriptions.", e);
        }
        
        int response = activeSubscriptions.getInt("RESPONSE_CODE");
        Log.d("billing", "activeSubcriptions response code: " + String.valueOf(response));
        
        // A nonzero code throws instead of returning false, so a billing error is never reported
        // as having no subscription.
        if (response != 0) {
        	throw new RuntimeException("Invalid response code when getting subscriptions: " + response);
        }
        
        ArrayList<String> purchaseDataList = activeSubscriptions.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
        Log.d("billing", "activeSubcriptions items count: " + String.valueOf(purchaseDataList.size()));
        
        // search through the subscriptions.
        subscribedCache = false;
        // Either the year.1 or the year.3 product counts as subscribed. The first match sets the
        // cache and stops the loop, and no match leaves it false, so the returned value and the
        // cache always agree.
        Iterator<String> iterator = purchaseDataList.iterator();
        while (iterator.hasNext()) {
            String sku = iterator.next();
            Log.d("billing", "activeSubcriptions productID: " + sku);
            if(sku.equals("subscription.full.year.1") || sku.equals("subscription.full.year.3")) {
            	subscribedCache = true;
            	break;
            }
        }
        
        // return the result.
        return subscribedCache;
    }
}
