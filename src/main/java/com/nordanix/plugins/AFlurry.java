package com.nordanix.plugins;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AFlurry {
	// Debug flag for debugging plugin in release builds.  Enable when needed.
	private static boolean DEBUG = false;

	private static final String VERSION = "1.0.3";
	private static final String SHAREDPREF_NAME = "aflurry";
	private static final String SHAREDPREF_KEY_ACTIVEKEY = "ACTIVE_KEY";
	private static final String SHAREDPREF_KEY_NEWUSER = "NEWUSER";
	private static final String SHAREDPREF_KEY_RUNS = "RUNS";
	
	private static BackupManager bm;
	private static Map<String,String> extras;
	private static boolean appStarted = false;
	private static long startTime;
	
	/*
	 * Enables or disables debug mode for the plugin (and Flurry)
	 */
	public static void SetDebug(boolean debug)
	{
		DEBUG = debug;
		// check for presence of debug file, if so, turn debugging on, regardless of param
		File debugFile = new File( Environment.getExternalStorageDirectory().toString() + "/.gludebug" );
		// The file forces debug on even when false was passed.
		if( debugFile.exists() )
		{
			DEBUG = true;
		}
		Log( "AFlurry Version: "+VERSION );	
	}

	/**
	 * Adds extra parameters to be passed with Flurry events
	 * @param extraEverySession Not used
	 * @param params The hash, expressed as string pairings.  EX: new String[]{"key1","value1","key2","value2"}  If passed null, the existing extras are kept unchanged
	 */
	public static void SetExtras(boolean extraEverySession, String[] params)
	{
		Log( "SetExtras( params[] )" );
		if( DEBUG ) {
			if( params != null && params.length%2 != 0 ) {
				Log( "Error - params has an odd length when it should be even (key/value pairs), last key will be ignored." );
			}
		}
				
		// Created only when absent, so extras already added are kept.
		if( extras == null ) {
			InitializeExtras();
		}
		
		if( params != null ) {
			// The bound length-1 drops an unpaired last key: a length of 5 stores pairs (0,1) and
			// (2,3) and ignores index 4. An empty array adds nothing. Keys only accumulate across
			// calls, and a repeated key keeps its latest value.
			for( int i=0; i < params.length-1; i+=2 ) {
				Log( "params "+params[i]+": "+params[i+1] );

				extras.put( params[i], params[i+1] );
			}
		}
	}
	
	/**
	 * Sets the Flurry dev key, start Flurry, start a Flurry session
	 * @param key The dev key for the application to be used for Flurry.
	 */
	public static void StartSession( String key )
	{
		Log( "StartSession( "+key+" )" );
		
		//set the time of this session for Session Length tracking
		startTime = System.currentTimeMillis();
		
		//setup flurry
		FlurryAgent.setLogEnabled( DEBUG );
		FlurryAgent.onStartSession( UnityPlayer.currentActivity, key );
		
		//handles startup logic
		SharedPreferences sp = UnityPlayer.currentActivity.getSharedPreferences( SHAREDPREF_NAME, Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = sp.edit();
		editor.putString( SHAREDPREF_KEY_ACTIVEKEY, key );
		editor.commit();
		
		//handles userID & first run logic, aggregates launch count
		DataChanged();
		// Runs once per process, so a repeated StartSession in the same process only logs
		// SessionStart.
		if( !appStarted ) {
			String userID = null;
			if( userID == null )
			{
				//try getting from telephony manager
				try {
					TelephonyManager tm = (TelephonyManager) UnityPlayer.currentActivity.getSystemService( Context.TELEPHONY_SERVICE );
					
					if( tm != null ) {
					    userID = tm.getDeviceId();
					}
				}
				catch ( Exception ex ) {}
				if( userID != null ) Log( "Got Telephony User ID: "+userID );
			}
			// Each source is tried only if the previous one produced nothing, and exceptions are
			// swallowed so a failing source falls through to the next.
			if( userID == null )
			{
				//try getting from serial number
				try {
					Class<?> c = Class.forName( "android.os.Build" );
					Field serial = c.getDeclaredField( "SERIAL" );
					userID = (String)serial.get( c );
				}
				catch ( Exception ex ) {}
				if( userID != null ) Log( "Got Serial User ID: "+userID );
			}
			if( userID == null )
			{
				//try getting from android id
				try {
					userID = android.provider.Settings.Secure.getString( UnityPlayer.currentActivity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID );
				}
				catch ( Exception ex ) {}
				if( userID != null ) Log( "Got Android ID: "+userID );
			}
			if( userID != null )
			{
				FlurryAgent.setUserId(userID);
			}
			else
			{
				//else assign unknown to users who cannot be identified
				Log( "Could not determine userID" );
				// Every launch gets a user ID, with this fixed value when all sources fail.
				FlurryAgent.setUserId("UNKNOWN");
			}
			            
			// A missing preference counts as a new user, so NewUser is logged once until the
			// stored flag is cleared.
			if( sp.getBoolean( SHAREDPREF_KEY_NEWUSER, true ) )
			{
				LogEvent( "NewUser" );
				editor.putBoolean( SHAREDPREF_KEY_NEWUSER, false );
				editor.commit();
			}
			
			//stored launch count, reported with the AppStart event
			int runCount = sp.getInt( SHAREDPREF_KEY_RUNS, 0 );
			String[] params = new String[2];
			params[0] = "count";
			params[1] = Integer.toString( runCount );
			// The reported count is the value before incrementing, so the first launch reports "0"
			// and stores 1.
			editor.putInt( SHAREDPREF_KEY_RUNS, runCount+1 );
			editor.commit();
			
			//notify the backup service of the changed values
			DataChanged();
			
			//this is a normal app launch
			LogEvent( "AppStart", params );
			
			appStarted = true;
		}
		LogEvent( "SessionStart" );
	}
	
	/**
	 * Logs a Flurry event using the params stored from the last call to AFlurry.SetExtras
	 * @param name The name of the event to be logged
	 */
	public static void LogEvent( String name )
	{
		Log( "LogEvent( "+name+" )" );
		LogEvent( name, null );
	}
	
	/**
	 * Logs a Flurry event using the params stored from the last call to AFlurry.SetExtras, plus any passed additional parameters
	 * @param name The name of the event to be logged
	 * @param params The hash, expressed as string pairings.  EX: new String[]{"key1","value1","key2","value2"}  If passed null, just uses the params stored from the last call to AFlurry.SetExtras.
	 */
	public static void LogEvent( String name, String[] params )
	{
		Log( "LogEvent( "+name+", params[] )" );
		if( DEBUG ) {
			if( params != null && params.length%2 != 0 ) {
				Log( "Error - params has an odd length when it should be even (key/value pairs), last key will be ignored." );
			}
		}	
		
		if( extras == null ) {
			InitializeExtras();
		}
		
		//copy extra key/values
		Map<String,String> extraParams = new HashMap<String, String>( extras );
		
		//append the custom ones for this event
		if( params != null ) {
			// Same pairing rule as SetExtras. A per-event key overwrites an extra with the same
			// name, but only in this event's copy.
			for( int i=0; i < params.length-1; i+=2 ) {
				Log( "params "+params[i]+": "+params[i+1] );

				extraParams.put( params[i], params[i+1] );
			}
		}			
		
		FlurryAgent.logEvent( name, extraParams );
	}
	
	/**
	 * Creates the default params
	 */
	private static void InitializeExtras() {
		Log( "InitializeExtras()" );
		
		extras = new HashMap<String,String>();
		
		//add default parameters - locale
		Locale locale = Locale.getDefault();
		extras.put("language", locale.getLanguage());
		Log( "InitializeExtras() added language: " + locale.getLanguage() );
		extras.put("country", locale.getCountry());
		Log( "InitializeExtras() added country: " + locale.getCountry() );
		extras.put("os", "Android "+Build.VERSION.RELEASE);
		Log( "InitializeExtras() added os: " + Build.VERSION.RELEASE );		
	}
	
	/*
	 * Ends this active Flurry session and removes the stored active key, does NOT re-init parameters, so any calls to LogEvent will use the last extra params supplied
	 */
	public static void EndSession()
	{
		Log( "EndSession()" );
		// Whole seconds, truncated: 90500 ms is reported as "90". This relies on startTime having
		// been set by StartSession.
		LogEvent( "SessionStop", new String[]{"length",Long.toString( (System.currentTimeMillis()-startTime)/1000 )} );
		// SessionStop is logged before the Flurry session is closed.
		FlurryAgent.onEndSession( UnityPlayer.currentActivity );
		
		SharedPreferences sp = UnityPlayer.currentActivity.getSharedPreferences( SHAREDPREF_NAME, Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = sp.edit();
		// Undoes the key stored by StartSession.
		editor.remove( SHAREDPREF_KEY_ACTIVEKEY );
		editor.commit();			

		DataChanged();
	}
	
	/**
	 * Simple log function
	 * @param text The formatted string
	 */
	private static void Log( String text )
	{
		if( DEBUG ) {
			Log.d( "AFlurry", text );
		}
	}	
	
	/*
	 * Notifies the Backup Service that our strictly stored values have changed for backup servicing.
	 */
	private static void DataChanged() {
		// Created lazily on first use and reused afterwards.
		if( bm == null ) {
			bm = new BackupManager( UnityPlayer.currentActivity );
		}
		bm.dataChanged();
	}
}
