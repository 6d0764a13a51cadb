/*
 * Exercises licensing and billing: copying a response when unpaid versus with a bought
 * subscription, the trial-ended dialog and its send-log flow, login failures, the parsing of
 * licence server replies, and how Billing reads purchases. Paid states come from marking SKUs
 * bought on the stub billing. Server behaviour comes from a short-lived local HttpServer, or from
 * pointing LoginManager's static api client at a port where nothing answers.
 */
package com.sytenor.cannedresponsesforgmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.android.vending.billing.IInAppBillingService;
import com.sun.net.httpserver.HttpServer;
import com.sytenor.cannedresponsesforgmail.activities.main.MainActivity;
import com.sytenor.cannedresponsesforgmail.core.billing.Billing;
import com.sytenor.cannedresponsesforgmail.core.billing.LoginManager;
import com.sytenor.cannedresponsesforgmail.core.db.DaoHelper;
import com.sytenor.cannedresponsesforgmail.core.model.CannedResponse;
import com.sytenor.common.net.NetworkException;
import com.sytenor.common.net.license.LicenseApi;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.Device;

public class LicenceTest extends AppTestBase {
	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Null until something has been copied, which the unpaid test relies on to show that nothing
	 * reached the clipboard.
	 */
	private ClipData clip() {
		return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
	}

