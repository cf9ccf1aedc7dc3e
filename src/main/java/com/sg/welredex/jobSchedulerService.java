package com.sg.welredex;

import android.app.Service;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.util.Locale;

public class jobSchedulerService extends JobService implements TextToSpeech.OnInitListener 
{		
	int deviceVersionNumber = Build.VERSION.SDK_INT;			
	TextToSpeech tts = null;
	JobParameters parameters = null;	
	String message = "Hi";
	
	@Override
   	public int onStartCommand( Intent intent, int flags, int startId ) 
    	{
		Log.e("jobSchedulerService:onStartCommand", "Called" );

        	return Service.START_NOT_STICKY;
    	}
	
	@Override
	public boolean onStartJob( JobParameters params ) 
	{	
		Log.e( "onStartJob", " called" );
		
		parameters = params;
	
		message = params.getExtras().getString( "MESSAGE" );
		String REPORT_NAME = params.getExtras().getString( "REPORT_NAME" );
					
        	// TextToSpeech starts asynchronously, so the message is spoken later in onInit, and the
        	// job stays running until the speech ends.
        	try { tts = new TextToSpeech( getApplicationContext(), this ); } catch (Exception e) {}
		
		// Each run schedules the next one, which keeps the reminder chain going.
		MainActivity.scheduleJobForFutureTask( getApplicationContext(), REPORT_NAME, true );

		// True keeps the job running until done() calls jobFinished, with false so that it is not
		// retried; false here, when no speech engine was made, ends it now.
		return tts != null;
	}

	@Override
	public boolean onStopJob( JobParameters params ) 
	{
		Log.e( "onStopJob", " called" );
		
		// The system stopped the job before the speech ended, so the engine is released here.
		if ( tts != null ) tts.shutdown();

		return false;
	}

	@Override
	public void onInit( int status ) 
	{
		if ( status == TextToSpeech.SUCCESS ) 
		{
			int result = tts.setLanguage( Locale.US );

			if ( result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED)
			{
				Log.e( "TTS", "This Language is not supported" );
				done();
			}
			else
				speakOut( message );
		} 
		else
		{
			Log.e( "TTS", "Initilization Failed!" );
			done();
		}
	}

	private void speakOut( String text )
	{    
		tts.setOnUtteranceProgressListener( new UtteranceProgressListener() {
			public void onStart( String utteranceId ) {}
			public void onDone( String utteranceId ) { done(); }
			public void onError( String utteranceId ) { done(); }
		});

		if ( tts.speak( text, TextToSpeech.QUEUE_FLUSH, null, "reminder" ) == TextToSpeech.ERROR ) done();
	}  

	// Releases the speech engine and ends the job. The engine can report a failed start before
	// its constructor returns, when tts is not yet set.
	private void done()
	{
		if ( tts != null ) tts.shutdown();
		jobFinished( parameters, false );
	}
}
