/*
 * The device for Robolectric, which the tests and the start both use: an ANDROID_ID that no licence
 * whitelist names; the Play Store with its billing service (PlayStoreBilling), bound for
 * com.android.vending; Google Play services with the Google accounts that the setting
 * stubs.google.accounts names, each signed in for Gmail; the vendor's server and the Gmail server,
 * started on this machine. Its answer* methods are the device's own screens: the permission
 * prompt, the account chooser and the Play Store's purchase screen.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.services.gmail.GmailScopes;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.util.Arrays;
import java.util.UUID;

public final class Device {
	public static final String ANDROID_ID = "3e5b9f0a7c21d846";
	public static final String GOOGLE_ACCOUNT_TYPE = "com.google";
	private static final String BILLING_BIND = "com.android.vending.billing.InAppBillingService.BIND";
	private static final String GMAIL_SCOPE = "oauth2:" + GmailScopes.GMAIL_READONLY;

	private static GmailServer gmail;
	private static PlayStoreBilling billing;

	private Device() {
	}

	/** Makes the device of a new run and returns its Play Store billing service. */
	public static PlayStoreBilling setUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);

		ShadowPackageManager packages = shadowOf(app.getPackageManager());
		ComponentName billingService = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
		packages.addServiceIfNotPresent(billingService);
		packages.addIntentFilterForService(billingService, new IntentFilter(BILLING_BIND));
		billing = new PlayStoreBilling(app);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(BILLING_BIND).setPackage("com.android.vending"), billingService, billing);

		PackageInfo playServices = new PackageInfo();
		playServices.packageName = GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_PACKAGE;
		packages.installPackage(playServices);

		startServers();
		AccountManager accounts = AccountManager.get(app);
		for (String name : System.getProperty("stubs.google.accounts", "user@example.com").split(",")) {
			Account account = new Account(name, GOOGLE_ACCOUNT_TYPE);
			shadowOf(accounts).addAccount(account);
			String token = UUID.randomUUID().toString();
			accounts.setAuthToken(account, GMAIL_SCOPE, token);
			gmail.grant(token, name);
		}
		return billing;
	}

	private static synchronized void startServers() throws Exception {
		if (gmail == null) {
			new VendorServer(new File(System.getProperty("stubs.mail.store", "target/mail"))).start();
			GmailServer server = new GmailServer(new File(System.getProperty("stubs.gmail.root", "target/gmail")));
			server.start(new File(System.getProperty("stubs.tls.keystore")), System.getProperty("stubs.tls.password").toCharArray());
			gmail = server;
		}
	}

	/** Starts the app as the launcher does: the manifest's launcher activity, through its launcher intent. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> launch() throws ClassNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<T> type = (Class<T>) Class.forName(launcher.getComponent().getClassName());
		return Robolectric.buildActivity(type, launcher).setup();
	}

	/** The permission prompt: the user allows or denies what the activity asked for last. */
	public static void answerPermissionRequest(Activity activity, boolean allow) {
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		int[] results = new int[request.requestedPermissions.length];
		// Every requested permission gets the same answer, where the system prompt lets the user
		// decide each one.
		Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		if (allow) {
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
		}
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
	}

	/** The account chooser: the user picks the named Google account of this device, or cancels with null. */
	public static void answerAccountChooser(Activity activity, String accountName) {
		ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		Account chosen = null;
		for (Account account : AccountManager.get(activity).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
			if (account.name.equals(accountName)) {
				chosen = account;
			}
		}
		if (chosen == null) {
			shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
		} else {
			shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent()
					.putExtra(AccountManager.KEY_ACCOUNT_NAME, chosen.name).putExtra(AccountManager.KEY_ACCOUNT_TYPE, chosen.type));
		}
	}

	/** The Play Store's purchase screen: the user leaves it unpaid. */
	public static void answerPurchaseScreen(Activity activity) {
		ShadowActivity.IntentSenderRequest purchase = shadowOf(activity).getLastIntentSenderRequest();
		// No screen is shown: the result arrives at once, always as cancelled.
		shadowOf(activity).callOnActivityResult(purchase.requestCode, Activity.RESULT_CANCELED, billing.purchaseScreenResult());
	}
}
