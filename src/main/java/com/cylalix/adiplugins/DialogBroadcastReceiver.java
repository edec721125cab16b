/*
 * Shows the audio retry dialog when the "Dialog" action broadcast by connectAudioDevice arrives;
 * other actions are ignored.
 */
package com.cylalix.adiplugins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class DialogBroadcastReceiver extends BroadcastReceiver {

	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals("Dialog")) {
			ADIPlugin.showRetryDialog(context);
		}
	}
}
