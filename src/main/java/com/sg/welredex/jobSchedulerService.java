package com.sg.welredex;

import android.app.Service;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;
import android.speech.tts.TextToSpeech;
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
	
		message = ( String )params.getExtras().get("MESSAGE" );
		String REPORT_NAME = ( String )params.getExtras().get("REPORT_NAME" );
					
        	// TextToSpeech starts asynchronously, so the message is spoken later in onInit, after
        	// the job has already been marked finished.
        	try { tts = new TextToSpeech( getApplicationContext(), this ); } catch (Exception e) {}
		
		// Each run schedules the next one, which keeps the reminder chain going.
		MainActivity.scheduleJobForFutureTask( getApplicationContext(), REPORT_NAME, true );

        	jobFinished( parameters, false );

		// False here and in jobFinished means the job is treated as done and is not retried.
		return false;
	}

	@Override
	public boolean onStopJob( JobParameters params ) 
	{
		Log.e( "onStopJob", " called" );
		
		return false;
	}

	@Override
	public void onInit( int status ) 
	{
		if ( status == TextToSpeech.SUCCESS ) 
		{
			int result = tts.setLanguage( Locale.US );

			if ( result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED)
				Log.e( "TTS", "This Language is not supported" );
			else
				speakOut( message );
		} 
		else
			Log.e( "TTS", "Initilization Failed!" );
	}

	private void speakOut( String text )
	{    
		tts.speak( text, TextToSpeech.QUEUE_FLUSH, null );
	}  
}
