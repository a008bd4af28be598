/*
 * Static device-query helpers for Unity, backed by an Activity that InitMobileInfoInterface
 * stores. getPhoneInfo and getAvailMemoryByte check the init flag and return "" or 0 before init.
 * GetDeviceID, GetMacAddress, GetVersionCode, GetPackageName and GetOBBPath use the stored
 * activity without that check, so they need init first. The memory, CPU and core queries read
 * /proc and /sys files directly, or run cat on them, and return a fixed fallback when the read
 * fails. Init also registers two battery receivers, whose callbacks fill the statics that
 * GetBatteryRemain and GetBatteryCharging return.
 */
package com.pw.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

public class DeviceInfo {

    /**
     * Written only by InitMobileInfoInterface with a non-null activity.
     */
    private static Activity g_context;

    /**
     * Guards getPhoneInfo and getAvailMemoryByte only.
     */
    private static boolean ms_inited = false;

    // 初始化手机信息接口
    public static void InitMobileInfoInterface(Activity context) {
        if (context != null) {
            Log.i("pw", "andrrrrr InitMobileInfoInterface");
            g_context = context;
            ms_inited = true;

            // Each call registers the level receiver again and replaces the charging one.
            BatteryLevelListenerInit();
            BatteryChargingListenerInit();

            Log.i("pw", "andrrrrr InitMobileInfoInterface 2");
        } else {
            Log.i("pw", "andrrrrr InitMobileInfoInterface xxxx");
            // A null argument clears the flag but leaves g_context and the registered receivers as
            // they were.
            ms_inited = false;
        }
    }

    // 获取手机信息
    public static String getPhoneInfo() {
        // Stays "" before init.
        String ret = "";
        Log.i("pw", "andrrrrr getPhoneInfo");
        if (ms_inited) {
            Log.i("pw", "andrrrrr getPhoneInfo 2");
            TelephonyManager phone_manager = (TelephonyManager) g_context.getSystemService(Context.TELEPHONY_SERVICE);
            String brand = android.os.Build.BRAND;
            String model = android.os.Build.MODEL;
            // These TelephonyManager calls need phone-state permission. Without it the platform
            // throws SecurityException, which propagates to the caller.
            String imei = phone_manager.getDeviceId();
            String imsi = phone_manager.getSubscriberId();
            String phone = phone_manager.getLine1Number();
            String carrier = phone_manager.getSimOperatorName();

            Log.i("pw", "andrrrrr getPhoneInfo 3");
            // Joins the fields with '/', and Java string concatenation writes null values as
            // "null". For example, a device with no SIM data gives
            // brand/model/null/null/null/carrier.
            ret = brand + '/' + model + '/' + imei + '/' + imsi + '/' + phone + '/' + carrier;
        }
        return ret;
    }

    /**
     * Takes the second token of the first line of /proc/meminfo as kilobytes. For example,
     * "MemTotal:  3809236 kB" splits into ["MemTotal:", "3809236", "kB"], and 3809236 × 1024 gives
     * 3900657664 bytes.
     */
    public static long getTotalMemoryByte() {
        long ret = 0;

        try {
            String path = "/proc/meminfo";
            FileReader fr = new FileReader(path);
            BufferedReader reader = new BufferedReader(fr, 8192);
            String memInfo_str = reader.readLine();

            String[] strMemInfo = memInfo_str.split("\\s+");
            for (String num_str : strMemInfo) {
                // Logs each token, using the whole line as the tag.
                Log.i(memInfo_str, num_str + "\t");
            }
            // 值以KB为单位，先转为long再换算字节，避免溢出
            ret = (long) Integer.parseInt(strMemInfo[1]) * 1024;
            reader.close();

        } catch (IOException e) {
            // A read failure leaves ret at 0.
            Log.w("Unity", "getTotalMemory IOException : " + e.toString());
        }
        return ret;
    }

    /**
     * Returns availMem in bytes from ActivityManager, or 0 before init.
     */
    public static long getAvailMemoryByte() {
        if (ms_inited) {
            ActivityManager activityManager = (ActivityManager) g_context.getSystemService(Context.ACTIVITY_SERVICE);

            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            return memoryInfo.availMem;
        }
        return 0;
    }

