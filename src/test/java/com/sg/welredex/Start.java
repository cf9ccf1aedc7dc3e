package com.sg.welredex;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.sg.garrevel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric is the app's Android host. This starts the launcher activity through the
 * manifest's launcher intent, as a launcher does, and prints what the start screen shows.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith( RobolectricTestRunner.class )
public class Start {

	static Activity launch() throws Exception {

		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage( context.getPackageName() );
		Class<? extends Activity> main = Class.forName( intent.getComponent().getClassName() ).asSubclass( Activity.class );

		Activity a = Robolectric.buildActivity( main, intent ).setup().get();

		// The window manager's part: Robolectric leaves the window hidden from the app, which keeps
		// the flipper still.
		a.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility( true );
		shadowOf( getMainLooper() ).idle();

		return a;
	}

	@Test
	public void start() throws Exception {

		Activity a = launch();
		Spinner spin = a.findViewById( R.id.spinner );

		System.out.println( a.getTitle() );

		for ( int i = 0; i < spin.getCount(); i ++ )
			System.out.println( ( i == spin.getSelectedItemPosition() ? "> " : "  " ) + spin.getItemAtPosition( i ) );

		ViewGroup rows = a.findViewById( R.id.container );

		for ( int r = 0; r < rows.getChildCount(); r ++ ) {

			StringBuilder line = new StringBuilder();
			ViewGroup row = ( ViewGroup )rows.getChildAt( r );

			for ( int c = 0; c < row.getChildCount(); c ++ ) {
				ViewGroup cell = ( ViewGroup )row.getChildAt( c );
				line.append( String.format( "%3s %-8s", (( TextView )cell.getChildAt( 0 )).getText(), (( TextView )cell.getChildAt( 1 )).getText() ) );
			}
			System.out.println( line );
		}
	}
}
