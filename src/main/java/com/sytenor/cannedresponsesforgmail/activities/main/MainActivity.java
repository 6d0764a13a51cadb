/*
 * Shows the stored canned responses, lets the user copy one, and syncs Gmail drafts into the local
 * database. A refresh first makes sure an account is chosen, asking for the contacts permission
 * and showing the account picker as needed. FetchDraftsTask then reads the drafts on a background
 * thread, turns each usable one into a CannedResponse and replaces the stored set in showResults.
 * onResume reloads the list from the database and attaches responseChangeListener to each listed
 * record, and onPause detaches it, so the two must stay paired. Request codes 1, 2, 2000, 2001 and
 * 2002 tie each started screen or dialog to its branch in the result callbacks.
 */
package com.sytenor.cannedresponsesforgmail.activities.main;

import android.Manifest;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sytenor.common.dialog.Dialogs;
import com.sytenor.common.observer.Observable;
import com.sytenor.common.observer.Observer;
import com.sytenor.permissions.NetworkHelper;
import com.sytenor.permissions.PermissionHelper;
import com.sytenor.cannedresponsesforgmail.R;
import com.sytenor.cannedresponsesforgmail.activities.BaseBillingActivity;
import com.sytenor.cannedresponsesforgmail.activities.SettingsActivity;
import com.sytenor.cannedresponsesforgmail.activities.drafts.DraftsActivity;
import com.sytenor.cannedresponsesforgmail.activities.response.ResponseActivity;
import com.sytenor.cannedresponsesforgmail.core.db.DaoHelper;
import com.sytenor.cannedresponsesforgmail.core.model.CannedResponse;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.Base64;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.GmailScopes;
import com.google.api.services.gmail.model.Draft;
import com.google.api.services.gmail.model.ListDraftsResponse;
import com.google.api.services.gmail.model.MessagePart;
import com.google.api.services.gmail.model.MessagePartHeader;

import com.google.common.base.Preconditions;

