/*
 * Robolectric tests that start the app through Start.launch, as a launcher would, then work its
 * views by visible text, dialog fields and grid position. Tests link up through the application's
 * files dir and the SuperActivity.PREF_NAME preferences. The start screen is expected to pick its
 * report from REPORT. MainActivity writes REPORT and SCHEDULER, and a boot broadcast is expected
 * to reschedule the SCHEDULER name. Every helper idles the main looper after acting, so posted
 * handlers, dialogs and started activities exist before the assertions read them.
 */
package com.sg.welredex;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.sg.garrevel.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith( RobolectricTestRunner.class )
public class AppTest {

	/**
	 * Robolectric gives each test a fresh application, so files and preferences written through
	 * this context do not carry over to the next test.
	 */
	Context context = RuntimeEnvironment.getApplication();

	static void click( Activity a, String text ) {

		ArrayList<View> found = new ArrayList<>();
		// FIND_VIEWS_WITH_TEXT matches on a view's text, and the first match is clicked. With no
		// match, get(0) throws and the test fails.
		a.getWindow().getDecorView().findViewsWithText( found, text, View.FIND_VIEWS_WITH_TEXT );
		found.get( 0 ).performClick();
		shadowOf( getMainLooper() ).idle();
	}

	static void addReport( Activity a, String name ) {

		// The dialog opened by "+New" is read back as the latest AlertDialog, so no other dialog
		// may open between the click and this line.
		click( a, "+New" );
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		(( EditText )d.findViewById( R.id.namer )).setText( name );
		d.getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
		shadowOf( getMainLooper() ).idle();
	}

	// Cell n, numbered from 1; its child 1 is the header.
	static ViewGroup cell( Activity a, int n ) {

		// Rows hold four cells each: cell 6 gives row (6-1)/4 = 1 and column (6-1)%4 = 1.
		ViewGroup row = ( ViewGroup )(( ViewGroup )a.findViewById( R.id.container )).getChildAt( ( n - 1 ) / 4 );
		return ( ViewGroup )row.getChildAt( ( n - 1 ) % 4 );
	}

	static int color( Activity a, int n ) {

		// Reads the header's text color, which the flipper tests use to see which cell is
		// highlighted.
		return (( TextView )cell( a, n ).getChildAt( 1 )).getCurrentTextColor();
	}

	// Waits n flips; Robolectric's ViewAnimator shows the page without its in-animation, so this
	// runs that as the framework does.
	static void flips( ViewFlipper f, int n ) {

		// Each flip is taken as 3000 ms of looper time. The extra 500 ms lets the in-animation
		// started below finish before colors are read.
		shadowOf( getMainLooper() ).idleFor( Duration.ofMillis( n * 3000 ) );
		f.getCurrentView().startAnimation( f.getInAnimation() );
		shadowOf( getMainLooper() ).idleFor( Duration.ofMillis( 500 ) );
	}

	static String items( Activity a ) {

		Spinner spin = a.findViewById( R.id.spinner );
		String s = "";
		// Two reports a and b with b selected give "a;b; selected b".
		for ( int i = 0; i < spin.getCount(); i ++ ) s += spin.getItemAtPosition( i ) + ";";
		return s + " selected " + spin.getSelectedItem();
	}

	@Test
	public void startScreenShowsSortedReportsAndFlipsThroughTheCells() throws Exception {

		// Lines in reports.med have the form name!file. The line without '!' is expected not to
		// reach the spinner, and the two valid lines are expected in sorted order.
		Files.write( new File( context.getFilesDir(), MainActivity.REPORTS + ".med" ).toPath(), "b!report2\nno separator\na!report1\n".getBytes() );
		// commit writes synchronously, so the preference is stored before launch reads it.
		context.getSharedPreferences( SuperActivity.PREF_NAME, 0 ).edit().putString( "REPORT", "b" ).commit();

		SuperActivity a = ( SuperActivity )Start.launch();

		assertEquals( "a;b; selected b", items( a ) );
		for ( int n = 1; n <= 16; n ++ ) {
			assertEquals( "" + n, (( TextView )cell( a, n ).getChildAt( 0 )).getText().toString() );
			assertEquals( a.headers[ n - 1 ], (( TextView )cell( a, n ).getChildAt( 1 )).getText().toString() );
		}

		ViewFlipper f = a.findViewById( R.id.flipper );
		// Page k highlights cell k+1 in cyan and returns the previous cell to white.
		flips( f, 1 );
		assertEquals( 1, f.getDisplayedChild() );
		assertEquals( Color.CYAN, color( a, 2 ) );
		assertEquals( Color.WHITE, color( a, 1 ) );

		// Sixteen flips come back to the first page, which returns the last cell to normal.
		flips( f, 15 );
		// 1 + 15 = 16 flips over sixteen pages lands on page 0 again.
		assertEquals( 0, f.getDisplayedChild() );
		assertEquals( Color.CYAN, color( a, 1 ) );
		assertEquals( Color.WHITE, color( a, 16 ) );
	}

