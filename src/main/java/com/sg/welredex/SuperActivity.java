/*
 * Builds the home screen. Report names and their file names are read from a private ".med" list
 * into two index-aligned lists that back a spinner. A grid of numbered tiles is built alongside a
 * flipper of matching titles whose animation highlights the current tile, and a tap on either
 * starts MainActivity with that number and the selected report. When opened to view a shared file,
 * the file is first copied into a downloaded folder on external storage. onCreate must load the
 * lists before the adapter is built, and must set up the spinner before loadSettings selects from
 * it.
 */
package com.sg.welredex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.sg.garrevel.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class SuperActivity extends Activity {

	/**
	 * Always true, so each onCreate also starts a logcat capture to external storage.
	 */
	static final boolean DEBUG = true;

	Spinner spin = null; 
	ArrayAdapter<String> adapter = null;
	ViewFlipper mFlipper = null;
	/**
	 * Parallel to report_files: the name at index i belongs to the file at the same index.
	 */
	ArrayList<String> reports = null;
	ArrayList<String> report_files = null;

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		if ( DEBUG ) logging();

		setContentView(R.layout.main);

		checkFileView();

		/* Load list of report files */
		loadReports( MainActivity.REPORTS);

		// Adds a placeholder name and reserves its file name, so the spinner is never empty on first
		// run and both lists stay index-aligned.
		if ( report_files.size() == 0 )
		{
			reports.add( "Sample tracker");
			addnewReport( "Sample tracker", -1);
		}
		
        	adapter = new ArrayAdapter<String>( this,R.layout.spinner_item, reports);
        	adapter.setDropDownViewResource( R.layout.spinner_dropdown_item);

		spin = findViewById( R.id.spinner);
        	spin.getBackground().setColorFilter( Color.WHITE, PorterDuff.Mode.SRC_ATOP);
		spin.setAdapter( adapter);

		mFlipper = findViewById( R.id.flipper);
		
		loadSettings();

		LinearLayout l = findViewById( R.id.container);

		int number = 1;		
		Display display = getWindowManager().getDefaultDisplay(); 
		Point size = new Point(); 
		display.getSize( size);
		// Each tile is a fifth of the screen width, so a row of four fills four fifths; for
		// example, a 1080-pixel screen gives 216-pixel tiles.
		int width = size.x / 5;
		
		// Tiles are numbered 1, 2, 3… across rows of four, and each number indexes headers, so the
		// container can hold at most four rows.
		for( int i = 0; i < l.getChildCount(); i ++ ) {
		
			LinearLayout lc = ( LinearLayout )l.getChildAt( i);
			for( int j = 0; j < 4; j ++ ) {
				View v = getTextView( number ++); 
				lc.addView( v, width, width); 
			}
		}

		mFlipper.setInAnimation( AnimationUtils.loadAnimation(this, R.anim.hyperspace_in ));
		mFlipper.setOutAnimation( AnimationUtils.loadAnimation(this, R.anim.hyperspace_out ));

		mFlipper.startFlipping();

		mFlipper.getInAnimation().setAnimationListener(new AnimationListener() {
				public void onAnimationStart(Animation animation) {}
				public void onAnimationRepeat(Animation animation) {}
				public void onAnimationEnd(Animation animation) {

					// Flipper views carry ids 1 to N, matching the tiles. For example, id 6 gives
					// index 5, which is row 5 / 4 = 1 and column 5 % 4 = 1.
					int id = mFlipper.getCurrentView().getId() - 1;

					FrameLayout f = ( FrameLayout )(( LinearLayout )l.getChildAt( id / 4)).getChildAt( id % 4);
					f.setBackgroundResource( R.drawable.shape );
					(( TextView )f.getChildAt( 1)).setTextColor( Color.CYAN );

					// The tile shown before this one gets its circle look back; from index 0 this
					// wraps to the last flipper child.
					id --;
					
					if ( id == -1 ) id = mFlipper.getChildCount() - 1;

					f = ( FrameLayout )(( LinearLayout )l.getChildAt( id / 4)).getChildAt( id % 4);
					(( TextView )f.getChildAt( 1)).setTextColor( Color.WHITE );
					f.setBackgroundResource( R.drawable.shape_circle );
				}
		});
	}

	/**
	 * Tile captions, looked up by tile number minus one.
	 */
	String[] headers = {"TM", "Diet", "Obse", "Repo", "Ques", "RCA", "Link", "Pics", "Tasks", "Perf", "Guide", "Lists", "Expe", "Cont", "In/Out", "Defa", "All"};

	private View getTextView( int number ) 	{

		View b = LayoutInflater.from( this).inflate( R.layout.tasks, null);
		// The id is the tile number, which the shared listener passes on to MainActivity as the
		// table.
		b.setId( number);

		(( TextView )b.findViewById( R.id.task1)).setText( "" + number);		
		(( TextView )b.findViewById( R.id.task2)).setText( headers[ number - 1]);		
		b.setOnClickListener( listener);

		TextView v = ( TextView )LayoutInflater.from( this).inflate( R.layout.animate, null);
		v.setId( number);

		// Tile 16 gets a fixed title instead of the one from MainActivity.titles.
		if ( number != 16 ) v.setText(MainActivity.titles[ number - 1]);
		else			    v.setText( "16] Default");

		v.setOnClickListener( listener);

		mFlipper.addView( v);

		return b;
	}

	OnClickListener listener = new OnClickListener() {
			public void onClick(View v) {
				launchActivity( v.getId());
			}
	};

	//Called on +New Button
	public void newReport(View v) {		

		final View v2 = LayoutInflater.from( this).inflate( R.layout.new_report, null);
		
		new AlertDialog.Builder( this )
			.setTitle("New file name")
			.setView( v2 )
			.setPositiveButton( "Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
		
					// "!" separates name from file name in the saved list, so it is kept out of
					// typed names.
					String name = (( EditText )v2.findViewById( R.id.namer )).getText().toString().replace("!", "|");
					addnewReport( name, 0);
				}
			}).setNegativeButton( "Cancel", null ).show();
	}

	// A type of -1 only reserves a file name without showing the report
	public void addnewReport( String name, int type ) {
		
		name = MainActivity.getNextName( reports, name, 1);

		// The file name is appended even for type -1, because the caller has already appended the
		// name to reports and the two lists must stay aligned.
		String filename = MainActivity.getFreeName( report_files);
	
		report_files.add( filename );

		if ( type != -1 ) {
		
			// The adapter was built on the reports list, so adding here also appends to reports,
			// and the new entry is the last index.
			adapter.add( name);
			spin.setSelection( reports.size() - 1);
			adapter.notifyDataSetChanged();
			
			// Only shown reports are saved; the placeholder reaches the file the next time any
			// report is saved.
			saveReportList( MainActivity.REPORTS);
		}
	} 


	protected void loadReports( String FILENAME) { 
	
		reports = new ArrayList<String>();
		report_files = new ArrayList<String>();

		try {
			// Any failure, such as the file not existing on first run, leaves both lists empty.
			InputStream inputStream = openFileInput( FILENAME+".med");
			BufferedReader bufferedReader = new BufferedReader( new InputStreamReader( inputStream));

			String receiveString;	
			ArrayList<String> rawList = new ArrayList<String>();

			while ( (receiveString = bufferedReader.readLine()) != null )
				rawList.add( receiveString);

			bufferedReader.close();

			// The whole "name!file" lines are sorted, so reports come out ordered by name.
			Collections.sort( rawList );

			for ( int n = 0; n < rawList.size(); n ++ ) {

				String[] toks = rawList.get( n ).split("!");

				// Lines with no "!" or with more than one are skipped, so the lists stay aligned.
				if ( toks.length == 2) {
				
					try {
						report_files.add( toks[1]);
						reports.add( toks[0]);
					} catch ( Exception e ) {}
				}
			}
		} catch ( Exception e ) {}
	}

	protected void saveReportList( String FILENAME) {

		FileOutputStream fos = null;

		try {
			// An empty list returns before opening the file, so the previous file is left
			// untouched.
			if ( reports == null || reports.size() == 0) return;

			fos = openFileOutput( FILENAME + ".med", Context.MODE_PRIVATE);
			
			for ( int i = 0; i < reports.size(); i ++ ) {

				// Same "name!file" line format that loadReports splits.
				String str = reports.get(i) + '!' + report_files.get(i) + "\n";			

				fos.write( str.getBytes());
			}

		} catch ( Exception e ) { Log.e("SuperActivity", "saveReportList exception: " + e.getMessage()); }
		finally {
			try { if ( fos != null ) fos.close(); } catch ( IOException e ) {}
		}
	}

	private void checkFileView() {

		/* View coming from some other app */
		Intent  intent = getIntent();

		String action = intent.getAction();

		// Only view intents trigger an import; other launches pass through unchanged.
		if ( action.compareTo( Intent.ACTION_VIEW ) == 0 ) 
		{

			String dir = Environment.getExternalStorageDirectory() + "/" +MainActivity.APP_FILE+"/downloaded/";
			File d = new File( dir );

			if ( !d.exists()) d.mkdirs();

			String scheme = intent.getScheme();
			ContentResolver resolver = getContentResolver();
			
			if ( scheme.compareTo( ContentResolver.SCHEME_CONTENT) == 0 ) 
			{
				Uri uri = intent.getData();
				// Content URIs carry no usable path, so the name comes from the provider's display
				// name.
				String name = getContentName( resolver, uri );

				try {
					String importfilepath = dir + name;
					// The copy is made only when the resolved path stays inside the downloaded
					// folder; a name such as "../x" resolves outside it and is skipped.
					if ( isInsideDir( d, importfilepath ) ) {
						InputStreamToFile( resolver.openInputStream(uri ), importfilepath );
					}
				} catch (FileNotFoundException e) { e.printStackTrace(); }
			} 
			else if (scheme.compareTo(ContentResolver.SCHEME_FILE) == 0) 
			{
				Uri uri = intent.getData();
				// File URIs take their name from the last path segment.
				String name = uri.getLastPathSegment();
				
				try {
					String importfilepath = dir + name;
					if ( isInsideDir( d, importfilepath ) ) {
						InputStreamToFile( resolver.openInputStream(uri ), importfilepath );
					}
				} catch (FileNotFoundException e) { e.printStackTrace(); }
			} 
			else if (scheme.compareTo("http") == 0) 
			{ } 
			else if (scheme.compareTo("ftp") == 0) 
			{ } 
		}
	}

	private static boolean isInsideDir( File dir, String path ) {

		try {
			// The trailing separator stops a sibling folder, such as "downloaded2", from matching
			// the prefix "downloaded".
			String base = dir.getCanonicalPath() + File.separator;
			return new File( path ).getCanonicalPath().startsWith( base );
		} catch ( IOException e ) { return false; }
	}

	static String getContentName(ContentResolver resolver, Uri uri) {
		
		Cursor cursor = resolver.query( uri, null, null, null, null);
		// Returns null when the query gives no cursor, no first row, or no display name column;
		// the cursor is closed on every path after it opens.
		if ( cursor == null ) return null;

		try {
			int nameIndex = cursor.getColumnIndex( OpenableColumns.DISPLAY_NAME);

			if ( cursor.moveToFirst() && nameIndex >= 0 ) 
				return cursor.getString( nameIndex);
			else 
				return null;
		} finally { cursor.close(); }
	}

	static void InputStreamToFile(InputStream in, String file) {
		
		// Both streams are closed when the copy ends or fails; failures are only logged, and part
		// of a file may remain.
		try ( in; OutputStream out = new FileOutputStream(new File(file)) ) {
			byte[] buf = new byte[1024];
			int len;
	    
			while ((len = in.read(buf)) != -1) { out.write(buf, 0, len); }
		} 
		catch (Exception e) { Log.e("MainActivity", "InputStreamToFile exception: " + e.getMessage()); }
	}


	private void launchActivity( int id ) 
	{
		Intent i = new Intent( this, MainActivity.class );
		i.putExtra( "TABLE", id );
		// The report is passed by its displayed name, not by its file name.
		i.putExtra( "FILE", ( String )spin.getSelectedItem());
		
		i.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TASK);

		startActivity(i);
	}

	public void mainHelp( View v ) {
		
		MainActivity.mainHelp( this);
	}

	static final String PREF_NAME = "MEDICAL";

	public void loadSettings() {

		// Selects the stored report only if that name is still in the loaded list; otherwise the
		// spinner keeps its first entry.
		String currentName = getSharedPreferences( PREF_NAME, MODE_PRIVATE ).getString( "REPORT", null );

		if ( currentName != null ) {

			int n = reports.indexOf( currentName );

			if ( n >= 0 ) spin.setSelection( n);
		}
	}

	static void logging() {

		if ( isExternalStorageWritable()) {

			File appDirectory = new File( Environment.getExternalStorageDirectory() + "/" + MainActivity.APP_FILE );
			File logDirectory = new File( appDirectory + "/log" );
			// The date text becomes part of the file name, with spaces turned into underscores.
			String log = "logcat" + new Date( System.currentTimeMillis()) + ".txt";
			log = log.replace(" ", "_");
			File logFile = new File( logDirectory, log);

			// create app folder
			if ( !appDirectory.exists() ) appDirectory.mkdir();

			// create log folder
			if ( !logDirectory.exists() ) logDirectory.mkdir();

			// clear the previous logcat and then write the new one to the file
			try {

				// Both commands run as separate processes and are not waited for; the second keeps
				// writing the log to the file.
				Runtime.getRuntime().exec("logcat -c"); 
				Runtime.getRuntime().exec( "logcat -f " + logFile);

			} catch ( IOException e ) {	e.printStackTrace(); }
		}
	}

	/* Checks if external storage is available for read and write */
	public static boolean isExternalStorageWritable() {
	
		Log.e("isExternalStorageWritable", "Called");
		String state = Environment.getExternalStorageState();
		
		// Only a mounted state counts as writable; read-only and absent states return false.
		return Environment.MEDIA_MOUNTED.equals( state);
	}
}