	/**
	 * Keeps only the showing dialogs titled "Trial ended", since other dialogs may be open at the
	 * same time. A count above one would mean the trial dialog was put up twice.
	 */
	private static List<AlertDialog> trialDialogs() {
		List<AlertDialog> shown = new ArrayList<>();
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing() && "Trial ended".equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle())))
				shown.add((AlertDialog) dialog);
		return shown;
	}

	/** Unpaid: a copy shows the trial dialog, and a purchase that ends unpaid shows it again, with "Send log". */
	private MainActivity trialDialogAfterUnpaidPurchase() throws Exception {
		// Tapping the only row without a licence opens the trial dialog. Its positive button
		// starts the purchase, seen as an intent sender with request code 1001, and the stub
		// answer brings the app back unpaid.
		store("Gmail", "body", "r-1", true, false, 0);
		MainActivity main = launch().get();
		tap(rows(main).get(0));
		tap(trialDialogs().get(0).getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals(1001, shadowOf(main).getLastIntentSenderRequest().requestCode);
		Device.answerPurchaseScreen(main);
		// Drains the work posted by the purchase result so the second trial dialog is up before
		// callers look at it.
		idle();
		return main;
	}

	@Test
	public void unpaidCopyShowsTrialEndedAndCopiesNothing() throws Exception {
		CannedResponse response = store("Gmail", "body", "r-1", true, false, 4);
		MainActivity main = launch().get();

		tap(rows(main).get(0));

		// The copy is refused on every count: the message names the missing licence, Send log
		// stays hidden on this first dialog, the clipboard stays empty, times used stays 4 and the
		// activity keeps running.
		assertEquals("You are not licensed to use the app.", dialogText());
		assertEquals(View.GONE, trialDialogs().get(0).findViewById(R.id.btnSendLog).getVisibility());
		assertNull(clip());
		assertEquals(4, DaoHelper.findById(app, CannedResponse.class, response.getId()).getTimesUsed());
		assertFalse(main.isFinishing());
	}

	@Test
	public void boughtCopyPutsTheMessageOnTheClipboard() throws Exception {
		// Marking the SKU bought before launch makes the subscription check at launch succeed.
		billing.markBought("subscription.full.year.3");
		CannedResponse response = store("Own", "The message", null, true, false, 4);
		MainActivity main = launch().get();

		tap(rows(main).get(0));

		// A paid copy puts the plain-text body on the clipboard, raises times used from 4 to 5,
		// shows a toast and finishes the activity.
		assertEquals("The message", clip().getItemAt(0).coerceToStyledText(app).toString());
		assertEquals(5, DaoHelper.findById(app, CannedResponse.class, response.getId()).getTimesUsed());
		assertEquals("Message copied to clipboard.", ShadowToast.getTextOfLatestToast());
		assertTrue(main.isFinishing());
	}

	@Test
	public void boughtCopyOfSubjectLeavesTimesUsed() throws Exception {
		billing.markBought("subscription.full.year.1");
		CannedResponse response = store("The subject", "<b>html</b>", "r-1", true, false, 4);
		MainActivity main = launch().get();

		rows(main).get(0).performLongClick();
		choose(R.id.menu_copy_subject_to_clipboard);

		// Copying the subject from the long-click menu does not count as a use, so times used
		// stays at 4.
		assertEquals("The subject", clip().getItemAt(0).getText().toString());
		assertEquals(4, DaoHelper.findById(app, CannedResponse.class, response.getId()).getTimesUsed());
	}

	@Test
	public void unpaidPurchaseShowsTheStatusCheckOnce() throws Exception {
		trialDialogAfterUnpaidPurchase();

		// After the unpaid purchase, exactly one trial dialog is showing, and this one offers Send
		// log.
		assertEquals(1, trialDialogs().size());
		assertEquals(View.VISIBLE, trialDialogs().get(0).findViewById(R.id.btnSendLog).getVisibility());
	}

	@Test
	public void sendLogPostsTheReportToTheVendor() throws Exception {
		// Sent mails land as files in the folder named by the stubs.mail.store property. Emptying
		// it first makes the single file found afterwards the one this test sent.
		File mails = new File(System.getProperty("stubs.mail.store"));
		for (File old : mails.exists() ? mails.listFiles() : new File[0])
			old.delete();
		trialDialogAfterUnpaidPurchase();
		tap(trialDialogs().get(0).findViewById(R.id.btnSendLog));
		AlertDialog sendLog = dialog();
		tap(sendLog.getButton(AlertDialog.BUTTON_POSITIVE));
		// Sending with no email address is refused with a dialog, and the same send-log dialog is
		// reused for the second try.
		assertEquals("No email address provided.", dialogText());

		((EditText) sendLog.findViewById(R.id.etEmailAddress)).setText("me@example.com");
		((EditText) sendLog.findViewById(R.id.etMoreInfo)).setText("It stopped");
		tap(sendLog.getButton(AlertDialog.BUTTON_POSITIVE));
		// Sending runs in the background, so the test polls for the success dialog.
		waitFor(() -> "Logs were successfully sent. Thank you!".equals(dialogText()));

		assertEquals(1, mails.listFiles().length);
		String mail = new String(Files.readAllBytes(mails.listFiles()[0].toPath()), StandardCharsets.UTF_8);
		// The report's header carries the recipient, the device id from the stub, and the user's
		// address and message in that order. The body also carries the billing log line written by
		// the failed purchase.
		assertTrue(mail, mail.startsWith("To: support@vendor.example\nSubject: CSMobile log dump\n\nIs Google Play?: true\nVersion: 1.0\nHardware ID: "
				+ Device.ANDROID_ID + "\nUser email address: me@example.com\nUser message: It stopped\n"));
		assertTrue(mail, mail.contains("D/billing: OnActivityResult: subcription purchase FAILURE"));
	}

	@Test
	public void sendLogReportsAnUnreachableServer() throws Exception {
		Field apiClient = LoginManager.class.getDeclaredField("apiClient");
		apiClient.setAccessible(true);
		Object vendor = apiClient.get(null);
		// Swaps LoginManager's static api client for one aimed at port 1 on the loopback address,
		// where no server answers. The finally block puts the original back so later tests in the
		// same JVM are not affected.
		apiClient.set(null, new LicenseApi("http://127.0.0.1:1/api/", LoginManager.appName));
		try {
			trialDialogAfterUnpaidPurchase();
			tap(trialDialogs().get(0).findViewById(R.id.btnSendLog));
			AlertDialog sendLog = dialog();
			((EditText) sendLog.findViewById(R.id.etEmailAddress)).setText("me@example.com");
			tap(sendLog.getButton(AlertDialog.BUTTON_POSITIVE));
			// The failure shows as its own dialog once the background send gives up.
			waitFor(() -> "Could not send logs".equals(dialogText()));
		} finally {
			apiClient.set(null, vendor);
		}
	}

	@Test
	public void failedLoginWithPromptShowsTheServersMessage() throws Exception {
		MainActivity main = launch().get();
		Field authDone = LoginManager.class.getDeclaredField("authDone");
		authDone.setAccessible(true);
		// authDone is reset after launch so that waitFor below waits for this authenticate call
		// and not the one made at launch.
		authDone.set(null, false);

		LoginManager.authenticate(main, false, true, null);

		waitFor(() -> LoginManager.isAuthDone());
		// The server's refusal text follows "Could not login." on a line of its own, and the
		// logged-in flag stays false.
		assertEquals("Could not login.\nThis device has no licence for CannedResponsesForGMail.", dialogText());
		assertFalse(LoginManager.isLoggedIn());
	}

	private static String licenceError(String reply) throws Exception {
		// Port 0 lets the system pick a free loopback port. Every request to the server is
		// answered with reply as the body.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = reply.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			// fetchLicense must reject the reply and throw a NetworkException whose message this
			// method returns; reaching fail means the reply was accepted.
			new LicenseApi("http://127.0.0.1:" + server.getAddress().getPort() + "/api", "App").fetchLicense("id", 7);
			fail("No refusal");
			// Java cannot tell that fail always throws, so the method still needs a return here.
			return null;
		} catch (NetworkException e) {
			return e.getMessage();
		} finally {
			// stop(0) releases the port at once, and it runs whether the call threw or not.
			server.stop(0);
		}
	}

	@Test
	public void licenceRefusalsAndBadRepliesFail() throws Exception {
		// An error node's message attribute becomes the exception text, in the form the first
		// assertion expects. A reply without a response node and one that is not XML at all fail
		// with their own messages.
		assertEquals("Not licensed.\n\nBuy one.", licenceError("<responce><error message=\"Not licensed.#13#10Buy one.\"/></responce>"));
		assertEquals("No 'response' node found.", licenceError("<other/>"));
		assertTrue(licenceError("not xml").contains("Content is not allowed in prolog"));
	}

	@Test
	public void subscriptionIsActiveOnlyForAKnownSku() {
		// Nothing bought, then an unknown SKU, then a known yearly SKU: only the last makes the
		// subscription active.
		assertFalse(Billing.hasActiveSubscription(billing, app));
		billing.markBought("another.product");
		assertFalse(Billing.hasActiveSubscription(billing, app));
		billing.markBought("subscription.full.year.1");
		assertTrue(Billing.hasActiveSubscription(billing, app));
	}

	@Test(expected = RuntimeException.class)
	public void badBillingResponseCodeFails() {
		// A hand-made billing service whose getPurchases answers with RESPONSE_CODE 6. The test
		// expects hasActiveSubscription to throw a RuntimeException for it.
		Billing.hasActiveSubscription(new IInAppBillingService.Stub() {
			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
				return null;
			}

			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
				Bundle bundle = new Bundle();
				bundle.putInt("RESPONSE_CODE", 6);
				return bundle;
			}
		}, app);
	}
}
