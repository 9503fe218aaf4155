/*
 * Stand-in for the Unity engine's com.unity3d.player.UnityPlayer, which the game's host program provides.
 * The host sets currentActivity to the game's activity. Where the engine would hand a message to a C# script,
 * this logs it under the tag "Unity" as "gameObject.methodName message".
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + " " + message);
    }
}