import org.apache.commons.lang3.StringEscapeUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivity extends BaseBillingActivity
{
    /**
     * Read-only Gmail access covers the sync, since it only reads labels and drafts.
     */
    private static final String[] scopes = {GmailScopes.GMAIL_READONLY};

    /**
     * Builds the ongoing notification that reopens this activity; onResume posts it under id 1 or
     * cancels it, depending on the setting. On Android O and later the channel is created first
     * and its id is set on the builder, because a notification without a valid channel is not
     * shown there.
     */
    public static Notification buildNotification(final Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            createNotificationChannel(context);

        String title = context.getResources().getString(R.string.app_name);

        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        Resources resources = context.getResources();

        Bitmap largeIcon = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher);

        Notification.Builder builder = new Notification.Builder(context)
                .setContentTitle(title)
                .setContentText("Select a response")
                .setOngoing(true)
                .setLargeIcon(largeIcon)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setTicker(title)
                .setContentIntent(pendingIntent);

        // This id must match the one used in createNotificationChannel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            builder.setChannelId("newResultsNotificationChannel");

        Notification notification = builder.build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // Looks up the platform's right_icon view id by name. A result of 0 means the platform
            // has no such id, so the hiding below is skipped, and each of the three RemoteViews
            // may be null, hence the separate checks.
            int notificationId = context.getResources().getIdentifier("right_icon", "id", android.R.class.getPackage().getName());

            if (notificationId != 0)
            {
                if (notification.contentView != null)
                    notification.contentView.setViewVisibility(notificationId, View.INVISIBLE);
                if (notification.headsUpContentView != null)
                    notification.headsUpContentView.setViewVisibility(notificationId,View.INVISIBLE);
                if (notification.bigContentView != null)
                    notification.bigContentView.setViewVisibility(notificationId,View.INVISIBLE);
            }
        }

        return notification;
    }

    @TargetApi(Build.VERSION_CODES.O)
    private static void createNotificationChannel(final Context context)
    {
        // Creating a channel whose id already exists does not make a second one, so calling this
        // on every build is harmless.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;

        NotificationChannel notificationChannel = new NotificationChannel(
                "newResultsNotificationChannel",
                "Select a response",
                NotificationManager.IMPORTANCE_DEFAULT);

        notificationChannel.setDescription("Enables you to select a response with 2 taps");
        // Sound and vibration are turned off so the ongoing notification stays silent.
        notificationChannel.setSound(null, null);
        notificationChannel.enableVibration(false);

        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(notificationChannel);
    }

    /**
     * Reacts to a change in a listed response, posting the work to the UI thread because it
     * changes the adapter and views. When hidden responses are not shown, a response that is now
     * visible is added and watched, and one that became hidden is removed, unwatched and the
     * empty-list message refreshed with anyHidden true. When hidden responses are shown, the list
     * is only redrawn.
     */
    private Observer<CannedResponse> responseChangeListener = new Observer<CannedResponse>()
    {
        @Override
        public void onChanged(final Observable<CannedResponse> sender, Object data)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!settings.isShowHiddenResponses())
                        if (!sender.getValue().isHidden())
                        {
                            responseAdapter.addResponse(sender.getValue());
                            sender.getValue().getChangeTracker().addObserver(responseChangeListener);
                        }
                        else
                        {
                            responseAdapter.removeResponse(sender.getValue());
                            sender.getValue().getChangeTracker().removeObserver(responseChangeListener);

                            showEmptyListMessage(true);
                        }

                    responseAdapter.notifyDataSetChanged();
                }
            });
        }
    };

    private GoogleAccountCredential credential;
    private TextView noResponsesView;
    private TextView allHiddenView;
    private ListView listView;
    private ResponseListAdapter responseAdapter;
    private FloatingActionButton addButton;
    private View addOptionsView;
    private View addOptionsItemsView;

    /**
     * Clearing the account name makes onRefreshClick fall into chooseAccount, so this acts as a
     * switch-account action.
     */
    public void onAccountClick(View view)
    {
        credential.setSelectedAccountName(null);

        onRefreshClick(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case 1:
                if (resultCode == RESULT_OK)
                {
                    // Loads the chosen record by the id the drafts screen put under "resultId".
                    String id = data.getStringExtra("resultId");
                    CannedResponse selectedResponse = DaoHelper.findById(this, CannedResponse.class, id);

                    Preconditions.checkNotNull("Selected draft could not be found!");

                    // A new canned, visible record is built instead of changing the chosen one, so
                    // the draft record itself is left unchanged in the database. Only the subject,
                    // the snippet and both message bodies are copied; draftId and times used are
                    // not.
                    CannedResponse response = new CannedResponse();
                    response.setHidden(false);
                    response.setCanned(true);
                    response.setSubject(selectedResponse.getSubject());
                    response.setSnippet(selectedResponse.getSnippet());
                    response.setMessagePlainText(selectedResponse.getMessagePlainText());
                    response.setMessageHtml(selectedResponse.getMessageHtml());

                    String message;

                    // An incomplete copy is not saved, and the toast tells the user which case
                    // happened.
                    if (response.isIncomplete())
                        message = "The draft you selected is empty";
                    else
                    {
                        DaoHelper.create(this, response);
                        message = "Custom response created from draft";
                    }

                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }

                break;

            // Result of the account picker started by chooseAccount. The name is saved to this
            // activity's preferences under "accountName", the key onCreate reads at startup, and
            // the sync is then retried; cancelling only shows a warning.
            case 2000:
                if (resultCode == RESULT_OK && data != null && data.getExtras() != null)
                {
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

                    if (accountName != null)
                    {
                        credential.setSelectedAccountName(accountName);
                        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("accountName", accountName);
                        editor.apply();
                        onRefreshClick(null);
                    }
                }
                else if (resultCode == RESULT_CANCELED)
                    Dialogs.showWarning(this, dialogManager, "Email account is not specified.");

                break;

            // 2001 comes from the authorisation screen started in FetchDraftsTask.onCancelled; if
            // the user did not approve, the account picker is offered again.
            case 2001:
                if (resultCode != RESULT_OK)
                    chooseAccount();

                break;

            // 2002 comes from the Play Services error dialog; on any result but OK the check runs
            // again, which may show the dialog again.
            case 2002:
                if (resultCode != RESULT_OK)
                    checkPlayServices();

                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // A row click copies that response's message to the clipboard. The row view's context is
        // cast to BaseBillingActivity, so the list must stay inside such an activity.
        responseAdapter = new ResponseListAdapter(this, true, new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                CannedResponse response = (CannedResponse) view.getTag();
                responseAdapter.copyMessageToClipboard((BaseBillingActivity)view.getContext(), response);
            }
        });

        listView = findViewById(R.id.lvCannedResponses);
        listView.setAdapter(responseAdapter);
        noResponsesView = findViewById(R.id.tvNoResponses);
        allHiddenView = findViewById(R.id.tvAllResponsesHidden);
        addButton = findViewById(R.id.fabAdd);
        addOptionsView = findViewById(R.id.fabAddOptions);
        addOptionsItemsView = findViewById(R.id.fabAddOptionsItems);

        // The credential starts with the account saved by the account picker, or null when none
        // was saved, in which case the first refresh asks for one.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

        credential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(scopes));
        credential.setBackOff(new ExponentialBackOff());
        credential.setSelectedAccountName(settings.getString("accountName", null));
    }

    public void onNewCustomResonseClick(View view)
    {
        ResponseActivity.startForResponse(this, null);
    }

    /**
     * Toggles the add-options overlay. Hiding is immediate: the items are pushed right by their
     * own width so they sit off screen. Showing animates the overlay to full opacity and slides
     * the items back to 0, and dims the add button to alpha 70 out of 255.
     */
    public void onNewResonseClick(View view)
    {
        if (addOptionsView.getVisibility() == View.VISIBLE)
        {
            addButton.setImageAlpha(255);
            addOptionsView.setVisibility(View.GONE);
            addOptionsView.setAlpha(0);
            addOptionsItemsView.setTranslationX(addOptionsItemsView.getWidth());
        }
        else
        {
            addButton.setImageAlpha(70);
            addOptionsView.setVisibility(View.VISIBLE);
            addOptionsView.animate().alpha(1);
            addOptionsItemsView.animate().translationX(0);
        }
    }

    public void onNewResonseFromDraftsClick(View view)
    {
        DraftsActivity.start(this, 1);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Detach the change listener from the listed responses
        for (CannedResponse response : responseAdapter.getResponses())
            response.getChangeTracker().removeObserver(responseChangeListener);
    }

    /**
     * Checks the preconditions for a sync in order: first an account, then a network connection,
     * and only then starts the background task. A new FetchDraftsTask is made each time because an
     * AsyncTask can be executed only once.
     */
    public void onRefreshClick(View view)
    {
        if (credential.getSelectedAccountName() == null)
            chooseAccount();
        else if (!NetworkHelper.isNetworkAvailable(this))
            Dialogs.showWarning(this, dialogManager, "Network connection is not available.");
        else
            new FetchDraftsTask(credential).execute();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request code 2 is the GET_ACCOUNTS request made in chooseAccount; once it is granted,
        // the account picker is shown.
        switch (requestCode)
        {
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    chooseAccount();

                break;
        }

        // TODO: Need to handle case where permission not granted
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Each resume puts the add-options overlay back in its closed state.
        addButton.setImageAlpha(255);
        addOptionsView.setVisibility(View.GONE);
        addOptionsView.setAlpha(0);

        // The items' final position depends on layout, so a one-shot layout listener moves them
        // off screen by the root view's width and then unregisters itself. Below Jelly Bean the
        // older removal method is used, because the newer one does not exist there.
        addOptionsItemsView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                    addOptionsItemsView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                else
                    addOptionsItemsView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                addOptionsItemsView.setTranslationX(addOptionsItemsView.getRootView().getWidth());
            }
        });

        // Rebuilds the list from the database. A record is listed when it is canned and either
        // visible or hidden responses are shown. Every other record, including a draft that is not
        // canned, sets anyHidden, which picks the "all hidden" text when the list ends up empty.
        responseAdapter.clearResponses(true);
        boolean anyHidden = false;

        for (CannedResponse response : DaoHelper.findAll(this, CannedResponse.class))
            if (response.isCanned() && (!response.isHidden() || settings.isShowHiddenResponses()))
            {
                response.getChangeTracker().addObserver(responseChangeListener);
                responseAdapter.addResponse(response);
            }
            else
                anyHidden = true;

        responseAdapter.notifyDataSetChanged();

        showEmptyListMessage(anyHidden);

        // checkPlayServices may already have shown its own error dialog; this warning is shown as
        // well whenever it returns false.
        if (!checkPlayServices())
            Dialogs.showWarning(this, dialogManager, "Google Play Services required: After installing, close and relaunch this app.");

        // The same id 1 is used by notify and cancel, so toggling the setting replaces or removes
        // the same notification.
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        if (settings.isShowNotification())
            notificationManager.notify(1, buildNotification(this));
        else
            notificationManager.cancel(1);
    }

    public void onSettingsClick(View view)
    {
        SettingsActivity.start(this);
    }

    private void chooseAccount()
    {
        // When the permission is not yet granted, this returns, and the request with code 2
        // continues in onRequestPermissionsResult, which calls back here once it is granted.
        if (!PermissionHelper.checkOrRequestPermission(this, Manifest.permission.GET_ACCOUNTS, 2, "We need the \"Contacts\" permission in order to sync drafts from your GMail account."))
            return;

        // Request code 2000 routes the picked account to onActivityResult.
        startActivityForResult(credential.newChooseAccountIntent(), 2000);
    }

    /**
     * Check that Google Play services APK is installed and up to date.
     * @return true if Google Play Services is available and up to
     *     date on this device; false otherwise.
     */
    private boolean checkPlayServices()
    {
        int connectionStatusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        // A recoverable status shows the fix-up dialog with request code 2002 and returns false;
        // an unrecoverable failure returns false without a dialog.
        if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode))
        {
            showPlayServicesErrorDialog(connectionStatusCode);
            return false;
        }
        else
            return connectionStatusCode == ConnectionResult.SUCCESS;
    }

    private void showPlayServicesErrorDialog(int connectionStatusCode)
    {
        GooglePlayServicesUtil.getErrorDialog(connectionStatusCode, this, 2002).show();
    }

    /**
     * Shows the "no responses" or the "all responses hidden" message when the list is empty.
     *
     * @param anyHidden whether any response was left out of the list
     */
    private void showEmptyListMessage(boolean anyHidden)
    {
        // For example, with two responses listed, neither message shows. With none listed and
        // anyHidden true, only the "all hidden" text shows, and the early return skips hiding it.
        // With none listed and anyHidden false, only the "no responses" text shows.
        if (responseAdapter.getCount() == 0)
        {
            if (anyHidden)
            {
                noResponsesView.setVisibility(View.GONE);
                allHiddenView.setVisibility(View.VISIBLE);
                return;
            }
            else
                noResponsesView.setVisibility(View.VISIBLE);
        }
        else
            noResponsesView.setVisibility(View.GONE);

        allHiddenView.setVisibility(View.GONE);
    }

    /**
     * Runs the Gmail sync off the UI thread. A failure is stored in exception and the task is
     * cancelled, which makes AsyncTask call onCancelled instead of onPostExecute; a success
     * reaches showResults.
     */
    private class FetchDraftsTask extends AsyncTask<Void, Void, List<CannedResponse>>
    {
        private Gmail gmailService = null;
        private Exception exception = null;
        private ProgressDialog progressDialog;

        public FetchDraftsTask(final GoogleAccountCredential credential)
        {
            progressDialog = new ProgressDialog(MainActivity.this);

            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();

            // The client is built on the thread that creates the task, with the app's label as the
            // application name and the credential authorising each request.
            gmailService = new Gmail.Builder(transport, jsonFactory, credential)
                    .setApplicationName(getString(getApplicationInfo().labelRes))
                    .build();
        }

        @Override
        protected void onPreExecute()
        {
            progressDialog.setMessage("Syncing with Gmail...");
            dialogManager.show(progressDialog);
        }

        @Override
        protected void onCancelled()
        {
            dialogManager.dismiss(progressDialog);

            // Known Gmail client exceptions lead to their recovery screens: the Play Services
            // dialog (2002) or the authorisation intent (2001), both handled in onActivityResult.
            // A null exception means the task was cancelled without a caught error.
            if (exception != null)
            {
                if (exception instanceof GooglePlayServicesAvailabilityIOException)
                    showPlayServicesErrorDialog(((GooglePlayServicesAvailabilityIOException) exception).getConnectionStatusCode());
                else if (exception instanceof UserRecoverableAuthIOException)
                    startActivityForResult(((UserRecoverableAuthIOException) exception).getIntent(), 2001);
                else
                    Dialogs.showWarning(MainActivity.this, dialogManager, "The following error occurred when syncing with GMail:\n" + exception.getMessage() + String.format(" (%s)", exception.getClass().getSimpleName()));
            } else
                Dialogs.showWarning(MainActivity.this, dialogManager, "Request cancelled.");
        }

        @Override
        protected void onPostExecute(List<CannedResponse> outputDataList)
        {
            showResults(outputDataList);
        }

        @Override
        protected List<CannedResponse> doInBackground(Void... params)
        {
            try
            {
                return fetchDrafts();
            }
            catch (Exception e)
            {
                exception = e;
                cancel(true);
                return null;
            }
        }

        /**
         * Lists the drafts, fetches each one in full by id, and keeps those with a snippet, a
         * non-empty Subject header and some message content. A draft is marked canned only when
         * its message has exactly one label and neither a Sender nor a To header. For example, a
         * draft with one label and a To header is kept as a non-canned draft. A null draft list
         * gives an empty result.
         */
        private List<CannedResponse> fetchDrafts() throws IOException
        {
            List<CannedResponse> responses = new ArrayList<>();
            String userId = "me";

            gmailService.users().labels().list(userId).execute();
            ListDraftsResponse listDraftsResponse = gmailService.users().drafts().list(userId).execute();
            List<Draft> drafts = listDraftsResponse.getDrafts();

            if (drafts != null)
                for (Draft draftItem : drafts)
                {
                    // Each draft is requested again by id to get its full message, so there is one
                    // extra request per listed draft.
                    Draft draft = gmailService.users().drafts().get(userId, draftItem.getId()).execute();
                    List<MessagePartHeader> headers = draft.getMessage().getPayload().getHeaders();

                    // Filter out drafts without Subject or Snippet
                    if (draft.getMessage().getSnippet() == null || draft.getMessage().getSnippet().isEmpty())
                        continue;

                    MessagePartHeader subjectHeader = findHeader("Subject", headers);
                    if (subjectHeader == null || subjectHeader.getValue().isEmpty())
                        continue;

                    CannedResponse response = new CannedResponse();

                    response.setDraftId(draft.getId());
                    response.setHidden(false);
                    response.setCanned(false);
                    response.setSubject(StringEscapeUtils.unescapeHtml4(subjectHeader.getValue()));
                    response.setSnippet(StringEscapeUtils.unescapeHtml4(draft.getMessage().getSnippet()));

                    // A payload with no body data is treated as multipart and its parts are
                    // walked. Otherwise the single body is decoded from Base64 and stored as plain
                    // text after HTML unescaping.
                    if (draft.getMessage().getPayload().getBody().getData() == null)
                    {
                        List<MessagePart> partList = draft.getMessage().getPayload().getParts();

                        for (MessagePart part : partList)
                            extractBody(response, part);
                    }
                    else if (draft.getMessage().getPayload().getBody().getData() != null)
                        response.setMessagePlainText(StringEscapeUtils.unescapeHtml4(new String(Base64.decodeBase64(draft.getMessage().getPayload().getBody().getData().getBytes()))));

                    // Drafts with empty message contents are skipped
                    if (response.isIncomplete())
                        continue;

                    if (draft.getMessage().getLabelIds().size() == 1)
                    {
                        MessagePartHeader senderHeader = findHeader("Sender", headers);
                        MessagePartHeader toHeader = findHeader("To", headers);

                        if (senderHeader == null && toHeader == null)
                            response.setCanned(true);
                    }

                    responses.add(response);
                }

            return responses;
        }

        /**
         * Returns the first header whose name equals searchName exactly, case included, or null
         * when none does.
         */
        private MessagePartHeader findHeader(String searchName, List<MessagePartHeader> headers)
        {
            for (MessagePartHeader header : headers)
                if (header.getName().equals(searchName))
                    return header;

            return null;
        }

        private void extractBody(CannedResponse response, MessagePart messagePart)
        {
            // Plain text passes through unescapeHtml4, while HTML is stored as decoded. A later part of
            // the same type overwrites an earlier one.
            if (messagePart.getMimeType().equals("text/plain"))
            {
                if (messagePart.getBody().getData() != null)
                    response.setMessagePlainText(StringEscapeUtils.unescapeHtml4(new String(Base64.decodeBase64(messagePart.getBody().getData().getBytes()))));
            }
            else if (messagePart.getMimeType().equals("text/html"))
            {
                if (messagePart.getBody().getData() != null)
                    response.setMessageHtml(new String(Base64.decodeBase64(messagePart.getBody().getData().getBytes())));
            }
            else
            {
                // Any other type, such as a multipart container, is searched recursively, so text
                // parts nested at any depth are found; a part with no children adds nothing.
                if (messagePart.getParts() != null && messagePart.getParts().size() > 0)
                    for (MessagePart part : messagePart.getParts())
                        extractBody(response, part);
            }
        }

        protected void showResults(List<CannedResponse> result)
        {
            // The progress dialog is dismissed first, so it closes on both the empty path and the
            // normal path. A null or empty result returns early and leaves the list and the
            // database unchanged.
            dialogManager.dismiss(progressDialog);

            if (result == null || result.size() == 0)
            {
                Dialogs.showInfo(MainActivity.this, dialogManager, "Your account has no email templates.");
                return;
            }

            // Carry over attributes from old responses
            for (CannedResponse response : result)
                if (response.isCanned())
                {
                    // Hidden and times used are taken from the first stored record with the same
                    // draftId, so the user's choices survive a re-sync. Only canned results are
                    // matched.
                    List<CannedResponse> oldResponses = DaoHelper.findWhere(MainActivity.this, CannedResponse.class, "draftId", response.getDraftId());

                    if (!oldResponses.isEmpty())
                    {
                        CannedResponse oldResponse = oldResponses.get(0);
                        response.setHidden(oldResponse.isHidden());
                        response.setTimesUsed(oldResponse.getTimesUsed());
                    }
                }

            // The carry-over above runs before this delete and before the inserts below, so
            // findWhere still sees the records from before this sync.
            DaoHelper.deleteWhere(MainActivity.this, CannedResponse.class, "draftId", null);

            responseAdapter.clearResponses(false);

            // Save new results to DB
            boolean anyHidden = false;

            // Every result is saved, but only canned ones that pass the same visibility rule as
            // onResume are listed and watched; the rest set anyHidden.
            for (CannedResponse response : result)
            {
                DaoHelper.create(MainActivity.this, response);

                if (response.isCanned() && (!response.isHidden() || settings.isShowHiddenResponses()))
                {
                    response.getChangeTracker().addObserver(responseChangeListener);
                    responseAdapter.addResponse(response);
                }
                else
                    anyHidden = true;
            }

            responseAdapter.notifyDataSetChanged();

            showEmptyListMessage(anyHidden);
        }
    }
}