	@Test
	public void aNewReportIsSelectedAndKeptFromTheFirstRunOn() throws Exception {

		Activity a = Start.launch();
		addReport( a, "Blood!sugar" );
		// On a first run the list already holds "Sample tracker". A '!' in a new name becomes '|',
		// because '!' separates name from file in reports.med.
		assertEquals( "Sample tracker;Blood|sugar; selected Blood|sugar", items( a ) );
		// This name is now taken, so the app is expected to add a number suffix, as getNextName
		// does. The relaunch then shows "Blood|sugar 1" selected.
		addReport( a, "Blood|sugar" );

		assertEquals( "Blood|sugar 1;Blood|sugar;Sample tracker; selected Blood|sugar 1", items( Start.launch() ) );
	}

	@Test
	public void aCellOpensItsTableForTheSelectedReportWhichIsSelectedAtTheNextStart() throws Exception {

		Activity a = Start.launch();
		addReport( a, "Tom" );
		cell( a, 6 ).performClick();

		Intent open = shadowOf( a ).getNextStartedActivity();
		// The cell number is passed as TABLE. MainActivity subtracts 1 to index titles, so cell 6
		// shows titles[5].
		assertEquals( 6, open.getIntExtra( "TABLE", 0 ) );

		Activity table = Robolectric.buildActivity( MainActivity.class, open ).setup().get();
		assertEquals( MainActivity.titles[ 5 ], table.getTitle() );
		assertEquals( "Tom", (( TextView )(( ViewGroup )table.findViewById( android.R.id.content )).getChildAt( 0 )).getText() );

		// Opening the table stored REPORT as "Tom", so a fresh start selects it.
		assertEquals( "Sample tracker;Tom; selected Tom", items( Start.launch() ) );
	}

	@Test
	public void helpShowsTheHelpText() throws Exception {

		click( Start.launch(), "Help" );
		assertEquals( context.getString( R.string.help_text ), shadowOf( ShadowAlertDialog.getLatestAlertDialog() ).getMessage().toString() );
	}

	public static class Shared extends ContentProvider {

		public boolean onCreate() { return true; }

		public Cursor query( Uri uri, String[] p, String s, String[] a, String o ) {

			MatrixCursor c = new MatrixCursor( new String[] { OpenableColumns.DISPLAY_NAME } );
			// For "..%2Fx" the decoded last segment is "../x", which the copy test uses as a name
			// that climbs out of the target folder.
			c.addRow( new Object[] { uri.getLastPathSegment() } );
			return c;
		}

		public ParcelFileDescriptor openFile( Uri uri, String mode ) throws FileNotFoundException {

			return ParcelFileDescriptor.open( new File( getContext().getCacheDir(), "source.txt" ), ParcelFileDescriptor.MODE_READ_ONLY );
		}

		public String getType( Uri uri ) { return null; }
		public Uri insert( Uri uri, ContentValues v ) { return null; }
		public int delete( Uri uri, String s, String[] a ) { return 0; }
		public int update( Uri uri, ContentValues v, String s, String[] a ) { return 0; }
	}

	void view( Uri uri ) {

		Intent i = new Intent( Intent.ACTION_VIEW ).setDataAndType( uri, "text/plain" );
		// Checks that the manifest routes a text/plain VIEW intent to SuperActivity before
		// building it with that intent.
		assertEquals( SuperActivity.class.getName(), context.getPackageManager().resolveActivity( i, 0 ).activityInfo.name );
		Robolectric.buildActivity( SuperActivity.class, i ).setup();
	}

