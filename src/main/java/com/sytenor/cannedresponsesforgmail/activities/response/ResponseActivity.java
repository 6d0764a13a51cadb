/*
 * Edits one canned response. startForResponse opens the screen with the response id, and onResume
 * loads that response into the form, or a new one when no id is given. applyInputs copies the form
 * back into the response. onPause does this and saves the response unless it is incomplete, so
 * Save only validates and finishes, and the actual save happens when the activity pauses. The
 * subject and body can change only on drafts. The form values and the id survive rotation through
 * the instance state, which is restored before onResume runs.
 */
package com.sytenor.cannedresponsesforgmail.activities.response;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.sytenor.common.dialog.Dialogs;
import com.sytenor.permissions.TextWrapper;
import com.sytenor.cannedresponsesforgmail.R;
import com.sytenor.cannedresponsesforgmail.activities.BaseBillingActivity;
import com.sytenor.cannedresponsesforgmail.core.db.DaoHelper;
import com.sytenor.cannedresponsesforgmail.core.model.CannedResponse;

public class ResponseActivity extends BaseBillingActivity {
    /**
     * Stays null until onResume or onRestoreInstanceState loads it, and onResume treats null as
     * the first load.
     */
    private CannedResponse response;

    private CheckBox hiddenCheckBox;
    private EditText timesUsedField;
    private EditText subjectField;
    private EditText bodyField;

    public static void startForResponse(Context context, CannedResponse response) {
        Intent intent = new Intent(context, ResponseActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |  //Clear the activities above an existing ResponseActivity
                        Intent.FLAG_ACTIVITY_SINGLE_TOP); //Use the already opened ResponseActivity
        // With no response the extra is left out, and onResume starts a new response.
        if(response != null)
            intent.putExtra("responseId", response.getId());

        context.startActivity(intent);
    }

    /**
     * Nothing is undone here: the inputs are still applied. An incomplete response is dropped only
     * because onPause will not save it, and the toast reports that case.
     */
    private void discardChanges() {
        applyInputs();

        //Notify discarded changes
        if(response.isIncomplete())
            Toast.makeText(ResponseActivity.this, "Changes were discarded.", Toast.LENGTH_LONG).show();
    }

    private void  applyInputs() {
        response.setHidden(hiddenCheckBox.isChecked());

        // An empty times-used field keeps the previous count.
        if(!timesUsedField.getText().toString().isEmpty())
            response.setTimesUsed(Long.valueOf(timesUsedField.getText().toString()));

        if(response.isDraft()) { //Everything can be edited
            response.setCanned(true);
            response.setSubject(subjectField.getText().toString());
            response.setMessagePlainText(bodyField.getText().toString());
            // Clearing the HTML makes the list adapter's copyMessageToClipboard copy this response
            // as plain text.
            response.setMessageHtml("");
            // The snippet shown in the list is derived from the body by TextWrapper.wrapText,
            // called with 100 and " ...".
            response.setSnippet(TextWrapper.wrapText(bodyField.getText().toString(), 100, " ..."));
        }
    }

    public void onBackClick(View view) {
        discardChanges();

        finish();
    }

    @Override
    public void onBackPressed() {
        discardChanges();

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_response);

        // Reset here so that onResume loads the response, unless onRestoreInstanceState runs first
        // and sets it.
        response = null;
        hiddenCheckBox = findViewById(R.id.cbIsHidden);
        subjectField = findViewById(R.id.etSubject);
        bodyField = findViewById(R.id.etBody);
        timesUsedField = findViewById(R.id.etTimesUsed);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Runs on every pause, including after Save or back calls finish, so this is where edits
        // reach storage.
        applyInputs();

        //Persist the changes, if the response is complete
        if(!response.isIncomplete())
            DaoHelper.create(this, response);
    }

    //For restoring the input values on screen rotation
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        hiddenCheckBox.setChecked(savedInstanceState.getBoolean("isHidden"));
        timesUsedField.setText(savedInstanceState.getString("timesUsed"));
        subjectField.setText(savedInstanceState.getString("subject"));
        bodyField.setText(savedInstanceState.getString("body"));

        //Load the response ahead of onResume, with the restored inputs applied, so that onResume shows them
        response = DaoHelper.findById(this, CannedResponse.class, savedInstanceState.getString("responseId"));
        // When findById returns null, a new response is used instead.
        if(response == null)
            response = new CannedResponse();
        applyInputs();
    }

    @Override
    public void onResume() {
        super.onResume();

        //Load the response on the first resume
        if(response == null) {
            String responseId = getIntent().getStringExtra("responseId");

            if(responseId != null)
                response = DaoHelper.findById(this, CannedResponse.class, responseId);
            else
                response = new CannedResponse();  //New response
        }

        hiddenCheckBox.setChecked(response.isHidden());

        timesUsedField.setText(String.valueOf(response.getTimesUsed()));

        subjectField.setText(response.getSubject());
        subjectField.setEnabled(response.isDraft()); //Only enable editing if the Response is Draft

        bodyField.setText(response.getMessagePlainText());
        bodyField.setEnabled(response.isDraft()); //Only enable editing if the Response is Draft
    }

    public void onSaveClick(View view) {
        applyInputs();

        // Save only validates the response. The response is saved by onPause, once finish() pauses
        // the activity.
        if(response.isIncomplete()) {
            Dialogs.showInfo(this, dialogManager, "Can't save an empty response.");
        }
        else {
            finish();
        }
    }

    //For saving the input values on screen rotation
    @Override
    protected void onSaveInstanceState(Bundle toSave) {
        toSave.putBoolean("isHidden", hiddenCheckBox.isChecked());
        toSave.putString("timesUsed", timesUsedField.getText().toString());
        toSave.putString("subject", subjectField.getText().toString());
        toSave.putString("body", bodyField.getText().toString());
        toSave.putString("responseId", response.getId());

        super.onSaveInstanceState(toSave);
    }
}
