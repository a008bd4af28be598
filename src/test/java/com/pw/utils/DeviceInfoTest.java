/*
 * Checks the static DeviceInfo readings in the Robolectric app that Phone.setUp and Phone.launch
 * start, with Phone.ProcessMemory registered as a shadow. Each test compares a reading with a
 * Phone constant or an Android API value. Where the figure depends on the machine running the
 * test, it checks only the shape of the reading: a non-empty string, a trailing slash, digits or
 * "N/A".
 */
package com.pw.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.os.Environment;

import cn.seldevex.newbutterfly.Phone;
import cn.seldevex.newbutterfly.UnityPlayerNativeActivity;

import com.android.vending.billing.InAppBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/** DeviceInfo, after Utils.init in the launched app. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.ProcessMemory.class)
public class DeviceInfoTest {
    private UnityPlayerNativeActivity activity;

    @Before
    public void launch() {
        // setUp gets a new InAppBillingService on the test application before launch, so every
        // test starts from a fresh service and activity.
        Phone.setUp(new InAppBillingService(RuntimeEnvironment.getApplication()));
        activity = Phone.launch();
    }

    @Test
    public void phoneInfoDeviceIdAndMac() {
        // The expected line joins brand, model, IMEI, IMSI, number and carrier with "/" and has no
        // trailing slash.
        assertEquals(Build.BRAND + "/" + Build.MODEL + "/" + Phone.IMEI + "/" + Phone.IMSI + "/" + Phone.NUMBER + "/" + Phone.CARRIER,
                DeviceInfo.getPhoneInfo());
        assertEquals(Phone.IMEI, DeviceInfo.GetDeviceID());
        assertTrue(DeviceInfo.GetMacAddress().length() > 0);
    }

    @Test
    public void memoryFigures() throws IOException {
        // This reads the real /proc/meminfo of the host, not a shadow. All non-digits are stripped
        // from its first line, so "MemTotal: 16384 kB" gives 16384, and times 1024 that is
        // 16777216 bytes.
        String first = Files.readAllLines(Paths.get("/proc/meminfo")).get(0);
        assertEquals(Long.parseLong(first.replaceAll("\\D", "")) * 1024, DeviceInfo.getTotalMemoryByte());
        assertEquals(Phone.AVAIL_MEM, DeviceInfo.getAvailMemoryByte());
    }

    @Test
    public void cpuCallsAnswer() {
        assertTrue(DeviceInfo.getNumCores() >= 1);
        // Only the trailing "/" of the CPU description is checked.
        assertTrue(DeviceInfo.getCpuInfo().endsWith("/"));
        assertTrue(DeviceInfo.getCpuName().length() > 0);
        for (String freq : new String[]{DeviceInfo.getMaxCpuFreq(), DeviceInfo.getMinCpuFreq(), DeviceInfo.getCurCpuFreq()}) {
            // Passing freq as the message puts the offending value in a failure.
            assertTrue(freq, freq.equals("N/A") || freq.matches("\\d+"));
        }
    }

    @Test
    public void batteryLevelAndCharging() {
        // BATTERY_LEVEL is divided by 100, so a level of 80 must read back as 0.8, within 1e-6.
        assertEquals(Phone.BATTERY_LEVEL / 100f, DeviceInfo.GetBatteryRemain(), 1e-6);
        assertEquals(1, DeviceInfo.GetBatteryCharging());
    }

    @Test
    public void appAndStorage() {
        assertTrue(DeviceInfo.isExternalMediaMounted());
        assertEquals(1, DeviceInfo.GetVersionCode());
        assertEquals(activity.getPackageName(), DeviceInfo.GetPackageName());
        // For a package such as com.example.game, the expected path is <external
        // storage>/Android/obb/com.example.game.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Android/obb/" + activity.getPackageName()).getPath(), DeviceInfo.GetOBBPath());
    }
}
