/*
 * Base class for Robolectric tests that drive the app the way a user would. Before each test it
 * resets the app's static state by reflection and sets up the stub device and billing. Subclasses
 * then launch MainActivity, tap views, drain the main looper and poll background work with
 * waitFor. The helpers read what the screen shows, such as list rows, TextView texts, the latest
 * dialog or popup, and seed the database directly through store.
 */
package com.sytenor.cannedresponsesforgmail;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.sytenor.cannedresponsesforgmail.activities.main.MainActivity;
import com.sytenor.cannedresponsesforgmail.core.billing.Billing;
import com.sytenor.cannedresponsesforgmail.core.billing.LoginManager;
import com.sytenor.cannedresponsesforgmail.core.db.DaoHelper;
import com.sytenor.cannedresponsesforgmail.core.db.DatabaseManager;
import com.sytenor.cannedresponsesforgmail.core.model.CannedResponse;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.Device;
import stubs.PlayStoreBilling;

/** The device of a new run for each test, and the user's means: launch, tap, wait, read. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * Billing returned by Device.setUp for this test. Tests mark products bought on it before
	 * launching to put the app in a paid state.
	 */
	protected PlayStoreBilling billing;

	@Before
	public void newRun() throws Exception {
		// The app keeps these in statics, which live as long as the test JVM, not as one run of the app.
		setStatic(DatabaseManager.class, "instance", null);
		// The cached subscription flag and the three login flags go back to false, so a paid or
		// logged-in state from one test cannot reach the next.
		setStatic(Billing.class, "subscribedCache", false);
		for (String flag : new String[] {"authInProgress", "authDone", "loggedIn"})
			setStatic(LoginManager.class, flag, false);
		billing = Device.setUp();
	}

	/**
	 * Writes a static field by reflection, private ones included. getDeclaredField finds only
	 * fields declared on type itself and throws NoSuchFieldException for a wrong name, so a
	 * renamed field fails every test at setup.
	 */
	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/**
	 * Returns the controller rather than the activity so tests can drive later lifecycle steps
	 * such as pause, resume and recreate.
	 */
	protected static ActivityController<MainActivity> launch() throws Exception {
		ActivityController<MainActivity> controller = Device.launch();
		// Unless a subscription is bought, the launch checks the licence in the background.
		waitFor(() -> LoginManager.isAuthDone() || Billing.hasActiveSubscription(null, null));
		return controller;
	}

	/** Runs what the main thread has queued. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for background work (AsyncTasks, servers) until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls every 20 ms for up to 20 seconds and drains the main looper before each check, so
		// results posted back from background threads reach the UI. For example, a condition that
		// turns true after 300 ms is seen within about 15 passes.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			idle();
			if (condition.getAsBoolean())
				return;
		}
		// Reached only when the deadline passes without the condition ever holding.
		fail("Timed out");
	}

	/**
	 * Clicks, then drains the main looper so that work posted by the click listeners has run
	 * before the test looks at the screen.
	 */
	protected static void tap(View view) {
		view.performClick();
		idle();
	}

	/** The rows that the main list shows. */
	protected static List<View> rows(MainActivity main) {
		ListView list = main.findViewById(R.id.lvCannedResponses);
		// Builds the row views from the adapter, since no layout pass runs in the test that would
		// otherwise create them for getChildCount to count.
		shadowOf(list).populateItems();
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			rows.add(list.getChildAt(i));
		return rows;
	}

	/** Picks an item of the popup menu that is open. */
	protected static void choose(int itemId) {
		// Uses the most recently shown popup, so a long click or options tap must come first. It
		// calls the registered listener directly with the item found by id, as a tap on that item
		// would.
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
		idle();
	}

	protected static AlertDialog dialog() {
		// Returns the latest dialog shown in this test, whether or not it is still open. The cast
		// fails if that dialog is not an AlertDialog, though a ProgressDialog passes because it
		// extends AlertDialog.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	protected static String dialogText() {
		AlertDialog dialog = dialog();
		// Null when no dialog has been shown or the latest one was dismissed. Tests use this to
		// assert that nothing is on screen.
		return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
	}

	/** The texts of the shown TextViews under view, in screen order. */
	protected static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		// isShown holds only when the view and all its ancestors are visible, so text in GONE
		// parts is skipped. The walk is depth first, so a parent's text comes before its
		// children's.
		if (view.isShown() && view instanceof TextView)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return texts;
	}

	/**
	 * Saves a response straight to the database, bypassing the UI, with the snippet set to the
	 * body. The tests pass a null draftId to make a user's own response and a non-null one to make
	 * a synced Gmail draft.
	 */
	protected static CannedResponse store(String subject, String body, String draftId, boolean canned, boolean hidden, long timesUsed) {
		CannedResponse response = new CannedResponse();
		response.setSubject(subject);
		response.setMessagePlainText(body);
		response.setSnippet(body);
		response.setDraftId(draftId);
		response.setCanned(canned);
		response.setHidden(hidden);
		response.setTimesUsed(timesUsed);
		DaoHelper.create(RuntimeEnvironment.getApplication(), response);
		return response;
	}
}
