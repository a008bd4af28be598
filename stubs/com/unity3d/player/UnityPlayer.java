/*
 * Stand-in for the Unity engine's player view, which is not rebuilt here: a plain FrameLayout
 * that the activity adds its views to, and UnitySendMessage, which prints each message to the
 * game instead of delivering it to a C# script.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        super(context);
        currentActivity = (Activity) context;
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = "UnitySendMessage " + gameObject + "." + method + ": " + message;
        Log.i("Unity", line);
        System.out.println(line);
    }
}
