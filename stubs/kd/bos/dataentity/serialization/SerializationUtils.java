/*
 * Stand-in for the host platform's SerializationUtils, handed to fastjson. The list form returns
 * a raw List, so the element class does not fix the list's type.
 */
package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {

    public static <T> T fromJsonString(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }

    @SuppressWarnings("rawtypes")
    public static List fromJsonStringToList(String json, Class<?> clazz) {
        return JSON.parseArray(json, clazz);
    }

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }
}
