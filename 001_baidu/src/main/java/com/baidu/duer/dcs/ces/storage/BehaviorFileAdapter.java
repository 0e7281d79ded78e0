package com.baidu.duer.dcs.ces.storage;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.baidu.duer.dcs.ces.config.CesConfig;
import com.baidu.duer.dcs.ces.event.EventData;
import com.baidu.duer.dcs.ces.event.UploadData;
import com.baidu.duer.dcs.util.util.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Appends events to a cache file under the app's files directory, one Base64 line per event, and
 * reads or deletes that file as a whole.
 */
public class BehaviorFileAdapter {

    private static final boolean DEBUG_ENABLED = true & CesConfig.DEBUG;

    private static final String TAG = "CESBehaviorFileAdapter";

    private final static int LOG_TYPE_DATA = 0;

    private Context context;

    private final static String DIR_NAME = "cesfiledir";
    private final static String FILE_EVENTS = "filedata";
    private final static String FILE_EVENTS_REAL = "filereal";
    private final static String END = "\n";

    public BehaviorFileAdapter(Context context) {
        this.context = context;
    }
    /**
     * 写入事件到事件缓存文件
     *
     * @param event  事件
     * @param isReal 真实事件
     */
    public void saveEvent(EventData event, boolean isReal) {
        // 文件路径，真实事件和普通事件使用不同文件
        String fileDir = context.getFilesDir() + File.separator + DIR_NAME;
        File dir = new File(fileDir);
        if (!dir.exists()) {
            dir.mkdir();
        }
        // isReal picks the real-event file; readEvents and clearEvents must get the same flag
        // value to reach the same file.
        File fileFinal = new File(fileDir, isReal ? FILE_EVENTS_REAL : FILE_EVENTS);
        //  一行一个事件json，并base64
        JSONObject json = new JSONObject();
        try {
            json.put("type", event.getId());
            json.put("timestamp", event.getTime());
            json.put("log_type", LOG_TYPE_DATA);
            if (!TextUtils.isEmpty(event.getContent())) {
                json.put("content", event.getContent());
            } else if (event.getJsonContent() != null) {
                json.put("content", event.getJsonContent().toString());
            }
            if (!TextUtils.isEmpty(event.getExpInfo())) {
                json.put("abtest", event.getExpInfo());
            }
            if (!TextUtils.isEmpty(event.getCategory())) {
                json.put("c", event.getCategory());
            }
            if (event.isControl()) {
                json.put("of", "1");
            }
        } catch (JSONException e) {
            LogUtil.dc(TAG, e.getMessage());
        }
        LogUtil.dc(TAG, "saveEvent:" + json.toString());
        // NO_WRAP keeps each encoded event on one line, so the END newline after it is the only
        // line break and readEvents can read one event per line.
        byte[] content = Base64.encode(json.toString().getBytes(), Base64.NO_WRAP);
        FileOutputStream out = null;
        try {
            // Append mode: each call adds one line, and the file keeps growing until clearEvents
            // deletes it.
            out = new FileOutputStream(fileFinal, true);
            out.write(content);
            out.write(END.getBytes());
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 从事件缓存文件获取到上传数据，并将数据添加到UploadData。
     *
     * @param uploadData 接收数据的上传对象
     * @param isReal     真实事件
     * @return true 有数据  false 无数据
     */
    public boolean readEvents(UploadData uploadData, boolean isReal) {
        boolean hasData = false;
        String fileDir = context.getFilesDir() + File.separator + DIR_NAME;
        File dir = new File(fileDir);
        if (!dir.exists()) {
            dir.mkdir();
        }
        File fileEvents = new File(fileDir, isReal ? FILE_EVENTS_REAL : FILE_EVENTS);
        if (fileEvents.exists()) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(fileEvents));
                String line = "";
                // Only positive timestamps move these bounds, e.g. lines stamped 500, 300 and 0
                // give 300 and 500. With none positive, saveTime gets Long.MAX_VALUE and 0
                // unchanged.
                long firstTime = Long.MAX_VALUE;
                long lastTime = 0;
                while ((line = reader.readLine()) != null) {
                    JSONObject jsonObject = new JSONObject(new String(Base64.decode(line.getBytes(), Base64.NO_WRAP)));
                    // One event carrying abtest marks the whole upload.
                    if (jsonObject.has("abtest")) {
                        uploadData.setIsAbtest("1");
                    }
                    long time = jsonObject.getLong("timestamp");
                    if (time > 0) {
                        if (time < firstTime) {
                            firstTime = time;
                        }
                        if (time > lastTime) {
                            lastTime = time;
                        }
                    }
                    uploadData.addData(jsonObject);
                    hasData = true;
                }
                uploadData.saveTime(firstTime, lastTime);
            } catch (Exception e) {
                LogUtil.dc(TAG, "getExceptionList read fail:", e);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception e) {
                        LogUtil.dc(TAG, "getExceptionList close fail:", e);
                    }
                }
            }
        }
        return hasData;
    }

    /**
     * 删除事件缓存文件
     *
     * @param isReal 真实事件
     */
    public void clearEvents(boolean isReal) {
        String fileDir = context.getFilesDir() + File.separator + DIR_NAME;
        File dir = new File(fileDir);
        if (!dir.exists()) {
            dir.mkdir();
        }
        File fileEvents = new File(fileDir, isReal ? FILE_EVENTS_REAL : FILE_EVENTS);
        if (fileEvents.exists()) {
            fileEvents.delete();
        }
    }
}
