/*
 * Opens one shared writable SQLite database, statistic.db, created lazily on the first getDatabase
 * call and reused afterwards. Every getDatabase call reruns the create-if-not-exists statements,
 * so the three tables exist even where onCreate did not make them, for example after an upgrade,
 * since onUpgrade does nothing.
 */
package com.zentalia.statistics.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLite 数据库帮助类
 */

public class StatisticDbHelper extends SQLiteOpenHelper {

    private final String TAG = "DBHelper";
    private static final String DB_NAME = "statistic.db";

    /**
     * Raising this calls onUpgrade, which does nothing, so new tables depend on ensureTables, and
     * column changes to existing tables are never applied.
     */
    private static final int DB_VERSION = 2;

    /**
     * Static, so the helper and database are opened once per process and shared by every caller.
     */
    private static SQLiteDatabase database ;

    private static StatisticDbHelper instance;

    /**
     * 构造函数
     */
    private StatisticDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static SQLiteDatabase getDatabase(Context context){
        if (instance == null){
            // Only the first caller's Context builds the helper; later calls reuse it.
            instance = new StatisticDbHelper(context);
            database = instance.getWritableDatabase();
        }
        ensureTables(database);
        return database;
    }

    private void createTables(SQLiteDatabase db){
        db.execSQL(SqlStatements.CREATE_STATISTICS_TABLE);
        db.execSQL(SqlStatements.CREATE_UPLOADNEW_TABLE);
        db.execSQL(SqlStatements.CREATE_MODEL_TABLE);
    }

    private void dropTables(SQLiteDatabase db){
        db.execSQL(SqlStatements.DROP_STATISTICS_TABLE);
        db.execSQL(SqlStatements.DROP_UPLOADNEW_TABLE);
        db.execSQL(SqlStatements.DROP_MODEL_TABLE);
    }

    /**
     * Static twin of createTables, needed because getDatabase is static and has no helper instance
     * in scope.
     */
    private static void ensureTables(SQLiteDatabase db){
        db.execSQL(SqlStatements.CREATE_STATISTICS_TABLE);
        db.execSQL(SqlStatements.CREATE_UPLOADNEW_TABLE);
        db.execSQL(SqlStatements.CREATE_MODEL_TABLE);
    }

    /**
     * 创建表
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    /**
     * 数据库升级（不做处理）
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * 数据库降级：删表后重建
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Downgrade drops and rebuilds the tables, so all stored rows are lost. SQLiteOpenHelper's
        // default downgrade, which throws, is not called.
        dropTables(db);
        createTables(db);
    }
}
