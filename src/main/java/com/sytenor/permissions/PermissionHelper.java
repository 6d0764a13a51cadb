/*
 * Checks a runtime permission and, when it is missing, can request it, first showing a rationale
 * dialog when the system advises one.
 */
package com.sytenor.permissions;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.sytenor.common.dialog.Dialogs;

public class PermissionHelper
{
    /**
     * Returns true only when the permission is already granted. Any request is answered later
     * through the activity's permission-result callback with requestCode.
     */
    public static boolean checkOrRequestPermission(final Activity activity, final String permission,
            final int requestCode, final String rationale)
    {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED)
        {
            return true;
        }

        // A requestCode of zero or less makes this a check only, without any request.
        if (requestCode > 0)
        {
            if (rationale != null && ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))
            {
                // The request is sent only if the user confirms the rationale.
                Dialogs.showConfirmation(activity, null, rationale, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                        ActivityCompat.requestPermissions(activity, new String[] { permission }, requestCode);
                    }
                });
            } else
            {
                ActivityCompat.requestPermissions(activity, new String[] { permission }, requestCode);
            }
        }

        return false;
    }
}
