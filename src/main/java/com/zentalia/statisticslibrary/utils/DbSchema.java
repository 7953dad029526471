/*
 * Holds the SQLite statements that create and drop five tables: statistics reports, pending log
 * uploads, tracking records, device uuid/ssid info, and direct-link records. Create statements use
 * "if not exists" and drop statements use "if exists". Running a drop and then its create
 * therefore resets a table without error, whether or not the table is present.
 */
package com.zentalia.statisticslibrary.utils;

/**
 * Every table keys its rows by an AUTOINCREMENT id, so SQLite does not reuse the ids of deleted
 * rows. tb_model and tb_model_direct have identical columns, so their rows have the same shape.
 */
public class DbSchema {

    /**
     * Pair this with createStatisticsTable to rebuild the table; every stored report is lost.
     */
    public static final String dropStatisticsTable = "drop table if exists tb_statistics";
    /**
     * 创建统计表
     */
    public static final String createStatisticsTable = "create table if not exists tb_statistics(id integer primary key autoincrement," +
            "report_content text," +
            "report_date text," +
            "report_type text)";

    /**
     * 删除日志上传的表格
     */
    public static final String dropUploadNewTable = "drop table if exists tb_uploadnew";

    /**
     *  日志上传用的表格
     */
    public static final String createUploadNewTable = "create table if not exists tb_uploadnew(id integer primary key autoincrement," +
            "upload_file_path text," +
            "upload_params text)";

    /**
     * 创建埋点统计的表格
     */
    public static final String createModelTable = "create table if not exists tb_model(id integer primary key autoincrement," +
            "module text," +
            "level text," +
            "payload text," +
            "remarks text)";

    /**
     *  删除埋点统计的表格
     */
    public static final String dropModelTable = "drop table if exists tb_model";

    /**
     *  创建设备信息表（uuid与ssid）
     */
    public static final String createDeviceInfoTable = "create table if not exists tb_device_info(id integer primary key autoincrement," +
            "uuid text," +
            "ssid text)";

    /**
     *  删除设备信息表
     */
    public static final String dropDeviceInfoTable = "drop table if exists tb_device_info";

    /**
     * 直连上报数据保存的表格
     */
    public static final String createModelDirectTable = "create table if not exists tb_model_direct(id integer primary key autoincrement," +
            "module text," +
            "level text," +
            "payload text," +
            "remarks text)";

    /**
     * 删除直连上报数据保存的表格
     */
    public static final String dropModelDirectTable = "drop table if exists tb_model_direct";
}
