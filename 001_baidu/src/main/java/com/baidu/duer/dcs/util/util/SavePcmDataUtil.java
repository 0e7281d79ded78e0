/*
 * Optional copy sink for raw PCM bytes. When constructed with saveFile true, it opens fileName in
 * the external storage root, overwriting any existing file, and write and close act on that
 * stream; otherwise every method does nothing.
 */
package com.baidu.duer.dcs.util.util;

import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 保存pcm数据工具类,保存到sdcard
 */

public class SavePcmDataUtil {
    private FileOutputStream fileOutputStream;
    private boolean saveFile = false;

    public SavePcmDataUtil(boolean saveFile, String fileName) {
        this.saveFile = saveFile;
        try {
            if (saveFile) {
                fileOutputStream = new FileOutputStream(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + fileName);
            }
        } catch (FileNotFoundException e) {
            // If the file cannot be opened, saveFile is turned off so later write and close calls
            // skip the unopened stream.
            this.saveFile = false;
            e.printStackTrace();
        }
    }


    public void write(byte[] b) {
        try {
            if (saveFile) {
                fileOutputStream.write(b);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void write(byte[] b, int off, int len) {
        try {
            if (saveFile) {
                fileOutputStream.write(b, off, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void close() {
        if (saveFile) {
            try {
                // Flushes, then closes. IOExceptions here and in write are printed and not
                // rethrown, and writes after close fail the same quiet way.
                fileOutputStream.flush();
                fileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
