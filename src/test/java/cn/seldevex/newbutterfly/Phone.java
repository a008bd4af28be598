/*
 * Builds a fake phone under Robolectric that the tests and UnityHost share: setUp fills in
 * telephony, battery, memory, GL version, screen, external storage, share targets and binds the
 * given billing store, and launch then starts the activity on it. pass moves both real and shadow
 * time forward and fires alarms that fall due, answerPurchase plays the store's purchase screen
 * for the activity's pending request, and messagesToUnity and awaitMessage read what the code sent
 * to Unity from the log. ProcessMemory fills in per-process memory from /proc/self and has to be
 * listed in each test's @Config shadows.
 */
package cn.seldevex.newbutterfly;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.Debug;
import android.os.Environment;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.telephony.TelephonyManager;

import com.android.vending.billing.InAppBillingService;
import com.pw.utils.DeviceInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The phone the app runs on, under Robolectric: a SIM, a battery, memory, a GL ES version, a
 * screen, external storage, two share apps and the Play Store's billing service. The start example
 * and the tests set it up alike; run them with {@code @Config(shadows = Phone.ProcessMemory.class)}.
 */
public class Phone {
    public static final String IMEI = "356938035643809";
    public static final String IMSI = "310260000000000";
    public static final String NUMBER = "+15555550100";
    public static final String CARRIER = "Demo Mobile";
    public static final int BATTERY_LEVEL = 45;
    public static final long AVAIL_MEM = 512L * 1024 * 1024;
    public static final int GL_ES_VERSION = 0x30002;
    /**
     * At xhdpi the density is 2, so 360 by 640 dp comes out as the 720 by 1280 pixels the activity
     * test expects.
     */
    public static final String SCREEN = "w360dp-h640dp-xhdpi";
    public static final String[] SHARE_APPS = {"com.example.chat", "com.example.mail"};
    public static final String STORE_PACKAGE = "com.android.vending";
    public static final int BLOCK_SIZE = 4096;
    public static final int AVAIL_BLOCKS = 250000;

    /** Sets the phone up, with store as the Play Store's billing service. */
    public static void setUp(InAppBillingService store) {
        // Qualifiers are set first so the screen size and density are already in place for
        // everything later read through the application.
        RuntimeEnvironment.setQualifiers(SCREEN);
        Application app = RuntimeEnvironment.getApplication();
        // Each run is a new process: DeviceInfo's charging receiver was on the last application.
        ReflectionHelpers.setStaticField(DeviceInfo.class, "ms_batteryChargingRcvr", null);
        // Granted before the telephony values below are read by the app code, which asks for
        // device id, subscriber id and line number.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);

        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId(IMEI);
        shadowOf(telephony).setSubscriberId(IMSI);
        shadowOf(telephony).setLine1Number(NUMBER);
        shadowOf(telephony).setSimOperatorName(CARRIER);

        // A sticky broadcast stays with the system, so a receiver the app registers later still
        // gets level 45 of scale 100, charging.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, BATTERY_LEVEL)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));

        ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = AVAIL_MEM;
        shadowOf(activityManager).setMemoryInfo(memory);
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = GL_ES_VERSION;
        shadowOf(activityManager).setDeviceConfigurationInfo(gl);

        File sdcard = ShadowEnvironment.addExternalDir("sdcard");
        ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 500000 blocks in all with 250000 free and available, so half the card is free.
        ShadowStatFs.registerStats(sdcard, AVAIL_BLOCKS * 2, AVAIL_BLOCKS, AVAIL_BLOCKS);
        StorageManager storage = (StorageManager) app.getSystemService(Context.STORAGE_SERVICE);
        // Lists the same directory as a mounted, removable storage volume, so code that walks
        // StorageManager volumes finds it as well as code that reads Environment.
        shadowOf(storage).addStorageVolume(new StorageVolume("emulated", sdcard, sdcard, "sdcard",
                true, false, true, false, false, 0, android.os.Process.myUserHandle(),
                UUID.randomUUID(), "sdcard", Environment.MEDIA_MOUNTED));

        // Each share app needs an installed package, an activity and an ACTION_SEND text/plain
        // filter with the default category, or intent queries for sharing would not resolve to it.
        for (String pkg : SHARE_APPS) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(info);
            ComponentName share = new ComponentName(pkg, pkg + ".ShareActivity");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(share);
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            try {
                filter.addDataType("text/plain");
            } catch (IntentFilter.MalformedMimeTypeException e) {
                // The MIME type is a constant, so a malformed-type exception here is turned into
                // an unchecked error instead of being declared.
                throw new IllegalStateException(e);
            }
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(share, filter);
        }

