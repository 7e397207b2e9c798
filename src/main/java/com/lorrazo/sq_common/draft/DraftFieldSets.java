/*
 * Builds the field schema for each kind of locally saved draft: each static method returns a new
 * HashMap from field name to a type tag, and every tag here is the string "string". Each call
 * builds a fresh mutable map, so a caller may add or remove entries without changing the maps
 * other callers get. Keys are case-sensitive, so their spellings must match the record keys they
 * describe exactly.
 */
package com.lorrazo.sq_common.draft;

import java.util.HashMap;
import java.util.Map;

public class DraftFieldSets {

    /**
     * Event drafts are the widest set. Besides the shared keyId, cover, title and updateTime, they
     * carry type, range, a start and end time, fare, the isaddsignup flag, and department name and
     * id. The eventType key lets SqDraftsActivity filter one table by event kind.
     */
    public static Map<String,Object> eventDraftFields() {
        Map<String, Object> fieldNames = new HashMap<String,Object>();
        fieldNames.put("keyId" , "string");
        fieldNames.put("cover", "string");
        fieldNames.put("typeName", "string");
        fieldNames.put("typeId", "string");
        fieldNames.put("rangeLevel", "string");
        fieldNames.put("title", "string");
        fieldNames.put("startTime", "string");
        fieldNames.put("endTime", "string");
        fieldNames.put("address", "string");
        fieldNames.put("fare", "string");
        fieldNames.put("content", "string");
        fieldNames.put("remark", "string");
        fieldNames.put("listItems", "string");
        fieldNames.put("eventType", "string");
        fieldNames.put("isaddsignup", "string");
        fieldNames.put("otherData", "string");
        fieldNames.put("dpName", "string");
        fieldNames.put("dpId", "string");


        fieldNames.put("updateTime", "string");
        return fieldNames;
    }

    /**
     * Business drafts add community id and name, lat and lng held as strings, a time span, phone,
     * and the ishasWifi and iscanPart flags; there is no rangeLevel in this set.
     */
    public static Map<String,Object> businessDraftFields() {
        Map<String, Object> fieldNames = new HashMap<String,Object>();
        fieldNames.put("keyId" , "string");
        fieldNames.put("cover", "string");
        fieldNames.put("sqId", "string");
        fieldNames.put("sqName", "string");
        fieldNames.put("businessType", "string");
        fieldNames.put("title", "string");
        fieldNames.put("address", "string");
        fieldNames.put("lat", "string");
        fieldNames.put("lng", "string");
        fieldNames.put("startTime", "string");
        fieldNames.put("endTime", "string");
        fieldNames.put("phone", "string");
        fieldNames.put("ishasWifi", "string");
        fieldNames.put("iscanPart", "string");
        fieldNames.put("intro", "string");
        fieldNames.put("listItems", "string");
        fieldNames.put("otherData", "string");

        fieldNames.put("updateTime", "string");
        return fieldNames;
    }

    /**
     * Culture drafts hold extra content in the single data field, not in the separate listItems
     * and otherData fields that the event and business sets use.
     */
    public static Map<String,Object> cultureDraftFields() {
        Map<String, Object> fieldNames = new HashMap<String,Object>();
        fieldNames.put("keyId" , "string");
        fieldNames.put("cover", "string");
        fieldNames.put("rangeLevel", "string");
        fieldNames.put("title", "string");
        fieldNames.put("content", "string");
        fieldNames.put("data", "string");
        fieldNames.put("updateTime", "string");
        return fieldNames;
    }

    /**
     * The culture set plus typeName and typeId.
     */
    public static Map<String,Object> serviceDraftFields() {
        Map<String, Object> fieldNames = new HashMap<String,Object>();
        fieldNames.put("keyId" , "string");
        fieldNames.put("cover", "string");
        fieldNames.put("typeName", "string");
        fieldNames.put("typeId", "string");
        fieldNames.put("rangeLevel", "string");
        fieldNames.put("title", "string");
        fieldNames.put("content", "string");
        fieldNames.put("data", "string");
        fieldNames.put("updateTime", "string");
        return fieldNames;
    }
    /**
     * Notice drafts drop the data field and add address and a single time field in place of a
     * start and end pair.
     */
    public static Map<String,Object> noticeDraftFields() {
        Map<String, Object> fieldNames = new HashMap<String,Object>();
        fieldNames.put("keyId" , "string");
        fieldNames.put("cover", "string");
        fieldNames.put("rangeLevel", "string");
        fieldNames.put("title", "string");
        fieldNames.put("content", "string");
        fieldNames.put("address", "string");
        fieldNames.put("time", "string");
        fieldNames.put("updateTime", "string");
        return fieldNames;
    }
    /**
     * Unlike every other set, the keys here are Chinese labels rather than camel-case names, and
     * the set has neither a keyId nor an updateTime entry.
     */
    public static Map<String,Object> merchantDraftFields() {
        Map<String, Object> fieldNames = new HashMap<String,Object>();
        fieldNames.put("可停车", "string");
        fieldNames.put("有WIFI", "string");
        fieldNames.put("商家封面链接", "string");
        fieldNames.put("营业执照链接", "string");
        fieldNames.put("商家名称", "string");
        fieldNames.put("经度", "string");
        fieldNames.put("纬度", "string");
        fieldNames.put("商家类型", "string");
        fieldNames.put("营业时间", "string");
        fieldNames.put("地址", "string");
        fieldNames.put("社区名称", "string");
        fieldNames.put("所属社区", "string");
        fieldNames.put("商家简介", "string");
        fieldNames.put("商家电话", "string");
        fieldNames.put("ID", "string");
        fieldNames.put("附件信息", "string");
        return fieldNames;
    }
    /**
     * Course drafts use addparam_typeId where the service set uses typeId, and they have no
     * typeName or rangeLevel.
     */
    public static Map<String,Object> courseDraftFields() {
        Map<String, Object> fieldNames = new HashMap<String,Object>();
        fieldNames.put("keyId" , "string");
        fieldNames.put("cover", "string");
        fieldNames.put("addparam_typeId", "string");
        fieldNames.put("title", "string");
        fieldNames.put("content", "string");
        fieldNames.put("data", "string");
        fieldNames.put("updateTime", "string");
        return fieldNames;
    }
    /**
     * Goods drafts spell dpid, dpname and otherdata in lower case, unlike dpId, dpName and
     * otherData in the event set, so lookups by those keys do not carry across the two sets.
     * productType lets SqDraftsActivity filter the sq_goods table by product kind.
     */
    public static  Map<String, Object> goodsDraftFields()
    {
        Map<String, Object> fieldNames = new HashMap<String,Object>();
        fieldNames.put("keyId" , "string");
        fieldNames.put("productType", "string");
        fieldNames.put("cover", "string");
        fieldNames.put("title", "string");
        fieldNames.put("dpid", "string");
        fieldNames.put("dpname", "string");
        fieldNames.put("hasZiti", "string");
        fieldNames.put("hasSonghuo", "string");

        fieldNames.put("ctime", "string");
        fieldNames.put("cfare", "string");
        fieldNames.put("goodsStock", "string");
        fieldNames.put("coupons", "string");
        fieldNames.put("groupcoupons", "string");
        fieldNames.put("specs", "string");
        fieldNames.put("contentdata", "string");
        fieldNames.put("updateTime", "string");
        fieldNames.put("content", "string");
        fieldNames.put("otherdata", "string");


        return fieldNames;
    }
}
