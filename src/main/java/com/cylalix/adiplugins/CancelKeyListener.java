/*
 * Consumes a Back press with repeat count zero; other key events, including repeated Back, get the
 * dialog's default handling.
 */
package com.cylalix.adiplugins;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class CancelKeyListener implements DialogInterface.OnKeyListener {
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

			return true;
		}

		return false;
	}

}
