/*
 * Checks what MainActivity shows right after launch: which stored responses it lists and in what
 * order, which empty-list label appears, and the dialog shown when Google Play Services is
 * missing.
 */
package com.sytenor.cannedresponsesforgmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.sytenor.cannedresponsesforgmail.activities.main.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LaunchTest extends AppTestBase {
	@Test
	public void listsStoredCannedVisibleResponsesByTimesUsedOwnFirst() throws Exception {
		// Of the five stored responses, the hidden one and the non-canned draft must be left out.
		// The rest come in descending times used, and at the shared count of 5 the own response,
		// with its null draftId, sorts before the Gmail one.
		store("Gmail two", "body g2", "r-1", true, false, 2);
		store("Gmail five", "body g5", "r-2", true, false, 5);
		store("Own five", "body o5", null, true, false, 5);
		store("Hidden", "body h", "r-3", true, true, 9);
		store("Draft", "body d", "r-4", false, false, 9);

		MainActivity main = launch().get();

		List<String> subjects = new ArrayList<>();
		for (View row : rows(main))
			subjects.add(texts(row).get(1));
		assertEquals(Arrays.asList("Own five", "Gmail five", "Gmail two"), subjects);
		assertEquals(Arrays.asList("5", "Own five", "body o5"), texts(rows(main).get(0)));
		assertEquals(View.GONE, main.findViewById(R.id.tvNoResponses).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.tvAllResponsesHidden).getVisibility());
		// The add-options panel starts collapsed.
		assertEquals(View.GONE, main.findViewById(R.id.fabAddOptions).getVisibility());
		// The licence check that ran during launch must not have put up any dialog.
		assertNull(dialogText());
	}

	@Test
	public void emptyDatabaseShowsNoResponsesLabel() throws Exception {
		MainActivity main = launch().get();

		// Nothing stored gives zero rows and the no-responses label, not the all-hidden one.
		assertEquals(0, rows(main).size());
		assertEquals(View.VISIBLE, main.findViewById(R.id.tvNoResponses).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.tvAllResponsesHidden).getVisibility());
	}

	@Test
	public void onlyHiddenResponsesShowAllHiddenLabel() throws Exception {
		// A single hidden response leaves the list empty but switches to the all-hidden label
		// instead of the no-responses label.
		store("Hidden", "body", "r-1", true, true, 0);

		MainActivity main = launch().get();

		assertEquals(0, rows(main).size());
		assertEquals(View.GONE, main.findViewById(R.id.tvNoResponses).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.tvAllResponsesHidden).getVisibility());
	}

	@Test
	public void missingPlayServicesAreReported() throws Exception {
		// Removing the Play Services package from the shadow package manager is what makes the
		// launch check fail and show its dialog.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage(GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_PACKAGE);

		launch();

		assertEquals("Google Play Services required: After installing, close and relaunch this app.", dialogText());
	}
}
