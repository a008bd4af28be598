/*
 * Entry points for Unity that hold one context and act on the app. init stores that context and
 * also sets up DeviceInfo and MemoryUtils, so init must run first, and with an Activity. The other
 * methods restart the app, hand an APK to the system installer, check whether a package is
 * installed, and open a URL in a given store app; they all read the stored context.
 */
package com.pw.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

public class Utils {
    static Context m_context = null;

    public static void init(Context ctx) {
        m_context = ctx;
        // The cast throws ClassCastException if ctx is not an Activity.
        DeviceInfo.InitMobileInfoInterface((Activity) m_context);
        MemoryUtils.getInstance(m_context);

    }

    public static void restartGame() {
        if (m_context == null) {
            Log.w(Utils.class.toString(), "restartGame: faile, context is null");
        } else {
            PackageManager packageManager = m_context.getPackageManager();
            // Starts the launch activity with CLEAR_TOP and then kills this process, so the
            // activity comes up in a new process.
            Intent intent = packageManager.getLaunchIntentForPackage(m_context.getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            m_context.startActivity(intent);
            int id = android.os.Process.myPid();
            android.os.Process.killProcess(id);
        }
    }

    //安装APK
    public static void setupAPK(String apkPath) {
        Log.i("setupAPK", "setup apk request");
        String type = "application/vnd.android.package-archive";
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets the installer start even when the stored context is not an activity.
        // killProcess runs right after startActivity returns, so the app process ends while the
        // installer is shown.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(new File(apkPath)), type);
        m_context.startActivity(intent);
        Log.i("setupAPK", "setup apk ...");
        int id = android.os.Process.myPid();
        android.os.Process.killProcess(id);
    }

    public static boolean CheckAppInstalled(String bundleId) {
        // A null or empty id returns false before any lookup.
        if (bundleId == null || bundleId.isEmpty()) {
            return false;
        }
        PackageInfo info = null;

        try {
            PackageManager packageManager = m_context.getPackageManager();
            info = packageManager.getPackageInfo(bundleId, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // NameNotFoundException leaves info null, which gives false below.
            e.printStackTrace();
        }
        if (info == null) {
            return false;
        }

        return true;
    }

    public static void LaunchAppDetail(String jumpUrlParam, String marketPkg) {
        try {
            // Opens jumpUrlParam as a VIEW intent restricted to the marketPkg app. Empty arguments
            // only log, and any exception, such as no activity in that package handling the link,
            // is only printed.
            if (TextUtils.isEmpty(jumpUrlParam) || TextUtils.isEmpty(marketPkg)) {
                Log.i("LaunchAppDetail", "jumpUrlParam or marketPkg isEmpty:" + jumpUrlParam + "," + marketPkg);
                return;
            }
            Uri uri = Uri.parse(jumpUrlParam);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setPackage(marketPkg);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            m_context.startActivity(intent);
            Log.i("LaunchAppDetail", "go:" + jumpUrlParam + "," + marketPkg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
