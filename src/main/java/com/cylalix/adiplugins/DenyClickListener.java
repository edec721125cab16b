/*
 * Dialog button handler that stores false in ADIPlugin.flag, sets isChanged, and unregisters
 * ADIPlugin.dialogReceiver from the given context.
 */
package com.cylalix.adiplugins;

import android.content.Context;
import android.content.DialogInterface;

final class DenyClickListener implements android.content.DialogInterface.OnClickListener {
	final Context context;
	
	DenyClickListener(Context context) {
		this.context = context;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		ADIPlugin.flag = false;
		ADIPlugin.isChanged = true;
		
		context.unregisterReceiver(ADIPlugin.dialogReceiver);
	}
}
