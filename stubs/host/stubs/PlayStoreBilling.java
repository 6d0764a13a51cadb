/*
 * Stand-in for the Play Store's in-app billing service on the device. It answers unpaid: nothing is
 * bought, and its purchase screen ends without a purchase. Only a test's own call to markBought
 * adds a bought subscription.
 */
package stubs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

public class PlayStoreBilling extends IInAppBillingService.Stub {
	public static final String PURCHASE_ACTION = "com.android.vending.billing.PURCHASE";
	private static final int RESULT_OK = 0;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_DEVELOPER_ERROR = 5;

	private final Context context;
	private final ArrayList<String> boughtSubscriptions = new ArrayList<>();

	public PlayStoreBilling(Context context) {
		this.context = context;
	}

	/** For tests only: the account has bought this subscription. */
	public void markBought(String sku) {
		boughtSubscriptions.add(sku);
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle bundle = new Bundle();
		int code = check(apiVersion, packageName, type);
		bundle.putInt("RESPONSE_CODE", code);
		if (code == RESULT_OK) {
			// developerPayload is ignored, and any sku is offered, unknown ones included.
			Intent purchase = new Intent(PURCHASE_ACTION).setPackage("com.android.vending")
					.putExtra("sku", sku).putExtra("type", type).putExtra("packageName", packageName);
			bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchase, PendingIntent.FLAG_IMMUTABLE));
		}
		return bundle;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle bundle = new Bundle();
		int code = check(apiVersion, packageName, type);
		bundle.putInt("RESPONSE_CODE", code);
		if (code == RESULT_OK) {
			// Only SKUs are returned, and continuationToken is ignored, where the Play Store also
			// gives purchase data, signatures and a continuation token.
			bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>("subs".equals(type) ? boughtSubscriptions : new ArrayList<String>()));
		}
		return bundle;
	}

	private int check(int apiVersion, String packageName, String type) {
		if (apiVersion < 3 || !("subs".equals(type) || "inapp".equals(type))) {
			return RESULT_BILLING_UNAVAILABLE;
		}
		return context.getPackageName().equals(packageName) ? RESULT_OK : RESULT_DEVELOPER_ERROR;
	}

	/** The purchase screen's answer: the user leaves it without paying. */
	public Intent purchaseScreenResult() {
		return new Intent().putExtra("RESPONSE_CODE", 1);
	}
}
