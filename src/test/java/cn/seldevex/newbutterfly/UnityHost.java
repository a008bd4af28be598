/*
 * Runs as a JUnit test that drives the app from a script: it sets up the Phone, launches the
 * activity, then reads each non-blank, non-# line of the -Dcalls file, performs it and calls
 * report. call splits a line on | and either lets time pass, saves a screenshot, or finds a public
 * method by name and argument count by reflection and invokes it with arguments converted by
 * convert. report prints what the phone saw since the last report, keeping its own counters of
 * alarms and notifications, and clears the kill and finishing flags so the next lines still run
 * against the same activity.
 */
package cn.seldevex.newbutterfly;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Parcelable;
import android.os.Process;
import android.view.View;

import com.android.vending.billing.GoogleBillingUtil;
import com.android.vending.billing.InAppBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The start: plays the phone (through Robolectric and {@link Phone}), Android (launching the app
 * and returning results) and Unity's C# side, which makes the calls in the file named by
 * -Dcalls, one a line: {@code target|method|arg|...}. The target is a class name (a static call),
 * {@code activity} or {@code billing} (an instance method of a class goes to its getInstance(Context)); {@code wait|MS} lets time pass and {@code screenshot|FILE}
 * saves the window as a PNG. For each line it prints the call, its return value and what the phone
 * saw. Run: {@code mvn -q test -Dtest=UnityHost -Dcalls=example/calls.txt}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.ProcessMemory.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnityHost {
    private UnityPlayerNativeActivity activity;
    private InAppBillingService store;
    /**
     * PendingIntents of alarms already printed, so each alarm is announced once however many
     * reports see it.
     */
    private final Set<Object> seenAlarms = new HashSet<>();
    /**
     * How many notifications the last report saw; later reports print only those past this count.
     */
    private int seenNotifications;

    @Test
    public void run() throws Exception {
        store = new InAppBillingService(RuntimeEnvironment.getApplication())
                .addProduct("gem_small", "$0.99", "USD").addProduct("gem_big", "$4.99", "USD");
        Phone.setUp(store);
        System.out.println("> Android launches " + UnityPlayerNativeActivity.class.getName());
        activity = Phone.launch();
        report();
        // Without -Dcalls the example script is read.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // The -1 limit keeps trailing empty fields, so "Cls|m|" passes one empty argument
            // instead of none.
            String[] parts = line.split("\\|", -1);
            try {
                call(parts);
            } catch (Exception e) {
                // Reflection wraps what the called method threw in the cause, so the cause is
                // printed when there is one.
                System.out.println("  threw " + (e.getCause() != null ? e.getCause() : e));
            }
            report();
        }
    }

    private void call(String[] parts) throws Exception {
        if (parts[0].equals("wait")) {
            // "wait|400" lets 400 ms pass through Phone.pass and prints each alarm that fell due.
            for (ShadowAlarmManager.ScheduledAlarm alarm : Phone.pass(Long.parseLong(parts[1]))) {
                System.out.println("  alarm fired: " + describe(shadowOf(alarm.operation).getSavedIntent()));
            }
            return;
        }
        if (parts[0].equals("screenshot")) {
            View window = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, so the window must already be laid
            // out when this runs.
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(parts[1])) {
                // PNG is lossless, so the quality of 100 has no effect on the file.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  saved " + parts[1] + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
            return;
        }
        // "activity" and "billing" name objects; any other first field is a class name, and target
        // stays null for it.
        Object target = parts[0].equals("activity") ? activity
                : parts[0].equals("billing") ? GoogleBillingUtil.getIns() : null;
        Class<?> type = target != null ? target.getClass() : Class.forName(parts[0]);
        String[] args = Arrays.copyOfRange(parts, 2, parts.length);
        // Methods are matched by name and argument count only, and the first match from getMethods
        // is used.
        for (Method method : type.getMethods()) {
            if (method.getName().equals(parts[1]) && method.getParameterCount() == args.length) {
                if (target == null && !Modifier.isStatic(method.getModifiers())) {
                    // An instance method of a singleton, as MemoryUtils: Unity's side calls it on getInstance.
                    target = type.getMethod("getInstance", Context.class).invoke(null, activity);
                }
                Object result = method.invoke(target, convert(method.getParameterTypes(), args));
                // Work the call posted to the main thread is run before the result is printed and
                // before report looks at the phone.
                shadowOf(Looper.getMainLooper()).idle();
                if (method.getReturnType() != void.class) {
                    System.out.println("  returned " + (result instanceof String[] ? Arrays.toString((String[]) result) : result));
                }
                return;
            }
        }
        throw new NoSuchMethodException(parts[0] + "." + parts[1] + " with " + args.length + " arguments");
    }

    private Object[] convert(Class<?>[] types, String[] args) {
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            Class<?> t = types[i];
            String a = args[i];
            // For example "billing|buyProduct|gem_small,player-7" passes the single string as is,
            // a String[] parameter splits its argument on commas, and the word null gives null.
            values[i] = t == int.class ? Integer.parseInt(a) : t == long.class ? Long.parseLong(a)
                    : t == float.class ? Float.parseFloat(a) : t == boolean.class ? Boolean.parseBoolean(a)
                    : t == String[].class ? a.split(",") : t.isInstance(activity) ? activity
                    : a.equals("null") ? null : a;
        }
        return values;
    }

    /** Prints what the phone saw since the last report. */
    private void report() {
        Intent started;
        // Drains the queue of started activities so each one is printed once.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("  activity started: " + describe(started));
        }
        // A purchase screen still pending is answered at once, so its result reaches the activity
        // before the next line.
        ShadowActivity.IntentSenderRequest request = Phone.answerPurchase(activity, store);
        if (request != null) {
            System.out.println("  intent sender started for result " + request.requestCode
                    + ", the store's purchase screen answered");
        }
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) activity
                .getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (seenAlarms.add(alarm.operation)) {
                System.out.println("  alarm set in " + (alarm.triggerAtTime - System.currentTimeMillis())
                        + " ms: " + describe(shadowOf(alarm.operation).getSavedIntent()));
            }
        }
        List<Notification> shown = shadowOf((NotificationManager) activity
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // The lower bound is clamped because the list may have shrunk since the last report.
        for (Notification n : shown.subList(Math.min(seenNotifications, shown.size()), shown.size())) {
            System.out.println("  notification posted: channel " + n.getChannelId() + ", title "
                    + n.extras.getString(Notification.EXTRA_TITLE) + ", text "
                    + n.extras.getString(Notification.EXTRA_TEXT) + ", ticker " + n.tickerText);
        }
        // Fewer notifications than before means some were cleared; only the new count is printed
        // then.
        if (shown.size() < seenNotifications) {
            System.out.println("  notifications shown: " + shown.size());
        }
        seenNotifications = shown.size();
        if (ShadowProcess.wasKilled(Process.myPid())) {
            System.out.println("  process killed");
            // The kill and finishing flags are cleared once printed so the script keeps going and
            // they are not printed again.
            ShadowProcess.clearKilledProcesses();
        }
        if (activity.isFinishing()) {
            System.out.println("  activity finishing");
            shadowOf((Activity) activity).resetIsFinishing();
        }
    }

    private static String describe(Intent intent) {
        String text = intent.toUri(0);
        // A chooser's own URI does not show its targets, so the main intent and each initial
        // intent are listed under it; a chooser here is expected to carry initial intents.
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            List<Intent> targets = new ArrayList<>();
            targets.add(intent.getParcelableExtra(Intent.EXTRA_INTENT));
            for (Parcelable p : intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
                targets.add((Intent) p);
            }
            for (Intent target : targets) {
                text += "\n    offers " + target.toUri(0);
            }
        }
        return text;
    }
}
