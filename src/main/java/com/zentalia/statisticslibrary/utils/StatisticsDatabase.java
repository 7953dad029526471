/*
 * Stores statistics events, upload records, two message tables, and device info in an already open
 * SQLiteDatabase, and reads them back as model beans or maps. Writes run execSQL with bound
 * arguments. Reads run rawQuery, copy each row into a fresh object, and close the cursor in a
 * finally block. Upload and device-info writes first check for a row with the same file path or
 * uuid, so repeated saves do not add copies. Every method works on the one handle passed to the
 * constructor, so close() should be the last call.
 */
package com.zentalia.statisticslibrary.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.statistics.model.CommandMessage;
import app.statistics.model.DirectLinkMessage;
import app.statistics.model.EventRecord;
import app.statistics.model.UploadPayload;

public class StatisticsDatabase {
    /**
     * Shared handle used by every method; it is never opened or replaced here, and only close()
     * checks it for null.
     */
    SQLiteDatabase db;

    public StatisticsDatabase(SQLiteDatabase db) {
        this.db = db;
    }

  
    /**
     * Closes the shared handle; any method called afterwards runs against a closed database.
     */
    public void close() {
        if (null != db) {
            db.close();
        }
    }

    /**
     * 插入一个事件
     *
     * @param EventRecord 事件实体bean
     */
    public void insertStatistic(EventRecord eventRecord) {
        // Arguments are bound by position in the order content, date, type, so quotes inside
        // report content need no escaping.
        db.execSQL("insert into tb_statistics(report_content,report_date,report_type)values(?,?,?)"
                , new Object[]{eventRecord.getReportContent(), eventRecord.getReportDate(), eventRecord.getReportType()});
    }

    /**
     * 是否已存在该上传文件
     *
     * @param UploadPayload 上传文件实体bean
     */
    public boolean hasUpload(UploadPayload uploadPayload) {
        boolean has = false;
        // Only the number of matching rows matters: one or more gives true. If reading the count
        // throws, the catch keeps has at false.
        Cursor cu = db.rawQuery("select id from tb_uploadnew where upload_file_path=?", new String[]{uploadPayload.getUploadFilePath()});
        try {
            if (cu.getCount() != 0) {
                has = true;
            }
        } catch (Exception e) {
        } finally {
            cu.close();
        }
        return has;
    }

    /**
     * 插入一个上传文件
     *
     * @param UploadPayload 上传文件实体bean
     */
    public void insertUpload(UploadPayload uploadPayload) {
        // Uniqueness is by path only: a second insert with the same path and different params does
        // nothing, and the first row's params are kept.
        if (!hasUpload(uploadPayload)) {
            db.execSQL("insert into tb_uploadnew(upload_file_path,upload_params)values(?,?)"
                    , new Object[]{uploadPayload.getUploadFilePath(), uploadPayload.getUploadParams()});

        }
    }

    /**
     * 查找某种类型的事件
     */
    public List<EventRecord> getStatisticsByType(String type) {
        // Exact match on type; an unknown type gives an empty list, not null. Columns are looked
        // up by name, so their order in the table does not matter.
        Cursor cu = db.rawQuery("select * from tb_statistics where report_type=?", new String[]{type});
        List<EventRecord> list = new ArrayList<EventRecord>();
        // If reading a row throws, the catch returns the rows collected so far, and finally still
        // closes the cursor.
        try {
            while (cu.moveToNext()) {
                EventRecord eventRecord = new EventRecord();
                eventRecord.setReportContent(cu.getString(cu.getColumnIndex("report_content")));
                eventRecord.setReportDate(cu.getString(cu.getColumnIndex("report_date")));
                eventRecord.setReportType(cu.getString(cu.getColumnIndex("report_type")));
                list.add(eventRecord);
            }
        } catch (Exception e) {
        } finally {
            cu.close();
        }
        return list;
    }

