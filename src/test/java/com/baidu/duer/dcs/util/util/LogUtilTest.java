package com.baidu.duer.dcs.util.util;

import android.os.Looper;

import com.baidu.duer.dcs.api.DcsSdkBuilder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LogUtilTest {
    private static final String PADDING = new String(new char[100]).replace('\0', '.');

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Files are named by the second, so each new file needs a new second.
     */
    @Test
    public void logFilesRotateAtTheSetSizeAndCount() throws Exception {
        File dir = folder.newFolder("logs");
        LogUtil.init(new LogUtil.Builder().setExtraFilePath(dir.getPath()).setFileNum(2).setFileSize(100));
        try {
            // the builder's debug switch lets debug lines through
            new DcsSdkBuilder().withOpenDebug(true);
            LogUtil.dcf("LogUtilTest", "debug-open");
            waitForText(dir, "debug-open");
            new DcsSdkBuilder().withOpenDebug(false);
            for (int i = 1; i <= 2; i++) {
                LogUtil.icf("LogUtilTest", "line-" + i + PADDING);
                waitForText(dir, "line-" + i);
                Thread.sleep(1100);
            }
            LogUtil.icf("LogUtilTest", "line-3");
            LogUtil.dcf("LogUtilTest", "debug-line");
            LogUtil.icf("LogUtilTest", "line-4");
            waitForText(dir, "line-4");
        } finally {
            LogUtil.open_log = false;
            LogUtil.release();
        }

        String all = text(dir);
        assertEquals(Arrays.toString(dir.list()), 2, dir.list().length);
        assertTrue(all, !all.contains("line-1") && all.contains("line-2") && all.contains("line-3")
                && all.contains("line-4"));
        assertTrue(all, !all.contains("debug-line"));
    }

    @Test
    public void aSpeedTraceIsWrittenAsOneJsonRecord() throws Exception {
        File dir = folder.newFolder("speed");
        SpeedLogUtil.init(new SpeedLogUtil.Builder().setExtraFilePath(dir.getPath()).setEnableLogToFile(true)
                .setLogLevel(SpeedLogUtil.LEVEL_DEBUG));
        SpeedLogUtil.open_log = true;
        SpeedInfoUtil.OPEN = true;
        try {
            SpeedInfoUtil.getInstance().start();
            SpeedInfoUtil.getInstance().addMessage("wakeup_success", 42);
            SpeedInfoUtil.getInstance().addMessageOnce("wakeup_success", 43);
            SpeedInfoUtil.getInstance().end();
            shadowOf(Looper.getMainLooper()).idle();
            waitForText(dir, "wakeup_success");
        } finally {
            SpeedInfoUtil.OPEN = false;
            SpeedLogUtil.open_log = false;
            SpeedLogUtil.release();
        }
        assertTrue(text(dir), text(dir).contains("{\"wakeup_success\":42}"));
    }

    private static void waitForText(File dir, String text) throws Exception {
        for (int i = 0; i < 300 && !text(dir).contains(text); i++) {
            Thread.sleep(10);
        }
        assertTrue(text + " not in " + text(dir), text(dir).contains(text));
    }

    private static String text(File dir) throws Exception {
        StringBuilder all = new StringBuilder();
        File[] files = dir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            try {
                all.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            } catch (IOException e) {
                // deleted by the rotation meanwhile
            }
        }
        return all.toString();
    }
}
