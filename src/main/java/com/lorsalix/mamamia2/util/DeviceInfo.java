package com.lorsalix.mamamia2.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.lorsalix.mamamia2.AppMain;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Facts about the device, recorded as analytics events at start.
 */
public class DeviceInfo {

    /**
     * The processor names /proc/cpuinfo gives ("Hardware", "model name", "Processor"); the build's
     * hardware name when it gives none.
     */
    public static String[] getCpuNames() {
        ArrayList<String> names = new ArrayList<>();
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            for (String line; (line = reader.readLine()) != null; ) {
                int colon = line.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                String key = line.substring(0, colon).trim();
                String value = line.substring(colon + 1).trim();
                if ((key.equals("Hardware") || key.equals("model name") || key.equals("Processor"))
                        && !value.isEmpty() && !names.contains(value)) {
                    names.add(value);
                }
            }
            reader.close();
        } catch (Exception e) {
        }
        if (names.isEmpty()) {
            names.add(Build.HARDWARE);
        }
        return names.toArray(new String[names.size()]);
    }

    public static int getCpuCores() {
        File[] cpus = new File("/sys/devices/system/cpu/").listFiles();
        int count = 0;
        if (cpus != null) {
            for (File cpu : cpus) {
                if (cpu.getName().matches("cpu[0-9]+")) {
                    count++;
                }
            }
        }
        return count > 0 ? count : Runtime.getRuntime().availableProcessors();
    }

    /**
     * Highest frequency of the first core, e.g. "1800MHz"; "unknown" when the system hides it.
     */
    public static String getCpuFreq() {
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"));
            String khz = reader.readLine();
            reader.close();
            return Long.parseLong(khz.trim()) / 1000 + "MHz";
        } catch (Exception e) {
            return "unknown";
        }
    }

    /**
     * Total and free bytes of the data partition.
     */
    public static long[] getStorageSizes() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return new long[]{stat.getBlockCountLong() * stat.getBlockSizeLong(),
                stat.getAvailableBlocksLong() * stat.getBlockSizeLong()};
    }

    public static String formatGb(long bytes) {
        return new DecimalFormat("0.#").format(bytes / (1024.0 * 1024.0 * 1024.0));
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getDeviceName() {
        return Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static int getScreenWidth() {
        return screenMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return screenMetrics().heightPixels;
    }

    private static DisplayMetrics screenMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) AppMain.getInstance().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }
}
