package com.baidu.duer.membersdk.utils;

import com.baidu.duer.membersdk.model.FloatItemData;
import com.baidu.duer.membersdk.model.MemberInfoData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 解析 bot 下发的会员数据：一个 JSON 数组，每项一个模板，键名同 FloatItemData 的字段，
 * 例如 [{"type":"TITLE","desc":"..","vipIcon":".."},{"type":"APK_BANNER","imageUrl":"..","clickUrl":".."},
 * {"type":"APK_VIP","userInfo":{"vipIcon":"..","title":"..","buttonUrl":".."}}]；index 缺省为数组中的位置
 */
public class DataAnalyzeUtil {
    private static final String TAG = "DataAnalyzeUtil";

    /**
     * @return 会员列表；数据不是这种格式时返回 null
     */
    public static ArrayList<FloatItemData> getData(String data) {
        try {
            JSONArray array = new JSONArray(data);
            ArrayList<FloatItemData> dataList = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                FloatItemData item = new FloatItemData();
                item.type = object.optString("type", "");
                item.vipIcon = getString(object, "vipIcon");
                item.desc = getString(object, "desc");
                item.imageUrl = getString(object, "imageUrl");
                item.clickUrl = getString(object, "clickUrl");
                item.index = object.optInt("index", i);
                JSONObject user = object.optJSONObject("userInfo");
                if (user != null) {
                    MemberInfoData userInfo = new MemberInfoData();
                    userInfo.vipIcon = getString(user, "vipIcon");
                    userInfo.userIcon = getString(user, "userIcon");
                    userInfo.title = getString(user, "title");
                    userInfo.desc = getString(user, "desc");
                    userInfo.buttonIcon = getString(user, "buttonIcon");
                    userInfo.bgImage = getString(user, "bgImage");
                    userInfo.buttonUrl = getString(user, "buttonUrl");
                    item.userInfo = userInfo;
                }
                dataList.add(item);
            }
            return dataList;
        } catch (JSONException e) {
            LogUtils.e(TAG + " getData error " + e.getMessage());
            return null;
        }
    }

    // 缺少或为 null 的键得到 null
    private static String getString(JSONObject object, String key) {
        return object.isNull(key) ? null : object.optString(key);
    }
}