    /**
     * 删除某一天的事件
     */
    public void deleteStatisticsByDate(String reportDate) {
        // Plain string equality, so the date must be passed in the same text form that
        // insertStatistic stored.
        db.execSQL("delete from tb_statistics where report_date=?", new Object[]{reportDate});
    }

    /**
     * 删除某种类型的事件
     */
    public void deleteStatisticsByType(String reportType) {
        db.execSQL("delete from tb_statistics where report_type=?", new Object[]{reportType});
    }

    /**
     * 删除某一上传对象
     */
    public void deleteUploadByPath(String filePath) {
        // Removes every upload row with this exact path, after which insertUpload accepts that
        // path again.
        db.execSQL("delete from tb_uploadnew where upload_file_path=?", new Object[]{filePath});
    }
   
    public void insertModel(CommandMessage commandMessage) {
        // No duplicate check, unlike uploads: the same message inserted twice gives two rows.
        db.execSQL("insert into tb_model(module,level,payload)values(?,?,?)"
                , new Object[]{commandMessage.getModule(), commandMessage.getLevel(), commandMessage.getPayload()});
    }

    /**
     * 获得所有model
     **/
    public List<CommandMessage> getModels() {
        // A null selection-args array is allowed because the query has no placeholders.
        Cursor cu = db.rawQuery("select * from tb_model", null);
        List<CommandMessage> list = new ArrayList<CommandMessage>();
        try {
            while (cu.moveToNext()) {
                CommandMessage commandMessage = new CommandMessage();
                commandMessage.setLevel(cu.getString(cu.getColumnIndex("level")));
                commandMessage.setModule(cu.getString(cu.getColumnIndex("module")));
                commandMessage.setPayload(cu.getString(cu.getColumnIndex("payload")));
                list.add(commandMessage);
            }
        } catch (Exception e) {
        } finally {
            cu.close();
        }
        return list;
    }
   
    public List<UploadPayload> getUploads() {
        Cursor cu = db.rawQuery("select * from tb_uploadnew ", null);
        List<UploadPayload> list = new ArrayList<UploadPayload>();
        try {
            while (cu.moveToNext()) {
                UploadPayload uploadPayload = new UploadPayload();
                uploadPayload.setUploadFilePath(cu.getString(cu.getColumnIndex("upload_file_path")));
                uploadPayload.setUploadParams(cu.getString(cu.getColumnIndex("upload_params")));
                list.add(uploadPayload);
            }
        } catch (Exception e) {
        } finally {
            cu.close();
        }
        return list;
    }
    
    /**
     * 获得所有model的level
     **/
    public List<String> getModelLevels() {
        // Reads only the level column, one entry per row with duplicates kept, in the same row
        // order that getModels returns.
        Cursor cu = db.rawQuery("select * from tb_model", null);
        List<String> list = new ArrayList<String>();
        try {
            while (cu.moveToNext()) {
                list.add(cu.getString(cu.getColumnIndex("level")));
            }
        } catch (Exception e) {
        } finally {
            cu.close();
        }
        return list;
    }

  
    public void clearModels() {
        // Empties tb_model only; tb_model_direct is cleared separately by clearDirectModels.
        db.execSQL("delete from tb_model");
    }

    /**
     * 清空所有的direct model
     */
    public void clearDirectModels() {
        db.execSQL("delete from tb_model_direct");
    }

    
    public void insertDirectModel(DirectLinkMessage directLinkMessage) {
        // Same column layout as tb_model, but rows go to the separate direct table.
        db.execSQL("insert into tb_model_direct(module,level,payload)values(?,?,?)",
                new Object[]{directLinkMessage.getModule(), directLinkMessage.getLevel(), directLinkMessage.getPayload()});
    }

   
    public List<DirectLinkMessage> getDirectModels() {
        Cursor cu = db.rawQuery("select * from tb_model_direct", null);
        List<DirectLinkMessage> list = new ArrayList<DirectLinkMessage>();
        try {
            while (cu.moveToNext()) {
                DirectLinkMessage directLinkMessage = new DirectLinkMessage();
                directLinkMessage.setLevel(cu.getString(cu.getColumnIndex("level")));
                directLinkMessage.setModule(cu.getString(cu.getColumnIndex("module")));
                directLinkMessage.setPayload(cu.getString(cu.getColumnIndex("payload")));
                list.add(directLinkMessage);
            }
        } catch (Exception e) {
        } finally {
            cu.close();
        }
        return list;
    }


