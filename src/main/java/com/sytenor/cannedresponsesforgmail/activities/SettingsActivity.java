/*
 * Screen for four display and notification options stored in Settings. The base onResume loads
 * settings before this class's onResume copies them into the checkboxes. onPause copies the
 * checkbox states back and saves them, so edits persist whenever the screen leaves the foreground.
 */
package com.sytenor.cannedresponsesforgmail.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.sytenor.cannedresponsesforgmail.R;
import com.sytenor.cannedresponsesforgmail.core.db.DaoHelper;

public class SettingsActivity extends BaseBillingActivity
{
    private CheckBox hiddenResponsesCheckBox;

    private CheckBox snippetsCheckBox;

    private CheckBox closeWhenSelectedCheckBox;

    private CheckBox notificationCheckBox;

    private TextView privacyPolicyView;

    /**
     * SINGLE_TOP with CLEAR_TOP brings back an existing instance and removes activities above it,
     * instead of stacking a second settings screen.
     */
    public static void start(Context context)
    {
        Intent intent = new Intent(context, SettingsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public void onBackClick(View view)
    {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base onCreate binds billing and may throw before the layout is set.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        this.hiddenResponsesCheckBox = findViewById(R.id.cbShowHiddenResponses);
        this.snippetsCheckBox = findViewById(R.id.cbShowSnippets);
        this.closeWhenSelectedCheckBox = findViewById(R.id.cbCloseWhenResponseIsSelected);
        this.notificationCheckBox = findViewById(R.id.cbShowNotification);
        this.privacyPolicyView = findViewById(R.id.tvPrivacyPolicy);
        this.privacyPolicyView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // settings is non-null here, because onResume always ran before this pause.
        this.settings.setShowHiddenResponses(this.hiddenResponsesCheckBox.isChecked());
        this.settings.setShowSnippets(this.snippetsCheckBox.isChecked());
        this.settings.setCloseWhenResponseIsSelected(this.closeWhenSelectedCheckBox.isChecked());
        this.settings.setShowNotification(this.notificationCheckBox.isChecked());

        // Saving on every pause keeps edits when the user leaves by back, home or another app.
        DaoHelper.create(this, settings);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // super.onResume has just reloaded settings, so the boxes show the stored values.
        this.hiddenResponsesCheckBox.setChecked(this.settings.isShowHiddenResponses());
        this.snippetsCheckBox.setChecked(this.settings.isShowSnippets());
        this.closeWhenSelectedCheckBox.setChecked(this.settings.isCloseWhenResponseIsSelected());
        this.notificationCheckBox.setChecked(this.settings.isShowNotification());
    }
}
