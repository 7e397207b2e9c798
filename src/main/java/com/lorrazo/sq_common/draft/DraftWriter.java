/*
 * Saves locally edited drafts for several kinds of content (services, cultural posts,
 * instructions, courses, events, businesses, shops, goods) as rows in local database tables
 * through LocalDbHelper, and reads them back. Most save methods share one pattern: build a
 * column-to-value map, pack list data into a single string column with DataUtil.encodeMap, then
 * insert a new row under a generated keyId when no id is given, or update the row whose keyId
 * equals the given id. On insert, the table is created first if absent, using a column set from
 * DraftFieldSets. loadRecord fetches one draft by keyId, and hasRecords and hasMatchingRecords
 * report whether a table holds any or matching rows. The only state shared between calls is the
 * static timestamp formatter.
 */
package com.lorrazo.sq_common.draft;

import android.content.Context;
import android.text.TextUtils;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.LocalDbHelper;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds only static methods; each call builds its own LocalDbHelper from the given Context rather
 * than keeping a connection open.
 */
public class DraftWriter {

    /**
     * Produces the updateTime text as two-digit month and day, then 24-hour hour and minute, with
     * no year or seconds; one instance is shared by every save method.
     */
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());

    /**
     * Despite its name, this removes rows: it deletes from the table every row whose column field
     * equals val.
     */
    public static void saveField(Context ctx, String table, String field, String val) {
        // A null or empty val skips the database entirely, so an empty value never turns into a
        // delete condition.
        if (!TextUtils.isEmpty(val)) {
            LocalDbHelper h = new LocalDbHelper(ctx);
            Map<String, Object> values = new HashMap<>();
            values.put(field, val);
            h.delete(table, values);
            h.close();
        }
    }

    /**
     * Stores a service draft in sq_service; a null or empty id means a new draft, any other id
     * rewrites the existing row with that keyId.
     */
    public static void saveService(Context ctx, String id, String cover, String leixing, String title, String content, String lianxiren, String lianxidianhua) {
        String table = "sq_service";
        final String PK = "keyId";
        HashMap<String, Object> values = new HashMap<String, Object>();
        // A new key is the table name followed by the current epoch-millisecond count. On update
        // the given id is written back into keyId, so the key stays unchanged.
        values.put(PK, TextUtils.isEmpty(id) ? table + System.currentTimeMillis() : id);
        values.put("cover", cover);
        values.put("rangeLevel", leixing);
        values.put("title", title);
        // Parameters go to columns by position rather than by name: lianxidianhua is stored in
        // time and lianxiren in address.
        values.put("time", lianxidianhua);
        values.put("address", lianxiren);
        values.put("content", content);
        // Every save refreshes updateTime, so the stored value reflects the last save, not the
        // first.
        values.put("updateTime", timeFormat.format(System.currentTimeMillis()));
        LocalDbHelper db = new LocalDbHelper(ctx);
        if (TextUtils.isEmpty(id)) {
            // Table creation happens only on the insert path; here the columns come from
            // DraftFieldSets.noticeDraftFields().
            if (!db.hasTable(table))
                db.createTable(table, DraftFieldSets.noticeDraftFields());
            db.insert(table, values);
        } else {
            Map<String, Object> where = new HashMap<>();
            where.put(PK, id);
            // The update matches on keyId alone and writes every column in values, including the
            // refreshed updateTime.
            db.update(table, values, where);
        }
        db.close();
    }

    /**
     * Saves a cultural draft in sq_cultural, keeping the picture and video lists together in one
     * encoded data column.
     */
    public static void saveCultural(Context ctx, String id, List<Map<String, Object>> uploadPicListData, List<Map<String, Object>> uploadVedioListData,
                                    String cover, String title, String content, String rangeLevel) {
        String table = "sq_cultural";
        final String PK = "keyId";
        HashMap<String, Object> values = new HashMap<String, Object>();
        values.put(PK, TextUtils.isEmpty(id) ? table + System.currentTimeMillis() : id);
        values.put("cover", cover);
        values.put("rangeLevel", rangeLevel);
        values.put("title", title);
        values.put("content", content);
        // Wrapping the two lists in a map under listdata and videodata lets a reader decode data
        // once and pull each list back out by its key.
        Map<String, Object> datas = new HashMap<>();
        datas.put("listdata", uploadPicListData);
        datas.put("videodata", uploadVedioListData);
        values.put("data", DataUtil.encodeMap(datas));

        values.put("updateTime", timeFormat.format(System.currentTimeMillis()));
        LocalDbHelper db = new LocalDbHelper(ctx);
        if (TextUtils.isEmpty(id)) {
            if (!db.hasTable(table))
                db.createTable(table, DraftFieldSets.cultureDraftFields());
            db.insert(table, values);
        } else {
            Map<String, Object> where = new HashMap<>();
            where.put(PK, id);
            db.update(table, values, where);
        }
        db.close();
    }

    /**
     * Saves an instruction draft in sq_instruction, following saveCultural's layout but adding
     * typeId and typeName columns.
     */
    public static void saveInstruction(Context ctx, String id, List<Map<String, Object>> uploadPicListData, List<Map<String, Object>> uploadVedioListData, String cover
            , String title, String content, String rangeLevel, String typeId, String typeName) {
        String table = "sq_instruction";
        final String PK = "keyId";
        HashMap<String, Object> values = new HashMap<String, Object>();
        values.put(PK, TextUtils.isEmpty(id) ? table + System.currentTimeMillis() : id);
        values.put("cover", cover);
        values.put("rangeLevel", rangeLevel);
        values.put("title", title);
        values.put("content", content);
        values.put("typeId", typeId);
        values.put("typeName", typeName);
        Map<String, Object> datas = new HashMap<>();
        datas.put("listdata", uploadPicListData);
        datas.put("videodata", uploadVedioListData);
        values.put("data", DataUtil.encodeMap(datas));

        values.put("updateTime", timeFormat.format(System.currentTimeMillis()));
        LocalDbHelper db = new LocalDbHelper(ctx);
        if (TextUtils.isEmpty(id)) {
            // The column set for sq_instruction comes from DraftFieldSets.serviceDraftFields().
            if (!db.hasTable(table))
                db.createTable(table, DraftFieldSets.serviceDraftFields());
            db.insert(table, values);
        } else {
            Map<String, Object> where = new HashMap<>();
            where.put(PK, id);
            db.update(table, values, where);
        }
        db.close();
    }

    /**
     * Saves a course draft in sq_course; unlike the list-based savers, the caller passes a
     * ready-made map that is encoded as-is into data.
     */
    public static void saveCourse(Context ctx, String id, Map<String, Object> datas, String title, String content, String type) {
        String table = "sq_course";
        final String PK = "keyId";
        HashMap<String, Object> values = new HashMap<String, Object>();
        values.put(PK, TextUtils.isEmpty(id) ? table + System.currentTimeMillis() : id);
        // cover is always stored as an empty string here, and type goes into addparam_typeId.
        values.put("cover", "");
        values.put("addparam_typeId", type);
        values.put("title", title);
        values.put("content", content);
        values.put("data", DataUtil.encodeMap(datas));


        values.put("updateTime", timeFormat.format(System.currentTimeMillis()));
        LocalDbHelper db = new LocalDbHelper(ctx);
        if (TextUtils.isEmpty(id)) {
            if (!db.hasTable(table))
                db.createTable(table, DraftFieldSets.courseDraftFields());
            db.insert(table, values);
        } else {
            Map<String, Object> where = new HashMap<>();
            where.put(PK, id);
            db.update(table, values, where);
        }
        db.close();
    }

    /**
     * Writes a generic content draft to whatever table the caller names. That name also prefixes
     * newly generated keys, for example a table named x yields keys of the form x followed by the
     * millisecond count.
     */
    public static void saveContentToTable(Context ctx, final String table, String id, List<Map<String, Object>> uploadPicListData, List<Map<String, Object>> uploadVedioListData,
                                          String cover, String title, String content, String typeId) {
        final String PK = "keyId";
        HashMap<String, Object> values = new HashMap<String, Object>();
        values.put(PK, TextUtils.isEmpty(id) ? table + System.currentTimeMillis() : id);
        values.put("cover", cover);
        values.put("addparam_typeId", typeId);
        values.put("title", title);
        values.put("content", content);
        Map<String, Object> datas = new HashMap<>();
        datas.put("listdata", uploadPicListData);
        datas.put("videodata", uploadVedioListData);
        values.put("data", DataUtil.encodeMap(datas));

        values.put("updateTime", timeFormat.format(System.currentTimeMillis()));
        LocalDbHelper db = new LocalDbHelper(ctx);
        if (TextUtils.isEmpty(id)) {
            if (!db.hasTable(table))
                db.createTable(table, DraftFieldSets.courseDraftFields());
            db.insert(table, values);
        } else {
            Map<String, Object> where = new HashMap<>();
            where.put(PK, id);
            db.update(table, values, where);
        }
        db.close();
    }

    /**
     * Saves an event draft. Rows actually live in sq_event1, the base table name plus the suffix
     * 1, for both the insert and the update path.
     */
    public static void saveEvent(Context ctx, String id, String cover,
                                 String type, String typeId, String leixing, String title, String timeStart,
                                 String timeEnd, String lianxidizhi, String lianxidianhua,
                                 String event_intro, String event_address,
                                 List<Map<String, Object>> uploadPicListData,
                                 List<Map<String, Object>> uploadCouponListData, List<Map<String, Object>> uploadTuangouListData, String isaddjoin,
                                 final String event_type, String dpid, String dpname, String longitude, String latitude) {
        String table = "sq_event";
        final String PK = "keyId";
        Map<String, Object> values = new HashMap<>();
        // New keys carry the same 1 suffix after the table name, so a generated key reads
        // sq_event1 followed by the millisecond count.
        values.put(PK, TextUtils.isEmpty(id) ? table + "1" + System.currentTimeMillis() : id);
        values.put("cover", cover);
        values.put("typeName", type);
        values.put("typeId", typeId);
        values.put("rangeLevel", leixing);
        values.put("title", title);
        values.put("startTime", timeStart);
        values.put("endTime", timeEnd);
        values.put("address", lianxidizhi);
        // lianxidianhua is stored in fare and event_address in remark, while event_intro becomes
        // content.
        values.put("fare", lianxidianhua);
        values.put("content", event_intro);
        values.put("remark", event_address);

        // The picture, coupon and group-coupon lists are encoded together into listItems under
        // picItems, couponItems and groupcouponItems.
        Map<String, Object> listitems = new HashMap<>();
        listitems.put("picItems", uploadPicListData);
        listitems.put("couponItems", uploadCouponListData);
        listitems.put("groupcouponItems", uploadTuangouListData);
        values.put("listItems", DataUtil.encodeMap(listitems));

        values.put("eventType", event_type);

        values.put("isaddsignup", isaddjoin);
        //地图坐标
        Map<String, Object> otherData = new HashMap<>();
        otherData.put("latitude", latitude);
        otherData.put("longitude", longitude);
        values.put("otherData", DataUtil.encodeMap(otherData));
        values.put("dpName", dpname);
        values.put("dpId", dpid);
        values.put("updateTime", timeFormat.format(System.currentTimeMillis()));
        LocalDbHelper db = new LocalDbHelper(ctx);
        if (TextUtils.isEmpty(id)) {
            // On every new-event save, any table named exactly sq_event is dropped before writing
            // to sq_event1. The update path leaves both tables untouched apart from the matched
            // row.
            if (db.hasTable("sq_event"))
                db.dropTable("sq_event");
            if (!db.hasTable(table + "1"))
                db.createTable(table + "1", DraftFieldSets.eventDraftFields());
            db.insert(table + "1", values);
        } else {
            Map<String, Object> where = new HashMap<>();
            where.put(PK, id);
            db.update(table + "1", values, where);
        }
        db.close();
    }

    /**
     * Saves a business draft in sq_business using the common keyId insert-or-update pattern.
     */
    public static void saveBusiness(Context ctx, String id, String cover, String sqId,
                                    String sqName, String businessType, String title,
                                    String address, String lat, String lng, String startTime,
                                    String endTime, String phone, String isHasWifi, String isCanPart, String intro,
                                    List<Map<String, Object>> uploadPicListData, String exData) {
        String table = "sq_business";
        final String PK = "keyId";
        Map<String, Object> values = new HashMap<>();
        values.put(PK, TextUtils.isEmpty(id) ? table + System.currentTimeMillis() : id);
        values.put("cover", cover);
        values.put("sqId", sqId);
        values.put("sqName", sqName);
        values.put("businessType", businessType);
        values.put("title", title);
        values.put("address", address);
        values.put("lat", lat);
        values.put("lng", lng);
        values.put("startTime", startTime);
        values.put("endTime", endTime);

        values.put("phone", phone);

        values.put("ishasWifi", isHasWifi);
        values.put("iscanPart", isCanPart);
        values.put("intro", intro);
        Map<String, Object> listitems = new HashMap<>();
        listitems.put("picItems", uploadPicListData);
        // Only the picture list is encoded, under picItems, into listItems.
        values.put("listItems", DataUtil.encodeMap(listitems));
        //其他数据
        values.put("otherData", exData);
        values.put("updateTime", timeFormat.format(System.currentTimeMillis()));
        LocalDbHelper db = new LocalDbHelper(ctx);
        if (TextUtils.isEmpty(id)) {
            if (!db.hasTable(table))
                db.createTable(table, DraftFieldSets.businessDraftFields());
            db.insert(table, values);
        } else {
            Map<String, Object> where = new HashMap<>();
            where.put(PK, id);
            db.update(table, values, where);
        }
        db.close();
    }

    /**
     * Saves a shop draft into sq_shop2 under descriptive column names. The key column is ID and
     * takes issPkId from the caller instead of a generated keyId, and no updateTime is written.
     */
    public static void saveShop(Context ctx, String canChePark, String ishasWifi, String coverLink,
                                String shopName, double longitude, double latitude, String shopType,
                                String businessHours, String address, String areaName, String areaType,
                                String intro, String mobile, String issPkId, String isShopUpdata, List<Map<String, Object>> attachmentList,
                                String acpToUrl) {
        Map<String, Object> values = new HashMap<String, Object>();

        String table = "sq_shop1";
        values.put("可停车", canChePark);
        values.put("有WIFI", ishasWifi);
        values.put("商家封面链接", coverLink);
        values.put("营业执照链接", acpToUrl);
        values.put("商家名称", shopName);
        // Longitude and latitude are put in as doubles, unlike the string coordinates used by the
        // event and business savers.
        values.put("经度", longitude);
        values.put("纬度", latitude);
        values.put("商家类型", shopType);
        values.put("营业时间", businessHours);
        values.put("地址", address);
        values.put("社区名称", areaName);
        values.put("所属社区", areaType);
        values.put("商家简介", intro);
        values.put("商家电话", mobile);
        values.put("ID", issPkId);
        Map<String, Object> listitems = new HashMap<>();
        listitems.put("附件信息", attachmentList);
        // The attachment list is wrapped under the same label used for its column, then encoded
        // into that single column.
        values.put("附件信息", DataUtil.encodeMap(listitems));
        LocalDbHelper h = new LocalDbHelper(ctx);
        // Each call drops the sq_shop1 table if present, whether it then inserts or updates.
        if (h.hasTable(table))
            h.dropTable(table);
        // isShopUpdata must be non-null, because equals is called on it. Exactly "1" selects an
        // update of the sq_shop2 row whose ID equals issPkId, and any other value inserts a new
        // row.
        if (isShopUpdata.equals("1")) {
            Map<String, Object> where = new HashMap<>();
            where.put("ID", issPkId);
            h.update("sq_shop2", values, where);
        } else {
            if (!h.hasTable("sq_shop2"))
                h.createTable("sq_shop2", DraftFieldSets.merchantDraftFields());
            h.insert("sq_shop2", values);
        }
        h.close();
    }

    /**
     * Saves a goods draft in sq_goods, with an empty goods_id meaning a new row keyed by the table
     * name plus the millisecond count.
     */
    public static void saveGoods(Context ctx, String goods_id, String cat, String goods_cover, String goods_name,
                                 String goods_fromId, String goods_fromName, String isZiti, String isSonghuo, String goodsHasAddCost,
                                 String goodsAddCost, String goodsRepertory, List<Map<String, Object>> uploadCouponListData, List<Map<String, Object>> uploadTuangouListData, List<Map<String, Object>> uploadAttributeListData,
                                 List<Map<String, Object>> uploadPicListData, String goods_remark, String isShelves, final String makeData, String endData, String validData,
                                 String select_sq, String zitiSqId, String fare) {

        String table = "sq_goods";
        final String PK = "keyId";
        HashMap<String, Object> values = new HashMap<String, Object>();
        values.put(PK, TextUtils.isEmpty(goods_id) ? table + System.currentTimeMillis() : goods_id);
        values.put("productType", cat);
        values.put("cover", goods_cover);
        values.put("title", goods_name);
        values.put("dpid", goods_fromId);
        values.put("dpname", goods_fromName);
        values.put("hasZiti", isZiti);
        values.put("hasSonghuo", isSonghuo);
        // goodsHasAddCost is stored in ctime and goodsAddCost in cfare.
        values.put("ctime", goodsHasAddCost);
        values.put("cfare", goodsAddCost);
        values.put("goodsStock", goodsRepertory);
        // Each of the four lists gets its own column (contentdata, specs, coupons, groupcoupons),
        // wrapped in a map under the key data before encoding.
        Map<String, Object> contentdata = new HashMap<>();
        contentdata.put("data", uploadPicListData);
        values.put("contentdata", DataUtil.encodeMap(contentdata));

        Map<String, Object> listsize = new HashMap<>();
        listsize.put("data", uploadAttributeListData);
        values.put("specs", DataUtil.encodeMap(listsize));

        Map<String, Object> listitems = new HashMap<>();
        listitems.put("data", uploadCouponListData);
        values.put("coupons", DataUtil.encodeMap(listitems));

        Map<String, Object> listgroup = new HashMap<>();
        listgroup.put("data", uploadTuangouListData);
        values.put("groupcoupons", DataUtil.encodeMap(listgroup));
        values.put("content", goods_remark);
        values.put("updateTime", timeFormat.format(System.currentTimeMillis()));
        // Shelf state, date fields, community selections and fare are bundled into one encoded
        // otherdata column instead of separate columns.
        Map<String, Object> otherdata = new HashMap<>();
        otherdata.put("isShelves", isShelves);
        otherdata.put("makeData", makeData);
        otherdata.put("endData", endData);
        otherdata.put("validData", validData);
        otherdata.put("select_sq", select_sq);
        otherdata.put("zitiSqId", zitiSqId);
        otherdata.put("fare", fare);
        //其他数据
        values.put("otherdata", DataUtil.encodeMap(otherdata));

        LocalDbHelper db = new LocalDbHelper(ctx);
        if (TextUtils.isEmpty(goods_id)) {
            if (!db.hasTable(table))
                db.createTable(table, DraftFieldSets.goodsDraftFields());
            db.insert(table, values);
        } else {
            Map<String, Object> where = new HashMap<>();
            where.put(PK, goods_id);
            db.update(table, values, where);
        }
        db.close();
    }

    /**
     * Returns the first row of table whose keyId equals keyValue, or null when the table is absent
     * or nothing matches. The helper is closed on both paths.
     */
    public static Map<String, Object> loadRecord(Context ctx, String table, String keyValue) {
        Map<String, Object> rm = null;
        LocalDbHelper h = new LocalDbHelper(ctx);
        if (h.hasTable(table)) {
            Map<String, Object> where = new HashMap<>();
            // quotes are doubled so the key stays a single SQL literal
            String safeKey = keyValue == null ? null : keyValue.replace("'", "''");
            where.put("WhereClause", "keyId='" + safeKey + "'");
            List<Map<String, Object>> data = h.query(table, where);
            // If several rows share the key, only the first one returned by the query is used.
            if (data != null && data.size() > 0)
                rm = data.get(0);
        }
        h.close();
        return rm;
    }

    /**
     * Reports whether table exists and its query with an empty condition map returns at least one
     * row. A missing table gives false.
     */
    public static boolean hasRecords(Context ctx, String table) {
        boolean ret = false;
        LocalDbHelper h = new LocalDbHelper(ctx);
        if (h.hasTable(table)) {
            Map<String, Object> where = new HashMap<>();
            List<Map<String, Object>> data = h.query(table, where);
            h.close();
            if (data != null && data.size() > 0)
                ret = true;
        }
        return ret;
    }

    /**
     * Same check as hasRecords, but the caller's condition map goes to query unchanged. loadRecord
     * shows one shape it accepts: a WhereClause entry holding a raw SQL condition.
     */
    public static boolean hasMatchingRecords(Context ctx, String table, Map<String, Object> where) {
        boolean ret = false;
        LocalDbHelper h = new LocalDbHelper(ctx);
        if (h.hasTable(table)) {
            List<Map<String, Object>> data = h.query(table, where);
            h.close();
            // A null result from query is treated as no rows, so the method returns false rather
            // than failing.
            if (data != null && data.size() > 0)
                ret = true;
        }
        return ret;
    }

}
