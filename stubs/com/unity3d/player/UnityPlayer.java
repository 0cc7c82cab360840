// Stand-in for the Unity engine, which can't run here: it only holds the game's Activity and logs
// what the game object would receive. Compiled for the build and the tests; not packed in the jar.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + ": " + message);
    }
}
