package com.sg.welredex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.widget.TextView;

import com.sg.garrevel.R;

import java.util.ArrayList;

/**
 * Table screen for one report; also holds the helpers that the start screen, the job service and
 * the boot receiver share.
 */
public class MainActivity extends Activity {

	static final String REPORTS = "reports";
	static final String APP_FILE = "HealthReports";

	// One job id, so each new schedule replaces the pending one.
	static final int JOB_ID = 1;
	static final long DAY = 24 * 60 * 60 * 1000L;

	static final String[] titles = { "1] Treatment & Medicines", "2] Diet", "3] Observations", "4] Reports",
		"5] Questions", "6] Root Cause Analysis", "7] Links", "8] Pictures", "9] Tasks", "10] Performance",
		"11] Guidelines", "12] Lists", "13] Expenses", "14] Contacts", "15] Intake/Output", "16] Default", "17] All" };

	public void onCreate( Bundle savedInstanceState ) {

		super.onCreate( savedInstanceState );

		String name = getIntent().getStringExtra( "FILE" );

		setTitle( titles[ getIntent().getIntExtra( "TABLE", 1 ) - 1 ] );

		TextView v = new TextView( this );
		v.setText( name );
		setContentView( v );

		// SuperActivity.loadSettings selects this report at the next start.
		getSharedPreferences( SuperActivity.PREF_NAME, MODE_PRIVATE ).edit().putString( "REPORT", name ).apply();

		scheduleJobForFutureTask( this, name, true );
	}

	// The name itself when it is free, else the name with the first free number from n up.
	static String getNextName( ArrayList<String> names, String name, int n ) {

		if ( !names.contains( name ) ) return name;

		while ( names.contains( name + " " + n ) ) n ++;

		return name + " " + n;
	}

	static String getFreeName( ArrayList<String> files ) {

		int n = 1;

		while ( files.contains( "report" + n ) ) n ++;

		return "report" + n;
	}

	// Schedules jobSchedulerService a day from now; remember keeps the name for BootUpReceiver.
	static void scheduleJobForFutureTask( Context context, String name, boolean remember ) {

		PersistableBundle extras = new PersistableBundle();
		extras.putString( "REPORT_NAME", name );
		extras.putString( "MESSAGE", context.getString( R.string.reminder, name ) );

		JobInfo job = new JobInfo.Builder( JOB_ID, new ComponentName( context, jobSchedulerService.class ) )
			.setMinimumLatency( DAY )
			.setExtras( extras )
			.build();

		(( JobScheduler )context.getSystemService( Context.JOB_SCHEDULER_SERVICE )).schedule( job );

		if ( remember )
			context.getSharedPreferences( SuperActivity.PREF_NAME, Context.MODE_PRIVATE ).edit().putString( "SCHEDULER", name ).apply();
	}

	static void mainHelp( Context context ) {

		new AlertDialog.Builder( context )
			.setTitle( R.string.help )
			.setMessage( R.string.help_text )
			.setPositiveButton( "Ok", null ).show();
	}
}
