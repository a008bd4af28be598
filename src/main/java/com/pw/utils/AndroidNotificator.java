/*
 * Schedules local notifications from Unity and posts them later. SetNotification makes a per-id
 * channel on Android O and up, raises the shared-preferences flag, and arms an AlarmManager
 * broadcast to this receiver that carries title, message, ticker, id and a package name as extras.
 * onReceive reads those extras back, builds a notification that opens that package's launch
 * activity, and posts it under the same id. ClearNotification cancels the app's notifications and
 * lowers the flag, so alarms that fire afterwards post nothing until SetNotification runs again.
 * The static methods read UnityPlayer.currentActivity, so it must be set when they run.
 */
package com.pw.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.HashSet;

/**
 * Receiver that is also the scheduler: SetNotification arms an alarm aimed at this class, and
 * onReceive posts the notification when it fires. The channel set is per process; the flag that
 * lets onReceive post is kept in shared preferences, so it outlives the process.
 */
public class AndroidNotificator extends BroadcastReceiver {
    /**
     * Preferences file whose "hasNewNotification" is set by SetNotification and cleared by
     * ClearNotification; onReceive posts nothing while it is false.
     */
    private static final String PREFS = "pwn_notificator";
    /**
     * Channel ids created in this process. It starts empty in every new process, so the first
     * SetNotification for an id in that process calls createNotificationChannel again.
     */
    private static HashSet<String> channels = new HashSet<>();

    private static void CreateChannel(String channelId, String channelName, String desc, int priority, String app_package) {
        // NotificationChannel exists only from Android O, so earlier versions return before
        // touching the set or the manager.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        //构造通知渠道

        //每个渠道的id，用户可见的渠道名称，渠道的重要等级如通知铃声、是否振动等
        channels.add(channelId);
        // Reads the current Unity activity, so that activity must be non-null when this runs.
        NotificationManager manager = (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        //创建通知渠道  渠道id,渠道名称,渠道重要程度
        NotificationChannel channel = new NotificationChannel(channelId, channelName, priority);
        //渠道描述
        channel.setDescription(desc);
        //是否开启指示灯，若设备有的话
        channel.enableLights(true);
        //设置指示灯的颜色，若设备有的话
        channel.setLightColor(Color.GREEN);
        //是否振动
        channel.enableVibration(false);

        manager.createNotificationChannel(channel);

    }

    /**
     * Adds the id before creating, so a second SetNotification with the same id skips creation.
     * For example, id 3 gives channel "pwn_channelid_3", named after the title and described as
     * "pwn_channelid_3 notifications".
     */
    @TargetApi(Build.VERSION_CODES.N)
    private static void createChannelIfNeeded(String channelId, String title, String package_name) {
        if (channels.contains(channelId)) {
            return;
        }
        channels.add(channelId);
        CreateChannel(channelId, title, channelId + " notifications", NotificationManager.IMPORTANCE_DEFAULT, package_name);
    }

    /**
     * delay_ms is added to the current wall-clock time, and RTC_WAKEUP wakes the device at that
     * moment. The id is both the PendingIntent request code and, later, the notification id. A
     * second call with the same id therefore matches the earlier PendingIntent,
     * FLAG_UPDATE_CURRENT overwrites its extras, and the new alarm replaces the old one.
     */
    public static void SetNotification(int id, long delay_ms, String title, String message, String ticker, String package_name, boolean isRepeating) throws IllegalArgumentException {
        Log.i("pwn", "SetNotification,v=" + android.os.Build.VERSION.SDK_INT + ",id=" + id + ",delayMs=" + delay_ms + ",title=" + title);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannelIfNeeded("pwn_channelid" + "_" + id, title, package_name);
        }
        // commit writes synchronously, so the flag is stored before the alarm is armed and
        // onReceive in a later process can read it.
        UnityPlayer.currentActivity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("hasNewNotification", true).commit();

        Activity activity = UnityPlayer.currentActivity;
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(activity, AndroidNotificator.class);
        intent.putExtra("ticker", ticker);
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        intent.putExtra("id", id);
        intent.putExtra("bundle", package_name);

        // From Android M, isRepeating is ignored and a single exact alarm is set. Only below M
        // does a repeating alarm get used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay_ms, PendingIntent.getBroadcast(activity, id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        } else if (isRepeating) {
            // For example, a delay of 60000 ms fires one minute from now and then every 24 hours.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay_ms, AlarmManager.INTERVAL_DAY, PendingIntent.getBroadcast(activity, id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay_ms, PendingIntent.getBroadcast(activity, id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }

    }

    /**
     * cancelAll removes every notification this app has shown, not only those posted by onReceive.
     * Lowering the flag makes any still-pending alarms post nothing when they fire.
     */
    public static void ClearNotification() {
        NotificationManager notificationManager = (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        UnityPlayer.currentActivity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("hasNewNotification", false).commit();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The default is false when the file has no entry, so nothing posts until SetNotification
        // has run at least once.
        if (!context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("hasNewNotification", false)) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String ticker = intent.getStringExtra("ticker");
        String title = intent.getStringExtra("title");
        String message = intent.getStringExtra("message");
        String package_name = intent.getStringExtra("bundle");
        // A missing id extra reads as 0.
        int id = intent.getIntExtra("id", 0);
        Log.i("pwn", "AndroidNotificator onReceive:" + "id=" + id + ",title=" + title + ",message=" + message);
        // The launch intent is resolved from the package name passed to SetNotification, so
        // tapping opens that package's launcher activity.
        Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(package_name);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(notificationIntent);
        // Request code 0 is used for every notification. Notifications for the same package
        // therefore share one PendingIntent, which FLAG_UPDATE_CURRENT keeps current.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Creates the per-id channel here as well, with a fixed name, because the process that
        // receives the alarm may not have run SetNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("pwn_channelid" + "_" + id, "\u012c\ufffd\ufffd\u0368\u05aa", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }
        // The channel id must match the one created above; NotificationCompat ignores it on
        // versions before O.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "pwn_channelid" + "_" + id);
        builder.setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(message);

        // Without the application info there is no icon to set, so the method returns without
        // posting.
        ApplicationInfo app = null;
        PackageManager packageManager = null;
        try {
            packageManager = context.getApplicationContext().getPackageManager();
            app = packageManager.getApplicationInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.i("pwn", "can not get app icon!");
            return;
        }
        builder.setSmallIcon(app.icon);
        // A null or empty ticker leaves the builder's ticker unset.
        if (ticker != null && ticker.length() > 0) {
            builder.setTicker(ticker);
        }
        // Posting under the alarm's id means a later alarm with that id replaces the shown
        // notification.
        notificationManager.notify(id, builder.build());
        Log.i("pwn", "notificationManager.notify end");
    }
}
