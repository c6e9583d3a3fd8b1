/*
 * Builds AlertDialogs from string resource ids, with one button, a dismissing OK button, or two
 * buttons, and shows toasts at a chosen screen position.
 */
package fm.xiami.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.Toast;

public class UIUtil {

	/**
	 * Returns the dialog without showing it; the caller must call show().
	 */
	public static AlertDialog createDialog(Context context, int title,
			int message, int postitive,
			DialogInterface.OnClickListener posOnClickListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		return builder
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton(postitive, posOnClickListener)
		.create();
	}
	
	/**
	 * The OK button only dismisses the dialog, and like the other overloads this one returns the
	 * dialog unshown.
	 */
	public static AlertDialog createDialog(Context context, int title, int message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		return builder
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).create();
	}

	/**
	 * Both listeners are handed to the builder as given.
	 */
	public static AlertDialog createDialog(Context context, int title,
			int message, int postitive,
			DialogInterface.OnClickListener posOnClickListener, int negative,
			DialogInterface.OnClickListener negOnClickListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		return builder
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton(postitive, posOnClickListener)
		.setNegativeButton(negative, negOnClickListener)
		.create();
	}
	
	/**
	 * Centers the toast with zero offsets.
	 */
	public static Toast showToastCenter(Context context, int msg, int time) {
		return showToast(context, msg, time, Gravity.CENTER, 0, 0);
	}
	
	/**
	 * Shows the toast at once and returns it so the caller can cancel it. time is passed to
	 * makeText as the duration.
	 */
	public static Toast showToast(Context context, int msg, int time, int gravity, int offX, int offY) {
		Toast me = Toast.makeText(context, msg, time);
		me.setGravity(gravity, offX, offY);
		me.show();
		return me;
	}
}
