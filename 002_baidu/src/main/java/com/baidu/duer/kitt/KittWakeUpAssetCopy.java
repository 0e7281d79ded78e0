/*
 * Copies the wakeup resource file and the model files named by a WakeUpConfig from the app's
 * assets into a fixed subdirectory of its private files directory, on a background thread. copy
 * waits for any earlier copy thread to end, then checkIsNeedCopy checks that every asset exists,
 * creates the directory if absent and starts a CopyThread. A thread started for a new directory
 * copies everything; otherwise it compares MD5 digests and copies only missing or differing files.
 * Results are posted to the main looper: success gives the destination resource path and the model
 * paths joined by commas, failure gives a message. cancelCopy sets a volatile stop flag that halts
 * byte copying and suppresses the success callback.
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

public class KittWakeUpAssetCopy {
    private static final String TAG = "KittWakeUpAssetCopy";
    /**
     * Chunk size, in bytes, for each read and write when streaming an asset to disk.
     */
    private static final int BUFFER_SIZE = 8192;

    private AssetManager mAssetManager;
    private Context ctx;
    private File fileDir;
    /**
     * Subdirectory created under getFilesDir; every destination path is built from it and the
     * asset's bare file name.
     */
    private static final String DIR_NAME = "snowboy";
    private CopyThread copyThread;
    /**
     * Written on the caller's thread and read by the copy thread between chunks and before posting
     * success, hence volatile.
     */
    private volatile boolean stop ;
    private WakeUpConfig wakeUpConfig ;
    /**
     * Bound to the main looper, so listener callbacks run on the main thread whichever thread
     * started the copy.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public KittWakeUpAssetCopy(Context context , WakeUpConfig wakeUpConfig) {
        this.wakeUpConfig = wakeUpConfig;
        // The application context is kept, so this object does not hold a shorter-lived context.
        ctx = context.getApplicationContext();
        mAssetManager = ctx.getAssets();
        fileDir = ctx.getFilesDir();
    }

    /**
     * Joins the previous copy thread before starting a new one, so two threads never write the
     * same files; an interrupt during the join is remembered and the interrupt status is restored
     * only after the wait finishes.
     */
    public void copy(IStoreListener listener) throws IOException {
        if (copyThread != null) {
            boolean interrupted = false;
            while (copyThread.isAlive()) {
                try {
                    copyThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
            checkIsNeedCopy(listener);
        } else {
            checkIsNeedCopy(listener);
        }

    }

    private void checkIsNeedCopy(IStoreListener listener) {
        // Cleared so a cancelCopy from an earlier run does not stop or silence this one.
        stop = false;
        File snowBoyDir = new File(fileDir.getAbsolutePath() + "/" + DIR_NAME);
        // Checked before any disk work; a null or empty model list counts as missing.
        if (!isAssetsFileExists(wakeUpConfig.getResPath()) || !isUmdlFileExists(wakeUpConfig.getUmdlPath())) {
            String msg = "Missing wakeup asset files";
            LogUtil.ec(TAG, msg);
            sendFailed(listener , msg);
            return;
        }
        // A directory created just now holds no files, so the thread skips the digest comparison
        // and copies everything.
        if (!snowBoyDir.exists()) {
            if (!snowBoyDir.mkdirs()) {
                sendFailed(listener , "mkdirs failed," + snowBoyDir.getAbsolutePath());
                LogUtil.ec(TAG, "mkdirs failed");
                return;
            }

            copyThread = new CopyThread(listener, true);
            copyThread.start();
        } else {
            copyThread = new CopyThread(listener, false);
            copyThread.start();
        }
    }

    public void cancelCopy(){
        stop = true;
        //入队列一瞬间被移除
        handler.removeCallbacksAndMessages(null);
    }
    private final class CopyThread extends Thread {
        private boolean mIsFullCopy;
        private List<String> mNeedCopyFilesList;
        private IStoreListener listener;

        CopyThread(IStoreListener listener, boolean isFullCopy) {
            this.listener = listener;
            this.mIsFullCopy = isFullCopy;
            mNeedCopyFilesList = new LinkedList<>();
        }

        @Override
        public void run() {
            super.run();
            File snowBoyDir = new File(fileDir.getAbsolutePath() + "/" + DIR_NAME);
            if (mIsFullCopy) {
                mNeedCopyFilesList.add(wakeUpConfig.getResPath());
                for(String umdlPath: wakeUpConfig.getUmdlPath()){
                    mNeedCopyFilesList.add(umdlPath);
                }
                LogUtil.ic(TAG, "mkdirs ok,full copy");
            } else {
                //检测文件md5
                boolean isNeedCopy = false;
                // Only the last path segment is kept, so an asset "models/x.res" lands directly in
                // the subdirectory as "x.res".
                String destResPath = snowBoyDir.getAbsolutePath() + "/" + getAssetsFileName(wakeUpConfig.getResPath());
                String destResMd5 = MD5Util.getFileMD5(destResPath);
                InputStream inputStreamTemp;
                try {
                    // An empty digest is taken to mean the destination file is missing, so the
                    // file is queued without reading the asset.
                    if (TextUtils.isEmpty(destResMd5)) {
                        mNeedCopyFilesList.add(wakeUpConfig.getResPath());
                        LogUtil.ic(TAG, "res file not exits , needs copy");
                        isNeedCopy = true;
                    } else {
                        inputStreamTemp = mAssetManager.open(wakeUpConfig.getResPath());
                        String srcResMd5 = MD5Util.getStreamMD5(inputStreamTemp);
                        inputStreamTemp.close();
                        // Any difference between the asset's digest and the stored file's digest
                        // queues the file again.
                        if (!srcResMd5.equals(destResMd5)) {
                            mNeedCopyFilesList.add(wakeUpConfig.getResPath());
                            LogUtil.ic(TAG, "res file is too old, needs copy");
                            isNeedCopy = true;
                        }
                    }

                    for(String umdlPath: wakeUpConfig.getUmdlPath()){
                        String destUmdlPath = snowBoyDir.getAbsolutePath() + "/" + getAssetsFileName(umdlPath);
                        String destUmdlMd5 = MD5Util.getFileMD5(destUmdlPath);
                        if (TextUtils.isEmpty(destUmdlMd5)) {
                            mNeedCopyFilesList.add(umdlPath);
                            LogUtil.ic(TAG, "umdl file not exits , needs copy:"+umdlPath);
                            isNeedCopy = true;
                        } else {
                            inputStreamTemp = mAssetManager.open(umdlPath);
                            String srcUmdlMd5 = MD5Util.getStreamMD5(inputStreamTemp);
                            inputStreamTemp.close();
                            if (!destUmdlMd5.equals(srcUmdlMd5)) {
                                mNeedCopyFilesList.add(umdlPath);
                                LogUtil.ic(TAG, "umdl file  is too old, needs copy:"+umdlPath);
                                isNeedCopy = true;
                            }
                        }
                    }
                } catch (Exception e) {
                    sendFailed(listener , "check snowboy files md5 failed"+","+snowBoyDir.getAbsolutePath());
                    return;
                }

                // When every digest matches, success is reported straight away with no file
                // written.
                if (!isNeedCopy) {
                    LogUtil.ic(TAG, "no need to copy kit files");
                    fireOnCopySuccess(listener);
                    return;
                }
            }
            // Files are copied in queue order; the first IOException stops the rest and is
            // reported as failure.
            try {
                File destDir = new File(fileDir.getAbsolutePath() + "/" + DIR_NAME);
                for (String filePath : mNeedCopyFilesList) {
                    String destPath = destDir.getAbsolutePath() + "/" + getAssetsFileName(filePath);
                    copyFilesFromAssets(destPath, filePath);
                }
                fireOnCopySuccess(listener);
            } catch (IOException e) {
                e.printStackTrace();
                LogUtil.ec(TAG, "run: ", e);
                sendFailed(listener , e.getMessage());
            }
        }
    }

    /**
     * destUmdlPaths is a single string of destination model paths joined by commas, in the
     * config's order.
     */
    public interface IStoreListener {
        void onSucceed(String destResPath, String destUmdlPaths);

        void onFailed(String errorMessage);
    }

    private void fireOnCopySuccess(final IStoreListener listener) {
        // A set stop flag drops the success callback, even when all files were already copied.
        if (listener == null || stop) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Paths are rebuilt from the config when the callback runs, not taken from the
                // copy list, so they cover every model, copied or not.
                File snowBoyDir = new File(fileDir.getAbsolutePath() + "/" + DIR_NAME);
                List<String> destUmdlPathList = new LinkedList<>();
                for(String umdlPath : wakeUpConfig.getUmdlPath()){
                    String destUmdlPath = snowBoyDir.getAbsolutePath() + "/" +getAssetsFileName(umdlPath);
                    destUmdlPathList.add(destUmdlPath);
                }
                String destResPath = snowBoyDir.getAbsolutePath() + "/" + getAssetsFileName(wakeUpConfig.getResPath());
                StringBuilder pathBuidler = new StringBuilder();
                // Commas go only between entries: two models give "/d/a.umdl,/d/b.umdl", one model
                // gives its path alone.
                for(int i =0;i<destUmdlPathList.size();i++){
                    String destPath = destUmdlPathList.get(i);
                    pathBuidler.append(destPath);
                    if(i <destUmdlPathList.size()-1) {
                        pathBuidler.append(",");
                    }
                }
                listener.onSucceed(destResPath,pathBuidler.toString());
            }
        });
    }

    /**
     * Unlike the success path, this does not read the stop flag; only callbacks already queued are
     * removed by cancelCopy.
     */
    private void sendFailed(final IStoreListener listener, final String msg) {
        if(listener==null){
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFailed(msg);
            }
        });
    }

    private boolean isUmdlFileExists(List<String> umdlPaths) {
        // True only when every listed model exists; one missing file makes the count fall short.
        if(umdlPaths==null || umdlPaths.size()==0){
            return false;
        }
        int count = 0;
        for(String umdlPath : umdlPaths){
            boolean isExists = isAssetsFileExists(umdlPath);
            if(isExists){
                count++;
            }
        }
        if(count==umdlPaths.size()){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Lists the asset's parent folder and looks for an exact name match; "models/x.umdl" lists
     * "models" for "x.umdl", a bare name lists the root "". A listing error gives false.
     */
    private boolean isAssetsFileExists(String filePath) {
        if(filePath ==null){
            return false;
        }
        String assetPath = getAssetsFileDirPath(filePath);
        String assetName = getAssetsFileName(filePath);
        try {
            String[] fileNames = mAssetManager.list(assetPath);
            for(String fileName : fileNames){
                if(fileName.equals(assetName)){
                    return true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Everything before the last slash: "a/b/c.res" gives "a/b", and a name without a slash gives
     * "".
     */
    private String getAssetsFileDirPath(String filePath) {
        if(filePath.contains("/")){
            return filePath.substring(0,filePath.lastIndexOf("/"));
        }
        return "";
    }

    private String getAssetsFileName(String filePath) {
        if(filePath.contains("/")){
            return  filePath.substring(filePath.lastIndexOf("/")+1);
        }
        return  filePath;
    }

    /**
     * Deletes any existing file, then streams the asset in chunks until end of stream or until
     * stop is set, leaving whatever was written by then; both streams are closed in finally.
     */
    private void copyFilesFromAssets(String destPath,String assetFilename) throws IOException {
        LogUtil.ic(TAG, "destPath  " + destPath);
        LogUtil.ic(TAG, "asset_filename  " + assetFilename);
        File outFile = new File(destPath);
        if (outFile.exists()) {
            outFile.delete();
            LogUtil.ec(TAG, "overriding file " + destPath);
        }
        InputStream is = mAssetManager.open(assetFilename);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(destPath);
            byte[] buffer = new byte[BUFFER_SIZE];
            for (int readBytes; !stop && (readBytes = is.read(buffer)) != -1; ) {
                fos.write(buffer, 0, readBytes);
            }
            fos.flush();
        } finally {
            CommonUtil.closeQuietly(fos, is);
        }

    }
}
