// Stand-in for the material-design widget library's dialog, which no reachable registry serves:
// a framework AlertDialog showing the title and message, whose Accept and Cancel buttons call the
// given listeners and dismiss it.
package com.gc.materialdesign.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class Dialog extends AlertDialog {

	private View.OnClickListener onAcceptButtonClickListener, onCancelButtonClickListener;

	public Dialog(Context context, String title, String message) {
		super(context);
		setTitle(title);
		setMessage(message);
		DialogInterface.OnClickListener buttons = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				View.OnClickListener listener = which == BUTTON_POSITIVE
						? onAcceptButtonClickListener : onCancelButtonClickListener;
				if(listener != null)
					listener.onClick(getButton(which));
			}
		};
		setButton(BUTTON_POSITIVE, "Accept", buttons);
		setButton(BUTTON_NEGATIVE, "Cancel", buttons);
	}

	public void setOnAcceptButtonClickListener(View.OnClickListener listener) {
		onAcceptButtonClickListener = listener;
	}

	public void setOnCancelButtonClickListener(View.OnClickListener listener) {
		onCancelButtonClickListener = listener;
	}
}