    /**
     * Collects the tokens from index 2 onward of the first two lines of /proc/cpuinfo. For
     * example, "Processor\t: AArch64 Processor rev 4" gives "AArch64 Processor rev 4 ", and
     * "processor\t: 0" gives "0". Both parts are returned, each followed by '/': "AArch64
     * Processor rev 4 /0/".
     */
    public static String getCpuInfo() {
        String path = "/proc/cpuinfo";
        String line;
        String[] cpuInfo = {"", ""};
        String[] fields;
        try {
            FileReader fr = new FileReader(path);
            BufferedReader reader = new BufferedReader(fr, 8192);
            line = reader.readLine();

            fields = line.split("\\s+");
            for (int j = 2; j < fields.length; j++) {
                cpuInfo[0] = cpuInfo[0] + fields[j] + " ";
            }
            line = reader.readLine();
            fields = line.split("\\s+");
            cpuInfo[1] += fields[2];

            reader.close();

        } catch (IOException e) {
            Log.w("Unity", "getCpuInfo IOException : " + e.toString());
        }
        // If the file cannot be opened, both parts stay empty and the result is "//".
        String ret = "";
        for (String piece : cpuInfo) {
            ret += piece + '/';
        }
        return ret;
    }

    // 获取手机最高频率
    public static String getMaxCpuFreq() {
        String result = "";
        ProcessBuilder cmd;
        try {
            // Runs cat in a child process and collects its standard output, instead of reading the
            // file directly.
            String[] args = {"/system/bin/cat",
                    "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"};
            cmd = new ProcessBuilder(args);

            Process process = cmd.start();
            InputStream in = process.getInputStream();
            byte[] buffer = new byte[24];
            // Each read appends the whole 24-byte buffer. On a single short read the unused tail
            // decodes as NUL chars, and the final trim() strips them because it removes every char
            // up to ' '.
            while (in.read(buffer) != -1) {
                result = result + new String(buffer);
            }

            in.close();
            process.destroy();
        } catch (IOException ex) {
            ex.printStackTrace();
            // Only a failure to start or read the process gives "N/A". A missing file makes cat
            // print nothing on stdout, so the result is "".
            result = "N/A";
        }
        return result.trim();
    }

    // 获取手机最低频率
    public static String getMinCpuFreq() {
        // Works the same way as getMaxCpuFreq, but on the cpuinfo_min_freq file of cpu0.
        String result = "";
        ProcessBuilder cmd;
        try {
            String[] args = {"/system/bin/cat",
                    "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq"};
            cmd = new ProcessBuilder(args);

            Process process = cmd.start();
            InputStream in = process.getInputStream();
            byte[] buffer = new byte[24];
            while (in.read(buffer) != -1) {
                result = result + new String(buffer);
            }

            in.close();
            process.destroy();
        } catch (IOException ex) {
            ex.printStackTrace();
            result = "N/A";
        }
        return result.trim();
    }

    // 获取手机当前频率
    public static String getCurCpuFreq() {
        // Reads only cpu0, so on devices whose cores run at different clocks it reports that core
        // alone.
        String result = "N/A";
        try {
            FileReader fr = new FileReader(
                    "/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq");
            BufferedReader br = new BufferedReader(fr);
            String text = br.readLine();
            br.close();
            result = text.trim();
        } catch (IOException e) {
            e.printStackTrace();
            result = "N/A";
        }
        return result;
    }

