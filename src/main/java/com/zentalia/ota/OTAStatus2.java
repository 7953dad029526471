/*
 * Parses a JSON status report into a mutable value object holding a status code, raw counters and
 * sizes, and three phase percentages. fromJson is the only way to build one, since the constructor
 * is private; it reads only the keys that are present and leaves the rest at 0. The three
 * percentages never come from JSON: they start at 0 and are filled in afterwards through their
 * setters by whoever interprets the status code.
 */
package com.zentalia.ota;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OTA状态类
 * 此类用于表示OTA更新的状态、下载进度、更新进度和重启进度等信息
 */
public class OTAStatus2 {
    // 静态常量，表示OTA更新过程中的不同状态
    public static final int STATUS_IDLE = 0;
    /**
     * These codes are compared against the "status" value read in fromJson; the updater maps START
     * and DOWNLOADING reports onto percentages and treats COMPLETE, FAILED and REBOOTING as ending
     * its polling.
     */
    public static final int STATUS_START = 1;
    public static final int STATUS_COMPLETE = 2;
    public static final int STATUS_DOWNLOADING = 3;
    public static final int STATUS_VERIFYING = 4;
    public static final int STATUS_FAILED = 5;
    public static final int STATUS_REBOOTING = 6;

    /**
     * 当前状态
     */
    private int status = 0;

    // 下载进度百分比
    private int downloadPercent = 0;
    // 更新进度百分比
    private int updatePercent = 0;
    // 重启进度百分比
    private int rebootPercent = 0;

    // JSON字段 count
    public int count = 0;
    // JSON字段 dcount
    public int downloadCount = 0;
    // JSON字段 wcount
    public int waitingCount = 0;
    // JSON字段 tsize
    public int totalSize = 0;
    // JSON字段 dsize
    public int downloadSize = 0;
    // JSON字段 wsize
    public int writtenSize = 0;
    // JSON字段 csize
    public int checkSize = 0;
    // JSON字段 cdsize
    public int checkedDownloadSize = 0;
    // JSON字段 cwsize
    public int checkedWriteSize = 0;
    // 进度信息
    public int progress = 0;

    /**
     * 将JSON字符串转换为OTAStatus对象
     *
     * @param jsonStr JSON字符串，包含OTA状态的信息
     * @return 转换后的OTAStatus对象，解析失败时返回null
     */
    public static OTAStatus2 fromJson(String jsonStr) {
        // 初始化OTAStatus对象
        OTAStatus2 otaStatus = new OTAStatus2();
        // Any JSONException discards the partly filled object and makes the method return null, so
        // callers must check for null. This covers text that is not a JSON object at all and a
        // present key whose value can't be read as an int.
        try {
            // 解析JSON字符串
            JSONObject jsonObject = new JSONObject(jsonStr);
            // 检查是否包含各个字段，并赋值
            if (jsonObject.has("status")) {
                // Each key is optional: a missing key leaves its field at the default of 0, so
                // {"status":3,"progress":40} yields status 3, progress 40, and every count and
                // size 0.
                otaStatus.setStatus(jsonObject.getInt("status"));
            }
            if (jsonObject.has("count")) {
                otaStatus.count = jsonObject.getInt("count");
            }
            if (jsonObject.has("dcount")) {
                otaStatus.downloadCount = jsonObject.getInt("dcount");
            }
            if (jsonObject.has("wcount")) {
                otaStatus.waitingCount = jsonObject.getInt("wcount");
            }
            if (jsonObject.has("tsize")) {
                otaStatus.totalSize = jsonObject.getInt("tsize");
            }
            if (jsonObject.has("dsize")) {
                otaStatus.downloadSize = jsonObject.getInt("dsize");
            }
            if (jsonObject.has("wsize")) {
                otaStatus.writtenSize = jsonObject.getInt("wsize");
            }
            if (jsonObject.has("csize")) {
                otaStatus.checkSize = jsonObject.getInt("csize");
            }
            if (jsonObject.has("cdsize")) {
                otaStatus.checkedDownloadSize = jsonObject.getInt("cdsize");
            }
            if (jsonObject.has("cwsize")) {
                otaStatus.checkedWriteSize = jsonObject.getInt("cwsize");
            }
            // progress is copied as given with no range check, so values above 100 or below 0
            // reach the caller unchanged.
            if (jsonObject.has("progress")) {
                otaStatus.progress = jsonObject.getInt("progress");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // The stack trace is printed and null is returned instead of a status with only some
            // fields set.
            return null;
        }
        // 返回解析后的OTAStatus对象
        return otaStatus;
    }

    /**
     * OTAStatus的构造函数，私有化，防止外部直接实例化
     */
    private OTAStatus2() {
    }

    /**
     * 获取下载进度百分比
     *
     * @return 下载进度百分比
     */
    public int getDownloadPercent() {
        return downloadPercent;
    }

    /**
     * 设置下载进度百分比
     *
     * @param downloadPercent 下载进度百分比
     */
    public void setDownloadPercent(int downloadPercent) {
        // No clamping is done here or in the other percentage setters, so any int is stored
        // exactly as passed.
        this.downloadPercent = downloadPercent;
    }

    /**
     * 获取重启进度百分比
     *
     * @return 重启进度百分比
     */
    public int getRebootPercent() {
        return rebootPercent;
    }

    /**
     * 设置重启进度百分比
     *
     * @param rebootPercent 重启进度百分比
     */
    public void setRebootPercent(int rebootPercent) {
        this.rebootPercent = rebootPercent;
    }

    /**
     * 获取当前状态
     *
     * @return 当前状态
     */
    public int getStatus() {
        return status;
    }

    /**
     * 设置当前状态
     *
     * @param status 当前状态
     */
    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * 获取更新进度百分比
     *
     * @return 更新进度百分比
     */
    public int getUpdatePercent() {
        return updatePercent;
    }

    /**
     * 设置更新进度百分比
     *
     * @param updatePercent 更新进度百分比
     */
    public void setUpdatePercent(int updatePercent) {
        this.updatePercent = updatePercent;
    }

    /**
     * 重写toString方法，返回对象的属性信息
     *
     * @return 对象属性信息的字符串表示
     */
    @Override
    public String toString() {
        // Only the status code and the three derived percentages are printed; the counts, sizes
        // and progress read from JSON are left out, so log lines show the mapped values rather
        // than the raw report.
        return "OTAStatus{" +
                "status=" + status +
                ", downloadPercent=" + downloadPercent +
                ", updatePercent=" + updatePercent +
                ", rebootPercent=" + rebootPercent +
                '}';
    }
}
