/*
 * Application class that installs multidex support as soon as its base context is attached, and
 * starts with no current activity or popup window recorded.
 */
package com.sytenor.cannedresponsesforgmail;

import android.app.Activity;
import android.content.Context;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.widget.PopupWindow;

/**
 * Canned Responses Application.
 */
public class CannedResponsesForGmailApplication extends MultiDexApplication
{
    private Activity currentActivity;

    private PopupWindow popupWindow;

    @Override
    protected void attachBaseContext(Context base)
    {
        // Install runs right after the superclass attaches the context, before onCreate.
        super.attachBaseContext(base);
        MultiDex.install(base);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        this.currentActivity = null;
        this.popupWindow = null;
    }
}
