/*
 * Describes the outcome of one request, such as its target IP, URI, result code and response time,
 * as an element of the "info" list in LogData.
 */
package com.yy.mobile.perf.loggable.model;

import com.google.gson.annotations.SerializedName;

public class InfoItem {

    @SerializedName("sid")
    public long sid;
    // 目标IP
    @SerializedName("targetIp")
    public String targetIp;
    // 来宾:-，用户:请求参数
    @SerializedName("req")
    public String req = "-";
    /**
     * 业务诊断错误
     */
    @SerializedName("scode")
    public int scode;
    @SerializedName("uri")
    public String uri;
    /**
     * 系统诊断错误代码
     */
    @SerializedName("rc")
    public String rc;

    @SerializedName("respTime")
    public long respTime;

    @SerializedName("respMsg")
    public String respMsg;

    @SerializedName("errTime")
    public String errTime;

    // 日志的备注1
    @SerializedName("d_rev1")
    public String d_rev1;

    // 备注
    @SerializedName("d_rev2")
    public String d_rev2;
}
