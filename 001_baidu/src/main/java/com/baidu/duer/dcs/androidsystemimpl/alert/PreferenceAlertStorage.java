package com.baidu.duer.dcs.androidsystemimpl.alert;

import com.baidu.duer.dcs.devicemodule.alerts.message.Alert;
import com.baidu.duer.dcs.systeminterface.AlertStorage;
import com.baidu.duer.dcs.util.util.ObjectMapperUtil;
import com.baidu.duer.dcs.util.util.PreferenceUtil;
import com.baidu.duer.dcs.util.util.SystemServiceManager;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;

/**
 * 闹钟以 JSON 数组存放在应用的 SharedPreferences 中
 */
public class PreferenceAlertStorage implements AlertStorage {
    private static final String FILE_NAME = "dcs_alerts";
    private static final String KEY_ALERTS = "alerts";

    @Override
    public void loadAlerts(LoadCallback loadCallback) {
        String json = (String) PreferenceUtil.get(SystemServiceManager.getAppContext(), FILE_NAME, KEY_ALERTS, "[]");
        ObjectMapper mapper = ObjectMapperUtil.instance().getObjectMapper();
        try {
            List<Alert> alerts = mapper.readValue(json,
                    mapper.getTypeFactory().constructCollectionType(List.class, Alert.class));
            loadCallback.onSucceed(alerts);
        } catch (IOException e) {
            loadCallback.onFailed(e.toString());
        }
    }

    @Override
    public void saveAlerts(List<Alert> alerts, SaveCallback saveCallback) {
        String json = ObjectMapperUtil.instance().objectToJson(alerts);
        if (json.isEmpty()) {
            saveCallback.onFailed("alerts cannot be written as JSON");
            return;
        }
        PreferenceUtil.put(SystemServiceManager.getAppContext(), FILE_NAME, KEY_ALERTS, json);
        saveCallback.onSucceed();
    }
}