	@Test
	public void aFileOpenedFromAnotherAppIsCopiedIntoDownloaded() throws Exception {

		File source = new File( context.getCacheDir(), "source.txt" );
		Files.write( source.toPath(), "data".getBytes() );
		Robolectric.setupContentProvider( Shared.class, "shared" );

		view( Uri.parse( "content://shared/a.txt" ) );
		view( Uri.fromFile( source ) );
		view( Uri.parse( "content://shared/..%2Fx" ) );

		File dir = new File( Environment.getExternalStorageDirectory(), MainActivity.APP_FILE + "/downloaded" );
		assertEquals( "data", new String( Files.readAllBytes( new File( dir, "a.txt" ).toPath() ) ) );
		assertEquals( "data", new String( Files.readAllBytes( new File( dir, "source.txt" ).toPath() ) ) );
		// The "../x" display name must not create x beside the downloaded folder.
		assertFalse( new File( dir.getParentFile(), "x" ).exists() );
	}

	@Test
	public void openingAReportKeepsTheReminderChainGoing() throws Exception {

		JobScheduler scheduler = context.getSystemService( JobScheduler.class );
		Intent boot = new Intent( Intent.ACTION_BOOT_COMPLETED );

		// Nothing remembered yet: a boot schedules nothing.
		context.sendBroadcast( boot );
		shadowOf( getMainLooper() ).idle();
		// No SCHEDULER value has been stored yet, so the boot broadcast must queue nothing.
		assertTrue( scheduler.getAllPendingJobs().isEmpty() );

		Robolectric.buildActivity( MainActivity.class, new Intent().putExtra( "TABLE", 1 ).putExtra( "FILE", "Mum" ) ).setup();

		// MainActivity.onCreate schedules under the single JOB_ID, so exactly one job is pending.
		assertEquals( 1, scheduler.getAllPendingJobs().size() );
		JobInfo job = scheduler.getAllPendingJobs().get( 0 );
		assertEquals( jobSchedulerService.class.getName(), job.getService().getClassName() );
		assertEquals( "Mum", job.getExtras().getString( "REPORT_NAME" ) );
		String message = job.getExtras().getString( "MESSAGE" );
		assertTrue( message.contains( "Mum" ) );
		assertEquals( "Mum", context.getSharedPreferences( SuperActivity.PREF_NAME, 0 ).getString( "SCHEDULER", null ) );

		// The host runs the job, and the device's speech engine reports ready.
		scheduler.cancelAll();
		ShadowTextToSpeech.addLanguageAvailability( Locale.US );
		// The parameters are built by reflection with the scheduled job's extras, so onStartJob
		// sees the same REPORT_NAME and MESSAGE bundle.
		JobParameters params = JobParameters.class.getConstructor().newInstance();
		ReflectionHelpers.setField( params, "extras", job.getExtras() );
		Robolectric.setupService( jobSchedulerService.class ).onStartJob( params );
		ShadowTextToSpeech tts = shadowOf( ShadowTextToSpeech.getLastTextToSpeechInstance() );
		// Init success is what makes the service speak. The test expects MESSAGE spoken and a
		// fresh job for "Mum" queued, which keeps the chain going.
		tts.getOnInitListener().onInit( TextToSpeech.SUCCESS );
		assertEquals( message, tts.getLastSpokenText() );
		assertEquals( "Mum", scheduler.getAllPendingJobs().get( 0 ).getExtras().getString( "REPORT_NAME" ) );

		scheduler.cancelAll();
		// After every job is cancelled, the boot broadcast alone must restore the job from the
		// stored SCHEDULER name.
		context.sendBroadcast( boot );
		shadowOf( getMainLooper() ).idle();
		assertEquals( "Mum", scheduler.getAllPendingJobs().get( 0 ).getExtras().getString( "REPORT_NAME" ) );
	}

	@Test
	public void theStartWritesTheDebugLogOnMountedStorage() throws Exception {

		// Storage is marked mounted before launch, and the start is expected to create
		// APP_FILE/log there.
		ShadowEnvironment.setExternalStorageState( Environment.MEDIA_MOUNTED );
		Start.launch();
		assertTrue( new File( Environment.getExternalStorageDirectory(), MainActivity.APP_FILE + "/log" ).isDirectory() );
	}
}
