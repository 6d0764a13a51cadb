/*
 * Tracks the dialogs shown through it so they can all be closed together. show first consults an
 * optional ShowGuard, then shows the dialog and hooks its dismiss listener so the dialog leaves
 * the open list once it closes. dismiss and dismissAll both work from that list, and every public
 * method locks the manager.
 */
package com.sytenor.common.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages those windows that are open on an activity. Can be instructed to show
 * only when the canShow check passes.
 */
public class DialogManager {

	public static interface ShowGuard {
		/**
		 * 
		 * @return true if dialog should be allowed to show.
		 */
		public boolean canShow();
	}

	/**
	 * When null, every show call goes ahead.
	 */
	private ShowGuard guard = null;

	public DialogManager() {
	}

	public DialogManager(ShowGuard guard) {
		this.guard = guard;
	}

	private final List<Dialog> openDialogs = new ArrayList<Dialog>();
	private final List<PopupMenu> openPopups = new ArrayList<PopupMenu>();

	/**
	 * Asks all open windows to close.
	 */
	public synchronized void dismissAll() {
		// Iterates a copy because each dismiss fires the listener set in show, and that listener
		// removes the dialog from openDialogs. If dismiss throws, the dialog is dropped here
		// instead, so it is not retried.
		for (Dialog dialog : new ArrayList<Dialog>(openDialogs)) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
				openDialogs.remove(dialog);
			}
		}
		for (PopupMenu popup : openPopups) {
			try {
				popup.dismiss();
			} catch (Exception e1) {
				// failures to dismiss are ignored
			}
		}
		// Popups are forgotten even when their dismiss failed.
		openPopups.clear();
	}

	public synchronized void show(final Dialog dialog) {
		show(dialog, null);
	}

	public synchronized void show(final Dialog dialog,
			final DialogInterface.OnDismissListener onDismiss) {
		// A refused dialog is neither shown nor tracked, and its onDismiss callback never runs.
		if (guard != null && !guard.canShow()) {
			return;
		}

		dialog.show();
		openDialogs.add(dialog);
		// This replaces any dismiss listener already set on the dialog, so callers must pass their
		// own through onDismiss. The caller's listener runs before the dialog leaves the list.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			private DialogInterface.OnDismissListener listener = onDismiss;

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (listener != null) {
					listener.onDismiss(dialog);
				}
				openDialogs.remove(dialog);
			}
		});
	}

	public synchronized void dismiss(Dialog dialog) {
		// Dialogs that were not shown through this manager are ignored.
		if (openDialogs.indexOf(dialog) >= 0) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
				openDialogs.remove(dialog);
			}
		}
	}
}