    public List<String> getDirectModelLevels() {
        Cursor cu = db.rawQuery("select * from tb_model_direct", null);
        List<String> list = new ArrayList<String>();
        try {
            while (cu.moveToNext()) {
                list.add(cu.getString(cu.getColumnIndex("level")));
            }
        } catch (Exception e) {
        } finally {
            cu.close();
        }
        return list;
    }

  
    public String getLatestDirectModule() {
        // "limit 0,1" means offset 0 and count 1, so at most the row with the largest id is read
        // and the loop runs at most once. An empty table returns "".
        Cursor cu = db.rawQuery("select * from tb_model_direct  order by id desc limit 0,1", null);
        String result = "";
        try {
            while (cu.moveToNext()) {
                result = cu.getString(cu.getColumnIndex("module"));
            }
        } catch (Exception e) {
        } finally {
            cu.close();
        }
        return result;
    }


    /**
     * 获得最新一条model的module
     *
     * @return module
     */
    public String getLatestModule() {
        // Same single-row lookup as getLatestDirectModule, but against tb_model.
        Cursor cu = db.rawQuery("select * from tb_model  order by id desc limit 0,1", null);

        String result = "";
        try {
            while (cu.moveToNext()) {
                result = cu.getString(cu.getColumnIndex("module"));

            }
        } catch (Exception e) {
        } finally {
            cu.close();
        }
        return result;
    }

    /**
     * 清空所有的Deviceinfo
     */
    public void clearDeviceInfo() {
        db.execSQL("delete from tb_device_info");
    }


    public void saveDeviceInfo(Map<String, Object> map) {

        // Upsert keyed on uuid. For example, saving {uuid:"A", ssid:"x"} and then {uuid:"A",
        // ssid:"y"} leaves one row with ssid "y".
        if (hasDeviceInfo(map)) {
            updateDeviceInfo(map);
        } else {
            db.execSQL("insert into tb_device_info(uuid,ssid)values(?,?)"
                    , new Object[]{map.get("uuid"), map.get("ssid")});
        }
    }

  
    public boolean hasDeviceInfo(Map<String, Object> map) {
        boolean has = false;
        // The map must hold a non-null "uuid", or toString throws before the query runs. A
        // non-string uuid is matched by its toString text.
        Cursor cu = db.rawQuery("select id from tb_device_info where uuid=?", new String[]{map.get("uuid").toString()});
        try {
            if (cu.getCount() != 0) {
                has = true;
            }
        } catch (Exception e) {
        } finally {
            cu.close();
        }
        return has;
    }


    public void updateDeviceInfo(Map<String, Object> map) {

        // Only the row of the given uuid is written.
        db.execSQL("update tb_device_info set uuid=?,ssid=? where uuid=?"
                , new Object[]{map.get("uuid"), map.get("ssid"), map.get("uuid")});
    }

   
    public void deleteDeviceInfo(String uuid) {
        // Deletes by exact uuid; a uuid with no row changes nothing.
        db.execSQL("delete from tb_device_info where uuid=?", new Object[]{uuid});
    }

    
    public List<Map<String, Object>> getDeviceInfos() {
        // Reverses saveDeviceInfo: each row becomes a new map with the two string keys "uuid" and
        // "ssid". The id column is not copied.
        Cursor cu = db.rawQuery("select * from tb_device_info", null);
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        try {
            while (cu.moveToNext()) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("uuid", cu.getString(cu.getColumnIndex("uuid")));
                map.put("ssid", cu.getString(cu.getColumnIndex("ssid")));

                list.add(map);
            }
        } catch (Exception e) {
        } finally {
            cu.close();
        }
        return list;
    }
}
