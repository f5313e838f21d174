/*
 * Tests the AndroidInfo singleton against the Robolectric application context. Memory figures come
 * from /proc/meminfo and the shadowed ActivityManager, and storage sizes from ShadowStatFs. The
 * CPU value must fall in the range 0 to 1, and subString is checked with present and missing
 * markers.
 */
package com.zalsadex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.text.format.Formatter;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class AndroidInfoTest {
    private final AndroidInfo info = AndroidInfo.getInstance();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        info.setContext(context);
    }

    @Test
    public void memoryFromProcMeminfoAndTheActivityManager() throws Exception {
        // Reads the host's own /proc/meminfo, so this case needs a Linux host. MemTotal is given
        // in kB and is expected back in bytes, multiplied by 1024.
        Matcher total = Pattern.compile("MemTotal:\\s+(\\d+) kB").matcher(Files.readAllLines(Paths.get("/proc/meminfo")).get(0));
        assertTrue(total.find());
        assertEquals(Long.parseLong(total.group(1)) * 1024, info.getTotalMemory());

        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 1536 MiB free of 4096 MiB gives a used share of 1 - 1536/4096 = 0.625.
        memory.availMem = 1536L << 20;
        memory.totalMem = 4096L << 20;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        assertEquals(1536L << 20, info.getAvailMemory());
        assertEquals(0.625f, info.getmem_use_ur(), 0.0001f);
    }

    @Test
    public void cpuUseIsAShare() {
        float used = info.getCpuUsed();
        assertTrue(String.valueOf(used), used >= 0 && used <= 1);
    }

    @Test
    public void storageSizes() {
        // The shadow takes block count, free blocks and available blocks, with 4096-byte blocks.
        // The available size uses the third figure (10 blocks), not the free one (20).
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 20, 10);
        assertEquals(Formatter.formatFileSize(context, 100L * 4096), info.getTotalInternalMemorySize());
        assertEquals(Formatter.formatFileSize(context, 10L * 4096), info.getAvailableInternalMemorySize());
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 300, 50, 30);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(Formatter.formatFileSize(context, 300L * 4096), info.getTotalExternalMemorySize());
        assertEquals(Formatter.formatFileSize(context, 30L * 4096), info.getAvailableExternalMemorySize());
        // Once external storage is not mounted, both external sizes come back as the string "-1".
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals("-1", info.getTotalExternalMemorySize());
        assertEquals("-1", info.getAvailableExternalMemorySize());
    }

    @Test
    public void subStringCutsBetweenTheMarkers() {
        // Returns the text between the first " " and the following "kb", keeping the trailing
        // space. When a marker is missing it returns a message with 不存在 and that marker.
        assertEquals("12 ", AndroidInfo.subString("a 12 kb", " ", "kb"));
        assertTrue(AndroidInfo.subString("a12kb", " ", "kb").contains("不存在  "));
        assertTrue(AndroidInfo.subString("a 12", " ", "kb").contains("不存在 kb"));
    }
}
