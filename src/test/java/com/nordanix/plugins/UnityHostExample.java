/*
 * Runs AFlurry through one whole session the way a game would, for watching rather than checking:
 * it asserts nothing and passes unless a call throws. Pointing ShadowLog at System.out prints the
 * AFlurry and FlurryAgent log lines to the console.
 */
package com.nordanix.plugins;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/*
 * Does Unity's part: hands the plug-in the game's activity, then calls it as a game's scripts do.
 * Run it alone with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith( RobolectricTestRunner.class )
public class UnityHostExample {
	@Test
	public void runAsAGame() {
		ShadowLog.stream = System.out;
		UnityPlayer.currentActivity = Robolectric.buildActivity( Activity.class ).setup().get();

		AFlurry.SetDebug( true );
		AFlurry.SetExtras( true, new String[]{"build","42","store","demo"} );
		AFlurry.StartSession( "EXAMPLE_KEY" );
		AFlurry.LogEvent( "LevelStart" );
		AFlurry.LogEvent( "LevelEnd", new String[]{"score","1200"} );
		AFlurry.EndSession();
	}
}
