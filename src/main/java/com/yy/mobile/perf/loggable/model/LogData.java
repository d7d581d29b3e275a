/*
 * Carries device, user and app fields for an error log together with a list of InfoItem entries,
 * and is serialized with a default Gson by LogReporter.send. The list is created lazily by the add
 * methods, so it stays null until something is added.
 */
package com.yy.mobile.perf.loggable.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class LogData {

    /**
     * Public and initialised to 0; unlike the same field in CommonLogData, callers can change it.
     */
    @SerializedName("datatype")
    public int datatype = 0;

    /**
     * 平台、大类
     */
    @SerializedName("plat")
    public String plat;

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
     * App 标识名
     */
    @SerializedName("app")
    public String app;

    /**
     * App 版本
     */
    @SerializedName("ver")
    public String ver;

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

    // 备注
    @SerializedName("rev1")
    public String rev1;

    // 备注
    @SerializedName("rev2")
    public String rev2;

    /**
     * Serialized under the key "info" as a JSON array of InfoItem objects.
     */
    @SerializedName("info")
    public List<InfoItem> infoItemList;

    public void addInfoItem(InfoItem infoItem) {
        if (infoItemList == null) {
            infoItemList = new ArrayList<InfoItem>();
        }
        infoItemList.add(infoItem);
    }

    /**
     * Appends all the items, in order, after any already present; passing null throws
     * NullPointerException from ArrayList.addAll.
     */
    public void addInfoItemList(List<InfoItem> infoItems) {
        if (infoItemList == null) {
            infoItemList = new ArrayList<InfoItem>();
        }
        infoItemList.addAll(infoItems);
    }
}
