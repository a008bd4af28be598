package com.pw.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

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
        assertEquals(0, Phone.pass(0).size());
        assertEquals(1, Phone.pass(400).size());
        Notification posted = notifications.getNotification(3);
        assertEquals("pwn_channelid_3", posted.getChannelId());
        assertEquals("Energy", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your energy is full", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Energy full", posted.tickerText.toString());
        assertEquals(activity.getApplicationInfo().icon, posted.getSmallIcon().getResId());
        assertEquals(activity.getPackageName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getPackageName());
    }

    @Test
    public void clearRemovesPostedAndLaterAlarmsPostNothing() throws InterruptedException {
        AndroidNotificator.SetNotification(1, 0, "A", "first", "", activity.getPackageName(), false);
        AndroidNotificator.SetNotification(2, 300, "B", "second", "", activity.getPackageName(), false);
        Phone.pass(10);
        assertEquals(1, notifications.size());
        AndroidNotificator.ClearNotification();
        assertEquals(0, notifications.size());
        assertEquals(1, Phone.pass(400).size());
        assertTrue(notifications.getAllNotifications().isEmpty());
    }
}
