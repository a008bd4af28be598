/*
 * Tests the Utils calls and ShareApp.Share that Unity makes in the launched app, through the
 * intents that the shadow application records. restartGame and setupAPK each start one activity
 * and then kill the app's own process, which ShadowProcess records without ending the test JVM.
 * LaunchAppDetail and Share must start nothing when their input does not qualify. An empty queue
 * of started activities shows this.
 */
package com.pw.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.os.Process;

import cn.seldevex.newbutterfly.Phone;
import cn.seldevex.newbutterfly.UnityPlayerNativeActivity;

import com.android.vending.billing.InAppBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;

/** Utils and ShareApp, called from Unity in the launched app. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.ProcessMemory.class)
public class UtilsTest {
    private UnityPlayerNativeActivity activity;
    /**
     * This shadow records every startActivity call. getNextStartedActivity removes the oldest
     * recorded intent and gives null when none is left.
     */
    private ShadowApplication app;

    @Before
    public void launch() {
        Application application = RuntimeEnvironment.getApplication();
        Phone.setUp(new InAppBillingService(application));
        activity = Phone.launch();
        app = shadowOf(application);
        // The static context is cleared so Share cannot reuse the activity from a previous test.
        ShareApp.m_context = null;
    }

    @Test
    public void restartGameStartsLaunchIntentAndKills() {
        Utils.restartGame();
        Intent started = app.getNextStartedActivity();
        assertEquals(UnityPlayerNativeActivity.class.getName(), started.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TOP must be among the intent's flags. Other flags may also be set.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void setupApkStartsInstallerOnFileAndKills() {
        Utils.setupAPK("/sdcard/update.apk");
        Intent started = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The path only has to form a file URI; no file is created for it.
        assertEquals(Uri.fromFile(new File("/sdcard/update.apk")), started.getData());
        assertEquals("application/vnd.android.package-archive", started.getType());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void checkAppInstalled() {
        assertTrue(Utils.CheckAppInstalled(Phone.SHARE_APPS[0]));
        assertFalse(Utils.CheckAppInstalled("com.example.absent"));
        // An empty name and a null name both report "not installed" rather than throwing.
        assertFalse(Utils.CheckAppInstalled(""));
        assertFalse(Utils.CheckAppInstalled(null));
    }

    @Test
    public void launchAppDetailOpensUrlInStoreAppOnly() {
        // The intent must name the store package, so only that app can open the URL.
        Utils.LaunchAppDetail("market://details?id=com.example.chat", Phone.STORE_PACKAGE);
        Intent started = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=com.example.chat", started.getDataString());
        assertEquals(Phone.STORE_PACKAGE, started.getPackage());
        Utils.LaunchAppDetail("", Phone.STORE_PACKAGE);
        Utils.LaunchAppDetail("market://details?id=com.example.chat", null);
        // The first intent was already taken, so this single null check proves that neither the
        // empty URL nor the null package started anything.
        assertNull(app.getNextStartedActivity());
    }

    @Test
    public void shareOffersOnlyTheListedApps() {
        String chat = Phone.SHARE_APPS[0];
        // Of these four entries, only the chat package with its ShareActivity class ends up in the
        // chooser. The other package and "x" add no initial intents.
        ShareApp.Share(new String[]{chat, chat + ".ShareActivity", "com.example.other", "x"}, "Share", "come play");
        Intent chooser = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(chat + ".ShareActivity", target.getComponent().getClassName());
        assertEquals("come play", target.getStringExtra(Intent.EXTRA_TEXT));
        Parcelable[] rest = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(0, rest.length);

        // When the chat package comes with a class name other than ShareActivity, no chooser is
        // started at all.
        ShareApp.Share(new String[]{chat, "com.example.chat.Other"}, "Share", "come play");
        assertNull(app.getNextStartedActivity());
    }
}
