/*
 * Stores discovered services in a single SQLite table, one row per service name, so they can be
 * resolved again later. save does an upsert: it checks whether a row with the service's name
 * exists, then updates it or inserts a new one. get takes a service that carries at least its
 * service name and returns a copy with the stored address, port, uuid, full name, record type,
 * class, data and time filled in. It returns null when no row matches. The database handle is
 * opened once in the constructor and shared by every method.
 */
package com.zentalia.bonjour.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zentalia.bonjour.model.ZentaLiaService;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class ZentaliaDatabase extends SQLiteOpenHelper {

    /**
     * Pattern matches the text produced by SQLite datetime(), so stored time strings can be parsed
     * back into Date values in get.
     */
    private SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private static final String TAG = "ZentaliaDatabase";
    private static final String DB_NAME = "zentalia_bonjour";
    /**
     * Version 1 with an empty onUpgrade; raising this number runs no migration, and the existing
     * table stays unchanged.
     */
    private static final int DB_VERSION = 1;
    private static final String TABLE = "service_table";

    private static final String IP = "ip";
    private static final String PORT = "port";
    private static final String UUID = "uuid";
    private static final String SERVICENAME = "serviceName";
    private static final String FLAGS = "flags";
    private static final String IFINDEX = "ifIndex";
    private static final String FULLNAME = "fullName";
    private static final String RRTYPE = "rrtype";
    private static final String RRCLASS = "rrclass";
    private static final String RDATA = "rdata";
    private static final String VERSION = "version";
    private static final String TIME = "time";

    private SQLiteDatabase db;

    public ZentaliaDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        // Opening the database here creates the file and runs onCreate on first use. Every later
        // query relies on this single handle.
        db = getReadableDatabase();
    }

    private void createTable(SQLiteDatabase db){
        // "if not exists" keeps a repeated call from failing. The time column defaults to local
        // time, but insert always supplies its own time value.
        String sql = "create table if not exists " + TABLE + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + IP + " TEXT, "
                + PORT + " INT, "
                + UUID + " TEXT, "
                + SERVICENAME + " TEXT, "
                + FLAGS + " INT, "
                + IFINDEX + " INT, "
                + FULLNAME + " TEXT, "
                + RRTYPE + " INT, "
                + RRCLASS + " INT, "
                + RDATA + " BLOB, "
                + TIME + " DATETIME DEFAULT (datetime( 'now', 'localtime'))"
                + ");";
        db.execSQL(sql);
    }

    private void insert(ZentaLiaService service) {
        if (db == null) return;
        // Eleven columns and eleven placeholders, bound in the same order as the array below. The
        // rdata byte array is stored as a BLOB.
        db.execSQL("insert into "
                        + " " + TABLE
                        +"(" + IP
                        + "," + PORT
                        + ", " + UUID
                        + ", " + SERVICENAME
                        + ", " + FLAGS
                        + ", " + IFINDEX
                        + ", " + FULLNAME
                        + ", " + RRTYPE
                        + ", " + RRCLASS
                        + ", " + RDATA
                        + ", " + TIME
                        + ")"
                        + " values (?,?,?,?,?,?,?,?,?,?,?)",
                new Object[] { service.getIp(), service.getPort(), service.getUuid(),
                        service.getServiceName(), service.getFlags(), service.getIfIndex(),
                        service.getFullName(), service.getRrtype(), service.getRrclass(),
                        service.getRdata(), service.getTimeStr()});
    }

    /**
     * The lookup is by service name, which is the key save uses to decide between update and
     * insert.
     */
    private boolean isServiceExist(String serviceName) {
        if (db == null) return false;
        String sql = "select ip,port,uuid from service_table where serviceName=?";
        Cursor cursor = db.rawQuery(sql, new String[]{serviceName});
        int count = cursor.getCount();
        cursor.close();
        if (count == 0) {
            return false;
        } else {
            return true;
        }
    }

    //更新
    private void update(ZentaLiaService service) {
        if (db == null) return;
        // Twelve bound values: the first eleven set the columns, and the last, the uuid again,
        // selects the rows to change.
        db.execSQL("update " + TABLE
                        + " set " + IP + "=?"
                        + ", " + PORT + "=?"
                        + ", " + UUID + "=?"
                        + ", " + SERVICENAME + "=?"
                        + ", " + FLAGS + "=?"
                        + ", " + IFINDEX + "=?"
                        + ", " + FULLNAME + "=?"
                        + ", " + RRTYPE + "=?"
                        + ", " + RRCLASS + "=?"
                        + ", " + RDATA + "=?"
                        + ", " + TIME + "=?"
                        + " where uuid=?",
                new Object[] { service.getIp(), service.getPort(), service.getUuid(),
                        service.getServiceName(), service.getFlags(), service.getIfIndex(),
                        service.getFullName(), service.getRrtype(), service.getRrclass(),
                        service.getRdata(), service.getTimeStr(), service.getUuid()});
    }

    /**
     * 根据LinkPlayService中的ServiceName获取完整的LinkPlayService
     * @param service: 存有serviceName的LinkPlayService
     */
    public ZentaLiaService get(ZentaLiaService service) {

        // The version and time-of-write columns are not both read: only the columns listed here
        // are mapped back.
        if (db == null) return null;
        String sql = "select " + IP + ", " + PORT + ", " + UUID + ", " + FULLNAME + ", "
                + RRTYPE + ", " + RRCLASS + ", " + RDATA + ", " + TIME +
                " from " + TABLE + " where " + SERVICENAME + "=?";
        Cursor cursor = db.rawQuery(sql, new String[]{service.getServiceName()});
        ZentaLiaService _ret = null;
        // Takes only the first matching row, because of the break; with no rows, the loop body
        // never runs and null is returned.
        while (cursor.getCount() > 0 && cursor.moveToNext()) {
            // Seeded from the caller's service, so any field not read from the row keeps the
            // caller's value.
            ZentaLiaService.Builder builder = new ZentaLiaService.Builder(service);
            int index = cursor.getColumnIndex(IP);
            if ( index >= 0 ) {
                String _ip = cursor.getString(index);
                builder.ip(_ip);
            }

            index = cursor.getColumnIndex(PORT);
            if ( index >= 0 ) {
                int _port = cursor.getInt(index);
                builder.port(_port);
            }

            index = cursor.getColumnIndex(UUID);
            if ( index >= 0 ) {
                String _uuid = cursor.getString(index);
                builder.uuid(_uuid);
            }

            index = cursor.getColumnIndex(FULLNAME);
            if ( index >= 0 ) {
                String _fullname = cursor.getString(index);
                builder.fullName(_fullname);
            }

            index = cursor.getColumnIndex(RRTYPE);
            if ( index >= 0 ) {
                int _rrtype = cursor.getInt(index);
                builder.rrtype(_rrtype);
            }

            index = cursor.getColumnIndex(RRCLASS);
            if ( index >= 0 ) {
                int _rrclass = cursor.getInt(index);
                builder.rrclass(_rrclass);
            }

            index = cursor.getColumnIndex(RDATA);
            if ( index >= 0 ) {
                byte[] _rdata = cursor.getBlob(index);
                builder.rdata(_rdata);
            }

            index = cursor.getColumnIndex(TIME);
            if ( index >= 0 ) {
                String _time = cursor.getString(index);
                // If parsing fails, the stack trace is printed and the time is left as it came
                // from the seed service; the rest of the row is still returned.
                try {
                    builder.time(formater.parse(_time));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            _ret = builder.build();
            break;
        }
        cursor.close();
        return _ret;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(TAG, "oncreate");
        createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * 保存LinkPlayService到数据库
     **/
    public void save(ZentaLiaService service) {
        // Example: saving a service named A when a row for A exists takes the update path; saving
        // B with no such row inserts a new row.
        if (isServiceExist(service.getServiceName())) {
            Log.i(TAG, "save service update:"+service.toString());
            update(service);
        } else {
            Log.i(TAG, "save service insert:"+service.toString());
            insert(service);
        }
    }
}
