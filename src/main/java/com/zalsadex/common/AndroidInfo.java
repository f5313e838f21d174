/*
 * Singleton that reports device resource figures: total memory parsed from the first line of
 * /proc/meminfo, available memory and used share from ActivityManager, and CPU load from two
 * samples of /proc/stat. It also gives internal or external storage sizes from StatFs as formatted
 * text. The Context passed to setContext is shared state read by the ActivityManager and
 * formatting methods, so it must be set before any of them runs, or they fail with a
 * NullPointerException.
 */
package com.zalsadex.common;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;

public class AndroidInfo {
    /**
     * The nested holder is loaded, and the instance built, only on the first getInstance call.
     */
    private static class Holder {
        // 静态初始化器，由JVM来保证线程安全
        private static AndroidInfo instance = new AndroidInfo();
    }

    private AndroidInfo mAndroidInfo = this;

    public static AndroidInfo getInstance() {
        return AndroidInfo.Holder.instance;
    }

    private AndroidInfo() {
    }

    Context mContext;

    public void setContext(Context ctx) {
        mContext = ctx;
    }

    /**
     * @return 字节
     */
    public long getTotalMemory() {
        String memInfoPath = "/proc/meminfo";//系统内存信息文件
        String memTotalLine;
        String[] tokens;
        long initial_memory = 0;

        // Only IOException is caught, leaving the result 0; a NumberFormatException from parsing
        // reaches the caller.
        try {
            FileReader localFileReader = new FileReader(memInfoPath);
            BufferedReader localBufferedReader = new BufferedReader(
                    localFileReader, 8192);

            memTotalLine = localBufferedReader.readLine();//读取meminfo第一行，系统总内存大小
            localBufferedReader.close();

            tokens = memTotalLine.split("\\s+");

            for (String num : tokens) {
                Log.e(memTotalLine, num + "\t");
            }
            // 单位既不是kb也不是mb时结果为0
            int bcnt = 0;
            memTotalLine = memTotalLine.toLowerCase();
            if (-1 != memTotalLine.indexOf("kb"))
                bcnt = 1024;
            if (-1 != memTotalLine.indexOf("mb"))
                bcnt = 1024 * 1024;


            // The cast makes the multiply run in long, since 3809036 * 1024 = 3900452864 is beyond
            // the int limit. For example, "MemTotal:   3809036 kB" lowercases to text whose part
            // between the first space and "kb" trims to 3809036. If subString returns its
            // not-found message instead, parseInt throws.
            initial_memory = (long) Integer.parseInt(subString(memTotalLine, " ", "kb").trim()) * bcnt;//获得系统总内存，单位是KB，乘以1024转换为Byte
        } catch (IOException e) {
            e.printStackTrace();
        }
        return initial_memory;
    }

    /**
     * Returns the text from just after the first a_first up to the first a_second. For example
     * ("a 12 kb", " ", "kb") gives "12 ".
     */
    public static String subString(String a_srcStr, String a_first,
                                   String a_second) {
        // Both positions are searched from the start of the string, so endPos is the first
        // a_second anywhere, not the first after a_first.
        int beginPos = a_srcStr.indexOf(a_first);//查找目标字符串前面的字符串位置
        int endPos = a_srcStr.indexOf(a_second);//查找目标字符串后面的字符串位置

        // On a missing marker this returns a Chinese message instead of throwing, so callers that
        // parse the result must expect that text.
        if (beginPos < 0) {
            return "字符串 :---->" + a_srcStr + "<---- 中不存在 " + a_first
                    + ", 无法截取目标字符串";
        }
        if (endPos < 0) {
            return "字符串 :---->" + a_srcStr + "<---- 中不存在 " + a_second
                    + ", 无法截取目标字符串";
        }

        // Throws StringIndexOutOfBoundsException when a_second occurs before a_first.
        String result = a_srcStr.substring(beginPos, endPos);
        return result.substring(a_first.length());
    }


    public long getAvailMemory() {
        ActivityManager am = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(outInfo);

        return outInfo.availMem;//获取可用内存，单位是byte
    }

    public float getmem_use_ur() {
        ActivityManager am = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(outInfo);

        // The used share. For example, 1.5 GB available of 4 GB total gives 0.625.
        return   (float) (outInfo.totalMem - outInfo.availMem) / outInfo.totalMem;

    }

    public float getCpuUsed() {
        try {
            // The first line of /proc/stat is "cpu", two spaces, then counters. Splitting on
            // single spaces leaves an empty token at index 1, so index 5 is read as idle and
            // indexes 2–4 and 6–8 as busy time.
            RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
            String load = reader.readLine();

            String[] toks = load.split(" ");

            long idle1 = Long.parseLong(toks[5]);
            long cpu1 = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4])
                    + Long.parseLong(toks[6]) + Long.parseLong(toks[7])
                    + Long.parseLong(toks[8]);
            try {
                // The 360 ms pause between the two samples blocks the calling thread, so keep this
                // off the UI thread.
                Thread.sleep(360);
            } catch (Exception e) {
                e.printStackTrace();
            }
            reader.seek(0);
            load = reader.readLine();
            reader.close();
            toks = load.split(" ");
            long idle2 = Long.parseLong(toks[5]);
            long cpu2 = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4])
                    + Long.parseLong(toks[6]) + Long.parseLong(toks[7])
                    + Long.parseLong(toks[8]);


            // Busy growth over total growth: busy up 90 ticks and idle up 270 gives 90 / 360 =
            // 0.25. If no ticks pass, 0/0 in float yields NaN.
            return (float) (cpu2 - cpu1) / ((cpu2 + idle2) - (cpu1 + idle1));

        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // Reached only after an IOException; parse errors are not caught and propagate.
        return 0;
    }

    /**
     * 判断SDcard是否存在
     */
    public static boolean isExternalStorageAvailable() {
        return Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED);
    }

    /**
     * 获取可用的内部存储空间
     */
    public String getAvailableInternalMemorySize() {


        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        // Assigning to long variables makes the product a long, so large volumes do not overflow
        // int.
        long blockSize = stat.getBlockSize();

        long availableBlocks = stat.getAvailableBlocks();

        return Formatter.formatFileSize(mContext, blockSize * availableBlocks);

    }

    /**
     * 获取所有内部存储空间
     */
    public String getTotalInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();

        long totalBlocks = stat.getBlockCount();

        return Formatter.formatFileSize(mContext, blockSize * totalBlocks);
    }

    /**
     * 获取可用的外部存储空间
     */
    public String getAvailableExternalMemorySize() {
        // When external storage is not mounted, the result is the text "-1", not a formatted size.
        if (isExternalStorageAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getAbsolutePath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            return Formatter.formatFileSize(mContext, blockSize * availableBlocks);
        } else {
            return "-1";
        }
    }

    /**
     * 获取所有外部存储空间
     */
    public String getTotalExternalMemorySize() {
        if (isExternalStorageAvailable()) {
            File path = Environment.getExternalStorageDirectory();

            StatFs stat = new StatFs(path.getAbsolutePath());
            long blockSize = stat.getBlockSize();

            long totalBlocks = stat.getBlockCount();
            return Formatter.formatFileSize(mContext, blockSize * totalBlocks);
        } else {
            return "-1";
        }
    }


}
