/*
 * Copies the wake-up engine's resource file and model files from the APK assets into a "snowboy"
 * folder under the app's files directory on a background thread, and reports the resulting
 * absolute paths on the main thread. copyAssets waits for any running copy, then startCopy checks
 * that every configured asset is present. It picks a full copy when it has just created the
 * folder, or a checksum comparison that copies only missing or changed files when the folder
 * already exists. The volatile stopped flag is set by cancel and cleared by each new start, and
 * both the copy loop and the success notification read it. Listeners receive either the resource
 * path plus a comma-joined list of model paths, or a failure message.
 */
package com.baidu.duer.kitt;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.baidu.duer.dcs.util.util.CommonUtil;
import com.baidu.duer.dcs.util.util.LogUtil;
import com.baidu.duer.dcs.util.util.MD5Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

/**
 * 拷贝Snowboy文件.
 */
public class WakeUpAssetCopier {

    /**
     * Bound to the main looper, so every listener callback runs on the main thread whichever
     * thread produced the result.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Context context;
    private AssetManager assets;
    private File filesDir;
    private CopyThread copyThread;
    /**
     * Written by cancel and startCopy on the caller's thread and read by the copy thread, hence
     * volatile.
     */
    private volatile boolean stopped;

    private WakeUpConfig config;

    /**
     * 构造函数，初始化WakeUpAssetCopier.
     *
     * @param context 上下文
     */
    public WakeUpAssetCopier(Context context,WakeUpConfig wakeUpConfig) {
        this.config = wakeUpConfig;
        // The application context supplies both the assets and the files directory.
        this.context = context.getApplicationContext();
        this.assets = this.context.getAssets();
        this.filesDir = this.context.getFilesDir();
    }

