/*
 * Robolectric tests that call AFlurry's static methods and judge them only by their side effects:
 * the lines the FlurryAgent stub writes to the Android log, the aflurry shared preferences, and
 * the backup shadow's data-changed count. Before each test, AFlurry's private statics are reset by
 * reflection, and a fresh activity is placed in UnityPlayer.currentActivity.
 */
package com.nordanix.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBackupManager;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith( RobolectricTestRunner.class )
public class AFlurryTest {
	/**
	 * This is the preference file the tests expect AFlurry to write, and they read RUNS and
	 * ACTIVE_KEY from it.
	 */
	private SharedPreferences sp;

	@Before
	public void setUp() throws Exception {
		// The reset runs first so each test begins as a first launch with appStarted false,
		// whatever earlier tests left in the statics.
		NewProcess();
		UnityPlayer.currentActivity = Robolectric.buildActivity( Activity.class ).setup().get();
		sp = UnityPlayer.currentActivity.getSharedPreferences( "aflurry", Context.MODE_PRIVATE );
	}

	/*
	 * AFlurry's static state outlives a test in Robolectric's sandbox: start it over as a new process would
	 */
	private static void NewProcess() throws Exception {
		Set( "appStarted", false );
		Set( "extras", null );
		Set( "DEBUG", false );
		Set( "startTime", 0L );
	}

	/**
	 * Passing null as the target works because every field touched here is static, and a renamed
	 * field throws NoSuchFieldException.
	 */
	private static void Set( String name, Object value ) throws Exception {
		Field field = AFlurry.class.getDeclaredField( name );
		field.setAccessible( true );
		field.set( null, value );
	}

	private static List<String> Logs( String tag ) {
		List<String> messages = new ArrayList<String>();
		for( ShadowLog.LogItem item : ShadowLog.getLogsForTag( tag ) ) {
			messages.add( item.msg );
		}
		return messages;
	}

	/**
	 * This matches the stub's text 'logEvent( name, {...} )', and the trailing comma keeps 'Plain'
	 * from matching a longer name. Later matches overwrite found, so the newest line wins and null
	 * means the event was never logged.
	 */
	private static String LastEvent( String name ) {
		String found = null;
		for( String msg : Logs( "FlurryAgent" ) ) {
			if( msg.startsWith( "logEvent( "+name+", " ) ) {
				found = msg;
			}
		}
		return found;
	}

	private static int DataChangedCount() {
		// This reads the BackupManager.dataChanged calls recorded by Robolectric's shadow, and
		// tests compare counts to see stored preferences flagged for backup.
		ShadowBackupManager backup = Shadow.extract( new BackupManager( UnityPlayer.currentActivity ) );
		return backup.getDataChangedCount();
	}

	@Test
	public void SetDebugLogsVersionAndSwitchesFlurryLog() {
		AFlurry.SetDebug( true );
		AFlurry.StartSession( "KEY" );
		assertTrue( Logs( "AFlurry" ).contains( "AFlurry Version: 1.0.3" ) );
		assertTrue( Logs( "FlurryAgent" ).contains( "setLogEnabled( true )" ) );

		ShadowLog.clear();
		AFlurry.SetDebug( false );
		AFlurry.StartSession( "KEY" );
		assertTrue( Logs( "AFlurry" ).isEmpty() );
		assertTrue( Logs( "FlurryAgent" ).contains( "setLogEnabled( false )" ) );
	}

	@Test
	public void DebugFileForcesDebugOn() throws Exception {
		File root = Environment.getExternalStorageDirectory();
		root.mkdirs();
		assertTrue( new File( root, ".gludebug" ).createNewFile() );
		// Even though false is passed, the marker file is expected to force debug on, which shows
		// in the version line being logged.
		AFlurry.SetDebug( false );
		assertTrue( Logs( "AFlurry" ).contains( "AFlurry Version: 1.0.3" ) );
	}

	@Test
	public void SetExtrasGoWithEveryEvent() {
		AFlurry.SetExtras( true, new String[]{"level","3"} );
		AFlurry.LogEvent( "Later" );
		String msg = LastEvent( "Later" );
		assertTrue( msg, msg.contains( "level=3" ) );
		assertTrue( msg, msg.contains( "language=" ) && msg.contains( "country=" ) );
		assertTrue( msg, msg.contains( "os=Android "+Build.VERSION.RELEASE ) );
	}

