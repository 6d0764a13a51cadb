/*
 * Tests syncing Gmail drafts into the list. Each account's drafts are written as .eml files under
 * the folder the stubs read. sync then drives the refresh or account button through the permission
 * request, the account chooser and the progress dialog. The tests check which drafts become listed
 * canned responses, what a resync keeps, account switching, and the error dialogs.
 */
package com.sytenor.cannedresponsesforgmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.view.View;

import com.google.api.services.gmail.GmailScopes;
import com.sytenor.cannedresponsesforgmail.activities.main.MainActivity;
import com.sytenor.cannedresponsesforgmail.core.db.DaoHelper;
import com.sytenor.cannedresponsesforgmail.core.model.CannedResponse;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.Device;

public class SyncTest extends AppTestBase {
	private final Context app = RuntimeEnvironment.getApplication();

	/** Makes the account's drafts folder hold just these files, given as name, text, name, text... */
	private static void drafts(String account, String... files) throws Exception {
		// Files are named name.eml, and the draft id checked later is "r-" plus that name, as the
		// assertions on r-b and r-f show.
		File folder = new File(System.getProperty("stubs.gmail.root"), account);
		folder.mkdirs();
		for (File old : folder.listFiles())
			old.delete();
		for (int i = 0; i < files.length; i += 2)
			Files.write(new File(folder, files[i] + ".eml").toPath(), files[i + 1].replace("\n", "\r\n").getBytes("UTF-8"));
	}

	/**
	 * Grants GET_ACCOUNTS only if it is not granted yet, so a second sync in the same test skips
	 * that step. A null account leaves the chooser without a choice, so no progress dialog is
	 * expected.
	 */
	private static void sync(MainActivity main, View button, String account) throws Exception {
		tap(button);
		if (main.checkSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
			assertEquals(Arrays.asList(Manifest.permission.GET_ACCOUNTS), Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));
			Device.answerPermissionRequest(main, true);
		}
		Device.answerAccountChooser(main, account);
		if (account != null) {
			assertEquals("Syncing with Gmail...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
			// Done either when a newer dialog, such as an error, has replaced the progress dialog
			// or when the progress dialog has closed.
			waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
		}
	}

	private static List<String> subjects(MainActivity main) {
		List<String> subjects = new ArrayList<>();
		for (View row : rows(main))
			subjects.add(texts(row).get(1));
		return subjects;
	}

	private CannedResponse stored(String draftId) {
		return DaoHelper.findWhere(app, CannedResponse.class, "draftId", draftId).get(0);
	}

	@Test
	public void syncStoresDraftsAndListsTheCannedOnes() throws Exception {
		// Of six drafts, b has a recipient and c has a label, so they are stored but not canned. d
		// has no subject and e no body, so neither is stored. That leaves a and f listed, four
		// rows stored.
		drafts("user@example.com",
				"a", "Subject: Q&amp;A\n\nIt's answered.\n",
				"b", "Subject: Sent one\nTo: x@example.com\n\nHello\n",
				"c", "Subject: Labelled\nX-Gmail-Labels: Label_1\n\nHello\n",
				"d", "\nNo subject\n",
				"e", "Subject: Empty\n\n",
				"f", "Subject: Rich\nMIME-Version: 1.0\nContent-Type: multipart/mixed; boundary=OUT\n\n--OUT\n"
						+ "Content-Type: multipart/alternative; boundary=IN\n\n--IN\nContent-Type: text/plain\n\nTom &amp; Jerry\n"
						+ "--IN\nContent-Type: text/html\n\n<p>Tom &amp; Jerry</p>\n--IN--\n--OUT--\n");
		MainActivity main = launch().get();

		sync(main, main.findViewById(R.id.btnRefresh), "user@example.com");

		assertEquals(Arrays.asList("Q&A", "Rich"), subjects(main));
		assertEquals("It's answered.", texts(rows(main).get(0)).get(2));
		assertEquals(4, DaoHelper.findAll(app, CannedResponse.class).size());
		assertFalse(stored("r-b").isCanned());
		assertFalse(stored("r-c").isCanned());
		// The &amp; entity is decoded in the subject and plain text but left as written in the
		// stored HTML part.
		assertEquals("Tom & Jerry", stored("r-f").getMessagePlainText().trim());
		assertEquals("<p>Tom &amp; Jerry</p>", stored("r-f").getMessageHtml().trim());
		// The chosen account is remembered in the activity's preferences under accountName.
		assertEquals("user@example.com", main.getPreferences(Context.MODE_PRIVATE).getString("accountName", null));
	}

