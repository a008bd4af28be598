/*
 * Opens a system chooser for sharing plain text, limited to activities named in a list. Share
 * queries every activity that handles ACTION_SEND with text/plain and keeps those whose package
 * and activity name appear as a pair in packArray. It builds one explicit send intent per kept
 * activity, then shows the first as the chooser target with the rest as extra initial intents.
 * Each failure point logs a numbered error and returns without showing anything.
 */
package com.pw.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

public class ShareApp {
    /**
     * Set to the current Unity activity on first use and kept afterwards.
     */
    static Context m_context;

    //包名与活动名称交替排列
    public static void Share(String[] packArray, String title, String msg) {
        if (m_context == null) {
            m_context = UnityPlayer.currentActivity;
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        PackageManager pm = m_context.getPackageManager();
        List<ResolveInfo> appList = pm.queryIntentActivities(intent, 0);
        // An empty query result means no installed activity accepts plain-text sends.
        if (appList.isEmpty()) {
            Log.i("ShareApp", "------error--------1");
            return;
        }
        List<Intent> targetList = new ArrayList<>();
        for (final ResolveInfo info : appList) {
            ActivityInfo activityInfo = info.activityInfo;
            if (!isValidPack(packArray, activityInfo.packageName, activityInfo.name)) {
                continue;
            }
            Intent target = new Intent();
            target.setAction(Intent.ACTION_SEND);
            target.setType("text/plain");
            target.putExtra(Intent.EXTRA_TEXT, msg);
            target.setPackage(activityInfo.packageName);
            // Sets an explicit component, so each entry starts exactly that activity.
            target.setClassName(activityInfo.packageName, activityInfo.name);
            targetList.add(target);
        }
        if (targetList.size() == 0) {
            Log.i("ShareApp", "---error---------2");
            return;
        }
        // then show the ui to pick
        Intent firstIntent = targetList.remove(0);
        Intent chooserIntent =
                Intent.createChooser(firstIntent, title);
        if (chooserIntent == null) {
            Log.i("ShareApp", "-------error-------3");
            return;
        }

        // add the rest of the the target intents
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                targetList.toArray(new Parcelable[0]));
        try {
            m_context.startActivity(chooserIntent);
        } catch (Exception e) {
            // Any failure to start the chooser is only logged.
            Log.i("ShareApp", "-----error---------4");
        }
    }

    /**
     * Reads the array two entries at a time as package and activity pairs, for example {"a.b",
     * "a.b.Main", "c.d", "c.d.Share"}. A match needs both parts to be equal, and a null array
     * matches nothing.
     */
    private static boolean isValidPack(String[] array, String packageName, String activityName) {
        if (array == null) {
            return false;
        }
        int i = 0;
        while (i < array.length) {
            String pkg = array[i];
            String act = array[i + 1];
            if (pkg.equals(packageName) && act.equals(activityName)) {
                return true;
            }
            i = i + 2;
        }
        return false;
    }
}
