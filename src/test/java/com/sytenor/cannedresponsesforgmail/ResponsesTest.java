/*
 * Covers changes to the response list. This includes the editor for new and existing responses,
 * deleting, hiding and showing, making a response from a picked draft, and the settings and the
 * notification they control. It also tests smaller units: the observer list, the list adapter,
 * text wrapping and the database upgrade. Activities the app starts are opened from the intents
 * MainActivity fired, after checking that each targets the expected class, and results are passed
 * back to MainActivity by hand.
 */
package com.sytenor.cannedresponsesforgmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.sytenor.cannedresponsesforgmail.activities.SettingsActivity;
import com.sytenor.cannedresponsesforgmail.activities.drafts.DraftsActivity;
import com.sytenor.cannedresponsesforgmail.activities.main.MainActivity;
import com.sytenor.cannedresponsesforgmail.activities.main.ResponseListAdapter;
import com.sytenor.cannedresponsesforgmail.activities.response.ResponseActivity;
import com.sytenor.cannedresponsesforgmail.core.db.DaoHelper;
import com.sytenor.cannedresponsesforgmail.core.model.CannedResponse;
import com.sytenor.cannedresponsesforgmail.core.model.Settings;
import com.sytenor.common.observer.Observable;
import com.sytenor.common.observer.Observer;
import com.sytenor.permissions.TextWrapper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ResponsesTest extends AppTestBase {
	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Reads every stored response, hidden and draft ones included, straight from the database.
	 */
	private List<CannedResponse> stored() {
		return DaoHelper.findAll(app, CannedResponse.class);
	}

	private static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
		// Fails first if the app fired an intent for a different activity. It then builds the
		// activity through full setup and drains the main looper so its startup work has run.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		idle();
		return controller;
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void editOpensTheEditorOnTheResponse() throws Exception {
		CannedResponse response = store("Gmail", "body", "r-1", true, false, 3);
		MainActivity main = launch().get();

		rows(main).get(0).performLongClick();
		choose(R.id.menu_edit);

		ActivityController<ResponseActivity> controller = open(ResponseActivity.class, shadowOf(main).getNextStartedActivity());
		ResponseActivity editor = controller.get();
		EditText subject = editor.findViewById(R.id.etSubject);
		// The editor opens on the stored response, and the subject of this synced response shows
		// but cannot be edited.
		assertEquals("Gmail", subject.getText().toString());
		assertFalse(subject.isEnabled());
		type(editor, R.id.etTimesUsed, "8");
		((CheckBox) editor.findViewById(R.id.cbIsHidden)).setChecked(true);
		tap(editor.findViewById(R.id.btnSave));
		// The editor is paused after Save, as on leaving it, before the stored values are read
		// back.
		controller.pause();

		assertTrue(editor.isFinishing());
		CannedResponse saved = DaoHelper.findById(app, CannedResponse.class, response.getId());
		// Both the change of times used from 3 to 8 and the hidden flag reach the database.
		assertEquals(8, saved.getTimesUsed());
		assertTrue(saved.isHidden());
	}

	@Test
	public void deleteIsOfferedForOwnResponsesAndAsksFirst() throws Exception {
		store("Gmail", "body", "r-1", true, false, 5);
		store("Own", "body", null, true, false, 0);
		MainActivity main = launch().get();

		// The first row is the Gmail response with 5 uses, and its options menu has Delete hidden.
		// The own response with 0 uses is second and gets Delete through a long click.
		rows(main).get(0).findViewById(R.id.ibOptions).performClick();
		assertFalse(org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.menu_delete).isVisible());
		rows(main).get(1).performLongClick();
		choose(R.id.menu_delete);
		assertEquals("Do you want to delete this response?", dialogText());
		// Deletion waits for the confirm dialog's positive button. Afterwards both the list and
		// the database hold only the Gmail response.
		tap(dialog().getButton(AlertDialog.BUTTON_POSITIVE));

		assertEquals(1, rows(main).size());
		assertEquals(Arrays.asList("Gmail"), Arrays.asList(stored().get(0).getSubject()));
		assertEquals(1, stored().size());
	}

	@Test
	public void hidingLeavesTheListAtOnceAndIsStored() throws Exception {
		CannedResponse response = store("Gmail", "body", "r-1", true, false, 0);
		MainActivity main = launch().get();

		rows(main).get(0).performLongClick();
		choose(R.id.menu_hide_unhide);

		// Hiding takes the row out without a reload, shows the all-hidden label and stores the
		// flag.
		assertEquals(0, rows(main).size());
		assertEquals(View.VISIBLE, main.findViewById(R.id.tvAllResponsesHidden).getVisibility());
		assertTrue(DaoHelper.findById(app, CannedResponse.class, response.getId()).isHidden());
	}

	@Test
	public void everyObserverHearsAChangeThoughEachLeavesOnIt() {
		CannedResponse response = new CannedResponse();
		final List<Object> heard = new ArrayList<>();
		// Two observers each unsubscribe inside onChanged. A single setHidden must still reach
		// both, so heard ends at 2, not 1.
		for (int i = 0; i < 2; i++)
			response.getChangeTracker().addObserver(new Observer<CannedResponse>() {
				@Override
				public void onChanged(Observable<CannedResponse> sender, Object data) {
					heard.add(this);
					sender.removeObserver(this);
				}
			});

		response.setHidden(true);

		assertEquals(2, heard.size());
	}

	@Test
	public void shownHiddenResponsesHaveShowButtons() throws Exception {
		CannedResponse response = store("Gmail", "body", "r-1", true, true, 0);
		// The show-hidden setting is stored before launch, so the hidden response is listed with
		// its hide button gone and a show button in its place that clears the flag.
		Settings settings = new Settings();
		settings.setShowHiddenResponses(true);
		DaoHelper.create(app, settings);
		MainActivity main = launch().get();

		View row = rows(main).get(0);
		assertEquals(View.GONE, row.findViewById(R.id.ibHide).getVisibility());
		tap(row.findViewById(R.id.ibShow));

		assertFalse(DaoHelper.findById(app, CannedResponse.class, response.getId()).isHidden());
	}

	@Test
	public void newResponseIsSavedAndListed() throws Exception {
		ActivityController<MainActivity> controller = launch();
		MainActivity main = controller.get();

		tap(main.findViewById(R.id.fabAdd));
		assertEquals(View.VISIBLE, main.findViewById(R.id.fabAddOptions).getVisibility());
		tap(main.findViewById(R.id.btnNewCustomResponse));
		ActivityController<ResponseActivity> editing = open(ResponseActivity.class, shadowOf(main).getNextStartedActivity());
		ResponseActivity editor = editing.get();
		type(editor, R.id.etSubject, "Thanks");
		type(editor, R.id.etBody, "Thank you for your mail");
		// Saving stores the response as canned, and the snippet is the body with " ..." appended:
		// "Thank you for your mail" becomes "Thank you for your mail ...".
		tap(editor.findViewById(R.id.btnSave));
		editing.pause();
		// Main is paused and resumed, as on coming back from the editor, so it reloads the list
		// with the new row.
		controller.pause().resume();
		idle();

		assertTrue(editor.isFinishing());
		CannedResponse saved = stored().get(0);
		assertTrue(saved.isCanned());
		assertEquals("Thank you for your mail ...", saved.getSnippet());
		assertEquals(Arrays.asList("0", "Thanks", "Thank you for your mail ..."), texts(rows(main).get(0)));
		// The add panel is collapsed again after the return.
		assertEquals(View.GONE, main.findViewById(R.id.fabAddOptions).getVisibility());
	}

	@Test
	public void emptyOrIncompleteResponsesAreNotStored() throws Exception {
		ActivityController<ResponseActivity> controller = open(ResponseActivity.class, new Intent(app, ResponseActivity.class));
		ResponseActivity editor = controller.get();

		// Saving with both fields empty is refused with a dialog, and the editor stays open.
		tap(editor.findViewById(R.id.btnSave));
		assertEquals("Can't save an empty response.", dialogText());
		assertFalse(editor.isFinishing());

		type(editor, R.id.etSubject, "Subject only");
		// Going back with only a subject filled in discards the input with a toast, so nothing is
		// stored.
		tap(editor.findViewById(R.id.btnBack));
		controller.pause();
		assertEquals("Changes were discarded.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, stored().size());
	}

	@Test
	public void rotationKeepsTheInputs() throws Exception {
		ActivityController<ResponseActivity> controller = open(ResponseActivity.class, new Intent(app, ResponseActivity.class));
		type(controller.get(), R.id.etSubject, "Subject");
		type(controller.get(), R.id.etBody, "Body");

		// recreate destroys the activity with its saved state and builds a new one. The typed
		// subject and body must survive it for Save to store exactly one response.
		controller.recreate();
		idle();
		tap(controller.get().findViewById(R.id.btnSave));
		controller.pause();

		assertEquals("Subject", ((EditText) controller.get().findViewById(R.id.etSubject)).getText().toString());
		assertEquals(1, stored().size());
	}

	@Test
	public void responseIsCreatedFromAPickedDraft() throws Exception {
		store("Draft", "draft body", "r-1", false, false, 0);
		store("Canned", "body", "r-2", true, false, 0);
		MainActivity main = launch().get();

		tap(main.findViewById(R.id.fabAdd));
		tap(main.findViewById(R.id.btnNewResponseFromDrafts));
		// The picker is started for a result with request code 1, which is handed back with the
		// result below.
		ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(1, picker.requestCode);
		DraftsActivity picked = open(DraftsActivity.class, picker.intent).get();
		// Only the non-canned response counts as a draft, so the picker lists exactly one row.
		assertEquals(View.GONE, picked.findViewById(R.id.tvNoDrafts).getVisibility());
		android.widget.ListView list = picked.findViewById(R.id.lvDrafts);
		shadowOf(list).populateItems();
		assertEquals(1, list.getChildCount());
		tap(list.getChildAt(0));
		assertTrue(picked.isFinishing());
		// The picker's result is delivered to main by hand, as the system would after the picker
		// finishes.
		shadowOf(main).receiveResult(picker.intent, shadowOf(picked).getResultCode(), shadowOf(picked).getResultIntent());

		assertEquals("Custom response created from draft", ShadowToast.getTextOfLatestToast());
		// A new response is stored beside the two, so there are three in all. It shares the
		// draft's subject, and of that pair the canned one is the copy, with no draft id and the
		// draft's body.
		assertEquals(3, stored().size());
		List<CannedResponse> drafts = DaoHelper.findWhere(app, CannedResponse.class, "subject", "Draft");
		CannedResponse created = drafts.get(0).isCanned() ? drafts.get(0) : drafts.get(1);
		assertTrue(created.isCanned());
		assertNull(created.getDraftId());
		assertEquals("draft body", created.getMessagePlainText());
	}

	@Test
	public void pickingAnEmptyDraftCreatesNothing() throws Exception {
		CannedResponse empty = store("Empty", "", "r-2", false, false, 0);
		MainActivity main = launch().get();
		DraftsActivity.start(main, 1);

		// The result is built directly from the empty draft's id under "resultId", skipping the
		// picker screen. An empty body leads to a toast and no new row.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("resultId", empty.getId()));

		assertEquals("The draft you selected is empty", ShadowToast.getTextOfLatestToast());
		assertEquals(1, stored().size());
	}

	@Test
	public void draftsPickerSaysWhenThereAreNoDrafts() throws Exception {
		store("Canned", "body", "r-1", true, false, 0);

		// Only a canned response is stored, so the picker has nothing to list and shows its
		// no-drafts label.
		DraftsActivity drafts = open(DraftsActivity.class, new Intent(app, DraftsActivity.class)).get();

		assertEquals(View.VISIBLE, drafts.findViewById(R.id.tvNoDrafts).getVisibility());
	}

	@Test
	public void settingsAreStoredReadBackAndApplied() throws Exception {
		store("Gmail", "body", "r-1", true, false, 0);
		ActivityController<MainActivity> controller = launch();
		MainActivity main = controller.get();

		tap(main.findViewById(R.id.btnSettings));
		ActivityController<SettingsActivity> settings = open(SettingsActivity.class, shadowOf(main).getNextStartedActivity());
		CheckBox snippets = settings.get().findViewById(R.id.cbShowSnippets);
		// Snippets are on by default. Turning them off and the notification on, then leaving
		// through Back, stores the settings, which main picks up when it resumes.
		assertTrue(snippets.isChecked());
		snippets.setChecked(false);
		((CheckBox) settings.get().findViewById(R.id.cbShowNotification)).setChecked(true);
		tap(settings.get().findViewById(R.id.btnBack));
		settings.pause();
		controller.pause().resume();
		idle();

		assertEquals(1, rows(main).size());
		// With snippets off, the row shows only times used and subject.
		assertEquals(Arrays.asList("0", "Gmail"), texts(rows(main).get(0)));
		// A freshly opened settings screen reads the stored value back.
		assertFalse(open(SettingsActivity.class, new Intent(app, SettingsActivity.class)).get().<CheckBox>findViewById(R.id.cbShowSnippets).isChecked());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification id 1 carries the app name and opens MainActivity when tapped.
		Notification notification = shadowOf(notifications).getNotification(1);
		assertEquals("Select a response", shadowOf(notification).getContentText());
		assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle());
		assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void notificationIsCancelledWhenNotSet() throws Exception {
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A leftover notification with id 1 is posted first, and launching with the setting off
		// must cancel it.
		notifications.notify(1, MainActivity.buildNotification(app));

		launch();

		assertNull(shadowOf(notifications).getNotification(1));
	}

	@Test
	public void clearingKeepsOwnResponsesOnly() {
		ResponseListAdapter adapter = new ResponseListAdapter(app, false, null);
		CannedResponse own = new CannedResponse();
		CannedResponse gmail = new CannedResponse();
		gmail.setDraftId("r-1");
		adapter.addResponse(gmail);
		adapter.addResponse(own);

		// clearResponses(false) drops the Gmail response, which has a draft id, and keeps the own
		// one.
		adapter.clearResponses(false);

		assertEquals(Arrays.asList(own), adapter.getResponses());
	}

	@Test
	public void wrapCutsAtTheLastWholeWordThatFits() {
		// With a limit of 11, "alpha beta" (10 characters, with the newline read as a space) fits
		// but adding "gamma" would not. So the cut falls after "beta" and the marker is appended.
		assertEquals("alpha beta...", TextWrapper.wrapText("alpha\nbeta gamma", 11, "..."));
	}

	@Test
	public void upgradeFromVersion7AddsTheNewColumns() {
		// Builds a version 7 database by hand, without the canned and times-used columns. The
		// first read through DaoHelper then opens it and runs the upgrade.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("cannedResponses.cur"), null);
		old.execSQL("CREATE TABLE `cannedResponses` (`_id` VARCHAR PRIMARY KEY, `draftId` VARCHAR, `isHidden` SMALLINT, `subject` VARCHAR, `snippet` VARCHAR, `messagePlainText` VARCHAR, `messageHtml` VARCHAR)");
		old.execSQL("CREATE TABLE `settings` (`_id` INTEGER PRIMARY KEY, `isShowHiddenResponses` SMALLINT, `isShowSnippets` SMALLINT, `isCloseWhenResponseIsSelected` SMALLINT, `isShowNotification` SMALLINT)");
		old.execSQL("INSERT INTO `cannedResponses` VALUES ('1', 'r-1', 0, 'Old', 'snippet', 'text', '')");
		old.setVersion(7);
		old.close();

		CannedResponse upgraded = stored().get(0);

		// After the upgrade the old row reads as canned with 0 uses, and its subject is kept.
		assertTrue(upgraded.isCanned());
		assertEquals(0, upgraded.getTimesUsed());
		assertEquals("Old", upgraded.getSubject());
	}
}
