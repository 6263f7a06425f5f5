/*
 * Stand-in for the Unity engine's player class, which a Unity game brings beside the plug-in.
 * It holds only what AFlurry uses: the game's activity, which the host sets.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	public static Activity currentActivity;
}
