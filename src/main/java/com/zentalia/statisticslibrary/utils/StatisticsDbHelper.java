/*
 * Provides one shared SQLite database, statistic.db at schema version 4, with five tables. They
 * hold statistics reports, pending uploads (file path plus params), two
 * module/level/payload/remarks tables and device uuid/ssid pairs. getDatabase lazily builds the
 * helper and writable database once, caches both in static fields, then reruns the
 * create-if-not-exists statements on every call. The schema is written in both ensureTables and
 * createTables, so a table change has to be made in both places.
 */
package com.zentalia.statisticslibrary.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class StatisticsDbHelper extends SQLiteOpenHelper {
    private final String TAG = "DBHelper";


    /**
     * Cached after the first getDatabase call and returned to every later caller.
     */
    private static SQLiteDatabase database;
    private static StatisticsDbHelper instance;
    private static final String DB_NAME = "statistic.db";
    private static final int DB_VERSION = 4;

    private StatisticsDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * 获取到数据库
     */
    public static SQLiteDatabase getDatabase(Context context) {
        if (instance == null) {
            // Only the first call's context is used; later contexts are ignored. Opening the
            // writable database here triggers onCreate or onDowngrade when the stored version
            // calls for it.
            instance = new StatisticsDbHelper(context);
            database = instance.getWritableDatabase();
        }
        // "if not exists" makes this a no-op for tables already present, yet it still runs five
        // statements per call.
        ensureTables(database);
        return database;
    }

    private void dropTables(SQLiteDatabase db) {

        db.execSQL("drop table if exists tb_statistics");

        db.execSQL("drop table if exists tb_uploadnew");

        db.execSQL("drop table if exists tb_model");

        db.execSQL("drop table if exists tb_device_info");
        db.execSQL("drop table if exists tb_model_direct");
    }

    private static void ensureTables(SQLiteDatabase db) {
        db.execSQL("create table if not exists tb_statistics(id integer primary key autoincrement,report_content text,report_date text,report_type text)");
        db.execSQL("create table if not exists tb_uploadnew(id integer primary key autoincrement,upload_file_path text,upload_params text)");
        db.execSQL("create table if not exists tb_model(id integer primary key autoincrement,module text,level text,payload text,remarks text)");
        db.execSQL("create table if not exists tb_device_info(id integer primary key autoincrement,uuid text,ssid text)");
        db.execSQL("create table if not exists tb_model_direct(id integer primary key autoincrement,module text,level text,payload text,remarks text)");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        dropTables(db);
        createTables(db);
    }

    private void createTables(SQLiteDatabase db) {
        db.execSQL("create table if not exists tb_statistics(id integer primary key autoincrement,report_content text,report_date text,report_type text)");
        db.execSQL("create table if not exists tb_uploadnew(id integer primary key autoincrement,upload_file_path text,upload_params text)");
        db.execSQL("create table if not exists tb_model(id integer primary key autoincrement,module text,level text,payload text,remarks text)");

        db.execSQL("create table if not exists tb_device_info(id integer primary key autoincrement,uuid text,ssid text)");

        db.execSQL("create table if not exists tb_model_direct(id integer primary key autoincrement,module text,level text,payload text,remarks text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
