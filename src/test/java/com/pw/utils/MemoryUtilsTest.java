/*
 * Tests MemoryUtils in the launched app: a background low-memory watcher started with a threshold
 * and an interval, the storage list and free space by path, and free and used memory in KB. The
 * static g_instance is cleared before each launch and the watcher is stopped after each test, so
 * neither a singleton nor a thread carries over between tests. FREE_KB decides the watcher cases:
 * one above it triggers a warning, equal to it does not.
 */
package com.pw.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import cn.seldevex.newbutterfly.Phone;
import cn.seldevex.newbutterfly.UnityPlayerNativeActivity;

import com.android.vending.billing.InAppBillingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

/** MemoryUtils, after Utils.init in the launched app. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.ProcessMemory.class)
public class MemoryUtilsTest {
    /**
     * For example, an AVAIL_MEM of 536870912 bytes gives 524288 KB.
     */
    private static final int FREE_KB = (int) (Phone.AVAIL_MEM / 1024);
    private UnityPlayerNativeActivity activity;

    @Before
    public void launch() {
        MemoryUtils.g_instance = null;
        Phone.setUp(new InAppBillingService(RuntimeEnvironment.getApplication()));
        activity = Phone.launch();
    }

    @After
    public void stop() {
        // This stops the watcher even when a test fails part-way, so its thread cannot keep
        // sending messages into the next test.
        MemoryUtils.StopMemoryThread();
    }

    @Test
    public void lowMemoryWarningAfterOneIntervalUntilStopped() throws InterruptedException {
        // The threshold is one KB above free memory, and the interval is 1, which the sleeps of
        // 500 and 1500 ms treat as one second. At 500 ms nothing has been sent, so the first check
        // waits a full interval rather than running at start.
        MemoryUtils.StartMemoryThread(FREE_KB + 1, 1);
        Thread.sleep(500);
        assertEquals(Collections.emptyList(), Phone.messagesToUnity());
        assertEquals("ClientProxy.OnReceiveMemoryWarning: " + FREE_KB, Phone.awaitMessage("ClientProxy"));
        MemoryUtils.StopMemoryThread();
        // The count is taken right after stopping. Waiting longer than one interval without a new
        // message shows that the thread has ended.
        int sent = Phone.messagesToUnity().size();
        Thread.sleep(1500);
        assertEquals(sent, Phone.messagesToUnity().size());
    }

    @Test
    public void noWarningAboveThreshold() throws InterruptedException {
        // A threshold equal to free memory sends nothing, so a warning needs free memory strictly
        // below the threshold.
        MemoryUtils.StartMemoryThread(FREE_KB, 1);
        Thread.sleep(1500);
        assertEquals(Collections.emptyList(), Phone.messagesToUnity());
    }

    @Test
    public void storage() {
        String sdcard = Environment.getExternalStorageDirectory().getPath();
        assertArrayEquals(new String[]{sdcard}, MemoryUtils.StorageList(activity));
        // The long cast comes before the multiply so the product cannot overflow int. For example,
        // 4096 × 1000 / 1024 gives 4000 KB.
        assertEquals((long) Phone.BLOCK_SIZE * Phone.AVAIL_BLOCKS / 1024, MemoryUtils.getAvailableMemoryByPath(sdcard));
        // A path that does not exist reads as 0 rather than throwing.
        assertEquals(0, MemoryUtils.getAvailableMemoryByPath(sdcard + "/missing"));
        assertEquals(sdcard, MemoryUtils.getInstance(activity).getSdcardPath());
    }

    @Test
    public void memoryReadingsInKB() {
        assertEquals(FREE_KB, MemoryUtils.getSystemFreeMemory(activity));
        int used = MemoryUtils.getUsedMemoryBySelf(activity);
        // Used memory depends on the JVM, so the bounds are loose: above 1 MB and below four times
        // the maximum heap in KB.
        assertTrue(used > 1024 && used < Runtime.getRuntime().maxMemory() / 1024 * 4);
    }
}
