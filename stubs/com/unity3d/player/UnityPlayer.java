/*
 * Holds only the current activity.
 */
package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's UnityPlayer, which the game's Unity runtime provides on a device. It holds
 * only what the plug-in reads: the activity that Unity runs in. Left out of the packaged jar.
 */
public class UnityPlayer {
    public static Activity currentActivity;
}
