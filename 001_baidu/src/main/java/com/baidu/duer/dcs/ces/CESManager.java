package com.baidu.duer.dcs.ces;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.duer.dcs.ces.event.EventData;
import com.baidu.duer.dcs.ces.event.Flow;
import com.baidu.duer.dcs.ces.event.FlowData;
import com.baidu.duer.dcs.ces.util.CesPreferences;
import com.baidu.duer.dcs.util.util.LogUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CES 的执行者: 事件和 flow 按上传规则(UploadPolicy)记录, 交给 CesBehaviorModel 存储和上传;
 * 所有对 CesBehaviorModel 的调用都在同一个后台线程上依次执行.
 */
public class CESManager {
    private static final String TAG = "CESManager";
    private static final String KEY_FLOW_HANDLE = "ces_flow_handle";

    private static volatile CESManager sInstance;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final UploadPolicy uploadPolicy = UploadPolicy.getInstance();
    private CesBehaviorModel model;

    private CESManager(final Context context) {
        post(new Runnable() {
            @Override
            public void run() {
                model = new CesBehaviorModel(context);
                model.clearCache();
            }
        });
    }

    public static CESManager getInstance() {
        if (sInstance == null) {
            synchronized (CESManager.class) {
                if (sInstance == null) {
                    sInstance = new CESManager(CES.getContext());
                }
            }
        }
        return sInstance;
    }

    public static boolean hasInstance() {
        return sInstance != null;
    }

    public void onEvent(String eventId, String value, int flag) {
        onEvent(new EventData(eventId, value, flag, eventTime(flag)));
    }

    public void onEvent(String eventId, JSONObject json, int flag) {
        onEvent(new EventData(eventId, json, flag, eventTime(flag)));
    }

    private void onEvent(final EventData event) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!uploadPolicy.checkRecord(event.getId(), event.getOption())) {
                    return;
                }
                event.setExpInfo(expInfo(event.getId()));
                event.setCategory(uploadPolicy.getCategory(event.getId()));
                event.setControl(uploadPolicy.isControl(event.getId()));
                if ((event.getOption() & CES.FLAG_EVENT_FILE) != 0) {
                    model.storeEvent(event);
                } else {
                    model.handleEvent(event);
                }
            }
        });
    }

    public Flow beginFlow(String flowId, JSONObject json, int flag) {
        return beginFlow(flowId, json == null ? "" : json.toString(), flag);
    }

    /**
     * @return null 表示按上传规则不记录该 flow
     */
    public Flow beginFlow(String flowId, String value, int flag) {
        if (!uploadPolicy.checkRecord(flowId, flag)) {
            return null;
        }
        Flow flow = new Flow(flowId, nextFlowHandle(), flag);
        final FlowData data = new FlowData(flowId, flow.getHandle(), flag, eventTime(flag), value);
        data.setExpInfo(expInfo(flowId));
        data.setCategory(uploadPolicy.getCategory(flowId));
        data.setControl(uploadPolicy.isControl(flowId));
        post(new Runnable() {
            @Override
            public void run() {
                model.handleFlow(data);
            }
        });
        return flow;
    }

    public void flowAddEvent(final Flow flow, String eventId, String value) {
        final JSONObject step = new JSONObject();
        try {
            step.put("id", eventId);
            step.put("timestamp", eventTime(flow.getOption()));
            if (!TextUtils.isEmpty(value)) {
                step.put("content", value);
            }
        } catch (JSONException e) {
            LogUtil.dc(TAG, "flowAddEvent", e);
        }
        post(new Runnable() {
            @Override
            public void run() {
                model.recordFlowStep(flow.getId(), flow.getHandle(), step.toString());
            }
        });
    }

    public void endFlow(final Flow flow) {
        final long endTime = System.currentTimeMillis();
        post(new Runnable() {
            @Override
            public void run() {
                model.endFlow(flow.getId(), flow.getHandle(), endTime, null);
            }
        });
    }

    public void cancelFlow(final Flow flow) {
        post(new Runnable() {
            @Override
            public void run() {
                model.cancelFlow(flow.getId(), flow.getHandle());
            }
        });
    }

    /**
     * 缓存中的事件先写入数据库, 再上传全部数据.
     */
    public void upload() {
        post(new Runnable() {
            @Override
            public void run() {
                model.flushOnExit();
                model.uploadAllData();
            }
        });
    }

    public void uploadFailedData() {
        post(new Runnable() {
            @Override
            public void run() {
                model.processFailedData();
            }
        });
    }

    public void flush() {
        post(new Runnable() {
            @Override
            public void run() {
                model.flushOnExit();
            }
        });
    }

    /**
     * 缓存写入数据库并关闭; 最多等待1秒让已排队的工作结束.
     */
    public void release() {
        post(new Runnable() {
            @Override
            public void run() {
                model.flushOnExit();
                model.closeDatabase();
            }
        });
        executor.shutdown();
        synchronized (CESManager.class) {
            sInstance = null;
        }
        try {
            executor.awaitTermination(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 由 CesBehaviorModel 在后台线程调用; CES 已释放并重新初始化、新的模型还没建好时丢弃
     */
    void uploadSendFile(JSONObject data, String md5) {
        if (model != null) {
            model.uploadSendFile(data, md5);
        }
    }

    void uploadJson(JSONObject data) {
        if (model != null) {
            model.uploadJson(data);
        }
    }

    /**
     * 上传成功删除待发送文件, 失败则记为失败, 留给 uploadFailedData 重发
     */
    void onUploadResult(final String fileName, final boolean success) {
        post(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    model.deleteUploadFile(fileName);
                } else {
                    model.onUploadFail(fileName);
                }
            }
        });
    }

    private void post(Runnable runnable) {
        try {
            executor.execute(runnable);
        } catch (RejectedExecutionException e) {
            LogUtil.dc(TAG, "CES released, dropped");
        }
    }

    private String expInfo(String id) {
        return uploadPolicy.checkAbtest(id) ? CES.getCESContext().getABTestExpInfos() : "";
    }

    private static long eventTime(int flag) {
        return (flag & CES.FLAG_DO_NOT_ADD_TIME) == 0 ? System.currentTimeMillis() : 0L;
    }

    private synchronized int nextFlowHandle() {
        int handle = CesPreferences.getInstance().getInt(KEY_FLOW_HANDLE, 0) + 1;
        CesPreferences.getInstance().putInt(KEY_FLOW_HANDLE, handle);
        return handle;
    }
}
