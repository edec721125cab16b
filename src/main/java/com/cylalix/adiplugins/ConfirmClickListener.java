/*
 * Dialog button handler that sets ADIPlugin.flag and isChanged to true, then unregisters
 * ADIPlugin.dialogReceiver from the given context, which throws if that receiver isn't registered.
 */
package com.cylalix.adiplugins;

import android.content.Context;
import android.content.DialogInterface;

final class ConfirmClickListener implements android.content.DialogInterface.OnClickListener {
	final Context context;
	
	ConfirmClickListener(Context context) {
		this.context = context;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		ADIPlugin.flag = true;
		ADIPlugin.isChanged = true;
		
		context.unregisterReceiver(ADIPlugin.dialogReceiver);
	}
}
