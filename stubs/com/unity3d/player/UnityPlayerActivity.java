/* Stand-in for Unity's player activity, not Unity: a plain Activity where the engine would run. */
package com.unity3d.player;

import android.app.Activity;

/**
 * Empty in this stub; Unity's own activity starts and hosts the player.
 */
public class UnityPlayerActivity extends Activity
{
}
