/* Stand-in for Unity's player, not Unity: the engine is not here. It logs what the game would receive under the tag "Unity". */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer
{
	/**
	 * Only logs object, method and message under tag "Unity" here; Unity instead calls that method
	 * on the named game object.
	 */
	public static void UnitySendMessage(String gameObject, String methodName, String message)
	{
		Log.i("Unity", gameObject + " " + methodName + " " + message);
	}
}
