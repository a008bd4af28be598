/*
 * Checks the launched activity on the phone from Phone: the splash over the Unity view, resource
 * ids matching R, device figures and the restart and exit calls. Each test gets a fresh setUp and
 * launch from the @Before method, with a default billing store.
 */
package cn.seldevex.newbutterfly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.graphics.Point;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.seldevex.newbutterfly.googleplay.resources.R;

import com.android.vending.billing.InAppBillingService;
import com.pw.utils.DeviceInfo;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.ProcessMemory.class)
public class UnityPlayerNativeActivityTest {
    private UnityPlayerNativeActivity activity;

    @Before
    public void launch() {
        Phone.setUp(new InAppBillingService(RuntimeEnvironment.getApplication()));
        activity = Phone.launch();
    }

    private ImageView splash() {
        // The content view's first child is the UnityPlayer and the splash is that player's first
        // child; a change in the view tree breaks this lookup.
        UnityPlayer player = (UnityPlayer) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (ImageView) player.getChildAt(0);
    }

    @Test
    public void launchShowsSplashInUnityViewAndInitsUtils() {
        assertSame(activity, UnityPlayer.currentActivity);
        ImageView splash = splash();
        assertEquals(View.VISIBLE, splash.getVisibility());
        Point screen = activity.GetScreenSize();
        // The splash is sized to the full screen in pixels, taken from the activity's own
        // GetScreenSize.
        assertEquals(screen.x, splash.getLayoutParams().width);
        assertEquals(screen.y, splash.getLayoutParams().height);
        assertEquals(R.drawable.logo_splash, shadowOf(splash.getDrawable()).getCreatedFromResId());
        assertEquals(activity.getPackageName(), DeviceInfo.GetPackageName());
    }

    @Test
    public void packagedResourcesCarryTheIdsOfR() {
        android.content.res.Resources res = activity.getResources();
        String pkg = activity.getPackageName();
        // Each name looked up in the packaged resources has to give the same id as the constant in
        // this R class.
        assertEquals(R.drawable.ic_launcher, res.getIdentifier("ic_launcher", "drawable", pkg));
        assertEquals(R.drawable.logo_splash, res.getIdentifier("logo_splash", "drawable", pkg));
        assertEquals(R.string.app_name, res.getIdentifier("app_name", "string", pkg));
        assertEquals(R.string.server_client_id, res.getIdentifier("server_client_id", "string", pkg));
        assertEquals(R.style.AppBaseTheme, res.getIdentifier("AppBaseTheme", "style", pkg));
        assertEquals(R.style.AppTheme, res.getIdentifier("AppTheme", "style", pkg));
    }

    @Test
    public void hideSplashThenShowSplash() {
        activity.HideSplash();
        // Hiding is only seen after the main looper runs, while showing is checked at once.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, splash().getVisibility());
        activity.ShowSplash();
        assertEquals(View.VISIBLE, splash().getVisibility());
    }

    @Test
    public void deviceFiguresAreThePhones() {
        assertEquals(Phone.GL_ES_VERSION, activity.GetOpenGLVersion());
        // The Phone screen of 360 by 640 dp at xhdpi, twice the base density, gives 720 by 1280
        // pixels.
        assertEquals(new Point(720, 1280), activity.GetScreenSize());
    }

    @Test
    public void restartAppSetsRelaunchAlarmFinishesAndKills() {
        long before = System.currentTimeMillis();
        activity.RestartApp(5000);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        // The trigger time must lie 5000 ms after some moment between the call's start and now,
        // which allows for the time the call took.
        assertTrue(alarm.triggerAtTime >= before + 5000 && alarm.triggerAtTime <= System.currentTimeMillis() + 5000);
        // The relaunch alarm must point at the same component as the app's launch intent.
        assertEquals(activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName()).getComponent(),
                shadowOf(alarm.operation).getSavedIntent().getComponent());
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void exitAppFinishesAndKills() {
        activity.ExitApp();
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
