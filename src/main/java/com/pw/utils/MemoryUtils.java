/*
 * A lazily created singleton that polls free system memory on a background thread and reports to
 * Unity when it falls below a threshold, plus static storage helpers. StartMemoryThread sets the
 * threshold in KB and the interval in seconds on the shared instance, then starts the loop. Each
 * pass sleeps, reads availMem in KB, and sends OnReceiveMemoryWarning to the ClientProxy object
 * with that number when it is under the threshold. StopMemoryThread clears the flag, so the loop
 * ends after its current sleep. The storage helpers list volume paths through reflection and
 * compute free space per path in KB.
 */
package com.pw.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.StatFs;
import android.os.storage.StorageManager;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MemoryUtils {

    static MemoryUtils g_instance;
    /**
     * Static and set by whichever constructor runs. Utils.init creates the instance, so
     * StartMemoryThread uses the context given there.
     */
    static Context m_context;
    /**
     * Threshold in KB; the default is 102400 KB.
     */
    int m_maxMemory = 100 * 1024;
    int m_traceSpaceMs = 10000;
    /**
     * Last free-memory reading in KB, written by the trace thread.
     */
    int m_currentSpaceMemory = 0;

    /**
     * volatile so a stop issued from another thread is seen by the loop on its next check.
     */
    volatile boolean m_trace = false;
    /**
     * The running trace thread. An older one, stopped and not yet awake, ends when it sees a newer.
     */
    volatile Thread m_thread;

    private MemoryUtils(Context context) {
        m_context = context;
    }

    private MemoryUtils(Context context, int maxMemory) {
        m_context = context;
        m_maxMemory = maxMemory;
    }

    /**
     * Later calls return the first instance and ignore their context argument.
     */
    public static MemoryUtils getInstance(Context context) {
        if (g_instance == null) {
            g_instance = new MemoryUtils(context);
        }
        return g_instance;
    }

    /**
     * KB单位
     *
     * @param maxMemory
     */
    public void setMaxMemory(int maxMemory) {
        m_maxMemory = maxMemory;
    }

    public void setTraceSpace(int traceSpace) {
        // Takes seconds and stores milliseconds; for example, 5 becomes 5000.
        m_traceSpaceMs = traceSpace * 1000;
    }

    public void startTrace() {
        // Once running, a second start is a no-op. The loop rereads m_maxMemory and m_traceSpaceMs
        // on every pass, so new values still take effect.
        if (m_trace) {
            return;
        }
        m_trace = true;
        Thread thread =
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while (m_trace && m_thread == Thread.currentThread()) {
                            try {
                                Thread.sleep(m_traceSpaceMs);
                                m_currentSpaceMemory = getSystemFreeMemory(m_context);
                                // The flags are checked again after the sleep, so a stop issued
                                // mid-sleep suppresses the pending warning. For example, 80000 KB
                                // free against the default 102400 sends "80000".
                                if (m_trace && m_thread == Thread.currentThread() && m_currentSpaceMemory < m_maxMemory) {
                                    UnityPlayer.UnitySendMessage("ClientProxy", "OnReceiveMemoryWarning", Integer.toString(m_currentSpaceMemory));
                                }
                            } catch (InterruptedException e) {
                                // An interrupt is only logged, and the loop carries on while both
                                // conditions hold.
                                e.printStackTrace();
                            }
                        }
                    }
                });
        // Published before start, so the new thread's first check sees itself.
        m_thread = thread;
        thread.start();
    }

    public void stopTrace() {
        // The thread notices only after its current sleep, up to one interval later.
        m_trace = false;
    }

    /**
     * 开启内存消耗线程
     *
     * @param maxMemory  阀值_KB
     * @param traceSpace 检测间隔时间
     */
    public static int StartMemoryThread(int maxMemory, int traceSpace) {
        // All three calls reach the one shared instance. The returned 1 carries no status.
        MemoryUtils.getInstance(m_context).setMaxMemory(maxMemory);
        MemoryUtils.getInstance(m_context).setTraceSpace(traceSpace);
        MemoryUtils.getInstance(m_context).startTrace();
        return 1;
    }

    public static void StopMemoryThread() {
        MemoryUtils.getInstance(m_context).stopTrace();
    }

    //SD公开接口
    private static StorageManager mStorageManager;
    private static Method mMethodGetPaths;

    /**
     * Looks up getVolumePaths by reflection and stores the manager and method in statics that
     * getVolumePaths() then uses, so that method depends on this one having succeeded first. A
     * null activity or a missing method returns null.
     */
    public static String[] StorageList(Activity activity) {
        if (activity != null) {
            mStorageManager = (StorageManager) activity.getSystemService(Context.STORAGE_SERVICE);
        } else {
            return null;
        }

        try {
            mMethodGetPaths = mStorageManager.getClass().getMethod("getVolumePaths");
            return getVolumePaths();
        } catch (NoSuchMethodException e1) {
            e1.printStackTrace();
        }
        return null;
    }

    public static String[] getVolumePaths() {
        try {
            // Any invocation error is logged and gives null.
            return (String[]) mMethodGetPaths.invoke(mStorageManager);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Free space on the file system that holds the path, in KB: block size times available blocks,
     * divided by 1024. For example, 4096 × 250000 / 1024 = 1000000 KB. A path that does not exist
     * gives 0.
     */
    public static long getAvailableMemoryByPath(String path) {
        long availSize = 0;
        if (!new File(path).exists()) {
            return 0;
        } else {
            StatFs statFs = new StatFs(path);
            long blockSize = statFs.getBlockSize();
            long availableBlocks = statFs.getAvailableBlocks();
            availSize = blockSize * availableBlocks / 1024;
        }
        return availSize;
    }


    public String getSdcardPath() {
        return android.os.Environment.getExternalStorageDirectory().getPath();
    }


    public static int getUsedMemoryBySelf(Context context) {
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        android.os.Debug.MemoryInfo[] memoryInfo =
                activityManager.getProcessMemoryInfo(new int[]{android.os.Process.myPid()});
        // Only this pid is requested, so the first entry is this process's total PSS.
        int memSize = memoryInfo[0].getTotalPss(); //KB
        return memSize;
    }

    public static int getSystemFreeMemory(Context context) {

        ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        activityManager.getMemoryInfo(outInfo);

        // availMem is in bytes; for example, 3221225472 bytes become 3145728 KB.
        long mem = outInfo.availMem;
        // 先换算成KB再转int，避免大内存时溢出
        return (int) (mem / 1024);
    }
}
