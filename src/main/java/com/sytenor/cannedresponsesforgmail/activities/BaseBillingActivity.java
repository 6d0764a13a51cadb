/*
 * Activity base class that binds to the Play Store billing service on creation and works out the
 * user's subscription status. When the service connects, getSubscriptionStatus looks for an active
 * Google Play subscription and falls back to hardware-ID login through LoginManager. It can prompt
 * with a trial-expired dialog whose button starts a purchase. The purchase result returns through
 * onActivityResult, which either caches the subscription or checks again with prompting on.
 * Dialogs go through a DialogManager guarded by the started flag kept in onStart and onStop, and
 * the send-log dialog gathers the log in the background and emails it.
 */
package com.sytenor.cannedresponsesforgmail.activities;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.sytenor.common.net.NetworkException;
import com.sytenor.common.dialog.DialogManager;
import com.sytenor.common.dialog.Dialogs;
import com.sytenor.cannedresponsesforgmail.R;
import com.sytenor.cannedresponsesforgmail.core.billing.Billing;
import com.sytenor.cannedresponsesforgmail.core.billing.LoginManager;
import com.sytenor.cannedresponsesforgmail.core.billing.SubscriptionStatus;
import com.sytenor.cannedresponsesforgmail.core.db.DaoHelper;
import com.sytenor.cannedresponsesforgmail.core.model.Settings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class BaseBillingActivity
        extends AppCompatActivity
{

    /**
     * Null until the service connects, and null again after a disconnect. It always stays null on
     * an emulator, because onCreate binds only on real devices.
     */
    protected IInAppBillingService billingService;

    /**
     * True only between onStart and onStop; the dialog guard below reads it.
     */
    private boolean isActivityStarted = false;

    /**
     * Its guard answers true only while the activity is started. Every dialog in this class is
     * shown and dismissed through it.
     */
    protected final DialogManager dialogManager = new DialogManager(new DialogManager.ShowGuard()
    {
        @Override
        public boolean canShow()
        {
            return isActivityStarted;
        }
    });

    /**
     * Stores the bound billing service in billingService. On connection it runs a silent status
     * check, with no support button and no prompt, so the first check happens as soon as the
     * binder is usable.
     */
    private ServiceConnection billingConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            Log.d("billing", "Billing service connected");
            // asInterface wraps the raw binder in the AIDL proxy that every Billing call here
            // receives.
            billingService = IInAppBillingService.Stub.asInterface(service);

            // Trigger on Init
            getSubscriptionStatus(false, false);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            Log.d("billing", "Binding service disconnedted");
            billingService = null;
        }
    };

    /**
     * Set in onCreate when the build fingerprint starts with "generic"; when true, no billing
     * binding is attempted.
     */
    protected boolean isEmulator;

    /**
     * Reloaded on every onResume and never null after it; null before the first onResume.
     */
    protected Settings settings;

    /**
     * Builds a non-cancelable dialog with a subscribe button and, when isShowSupport is true, a
     * button that opens the send-log dialog.
     */
    private void showTrialExpiredDialog(final boolean isShowSupport)
    {
        Log.d("billing", "Showing trial expired dialog");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Trial ended");
        builder.setIcon(R.drawable.emo_im_money_mouth);
        builder.setCancelable(false);

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_subscribe, null, false);

        // Setup "Send Log" button
        Button button = (Button) view.findViewById(R.id.btnSendLog);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showSendLogDialog();
            }
        });
        button.setVisibility(isShowSupport ? View.VISIBLE : View.GONE);

        builder.setView(view);
        // A null listener here, replaced in onShow, keeps a tap from dismissing the dialog
        // automatically. Dismissal goes through dialogManager once the purchase has been started.
        builder.setPositiveButton("Subscribe for 1 year", null);

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {

            @Override
            public void onShow(final DialogInterface dialogInterface)
            {
                // The positive button exists only once the dialog is shown, which is why its
                // listener is attached here.
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View view)
                    {
                        Billing.startPurchase(billingService, BaseBillingActivity.this);
                        dialogManager.dismiss(dialog);
                    }
                });
            }
        });
        // Going through runOnUiThread lets this method be called from the LoginManager callback
        // whatever thread runs it. runOnUiThread runs the code at once when already on the UI
        // thread.
        runOnUiThread(new Runnable()
        {

            @Override
            public void run()
            {
                dialogManager.show(dialog);
            }
        });
    }

    /**
     * Returns SUBSCRIBED for an active Google Play subscription or a hardware-ID login, and
     * NOT_SUBSCRIBED when login finished without success. It returns UNKNOWN while login is still
     * pending or when no branch matches. shouldPrompt controls whether the trial-expired dialog
     * may appear, and isShowSupport is passed on to that dialog.
     */
    public SubscriptionStatus getSubscriptionStatus(final boolean isShowSupport, final boolean shouldPrompt)
    {
        // This branch runs only with a bound service and no active Play subscription; hardware-ID
        // login is the fallback.
        if (billingService != null && !Billing.hasActiveSubscription(billingService, this))
        {
            Log.d("billing", "Checking google play subscription");
            // The subscription is queried again here only to log the outcome.
            boolean isSubscribed = Billing.hasActiveSubscription(billingService, this);
            if (!isSubscribed)
            {
                Log.d("billing", "LicensingGooglePlay.isSubscribed returned false");
            }
            // Authentication is asynchronous: the caller gets UNKNOWN now, and the callback
            // decides later whether to show the trial-expired dialog.
            if (!LoginManager.isAuthDone())
            {
                Log.d("billing", "Trying Hardware ID authentication");
                LoginManager.authenticate(this, false, shouldPrompt, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Runs after the authentication attempt; the dialog appears only when
                        // login failed and the caller asked for prompting.
                        if (!LoginManager.isLoggedIn() && shouldPrompt)
                        {
                            showTrialExpiredDialog(isShowSupport);
                        }

                    }
                });

                return SubscriptionStatus.UNKNOWN;
            }

            // Authentication has already finished, so its stored outcome decides the status
            // synchronously.
            if (!LoginManager.isLoggedIn())
            {
                Log.d("billing", "Not authenticated by Hardware ID");
                if (shouldPrompt)
                {
                    showTrialExpiredDialog(isShowSupport);
                }
                return SubscriptionStatus.NOT_SUBSCRIBED;
            }

            Log.d("billing", "Authenticated by Hardware ID");
            return SubscriptionStatus.SUBSCRIBED;
        } else if (Billing.hasActiveSubscription(billingService, this))
        {
            Log.d("billing", "Subscribed by Google Play");
            return SubscriptionStatus.SUBSCRIBED;
        } else
        {
            Log.d("billing", "inAppBillingService is null - not yet initialized");
        }

        return SubscriptionStatus.UNKNOWN;
    }

    public synchronized DialogManager getDialogManager()
    {
        return dialogManager;
    }

    /**
     * Collects an email address and a message, then in the background sends a header plus the last
     * 10,000 log lines through LoginManager's API client. The send button never closes the dialog
     * itself; only a successful send dismisses it.
     */
    protected void showSendLogDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Send log to developer");
        builder.setIcon(R.drawable.emo_im_undecided);
        builder.setCancelable(true);

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_send_log, null, false);

        final EditText emailField = view.findViewById(R.id.etEmailAddress);
        final EditText messageField = view.findViewById(R.id.etMoreInfo);

        emailField.setText("");

        final ProgressBar progressBar = view.findViewById(R.id.pbLoading);
        progressBar.setVisibility(View.INVISIBLE);

        builder.setView(view);
        builder.setPositiveButton("Send log", null);

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {

            @Override
            public void onShow(final DialogInterface dialogInterface)
            {
                final Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // Overriding the click here keeps the dialog open when the address is missing or
                // the send fails.
                b.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View view)
                    {
                        final String email = emailField.getText().toString().trim();
                        final String message = messageField.getText().toString().trim();

                        // An empty address shows a warning and leaves the dialog open for
                        // correction.
                        if (email.isEmpty())
                        {
                            Dialogs.showWarning(BaseBillingActivity.this, dialogManager, "No email address provided.");
                            return;
                        }

                        // The button stays disabled while sending, so a second tap cannot start a
                        // duplicate send; onPostExecute re-enables it.
                        b.setEnabled(false);
                        progressBar.setVisibility(View.VISIBLE);

                        new AsyncTask<Void, Void, Boolean>()
                        {
                            @Override
                            protected Boolean doInBackground(Void... params)
                            {
                                // Prepare header
                                StringBuilder sb = new StringBuilder();
                                List<String> entries = new ArrayList<String>();

                                // Kept as this placeholder text when the package lookup fails.
                                String appVersion = "could_not_get_versionName";
                                try
                                {
                                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                                    appVersion = pInfo.versionName;
                                } catch (PackageManager.NameNotFoundException e)
                                {
                                }

                                sb.append("Is Google Play?: " + true);
                                sb.append("\n");
                                sb.append("Version: " + appVersion);
                                sb.append("\n");
                                sb.append("Hardware ID: " + LoginManager.getAndroidId(BaseBillingActivity.this));
                                sb.append("\n");
                                sb.append("User email address: " + email);
                                sb.append("\n");
                                sb.append("User message: " + message);
                                sb.append("\n");
                                sb.append("\n");
                                sb.append("\n");

                                Process log = null;
                                try
                                {
                                    // logcat -d dumps the current buffer and exits, so the read
                                    // loop ends at end of stream. The finally block destroys the
                                    // process either way.
                                    log = Runtime.getRuntime().exec("logcat -d -v time *:*");

                                    BufferedReader reader = new BufferedReader(new InputStreamReader(log.getInputStream()));
                                    String line = "";
                                    while ((line = reader.readLine()) != null)
                                    {
                                        entries.add(line);
                                    }
                                } catch (IOException e1)
                                {
                                    // A read failure becomes a false result, which onPostExecute
                                    // turns into a warning.
                                    return false;
                                } finally
                                {
                                    if (log != null)
                                        log.destroy();
                                }

                                int i = 0;

                                if (entries.size() > 10000)
                                {
                                    i = entries.size() - 10000;
                                }

                                while (i < entries.size())
                                {
                                    sb.append(entries.get(i));
                                    sb.append("\n");
                                    ++i;
                                }

                                try
                                {
                                    String to = "support@vendor.example";
                                    String subject = "CSMobile log dump";

                                    LoginManager.getApiClient().sendEmail(to, subject, sb.toString(), true);
                                } catch (NetworkException e)
                                {
                                    // A network failure is reported as false, just like a log read
                                    // failure.
                                    return false;
                                }
                                return true;
                            }

                            @Override
                            protected void onPostExecute(Boolean result)
                            {
                                // Runs on the UI thread. The progress bar and button are restored
                                // before the result is shown, and only success closes the send
                                // dialog.
                                progressBar.setVisibility(View.INVISIBLE);
                                b.setEnabled(true);
                                if (result)
                                {
                                    dialogManager.dismiss(dialog);
                                    Dialogs.showInfo(BaseBillingActivity.this, dialogManager, "Logs were successfully sent. Thank you!");
                                } else
                                {
                                    Dialogs.showWarning(BaseBillingActivity.this, dialogManager, "Could not send logs");
                                }
                            }
                        }.execute();
                    }
                });
            }
        });
        dialogManager.show(dialog);
    }

    public Settings getSettings()
    {
        return this.settings;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("billing", "OnActivityResult(" + String.valueOf(requestCode) + "," + String.valueOf(resultCode) + ")");
        // Only request code 1001 is handled here; other codes reach only the superclass.
        if (requestCode == 1001)
        {
            // RESULT_OK marks the subscription in Billing's cache without querying the service
            // again.
            if (resultCode == RESULT_OK)
            {
                int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

                Log.d("billing", "OnActivityResult: subcription purchase SUCCESS");
                Billing.setSubscribedCache(true);
            } else
            {
                Log.d("billing", "OnActivityResult: subcription purchase FAILURE");
                // After a cancelled or failed purchase, the status is checked again with prompting
                // and the support button, so the trial-expired dialog can return.
                getSubscriptionStatus(true, true);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Emulator builds skip the billing availability check and the binding entirely.
        this.isEmulator = Build.FINGERPRINT.startsWith("generic");

        if (!this.isEmulator)
        {
            // When billing is missing, creation is aborted with a RuntimeException after a toast,
            // so subclasses never reach their own setup.
            if (!Billing.isBillingAvailable(this))
            {
                Log.e("billing", "Billing is not available");
                Toast.makeText(this, "Billing is not available.", Toast.LENGTH_LONG).show();
                throw new RuntimeException("Billing is not available.");
            }

            Log.d("billing", "Binding to the billing service");
            // Setting the package limits binding to the Play Store's billing service; Android 5.0
            // and later reject implicit service intents.
            Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            intent.setPackage("com.android.vending");
            // Binding is asynchronous: billingConnection receives the service later, and that
            // triggers the first status check.
            if (!bindService(intent, billingConnection, BIND_AUTO_CREATE))
            {
                Log.e("billing", "Binding to the billing service returned false");
                Toast.makeText(this, "Could not bind to the billing service.", Toast.LENGTH_LONG).show();
                throw new RuntimeException("Could not bind to the billing service.");
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // Open dialogs are closed before the activity goes away. The service is unbound only if it
        // had connected.
        dialogManager.dismissAll();
        if (billingService != null)
        {
            unbindService(billingConnection);
        }

        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Takes the first stored Settings row, and an empty table yields defaults from a new
        // Settings. Subclasses read settings after calling super.onResume, so it is set by then.
        this.settings = DaoHelper.findFirst(this, Settings.class);

        if (this.settings == null)
        {
            this.settings = new Settings();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // From here on, the dialogManager guard answers true.
        isActivityStarted = true;
    }

    @Override
    public void onStop()
    {
        // Cleared before the superclass stops, so the guard answers false from this point.
        isActivityStarted = false;

        super.onStop();
    }
}
