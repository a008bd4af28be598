/*
 * Tests AndroidNotificator as Unity calls it in the launched app: SetNotification sets an alarm,
 * and Phone.pass moves time so the alarm fires and its receiver posts the notification. One test
 * builds the receiver in a fresh class loader to show the post still works when the statics
 * SetNotification set are gone, and another checks that ClearNotification removes posted
 * notifications and that alarms firing later post nothing.
 */
package com.pw.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.seldevex.newbutterfly.Phone;
import cn.seldevex.newbutterfly.UnityPlayerNativeActivity;

import com.android.vending.billing.InAppBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.IOException;
import java.io.InputStream;

/** AndroidNotificator, called from Unity in the launched app; its alarms fire as time passes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.ProcessMemory.class)
public class AndroidNotificatorTest {
    private ShadowNotificationManager notifications;
    private UnityPlayerNativeActivity activity;

    @Before
    public void launch() {
        Phone.setUp(new InAppBillingService(RuntimeEnvironment.getApplication()));
        activity = Phone.launch();
        notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void alarmPostsNotificationWhenDue() throws InterruptedException {
        AndroidNotificator.SetNotification(3, 300, "Energy", "Your energy is full", "Energy full", activity.getPackageName(), false);
        // With a delay of 300, no time passed means no alarm is due; after 400 more the one alarm
        // fires.
        assertEquals(0, Phone.pass(0).size());
        assertEquals(1, Phone.pass(400).size());
        Notification posted = notifications.getNotification(3);
        // The channel id carries the notification id, so id 3 gives pwn_channelid_3.
        assertEquals("pwn_channelid_3", posted.getChannelId());
        assertEquals("Energy", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your energy is full", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Energy full", posted.tickerText.toString());
        // The small icon is the app's own launcher icon.
        assertEquals(activity.getApplicationInfo().icon, posted.getSmallIcon().getResId());
        assertEquals(activity.getPackageName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getPackageName());
    }

    @Test
    public void alarmPostsAfterTheProcessIsKilled() throws Exception {
        AndroidNotificator.SetNotification(5, 300, "Lives", "Lives refilled", "", activity.getPackageName(), false);
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // The intent the alarm would deliver, taken from its PendingIntent so it can be handed to
        // the receiver by hand.
        Intent fired = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        // Delivering it to a receiver loaded afresh means the post has to rest only on what the
        // intent carries.
        receiverInNewProcess().onReceive(activity.getApplicationContext(), fired);
        assertEquals("Lives", notifications.getNotification(5).extras.getString(Notification.EXTRA_TITLE));
    }

    /** The receiver as a new process has it: the class loaded afresh, its statics at their start. */
    private static BroadcastReceiver receiverInNewProcess() throws Exception {
        String name = AndroidNotificator.class.getName();
        ClassLoader newProcess = new ClassLoader(AndroidNotificator.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
                // Every class but AndroidNotificator comes from the parent as usual, so the
                // Android and Robolectric classes stay shared.
                if (!className.equals(name)) {
                    return super.loadClass(className, resolve);
                }
                // The class bytes are read from the parent's resources and defined in this loader,
                // giving a second copy of the class with its own static fields.
                try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                    byte[] code = in.readAllBytes();
                    return defineClass(name, code, 0, code.length);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
        };
        // The receiver is built through its no-argument constructor, as Android would build it for
        // a broadcast.
        return (BroadcastReceiver) newProcess.loadClass(name).getDeclaredConstructor().newInstance();
    }

    @Test
    public void clearRemovesPostedAndLaterAlarmsPostNothing() throws InterruptedException {
        AndroidNotificator.SetNotification(1, 0, "A", "first", "", activity.getPackageName(), false);
        AndroidNotificator.SetNotification(2, 300, "B", "second", "", activity.getPackageName(), false);
        // Only the first alarm, with a delay of 0, is due after 10 ms, so one notification is
        // posted.
        Phone.pass(10);
        assertEquals(1, notifications.size());
        AndroidNotificator.ClearNotification();
        assertEquals(0, notifications.size());
        // The second alarm still fires after 400 ms, but after ClearNotification it must not post
        // anything.
        assertEquals(1, Phone.pass(400).size());
        assertTrue(notifications.getAllNotifications().isEmpty());
    }
}