        // Binding with this action and package to the Play Store hands back the given store object
        // as the service, so billing code talks to it directly.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(STORE_PACKAGE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(STORE_PACKAGE, InAppBillingService.class.getName()), store);
    }

    /** Launches the app as the launcher does. */
    public static UnityPlayerNativeActivity launch() {
        // setup() runs the activity through create, start, resume and visible, as a launcher start
        // would.
        return Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
    }

    /**
     * Lets ms pass: a real sleep for the code's threads, the clock moved on, the alarms that fall
     * due sent and the main looper run. Returns the alarms sent.
     */
    public static List<ShadowAlarmManager.ScheduledAlarm> pass(long ms) throws InterruptedException {
        // The real sleep gives the code's own threads time to run; the shadow clock does not move
        // them.
        Thread.sleep(ms);
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE));
        List<ShadowAlarmManager.ScheduledAlarm> due = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // RTC alarms are due by wall-clock time, the others by elapsed realtime, so each is
            // compared against its own clock.
            boolean wallClock = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
            if (alarm.triggerAtTime <= (wallClock ? System.currentTimeMillis() : SystemClock.elapsedRealtime())) {
                alarms.fireAlarm(alarm);
                due.add(alarm);
            }
        }
        // Running the main looper afterwards delivers what the fired alarms and the other threads
        // posted to the main thread.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return due;
    }

    /**
     * The Play Store's purchase screen for the last intent sender the activity started for a
     * result: store answers it and the answer goes to onActivityResult. Returns the request, or
     * null when there is none left to answer.
     */
    public static ShadowActivity.IntentSenderRequest answerPurchase(UnityPlayerNativeActivity activity,
                                                                     InAppBillingService store) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentSenderRequest request = shadow.getLastIntentSenderRequest();
        // getLastIntentSenderRequest keeps returning the last request, so the one already answered
        // is remembered to avoid answering it twice.
        if (request == null || request == answered) {
            return null;
        }
        answered = request;
        // The intent sender is Robolectric's fake, which keeps the PendingIntent; its saved intent
        // is what buyProduct asked the store to show.
        PendingIntent buyIntent = ((RoboIntentSender) request.intentSender).getPendingIntent();
        Intent answer = store.purchase(shadowOf(buyIntent).getSavedIntent());
        shadow.callOnActivityResult(request.requestCode, Activity.RESULT_OK, answer);
        return request;
    }

    /**
     * The request answerPurchase handled last; compared by identity only.
     */
    private static ShadowActivity.IntentSenderRequest answered;

    /** Answers ActivityManager.getProcessMemoryInfo, which Robolectric leaves unanswered, from /proc/self. */
    @Implements(ActivityManager.class)
    public static class ProcessMemory extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            // One entry per pid asked for, each given the whole test process's resident size,
            // since all pids share this JVM.
            Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
            for (int i = 0; i < pids.length; i++) {
                infos[i] = new Debug.MemoryInfo();
                infos[i].otherPss = residentKB();
            }
            return infos;
        }
    }

    /**
     * Reads the VmRSS line of /proc/self/status and keeps only its digits, so "VmRSS:   123456 kB"
     * gives 123456; a missing file or line is an error.
     */
    static int residentKB() {
        try {
            for (String line : Files.readAllLines(Paths.get("/proc/self/status"))) {
                if (line.startsWith("VmRSS:")) {
                    return Integer.parseInt(line.replaceAll("\\D", ""));
                }
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("no VmRSS in /proc/self/status");
    }

    /** The messages sent to Unity so far, as "gameObject.method: message". */
    public static List<String> messagesToUnity() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // Each log item under tag Unity is expected to start with "UnitySendMessage ", which
            // is cut off to leave "gameObject.method: message".
            messages.add(item.msg.substring("UnitySendMessage ".length()));
        }
        return messages;
    }

    /** Waits up to five seconds for the code's threads to send Unity a message that starts with prefix. */
    public static String awaitMessage(String prefix) throws InterruptedException {
        // 100 rounds of 50 ms give the five seconds; the log is read afresh each round.
        for (int i = 0; i < 100; i++) {
            for (String message : messagesToUnity()) {
                if (message.startsWith(prefix)) {
                    return message;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no message " + prefix + " in " + messagesToUnity());
    }
}
