/*
 * Exercises the app's cache store and LocalDbHelper's table API. The first test stores entries by
 * group, param and URL key with a lifetime, then checks lookup, expiry and removal by param. The
 * second drives a table through sqldb URLs in order: init, put, getobj, get, remove, clear. It
 * then drives a second table directly: createTable, insert, update, query and delete.
 */
package com.lorrazo.ba.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = UserApp.class)
public class LocalDbHelperTest {

    @Test
    public void cacheEntriesAreStoredReadExpiredAndRemovedByGroup() {
        UserApp app = UserApp.getInstance();
        // The arguments are group, param string, URL key, value and lifetime in milliseconds, so
        // 60000 is one minute. The next call stores bytes under the same param but a different
        // URL.
        app.putDataEx("ctsys_cv", "cvId=5", "http://h/ct/cv.nx?cvId=5", "{\"a\":1}", 60000);
        app.putDataEx("ctsys_cv", "cvId=5", "http://h/ct/cv.nx?cvId=5&x=1", new byte[]{1, 2}, -1);
        Map<String, Object> entry = app.getDataManager().getCacheEntry("ctsys_cv", "http://h/ct/cv.nx?cvId=5");
        // The string value comes back in the blob_val column as bytes, which BlobCodec.fromBytes
        // turns back into the same text.
        assertEquals("{\"a\":1}", BlobCodec.fromBytes((byte[]) entry.get("blob_val")));
        assertTrue(app.checkData("ctsys_cv", "http://h/ct/cv.nx?cvId=5"));
        // an entry stored with a lifetime that has run out is no longer valid
        app.getDataManager().putData("ctsys_cv", "cvId=6", "old", "x", 1);
        entry = app.getDataManager().getCacheEntry("ctsys_cv", "old");
        // Writing the row back with expire_time set to 1 ms after the epoch puts its expiry in the
        // past. That is why checkData then reports false and getDataWithParam returns null.
        entry.put("expire_time", 1L);
        app.getDataManager().insert("ctsys_cv", entry);
        assertFalse(app.checkData("ctsys_cv", "old"));
        assertNull(app.getDataWithParam("ctsys_cv", "old"));

        // A null value for param cvId=5 removes that param's entries, including the one under the
        // second URL. The cvId=6 entry still exists, so hasData stays true for the group.
        app.putDataSimple("ctsys_cv", "cvId=5", null);
        assertNull(app.getDataManager().getCacheEntry("ctsys_cv", "http://h/ct/cv.nx?cvId=5&x=1"));
        assertTrue(app.hasData("ctsys_cv"));
        assertFalse(app.hasData("ctsys_none"));
    }

    @Test
    public void sqldbUrlsAndTablesStoreAndQueryRows() {
        UserApp app = UserApp.getInstance();
        // The query after init lists the table's columns; id acts as the row key for getobj and
        // remove.
        app.loadDataByKey("sqldb://web_file/init?id=s&cache_file=s&download_time=s");
        Map<String, Object> row = new HashMap<String, Object>();
        row.put("id", "http://h/a b.mp3");
        row.put("cache_file", "/tmp/a.mp3");
        row.put("download_time", 0L);
        app.loadData("sqldb://web_file/put", row);
        row.put("download_time", 0L);
        app.loadData("sqldb://web_file/put", row);
        // The id contains a space, slashes and a colon, so it is URL-encoded before being put in
        // the query. The long 0 stored in download_time reads back as the string "0".
        Map<String, Object> got = (Map<String, Object>) app.loadDataByKey("sqldb://web_file/getobj?id=" + NetUtil.urlEncode("http://h/a b.mp3"));
        assertEquals("/tmp/a.mp3", got.get("cache_file"));
        assertEquals("0", got.get("download_time"));
        // Two puts with the same id leave a single row.
        assertEquals(1, ((List<?>) app.loadDataByKey("sqldb://web_file/get")).size());
        app.loadDataByKey("sqldb://web_file/remove?id=" + NetUtil.urlEncode("http://h/a b.mp3"));
        assertNull(app.loadDataByKey("sqldb://web_file/getobj?id=" + NetUtil.urlEncode("http://h/a b.mp3")));
        // With droptable=YES the table itself is dropped, so hasData no longer finds it.
        app.loadDataByKey("sqldb://web_file/clear?droptable=YES");
        assertFalse(app.hasData("web_file"));

        LocalDbHelper db = new LocalDbHelper(app);
        Map<String, Object> cols = new HashMap<String, Object>();
        cols.put("keyId", "string");
        cols.put("商家名称", "string");
        cols.put("updateTime", "string");
        // One column name is non-ASCII, and the inserted names contain an apostrophe, so both must
        // survive into SQL and back.
        db.createTable("sq_shop2", cols);
        for (int i = 1; i <= 3; i++) {
            Map<String, Object> v = new HashMap<String, Object>();
            v.put("keyId", "k" + i);
            v.put("商家名称", "it's " + i);
            v.put("updateTime", "03-0" + i);
            db.insert("sq_shop2", v);
        }
        Map<String, Object> where = new HashMap<String, Object>();
        where.put("keyId", "k2");
        Map<String, Object> upd = new HashMap<String, Object>();
        upd.put("商家名称", "new");
        db.update("sq_shop2", upd, where);
        assertEquals("new", db.queryList("sq_shop2", where).get(0).get("商家名称"));
        Map<String, Object> cond = new HashMap<String, Object>();
        // queryRecords takes raw SQL fragments under the WhereClause and OrderBy keys. Excluding
        // k3 and sorting updateTime descending leaves k2 first, then k1.
        cond.put("WhereClause", "keyId<>'k3'");
        cond.put("OrderBy", "updateTime desc");
        List<Map<String, Object>> rows = db.queryRecords("sq_shop2", cond);
        assertEquals(2, rows.size());
        assertEquals("k2", rows.get(0).get("keyId"));
        db.deleteRecords("sq_shop2", where);
        // After k2 is deleted two rows remain; an empty condition map matches every row.
        assertEquals(2, db.query("sq_shop2", new HashMap<String, Object>()).size());
        db.close();
    }
}