    // 获取cpu名称
    public static String getCpuName() {
        // Splits the first line of /proc/cpuinfo at the first colon followed by whitespace and
        // returns the text after it. For example, "Processor\t: AArch64 Processor rev 4" gives
        // "AArch64 Processor rev 4".
        try {
            FileReader fr = new FileReader("/proc/cpuinfo");
            BufferedReader br = new BufferedReader(fr);
            String text = br.readLine();
            String[] array = text.split(":\\s+", 2);
            br.close();
            return array[1];
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    // 获取cpu个数
    public static int getNumCores() {
        // Pattern.matches requires the whole name to match, so cpu10 and cpufreq are both
        // rejected, which caps the count at ten. A null listing makes files.length throw, and the
        // catch below turns that into 1.
        try {
            // Only accept entries named cpu0..cpu9
            class CpuFilter implements FileFilter {
                @Override
                public boolean accept(File pathname) {
                    if (Pattern.matches("cpu[0-9]", pathname.getName())) {
                        return true;
                    }
                    return false;
                }
            }
            // Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            // Filter to only list the devices we care about
            File[] files = dir.listFiles(new CpuFilter());
            // Return the number of cores (virtual CPU devices)
            return files.length;
        } catch (Exception e) {
            // Print exception
            e.printStackTrace();
            // Default to return 1 core
            return 1;
        }
    }



    //电量检测--------------------------------

    static private float ms_batteryRemaining = 1.0f;
    /**
     * 1 while the last battery broadcast reported charging, else 0. It stays 0 until the first
     * broadcast arrives.
     */
    static private int ms_batteryCharging;
    /**
     * Kept so the next init can unregister the old charging receiver before registering a new one.
     */
    static private BroadcastReceiver ms_batteryChargingRcvr;

    // 注册广播
    static private void BatteryLevelListenerInit() {
        // ACTION_BATTERY_CHANGED is sticky, so this receiver gets the current state right after
        // registering. It then unregisters itself, giving one reading per init.
        BroadcastReceiver batteryLevelRcvr = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                context.unregisterReceiver(this);
                int rawlevel = intent.getIntExtra("level", -1);
                int scale = intent.getIntExtra("scale", -1);
                // Missing or invalid extras keep the previous value, which starts at 1.0. For
                // example, level 45 with scale 100 gives 0.45.
                if (rawlevel >= 0 && scale > 0) {
                    ms_batteryRemaining = (float) rawlevel / scale;
                }
            }
        };

        IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registered on the activity itself, while the charging receiver uses the application
        // context.
        g_context.registerReceiver(batteryLevelRcvr, batteryLevelFilter);
    }

    // 获取电池电量
    public static float GetBatteryRemain() {
        // A fraction from 0 to 1, taken at the last init and not updated afterwards.
        return ms_batteryRemaining;
    }


    // 注册广播
    static private void BatteryChargingListenerInit() {
        // Stays registered on the application and updates on every battery change, until the
        // next init replaces it.
        BroadcastReceiver batteryCharging = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                    int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
                    // Full, discharging and unknown all give 0.
                    if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                        ms_batteryCharging = 1;
                    } else {
                        ms_batteryCharging = 0;
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Unregisters from the same application context the receiver was registered on, since
        // unregistering a receiver that is not registered there throws.
        if (ms_batteryChargingRcvr != null) {
            g_context.getApplicationContext().unregisterReceiver(ms_batteryChargingRcvr);
        }
        ms_batteryChargingRcvr = batteryCharging;
        g_context.getApplicationContext().registerReceiver(batteryCharging, intentFilter);
    }

    // 获取电池充电状态
    public static int GetBatteryCharging() {
        return ms_batteryCharging;
    }

    // 获取设备id
    public static String GetDeviceID() {
        // Needs init and phone-state permission.
        return ((TelephonyManager) g_context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
    }


    // 获取Mac地址
    public static String GetMacAddress() {
        // When no address is returned, it falls back to the current time in milliseconds, so in
        // that case the value differs between calls.
        String address = ((WifiManager) g_context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo()
                .getMacAddress();
        if (address == null) {
            address = String.valueOf(System.currentTimeMillis());
        }
        return address;
    }

    //外部存储是否存在
    public static boolean isExternalMediaMounted() {
        // True only when the state is exactly MEDIA_MOUNTED; a read-only mount counts as not
        // mounted.
        boolean mounted = true;
        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            Log.d("DeviceInfo", "no external storage");
            mounted = false;
        }
        return mounted;
    }

    // 获取版本号
    public static int GetVersionCode() {
        PackageManager manager = g_context.getPackageManager();
        String packName = g_context.getPackageName();
        // Stays 0 if the app's own package cannot be found.
        int versionCode = 0;
        try {
            PackageInfo info = manager.getPackageInfo(packName, 0);
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public static String GetPackageName() {
        return g_context.getPackageName();
    }

    // 获取OBB路径
    public static String GetOBBPath() {
        return g_context.getObbDir().getAbsolutePath();
    }
}