	@Test
	public void syncKeepsHiddenAndTimesUsedAndOwnResponses() throws Exception {
		drafts("user@example.com", "a", "Subject: A\n\nText\n", "b", "Subject: B\n\nText\n");
		// A keeps its hidden flag and 7 uses through the resync. Gone has no file left, so it is
		// removed, and Own has no draft id so it is untouched, leaving three stored.
		store("A", "old", "r-a", true, true, 7);
		store("Gone", "old", "r-gone", true, false, 1);
		store("Own", "mine", null, true, false, 0);
		MainActivity main = launch().get();

		sync(main, main.findViewById(R.id.btnRefresh), "user@example.com");

		assertTrue(stored("r-a").isHidden());
		assertEquals(7, stored("r-a").getTimesUsed());
		assertEquals(Arrays.asList("Own", "B"), subjects(main));
		assertEquals(3, DaoHelper.findAll(app, CannedResponse.class).size());
	}

	@Test
	public void accountWithoutTemplatesLeavesTheList() throws Exception {
		// Neither file makes a usable template, so the sync ends with a dialog and the stored
		// response stays listed.
		drafts("other@example.com", "a", "\nNo subject\n", "b", "Subject: Empty\n\n");
		store("Kept", "text", "r-kept", true, false, 0);
		MainActivity main = launch().get();

		sync(main, main.findViewById(R.id.btnRefresh), "other@example.com");

		assertEquals("Your account has no email templates.", dialogText());
		assertEquals(Arrays.asList("Kept"), subjects(main));
	}

	@Test
	public void switchingAccountListsTheOtherAccountsDrafts() throws Exception {
		drafts("user@example.com", "a", "Subject: Mine\n\nText\n");
		drafts("other@example.com", "a", "Subject: Theirs\n\nText\n");
		MainActivity main = launch().get();
		sync(main, main.findViewById(R.id.btnRefresh), "user@example.com");

		// Syncing the other account through the account button replaces the first account's list.
		sync(main, main.findViewById(R.id.btnAccount), "other@example.com");

		assertEquals(Arrays.asList("Theirs"), subjects(main));
	}

	@Test
	public void permissionRationaleComesFirstWhereTheSystemWantsOne() throws Exception {
		MainActivity main = launch().get();
		// When the system wants a rationale, its dialog comes before any permission request. Only
		// its positive button sends the request, with code 2.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS, true);

		tap(main.findViewById(R.id.btnRefresh));
		assertEquals("We need the \"Contacts\" permission in order to sync drafts from your GMail account.", dialogText());
		assertEquals(null, shadowOf(main).getLastRequestedPermission());
		tap(dialog().getButton(AlertDialog.BUTTON_POSITIVE));

		assertEquals(2, shadowOf(main).getLastRequestedPermission().requestCode);
	}

	@Test
	public void failuresAreReported() throws Exception {
		drafts("user@example.com", "a", "Subject: A\n\nText\n");
		MainActivity main = launch().get();
		// With no account chosen, an error dialog appears and no sync runs.
		sync(main, main.findViewById(R.id.btnAccount), null);
		assertEquals("Email account is not specified.", dialogText());

		AccountManager accounts = AccountManager.get(app);
		// Invalidating the stored token makes the next sync fail, and the error dialog starts with
		// the fixed prefix.
		accounts.invalidateAuthToken(Device.GOOGLE_ACCOUNT_TYPE, accounts.peekAuthToken(new Account("user@example.com", Device.GOOGLE_ACCOUNT_TYPE), "oauth2:" + GmailScopes.GMAIL_READONLY));
		sync(main, main.findViewById(R.id.btnAccount), "user@example.com");
		assertTrue(dialogText(), dialogText().startsWith("The following error occurred when syncing with GMail:\n"));

		// With no active network, refresh stops at once with a dialog, and no rows exist because
		// neither earlier sync stored anything.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		tap(main.findViewById(R.id.btnRefresh));
		assertEquals("Network connection is not available.", dialogText());
		assertEquals(0, rows(main).size());
	}
}
