/*
 * Layers cache operations over the table helpers inherited from LocalDbHelper and its db handle.
 * Reads go from getDataByParam through checkData to getCacheEntry, so an expired row reads as null
 * even though it stays stored. Writes go through putData, which creates the cache table on first
 * use. Every method that reads or changes rows holds this object's lock, so such calls from
 * different threads run one at a time.
 */
package com.lorrazo.ba.app;

import android.database.Cursor;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's data cache on its local database (UserApp.getDataManager). Each cache table holds
 * rows (id = cache key, type = cache group, expire_time in millis, 0 = never, blob_val = data).
 * getData/loadData also run the "sqldb://TABLE/cmd?..." forms on plain tables, with the url
 * parameters and the given map: init?col=s&... (create), put (replaces the row with the same id),
 * get?col=value&OrderBy=..&MaxRowCount=.. (rows), getobj?id= (one row as a map), remove?id=,
 * clear[?droptable=YES].
 */
public class BlobCodec extends LocalDbHelper {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public BlobCodec(UserApp app) {
        super(app);
    }

    /**
     * Decodes as UTF-8, the reverse of how putData encodes data that is not a byte array; null
     * stays null.
     */
    public static Object fromBytes(byte[] data) {
        return data == null ? null : new String(data, UTF8);
    }

    public synchronized Map<String, Object> getCacheEntry(String table, String key) {
        // A missing table reads as no entry instead of failing.
        if (!hasTable(table))
            return null;
        Map<String, Object> where = new HashMap<String, Object>();
        where.put("id", key);
        List<Map<String, Object>> rows = query(table, where);
        // Only the first row is used if several rows share the key.
        return rows.size() > 0 ? rows.get(0) : null;
    }

    public synchronized void putData(String table, String type, String key, Object data, long validMillis) {
        // The cache table is created on the first write, with four columns typed by the helper's
        // type names.
        if (!hasTable(table)) {
            Map<String, Object> cols = new HashMap<String, Object>();
            cols.put("id", "s");
            cols.put("type", "s");
            cols.put("expire_time", "long");
            cols.put("blob_val", "blob");
            createTable(table, cols);
        }
        Map<String, Object> row = new HashMap<String, Object>();
        row.put("id", key);
        row.put("type", type);
        // A positive validity becomes an absolute deadline: 60000 at now = 1000 gives 61000. Zero
        // or a negative value stores 0, meaning no expiry.
        row.put("expire_time", validMillis > 0 ? System.currentTimeMillis() + validMillis : 0L);
        // A byte array is stored unchanged; anything else is turned into text by DataUtil.toStr
        // and stored as UTF-8 bytes.
        row.put("blob_val", data instanceof byte[] ? (byte[]) data : DataUtil.toStr(data).getBytes(UTF8));
        insert(table, row);
    }

    // null data removes every entry of the group
    public synchronized void putDataText(String table, String type, String data) {
        // A text entry uses its group name as its key as well, and never expires.
        if (data != null) {
            putData(table, type, type, data, 0);
        } else if (hasTable(table)) {
            Map<String, Object> where = new HashMap<String, Object>();
            where.put("type", type);
            delete(table, where);
        }
    }

    public synchronized boolean checkData(String table, String key) {
        Map<String, Object> entry = getCacheEntry(table, key);
        long expire = entry == null ? -1 : DataUtil.toLong(entry.get("expire_time"));
        // The entry is valid when its deadline is 0 or not yet passed: a deadline of 61000 is
        // valid at 60000 and stale at 62000. A stale row is not deleted.
        return entry != null && (expire <= 0 || expire >= System.currentTimeMillis());
    }

    public synchronized Object getDataByParam(String table, String key) {
        // A missing or stale entry reads as null; otherwise blob_val is returned as the query
        // helper gives it.
        return checkData(table, key) ? getCacheEntry(table, key).get("blob_val") : null;
    }

    /**
     * Only tells whether the table exists, not whether it has rows.
     */
    public boolean hasData(String table) {
        return hasTable(table);
    }

    public Object getData(String key) {
        return loadData(key, null);
    }

    public synchronized Object loadData(String url, Map<String, Object> paramMap) {
        if (url == null || !url.startsWith("sqldb://"))
            return null;
        String path = url.substring(8);
        int p = path.indexOf('?');
        if (p >= 0)
            path = path.substring(0, p);
        // A '/' after the table name is required, since without one indexOf returns -1 and
        // substring throws.
        String table = path.substring(0, path.indexOf('/'));
        String cmd = path.substring(path.indexOf('/') + 1);
        Map<String, Object> params = NetUtil.parseUrlParams(url);
        // Entries of paramMap replace url parameters of the same name.
        if (paramMap != null)
            params.putAll(paramMap);
        if ("init".equals(cmd)) {
            createTable(table, params);
            return null;
        }
        if ("put".equals(cmd)) {
            // put on a missing table creates it with one text column per parameter, so the first
            // row put fixes the columns.
            if (!hasTable(table)) {
                Map<String, Object> cols = new HashMap<String, Object>();
                for (String col : params.keySet())
                    cols.put(col, "s");
                createTable(table, cols);
            }
            return insert(table, params);
        }
        // Every later command on a missing table returns null.
        if (!hasTable(table))
            return null;
        if ("clear".equals(cmd)) {
            // Only the exact string "YES" drops the table; otherwise every row is deleted and the
            // table is kept.
            if ("YES".equals(params.get("droptable")))
                dropTable(table);
            else
                delete(table, null);
            return null;
        }
        if ("remove".equals(cmd))
            return delete(table, params);
        // get, getobj and any unknown command query with every parameter passed to query.
        List<Map<String, Object>> rows = query(table, params);
        if ("getobj".equals(cmd))
            return rows.size() > 0 ? rows.get(0) : null;
        return rows;
    }

    public void setTimeout(long timeoutMillis) {
        Cursor c = db.rawQuery("PRAGMA busy_timeout=" + timeoutMillis, null);
        c.moveToFirst();
        c.close();
    }

    // 清除所有缓存表中的数据
    public synchronized void clear() {
        // Cache tables are found by their schema text containing blob_val; their rows are deleted
        // but the tables stay, so putData does not have to create them again.
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND sql LIKE '%blob_val%'", null);
        try {
            while (c.moveToNext())
                delete(c.getString(0), null);
        } finally {
            c.close();
        }
    }
}
