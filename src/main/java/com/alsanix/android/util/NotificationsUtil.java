/*
 * Shows the app's standard dialogs and long toasts; each call builds and shows a new one.
 */
package com.alsanix.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.alsanix.android.app537.R;

/**
 * Dialogs and toasts shared by the screens.
 */
public class NotificationsUtil {

	/**
	 * Tells the user there is no network connection. OK only closes the dialog.
	 */
	public static void displayNoConnectionDialog(Activity activity) {
		// Cancelable by default, so back also closes it, with no other effect.
		new AlertDialog.Builder(activity)
				.setTitle(R.string.no_connection)
				.setMessage(R.string.no_connection_message)
				.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				}).create().show();
	}

	public static void showToast(Context context, String text) {
		// Every message uses LENGTH_LONG.
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}

	/**
	 * Tells the user the content could not be installed. The app cannot go on without it, so OK
	 * finishes the activity.
	 */
	public static void displayInstallErrorDialog(final Activity activity) {
		new AlertDialog.Builder(activity)
				.setTitle(R.string.install_error_title)
				.setMessage(R.string.install_error_message)
				.setCancelable(false)
				.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						// activity is final because the listener uses it when OK is pressed.
						activity.finish();
					}
				}).create().show();
	}
}
