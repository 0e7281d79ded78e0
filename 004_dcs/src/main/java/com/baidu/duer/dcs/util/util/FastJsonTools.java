package com.baidu.duer.dcs.util.util;

import com.alibaba.fastjson.JSON;

/**
 * 对象转 JSON 文本(fastjson)
 */
public class FastJsonTools {
    public static String serialize(Object object) {
        return JSON.toJSONString(object);
    }
}
