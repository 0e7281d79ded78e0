package com.baidu.duer.dcs.nlp;

import android.content.Context;

import com.baidu.duer.dcs.util.util.FileCopy;

import java.io.File;
import java.io.IOException;

/**
 * NLP资源文件工具
 */
class NlpUtils {

    /**
     * Copies an "assets://" (or file) source to dest, creating the parent directory of dest
     * first. Throws IOException when the copy fails.
     */
    static void fileCopy(Context context, String source, String dest) throws IOException {
        File dir = new File(dest).getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            throw new IOException("mkdirs failed: " + dir);
        }
        if (!FileCopy.copyFile(source, dest)) {
            throw new IOException("copy failed: " + source + " -> " + dest);
        }
    }
}
