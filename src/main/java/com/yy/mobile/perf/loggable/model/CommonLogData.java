/*
 * Holds the fields of a common log entry that LogReporter.sendCommonLog turns into JSON, using
 * each @SerializedName as the key. Free-form extra data goes into infoMap through addInfoItem or
 * addInfoMap, which create the map on first use. InfoMapTypeAdapter flattens that map into one
 * "key:value;key:value" string when it is serialized, and it cannot read the string back.
 */
package com.yy.mobile.perf.loggable.model;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CommonLogData {
    /**
     * 终端类型
     */
    @SerializedName("scode")
    public int scode = 0;

    /**
     * This field is private and has only a getter and no setter, so it stays 0, but it is still
     * written to the JSON.
     */
    @SerializedName("datatype")
    private int datatype = 0;

    /**
     * 设备唯一标识
     */
    @SerializedName("devId")
    public String devId;

    /**
     * 设备型号
     */
    @SerializedName("model")
    public String model;

    /**
     * 平台、操作系统
     */
    @SerializedName("plat")
    public String plat;

    /**
     * 平台、操作系统版本
     */
    @SerializedName("osVer")
    public String osVer;

    /**
     * 网络类型
     */
    @SerializedName("net")
    public String net;

    /**
     * 来宾uid 或 用户uid
     */
    @SerializedName("uid")
    public long uid;

    /**
     * 手机号码
     */
    @SerializedName("phoneNum")
    public String phoneNum;

    /**
     * App 标识名
     */
    @SerializedName("app")
    public String app;

    /**
     * App 版本
     */
    @SerializedName("ver")
    public String ver;

    @SerializedName("time")
    public String time;

    // 备注
    @SerializedName("rev1")
    public String rev1;

    // 备注
    @SerializedName("rev2")
    public String rev2;

    /**
     * 其餘信息
     */
    @SerializedName("info")
    public InfoMap<String, String> infoMap;

    /**
     * A named subclass lets Gson match the registered adapter to this field's type instead of
     * treating it as an ordinary map.
     */
    public static class InfoMap<K, V> extends HashMap<K, V> {
    }

    public static class InfoMapTypeAdapter extends TypeAdapter<CommonLogData.InfoMap<String, String>> {
        public InfoMapTypeAdapter() {}

        @Override
        public void write(JsonWriter out, InfoMap<String, String> infoMap) throws IOException {
            if (infoMap != null) {
                StringBuilder builder = new StringBuilder();
                Set<Map.Entry<String, String>> entrySet = infoMap.entrySet();

                for (final Map.Entry<String, String> entry : entrySet) {
                    builder.append(entry.getKey()).append(":").append(entry.getValue());
                    builder.append(";");
                }

                int length = builder.length();
                // This guards the empty map, where there is no trailing separator to delete.
                if (length != 0) {
                    builder.deleteCharAt(length - 1);
                }

                out.value(builder.toString());
            } else {
                out.value("");
            }
        }

        @Override
        public InfoMap<String, String> read(JsonReader in) throws IOException {
            // We do not support read and return null.
            return null;
        }
    }


    public int getDatatype() {
        return datatype;
    }

    /**
     * A repeated key replaces the earlier value.
     */
    public void addInfoItem(String key, String value) {
        if (infoMap == null) {
            infoMap = new InfoMap<String, String>();
        }
        infoMap.put(key, value);
    }

    public void addInfoMap(Map<String, String> info) {
        if (infoMap == null) {
            infoMap = new InfoMap<String, String>();
        }
        infoMap.putAll(info);
    }
}
