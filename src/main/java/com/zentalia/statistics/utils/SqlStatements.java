/*
 * SQL strings for three tables (statistics reports, pending uploads and model records), each with
 * a create-if-not-exists and a drop-if-exists form used by StatisticDbHelper.
 */
package com.zentalia.statistics.utils;

/**
 * 建表语句
 */
public class SqlStatements {

    // Statistics
    public static final String DROP_STATISTICS_TABLE = "drop table if exists tb_statistics";
    /**
     * All content columns are text, dates included, so ordering by report_date is string ordering.
     */
    public static final String CREATE_STATISTICS_TABLE = "create table if not exists tb_statistics(" +
            "id int auto_increment primary key," +
            "report_content text," +
            "report_date text," +
            "report_type text)";

    //UploadNew
    public static final String DROP_UPLOADNEW_TABLE = "drop table if exists tb_uploadnew";
    /**
     * Each pending upload row pairs a file path with its request parameters.
     */
    public static final String CREATE_UPLOADNEW_TABLE = "create table if not exists tb_uploadnew(" +
            "id int auto_increment primary key," +
            "upload_file_path text," +
            "upload_params text)";

    //Model
    public static final String CREATE_MODEL_TABLE = "create table if not exists tb_model(" +
            "id int auto_increment primary key," +
            "module text," +
            "level text," +
            "payload text," +
            "remarks text)";
    public static final String DROP_MODEL_TABLE = "drop table if exists tb_model";

}