    /**
     * 拷贝文件.
     *
     * @param l 拷贝结果回调
     */
    public void copyAssets(AssetCopyListener l) {
        // Waits for an earlier copy to finish so two threads never write the same files. This
        // blocks the calling thread, even if join is interrupted.
        if (copyThread != null) {
            while (copyThread.isAlive()) {
                try {
                    copyThread.join();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            startCopy(l);
        } else {
            startCopy(l);
        }
    }

    private void startCopy(AssetCopyListener l) {
        stopped = false;
        // Every copied file lands directly in this folder under its bare file name, whatever
        // folder it had in assets.
        File wakeUpDir = new File(filesDir.getAbsolutePath() + "/" + "snowboy");

        // Checks the asset side only. When the resource or any model is absent from assets, no
        // thread is started and the failure is posted at once.
        boolean allExist = fileExists(config.getResPath())&&allFilesExist(config.getUmdlPath());

        if (allExist) {
            // A folder that did not exist cannot hold older copies, so the checksum pass is
            // skipped and everything is copied.
            if (!wakeUpDir.exists()) {
                if (wakeUpDir.mkdirs()) {
                    copyThread = new CopyThread(l, true);
                    copyThread.start();
                } else {
                    notifyFailure(l, "mkdirs failed," + wakeUpDir.getAbsolutePath());
                    LogUtil.ec("KittWakeUpAssetCopy", "mkdirs failed");
                }
            } else {
                copyThread = new CopyThread(l, false);
                copyThread.start();
            }
        } else {
            String message = "Missing wakeup asset files";
            LogUtil.ec("KittWakeUpAssetCopy", message);
            notifyFailure(l, message);
        }
    }

    /**
     * 取消拷贝任务.
     */
    public void cancel() {
        // Stops future success posts and removes all runnables already queued on the main handler,
        // failures included. A running copy stops after its current chunk.
        stopped = true;
        handler.removeCallbacksAndMessages(null);
    }

    private void notifySuccess(final AssetCopyListener l) {
        // stopped is checked when posting, not when the runnable runs; runnables already queued
        // are removed by cancel instead.
        if (l != null && !stopped) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Paths are rebuilt from config rather than from what was copied, so a skipped
                    // copy and a fresh copy report the same paths. For model paths d/m1 and m2,
                    // the second argument reads <filesDir>/snowboy/m1,<filesDir>/snowboy/m2.
                    File file = new File(filesDir.getAbsolutePath() + "/" + "snowboy");
                    List<String> umdlPaths = new LinkedList<>();
                    for(String path : config.getUmdlPath()){
                        umdlPaths.add(file.getAbsolutePath() + "/" + getFileName(path));
                    }
                    String resPath = file.getAbsolutePath() + "/" + getFileName(config.getResPath());

                    StringBuilder sb = new StringBuilder();
                    for(int i =0;i<umdlPaths.size();i++){
                        sb.append(umdlPaths.get(i));
                        if(i<umdlPaths.size()-1){
                            sb.append(",");
                        }
                    }

                    l.onSuccess(resPath, sb.toString());
                }
            });
        }
    }

    private void notifyFailure(final AssetCopyListener l, final String msg) {
        if (l != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    l.onFailure(msg);
                }
            });
        }
    }

    private boolean allFilesExist(List<String> files) {
        // A null or empty model list counts as missing, so at least one model path must be
        // configured.
        if (files == null || files.size() == 0) {
            return false;
        }

        int count = 0;
        for (String f : files) {
            if (fileExists(f)) {
                ++count;
            }
        }
        if (count == files.size()) {
            return true;
        }
        return false;
    }

    /**
     * Lists the asset folder and compares bare names; a null path or an IOException from listing
     * counts as absent.
     */
    private boolean fileExists(String filepath) {
        if (filepath == null) {
            return false;
        }
        String dirPath = getDirPath(filepath);
        String fileName = getFileName(filepath);
        try {
            String[] files = assets.list(dirPath);
            for (String file : files) {
                if (file.equals(fileName)) {
                    return true;
                }
            }
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * For example, "a/b/c" gives "a/b", and a name without a slash gives "", the assets root.
     */
    private String getDirPath(String filePath) {
        if (filePath.contains("/")) {
            return filePath.substring(0, filePath.lastIndexOf("/"));
        }
        return "";
    }

    /**
     * For example, "a/b/c" gives "c", and a name without a slash is returned unchanged.
     */
    private String getFileName(String filePath) {
        if (filePath.contains("/")) {
            return filePath.substring(filePath.lastIndexOf("/") + 1);
        }
        return filePath;
    }

    /**
     * Runs one copy pass. fullCopy decides whether every configured asset is queued, or only those
     * whose local copy is missing or differs.
     */
    private final class CopyThread extends Thread {
        private AssetCopyListener listener;
        private boolean fullCopy;
        /**
         * Asset paths queued for copying; run fills this list before any file is written.
         */
        private List<String> filesToCopy;

        CopyThread(AssetCopyListener l, boolean fullCopy) {
            this.listener = l;
            this.fullCopy = fullCopy;
            this.filesToCopy = new LinkedList<>();
        }

        @Override
        public void run() {
            super.run();
            File wakeUpDir = new File(filesDir.getAbsolutePath() + "/" + "snowboy");
            if (fullCopy) {
                /*添加本地文件*/
                filesToCopy.add(config.getResPath());
                for(String umdlPath : config.getUmdlPath()){
                    filesToCopy.add(umdlPath);
                }
                LogUtil.ic("KittWakeUpAssetCopy", "mkdirs ok,full copy");
            } else {
                /*md5*/
                boolean copy = false;
                // An empty digest is taken to mean the local file is absent, as the log message
                // says, so the file is queued without opening the asset.
                String md5 = MD5Util.getFileMD5(wakeUpDir.getAbsolutePath() + "/" + getFileName(config.getResPath()));
                try {
                    if(TextUtils.isEmpty(md5)){
                        filesToCopy.add(config.getResPath());
                        LogUtil.ic("KittWakeUpAssetCopy", "res file not exits , needs copy");
                        copy = true;
                    }else{
                        // Digests the packaged asset and queues the file when the two digests
                        // differ.
                        InputStream is = assets.open(config.getResPath());
                        String remoteMd5 = MD5Util.getStreamMD5(is);
                        is.close();
                        if (!remoteMd5.equals(md5)) {
                            filesToCopy.add(config.getResPath());
                            LogUtil.ic("KittWakeUpAssetCopy", "res file is too old, needs copy");
                            copy = true;
                        }
                    }

                    // Applies the same check to each model. Any single model that is missing or
                    // differs sets copy, but only that model is queued.
                    for(String umdlPath : config.getUmdlPath()){
                        md5 = MD5Util.getFileMD5(wakeUpDir.getAbsolutePath() + "/" + getFileName(umdlPath));
                        if(TextUtils.isEmpty(md5)){
                            filesToCopy.add(umdlPath);
                            LogUtil.ic("KittWakeUpAssetCopy", "umdl file not exits , needs copy:"+umdlPath);
                            copy = true;
                        }else{
                            InputStream is = assets.open(umdlPath);
                            String remoteMd5 = MD5Util.getStreamMD5(is);
                            is.close();
                            if (!md5.equals(remoteMd5)) {
                                filesToCopy.add(umdlPath);
                                LogUtil.ic("KittWakeUpAssetCopy", "umdl file  is too old, needs copy:"+umdlPath);
                                copy = true;
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure while hashing aborts the pass with nothing copied, even if
                    // earlier files were already queued.
                    notifyFailure(listener, "check snowboy files md5 failed," + wakeUpDir.getAbsolutePath());
                    return;
                }

                // Everything matches, so success is reported without writing anything.
                if (!copy) {
                    LogUtil.ic("KittWakeUpAssetCopy", "no need to copy kit files");
                    notifySuccess(listener);
                    return;
                }
            }

            try {
                File file = new File(filesDir.getAbsolutePath() + "/" + "snowboy");
                // Copies in queue order. An IOException on one file skips the rest and reports
                // failure with the exception's message.
                for (String assetFile : filesToCopy) {
                    String destPath = file.getAbsolutePath() + "/" + getFileName(assetFile);
                    copyFile(destPath, assetFile);
                }
                notifySuccess(listener);
            } catch (IOException e) {
                e.printStackTrace();;
                LogUtil.ec("KittWakeUpAssetCopy", "run: ", e);
                notifyFailure(listener, e.getMessage());
            }
        }
    }

    /**
     * Replaces the destination with the asset's bytes in 8192-byte chunks, throwing IOException if
     * the asset cannot be opened or a write fails.
     */
    private void copyFile(String destPath, String asset_filename) throws IOException {
        LogUtil.ic("KittWakeUpAssetCopy", "destPath  " + destPath);
        LogUtil.ic("KittWakeUpAssetCopy", "asset_filename  " + asset_filename);

        File file = new File(destPath);
        // The existing file is deleted first, so a copy that stops partway leaves a partial or
        // empty file rather than the old one.
        if (file.exists()) {
            file.delete();
            LogUtil.ec("KittWakeUpAssetCopy", "overriding file " + destPath);
        }
        InputStream is = assets.open(asset_filename);
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(destPath);
            byte[] buffer = new byte[8192];
            int bytesRead;
            // stopped is checked before each read, so cancel ends the copy after the current
            // chunk. The caller then still calls notifySuccess, which posts nothing because
            // stopped is set.
            while ((!stopped) && (bytesRead = is.read(buffer)) != -1) {
                os.write(buffer, 0, bytesRead);
            }
            os.flush();
        } finally {
            // Both streams are handed over even when reading or writing threw; os is still null if
            // opening the destination failed.
            CommonUtil.closeQuietly(os, is);
        }
    }

    /**
     * Snowboy文件拷贝监听器接口.
     */
    public interface AssetCopyListener {
        /**
         * 拷贝成功.
         *
         * @param resFilePath snowboy的res文件路径
         * @param umdlFilePath snowboy文件路径
         */
        void onSuccess(String resFilePath, String umdlFilePath);

        /**
         * 拷贝失败.
         *
         * @param msg 失败原因
         */
        void onFailure(String msg);
    }
}
