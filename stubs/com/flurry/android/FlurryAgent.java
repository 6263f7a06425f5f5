/*
 * Stand-in for the Flurry Analytics SDK, which a game brings beside the plug-in. The served SDK
 * releases have no onStartSession( Context, String ), and Flurry's server can't be reached from
 * here, so each call that AFlurry makes is written to the Android log under the tag FlurryAgent.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	public static void setLogEnabled( boolean enabled ) {
		Log.i( TAG, "setLogEnabled( "+enabled+" )" );
	}

	public static void onStartSession( Context context, String apiKey ) {
		Log.i( TAG, "onStartSession( "+apiKey+" )" );
	}

	public static void setUserId( String userId ) {
		Log.i( TAG, "setUserId( "+userId+" )" );
	}

	/**
	 * This only logs the map's text, while the real SDK records the event for upload to Flurry.
	 */
	public static void logEvent( String eventId, Map<String,String> parameters ) {
		Log.i( TAG, "logEvent( "+eventId+", "+parameters+" )" );
	}

	public static void onEndSession( Context context ) {
		Log.i( TAG, "onEndSession()" );
	}
}
