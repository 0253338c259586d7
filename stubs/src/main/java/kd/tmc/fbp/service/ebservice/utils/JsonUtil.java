// Replacement for the treasury base library: JSON text to and from objects.
package kd.tmc.fbp.service.ebservice.utils;

import com.alibaba.fastjson.JSON;

public class JsonUtil {
    public static String toJson(Object obj) {
        return JSON.toJSONString(obj);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }
}
