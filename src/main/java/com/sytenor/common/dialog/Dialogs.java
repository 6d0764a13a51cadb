/*
 * Builds standard AlertDialogs: a one-button message box with a given icon and title, used for
 * warnings and info, and a Yes/No confirmation. Each builder hands its dialog to the DialogManager
 * when one is given, so the dialog is guarded and tracked. With a null manager the dialog is shown
 * directly and nothing tracks it.
 */
package com.sytenor.common.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.sytenor.common.Resources;

public class Dialogs {

	public static void showDialog(Context context, DialogManager dialogManager,
			int iconResourceId, String title, String message) {
		Dialog dialog = new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton("OK", null).setIcon(iconResourceId).create();
		if (dialogManager != null) {
			dialogManager.show(dialog);
		} else {
			dialog.show();
		}
	}

	public static void showWarning(Context context,
			DialogManager dialogManager, String message) {
		showDialog(context, dialogManager, Resources.DrawableIds.ic_warning,
				"Warning", message);
	}
	
	/**
	 * 
	 * @param message details about the yes/no question
	 * @param onYesClick custom callback logic after the user confirms
	 */
	public static void showConfirmation(Context context,
			DialogManager dialogManager, 
			String message,
			final DialogInterface.OnClickListener onYesClick) {
		// Passing null for the No callback leaves the No button only closing the dialog.
		showConfirmationWithCallbacks(
				context, 
				dialogManager, 
				message, 
				onYesClick, 
				null);
	}
	
	/**
	 * 
	 * @param message details about the yes/no question
	 * @param onYesClick custom callback logic after the user confirms with a yes
	 * @param onNoClick custom callback logic after the user confirms with a no
	 */
	public static void showConfirmationWithCallbacks(
			Context context,
			DialogManager dialogManager,
			String message, 
			final DialogInterface.OnClickListener onYesClick, 
			DialogInterface.OnClickListener onNoClick) {
		
		Dialog dialog = new AlertDialog.Builder(context)
				.setTitle("Confirmation")
				.setMessage(message)
				.setPositiveButton("Yes", onYesClick)
				.setNegativeButton("No", onNoClick)
				.setIcon(Resources.DrawableIds.ic_question1).create();
		// Through the manager the guard may suppress the dialog, and then neither callback ever
		// runs.
		if (dialogManager != null) {
			dialogManager.show(dialog);
		} else {
			dialog.show();
		}
	}	
	
	public static void showInfo(Context context,
			DialogManager dialogManager, String message) {
		showDialog(context, dialogManager, Resources.DrawableIds.ic_info,
				"Info", message);
	}
}
