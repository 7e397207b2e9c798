/*
 * Wraps one SQLite database in the app's private storage with map-based table operations.
 * createTable turns a column map into SQL types, and insert and update take value maps converted
 * by toContentValues. update, delete and query share buildWhere, which fills a list of bound
 * arguments alongside the condition text. Table and column names always pass through quote. query
 * returns each row as a map from column name to Long, byte[], String or null.
 */
package com.lorrazo.ba.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tables in the app's local SQLite database. Column maps go from name to type ("blob", "long"
 * or anything else for text). A where map holds column=value conditions (values are bound as
 * parameters) plus the optional keys "WhereClause" (extra SQL condition), "OrderBy" and
 * "MaxRowCount".
 */
public class LocalDbHelper {
    // 数据库文件名的附加标记
    public static String tag = "";
    protected SQLiteDatabase db;

    public LocalDbHelper(Context ctx) {
        db = ctx.openOrCreateDatabase("ba_local" + tag + ".db", Context.MODE_PRIVATE, null);
    }

    public boolean hasTable(String table) {
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{table});
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    public void createTable(String table, Map<String, Object> columns) {
        String cols = "";
        for (String col : columns.keySet()) {
            String type = DataUtil.toStr(columns.get(col));
            // Example: {"id":"long","pic":"blob","name":"text"} gives "id" INTEGER PRIMARY KEY,
            // "pic" BLOB, "name" TEXT, in the map's iteration order.
            cols += (cols.length() > 0 ? ", " : "") + quote(col)
                    + ("blob".equals(type) ? " BLOB" : "long".equals(type) ? " INTEGER" : " TEXT")
                    + ("id".equals(col) ? " PRIMARY KEY" : "");
        }
        // IF NOT EXISTS leaves an existing table and its old columns as they are.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + quote(table) + " (" + cols + ")");
    }

    public void dropTable(String table) {
        db.execSQL("DROP TABLE IF EXISTS " + quote(table));
    }

    public long insert(String table, Map<String, Object> values) {
        // A row with the same primary key or other unique value is replaced instead of failing;
        // the result is the new row id, or -1 on error.
        return db.insertWithOnConflict(quote(table), null, toContentValues(values), SQLiteDatabase.CONFLICT_REPLACE);
    }

    public int update(String table, Map<String, Object> values, Map<String, Object> where) {
        List<String> args = new ArrayList<String>();
        // Java evaluates arguments left to right, so buildWhere fills args before toArray reads
        // them, and the values line up with the ? placeholders.
        return db.update(quote(table), toContentValues(values), buildWhere(where, args), args.toArray(new String[0]));
    }

    public int delete(String table, Map<String, Object> where) {
        List<String> args = new ArrayList<String>();
        return db.delete(quote(table), buildWhere(where, args), args.toArray(new String[0]));
    }

    public int deleteRecords(String table, Map<String, Object> where) {
        return delete(table, where);
    }

    public List<Map<String, Object>> query(String table, Map<String, Object> where) {
        List<String> args = new ArrayList<String>();
        String sel = buildWhere(where, args);
        String orderBy = where == null ? null : DataUtil.toStr(where.get("OrderBy"));
        String limit = where == null ? null : DataUtil.toStr(where.get("MaxRowCount"));
        Cursor c = db.query(quote(table), null, sel, args.toArray(new String[0]), null, null, orderBy, limit);
        List<Map<String, Object>> ret = new ArrayList<Map<String, Object>>();
        try {
            while (c.moveToNext()) {
                Map<String, Object> row = new HashMap<String, Object>();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    int type = c.getType(i);
                    // The value type follows each cell's storage type; REAL cells fall through to
                    // getString and come back as text.
                    row.put(c.getColumnName(i), type == Cursor.FIELD_TYPE_NULL ? null
                            : type == Cursor.FIELD_TYPE_BLOB ? c.getBlob(i)
                            : type == Cursor.FIELD_TYPE_INTEGER ? (Object) c.getLong(i) : c.getString(i));
                }
                ret.add(row);
            }
        } finally {
            c.close();
        }
        return ret;
    }

    public List<Map<String, Object>> queryList(String table, Map<String, Object> where) {
        return query(table, where);
    }

    public List<Map<String, Object>> queryRecords(String table, Map<String, Object> where) {
        return query(table, where);
    }

    public void close() {
        db.close();
    }

    protected static String quote(String name) {
        // Embedded double quotes are doubled, so a"b becomes "a""b".
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    protected static ContentValues toContentValues(Map<String, Object> values) {
        ContentValues cv = new ContentValues();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            // Integer is widened to long; anything else, Double included, is stored as text.
            if (v instanceof byte[])
                cv.put(quote(e.getKey()), (byte[]) v);
            else if (v instanceof Long || v instanceof Integer)
                cv.put(quote(e.getKey()), ((Number) v).longValue());
            else
                cv.put(quote(e.getKey()), DataUtil.toStr(v));
        }
        return cv;
    }

    protected static String buildWhere(Map<String, Object> where, List<String> args) {
        String sel = "";
        if (where != null)
            for (Map.Entry<String, Object> e : where.entrySet()) {
                String k = e.getKey();
                if ("OrderBy".equals(k) || "MaxRowCount".equals(k))
                    continue;
                // Example: {"state":"1","WhereClause":"age>3"} gives "state"=? AND (age>3) with
                // args ["1"], in the map's order; the parentheses keep an OR inside the clause
                // from spreading to the other conditions.
                String cond = "WhereClause".equals(k) ? "(" + e.getValue() + ")" : quote(k) + "=?";
                if (!"WhereClause".equals(k))
                    args.add(DataUtil.toStr(e.getValue()));
                sel += (sel.length() > 0 ? " AND " : "") + cond;
            }
        // null instead of an empty string means no condition, so update and delete touch every row
        // and query returns all rows.
        return sel.length() > 0 ? sel : null;
    }
}