	@Test
	public void PairingRules() {
		// This traces the pairing rules: a trailing unpaired key (lonely, orphan) is dropped, and
		// null leaves earlier extras untouched. A later call overrides b from 2 to 3, and an
		// event's own a=9 beats the extra a=1, which events without a still get.
		AFlurry.SetExtras( true, new String[]{"a","1","b","2","lonely"} );
		AFlurry.SetExtras( true, null );
		AFlurry.SetExtras( true, new String[]{"b","3"} );
		AFlurry.LogEvent( "Own", new String[]{"a","9","orphan"} );
		AFlurry.LogEvent( "Plain" );
		String own = LastEvent( "Own" );
		String plain = LastEvent( "Plain" );
		assertTrue( own, own.contains( "a=9" ) && own.contains( "b=3" ) && !own.contains( "orphan" ) );
		assertTrue( plain, plain.contains( "a=1" ) && plain.contains( "b=3" ) && !plain.contains( "lonely" ) );
	}

	@Test
	public void StartSessionOnFirstLaunch() {
		// On a first launch with no device id set, the user id is expected to be Build.SERIAL.
		// AppStart reports count=0 runs before this one, RUNS becomes 1, and a backup is
		// requested.
		AFlurry.StartSession( "KEY" );
		List<String> flurry = Logs( "FlurryAgent" );
		assertTrue( flurry.contains( "onStartSession( KEY )" ) );
		assertTrue( flurry.contains( "setUserId( "+Build.SERIAL+" )" ) );
		assertTrue( LastEvent( "NewUser" ) != null && LastEvent( "SessionStart" ) != null );
		assertTrue( LastEvent( "AppStart" ).contains( "count=0" ) );
		assertEquals( "KEY", sp.getString( "ACTIVE_KEY", null ) );
		assertEquals( 1, sp.getInt( "RUNS", 0 ) );
		assertTrue( DataChangedCount() > 0 );
	}

	@Test
	public void LaterLaunchAndRepeatedStart() throws Exception {
		AFlurry.StartSession( "KEY" );
		// NewProcess imitates a relaunch, so AppStart reports count=1, RUNS reaches 2, and NewUser
		// is not logged.
		NewProcess();
		ShadowLog.clear();
		AFlurry.StartSession( "KEY" );
		assertTrue( LastEvent( "AppStart" ).contains( "count=1" ) );
		assertEquals( null, LastEvent( "NewUser" ) );
		assertEquals( 2, sp.getInt( "RUNS", 0 ) );

		ShadowLog.clear();
		// A repeat start in the same process is expected to log SessionStart only and leave RUNS
		// at 2.
		AFlurry.StartSession( "KEY" );
		assertEquals( null, LastEvent( "AppStart" ) );
		assertTrue( LastEvent( "SessionStart" ) != null );
		assertEquals( 2, sp.getInt( "RUNS", 0 ) );
	}

	@Test
	public void UserIdIsDeviceIdWhenThePhoneGivesOne() {
		shadowOf( UnityPlayer.currentActivity.getApplication() ).grantPermissions( Manifest.permission.READ_PHONE_STATE );
		TelephonyManager tm = (TelephonyManager) UnityPlayer.currentActivity.getSystemService( Context.TELEPHONY_SERVICE );
		// This gives getDeviceId something to return, and the user id is then expected to be this
		// id rather than Build.SERIAL.
		shadowOf( tm ).setDeviceId( "356938035643809" );
		AFlurry.StartSession( "KEY" );
		assertTrue( Logs( "FlurryAgent" ).contains( "setUserId( 356938035643809 )" ) );
	}

	@Test
	public void LogEventWithAndWithoutParams() {
		AFlurry.LogEvent( "Bare" );
		AFlurry.LogEvent( "Scored", new String[]{"score","1200"} );
		assertTrue( LastEvent( "Bare" ).contains( "os=Android " ) );
		assertTrue( LastEvent( "Scored" ).contains( "score=1200" ) );
	}

	@Test
	public void EndSessionLogsStopThenEnds() throws Exception {
		AFlurry.StartSession( "KEY" );
		int changed = DataChangedCount();
		// This backdates the start by 90.5 s, and length is expected in whole seconds, so 90500 ms
		// gives 90; the [,}] in the pattern keeps 900 or 905 from matching.
		Set( "startTime", System.currentTimeMillis()-90500 );
		AFlurry.EndSession();
		List<String> flurry = Logs( "FlurryAgent" );
		String stop = LastEvent( "SessionStop" );
		assertTrue( stop, stop.matches( ".*length=90[,}].*" ) );
		// SessionStop must be second to last and onEndSession last, so the event is sent before
		// the session closes.
		assertEquals( flurry.size()-2, flurry.indexOf( stop ) );
		assertEquals( "onEndSession()", flurry.get( flurry.size()-1 ) );
		// EndSession is expected to remove ACTIVE_KEY and flag the change for backup once more.
		assertFalse( sp.contains( "ACTIVE_KEY" ) );
		assertTrue( DataChangedCount() > changed );
	}
}
