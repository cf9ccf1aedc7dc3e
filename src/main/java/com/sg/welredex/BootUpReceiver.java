/*
 * When a broadcast arrives, shows a notice and, if a report file name was stored under SCHEDULER
 * in the shared preferences, asks MainActivity to schedule that report's future job again.
 */
package com.sg.welredex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

public class BootUpReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {
		Log.e("Boot","Called");		
		Toast.makeText( context, "Boot for health", Toast.LENGTH_LONG).show();
		SharedPreferences prefs = context.getSharedPreferences( SuperActivity.PREF_NAME, Context.MODE_PRIVATE);
		// Null when nothing was stored, which skips rescheduling.
		String filename = prefs.getString( "SCHEDULER", null);
		
		Log.e("Boot","FILE="+filename);
		
		if ( filename != null )
			MainActivity.scheduleJobForFutureTask( context, filename, true);
	}
}
