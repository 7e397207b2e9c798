/*
 * Stores the current organisation's ids and names in two private SharedPreferences files, a base
 * one and an xq one, and serves the ids through static getters backed by a shared static cache.
 * The save methods write a file and clear the whole cache, so the next getter call reloads from
 * storage. Base getters read the base file through UserApp.curApp(), and xq getters fall back to
 * the matching base getter when their own value is empty. The alias methods near the end forward
 * to these getters under other names.
 */
package com.lorrazo.sq_common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.SparseArray;

import com.lorrazo.ba.app.UserApp;

import java.util.HashMap;
import java.util.Map;

public class OrgPrefs {

    /**
     * Holds ids read from storage under keys such as CUR_ORGID; a null value is treated as not
     * loaded, so an id missing from storage is looked up again on every call.
     */
    private static Map<String, String> curIdCache = new HashMap<String, String>();
    public static Map<String, String> getOrgInfo(Context c) {
        SharedPreferences sp = c.getSharedPreferences("sq_org_", Context.MODE_PRIVATE);
        Map<String, String> ret = new HashMap<String, String>();
        String orgId = sp.getString("orgId", null);
        String orgName = sp.getString("orgName", null);
        String orgFullName = sp.getString("orgFullName", null);
        String groupId = sp.getString("groupId", null);
        String chatId = sp.getString("chatId", null);
        String sqId = sp.getString("sqId", null);
        String sqPId = sp.getString("sqPId", null);
        // Returns null unless all six required keys are stored; orgFullName is optional and may be
        // put as null.
        if (orgId == null || orgName == null || groupId == null || chatId == null  || sqId == null || sqPId == null) {
            ret = null;
        } else {
            ret.put("orgId", orgId);
            ret.put("orgName", orgName);
            ret.put("orgFullName", orgFullName);
            ret.put("groupId", groupId);
            ret.put("chatId", chatId);
            ret.put("sqId", sqId);
            ret.put("sqPId", sqPId);
        }
        return ret;
    }
    public static boolean saveOrgInfo(Context c, String orgId, String sqId, String orgName,String orgFullName, String groupId, String chatId, String sqPId, SparseArray<String> pIds) {
        // Clearing first makes later getters reread the values written here, even if the write
        // fails.
        curIdCache.clear();
        boolean ret = false;
        try {
            SharedPreferences sp = c.getSharedPreferences("sq_org_", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = sp.edit();
            ed.putString("orgId", orgId);
            ed.putString("sqId", sqId);
            ed.putString("sqPId", sqPId);
            ed.putString("orgName", orgName);
            ed.putString("orgFullName", orgFullName);
            ed.putString("groupId", groupId);
            ed.putString("chatId", chatId);
            // Each stored value is written as pId plus its key, for keys 0 up to size minus 1;
            // keys outside that range are not saved.
            if (pIds != null) {
                for (int i = 0; i < pIds.size(); i++) {
                    ed.putString("pId" + i, pIds.get(i));
                }
            } else {
                // Without a list, the five slots that getPIds reads are removed, so they read back
                // as empty strings.
                for (int i = 0; i < 5; i++) {
                    ed.remove("pId" + i);
                }
            }
            // commit writes synchronously, so the values are on disk before the cache is reloaded;
            // the result is true unless an exception was thrown.
            ed.commit();
            ret = true;
        } catch (Exception ignored) {}
        return ret;
    }

    /**
     * Writes the xq file only; it takes no parent-id list and leaves the base file unchanged.
     */
    public static boolean saveXqOrgInfo(Context c, String orgId, String xqId, String orgName,String orgFullName, String groupId, String chatId, String xqPId) {
        boolean ret = false;
        curIdCache.clear();
        try {
            SharedPreferences sp = c.getSharedPreferences("sq_org_xq", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = sp.edit();
            ed.putString("orgId", orgId);
            ed.putString("xqId", xqId);
            ed.putString("xqPId", xqPId);
            ed.putString("orgName", orgName);
            ed.putString("orgFullName", orgFullName);
            ed.putString("groupId", groupId);
            ed.putString("chatId", chatId);
            ed.commit();
            ret = true;
        } catch (Exception ignored) {}
        return ret;
    }

    public static String getXqOrgName (Context c) {
        String orgName, orgFullName;
        SharedPreferences sp = c.getSharedPreferences("sq_org_xq", Context.MODE_PRIVATE);
        orgName = sp.getString("orgName", "");
        orgFullName = sp.getString("orgFullName", "");
        // Tries the xq short name, then the xq full name, then the base short name, then the base
        // full name; for example, with both xq names empty and a base name of East, it returns
        // East.
        if (orgName.length() <= 0){
            if (orgFullName.length() > 0) {
                orgName = orgFullName;
            } else {
                sp = c.getSharedPreferences("sq_org_", Context.MODE_PRIVATE);
                orgName = sp.getString("orgName", "");
                orgFullName = sp.getString("orgFullName", "");
                if (orgName.length() <= 0)
                    orgName = orgFullName;
            }
        }
        return orgName;
    }
    public static String getOrgName (Context c) {
        String orgName, orgFullName;
        SharedPreferences sp = c.getSharedPreferences("sq_org_", Context.MODE_PRIVATE);
        orgName = sp.getString("orgName", "");
        orgFullName = sp.getString("orgFullName", "");
        if (orgName.length() <= 0){
            orgName = orgFullName;
        }
        return orgName;
    }
    private static void setCurOrgId(String curOrgId) {
        OrgPrefs.curIdCache.put("CUR_ORGID",curOrgId);
    }
    public static String getCurOrgId() {
        // Loads lazily from the base file; when no orgId is stored, the getter returns 0.
        if (OrgPrefs.curIdCache.get("CUR_ORGID") == null) {
            OrgPrefs.setCurOrgId(OrgPrefs.readOrgPref("orgId"));
        }
        return OrgPrefs.curIdCache.get("CUR_ORGID") == null ? "0" : OrgPrefs.curIdCache.get("CUR_ORGID");
    }
    private static void setCurChatId (String curChatId) {
        OrgPrefs.curIdCache.put("CUR_CHATID",curChatId);
    }
    public static String getCurChatId() {
        if (OrgPrefs.curIdCache.get("CUR_CHATID") == null) {
            OrgPrefs.setCurChatId(OrgPrefs.readOrgPref("chatId"));
        }
        // Unlike the org id, this has no default, so it returns null when nothing is stored.
        return OrgPrefs.curIdCache.get("CUR_CHATID");
    }
    private static void setCurGroupId (String curGroupId) {
        OrgPrefs.curIdCache.put("CUR_GROUPID",curGroupId);
    }
    public static String getCurGroupId() {
        if (OrgPrefs.curIdCache.get("CUR_GROUPID") == null) {
            OrgPrefs.setCurGroupId(OrgPrefs.readOrgPref("groupId"));
        }
        return OrgPrefs.curIdCache.get("CUR_GROUPID");
    }
    private static void setCurSqId (String curSqId) {OrgPrefs.curIdCache.put("CUR_SQID",curSqId);}
    public static String getCurSqId() {
        if (OrgPrefs.curIdCache.get("CUR_SQID") == null) {
            OrgPrefs.setCurSqId(OrgPrefs.readOrgPref("sqId"));
        }
        return OrgPrefs.curIdCache.get("CUR_SQID");
    }
    private static String readOrgPref(String key) {
        // Uses the application context from UserApp instead of a caller's context, which lets the
        // cached getters take no arguments.
        SharedPreferences sp = UserApp.curApp().getSharedPreferences("sq_org_", Context.MODE_PRIVATE);
        return sp.getString(key, null);
    }
    public static SparseArray<String> getPIds(Context c) {
        SparseArray<String> ret = new SparseArray<String>();
        SharedPreferences sp = c.getSharedPreferences("sq_org_", Context.MODE_PRIVATE);
        // Always returns keys 0 to 4, with an empty string for each slot that was never saved.
        for(int i = 0; i < 5; i++) {
            ret.put(i, sp.getString("pId" + i, ""));
        }
        return ret;
    }
    private static void setCurSqPId (String curSqPId) {OrgPrefs.curIdCache.put("CUR_SQPID",curSqPId);}
    public static String getCurSqPId() {
        if (OrgPrefs.curIdCache.get("CUR_SQPID") == null) {
            OrgPrefs.setCurSqPId(OrgPrefs.readOrgPref("sqPId"));
        }
        // Defaults to 0 like the org id, so getQid never returns null.
        return OrgPrefs.curIdCache.get("CUR_SQPID") == null ? "0" : OrgPrefs.curIdCache.get("CUR_SQPID");
    }
    private static void setCurXqId(String curOrgId) {OrgPrefs.curIdCache.put("CUR_XQID",curOrgId);}

    public static String getCurXqId() {
        if (OrgPrefs.curIdCache.get("CUR_XQID") == null) {
            SharedPreferences sp = UserApp.curApp().getSharedPreferences("sq_org_xq", Context.MODE_PRIVATE);
            // Reads the orgId key of the xq file, not the xqId key that saveXqOrgInfo also writes.
            OrgPrefs.setCurXqId(sp.getString("orgId", null));
        }
        // An empty or missing xq id falls back to the base org id, and from there to 0.
        return TextUtils.isEmpty(OrgPrefs.curIdCache.get("CUR_XQID")) ? getCurOrgId() : OrgPrefs.curIdCache.get("CUR_XQID");
    }

    private static void setCurGroupIdXq (String curGroupIdXq) {OrgPrefs.curIdCache.put("CUR_GROUPID_XQ",curGroupIdXq);}
    public static String getCurGroupIdXq() {
        if (OrgPrefs.curIdCache.get("CUR_GROUPID_XQ") == null) {
            SharedPreferences sp = UserApp.curApp().getSharedPreferences("sq_org_xq", Context.MODE_PRIVATE);
            OrgPrefs.setCurGroupIdXq(sp.getString("groupId", null));
        }
        // An empty or missing xq group id falls back to the base group id, which may be null.
        return TextUtils.isEmpty(OrgPrefs.curIdCache.get("CUR_GROUPID_XQ")) ? getCurGroupId() : OrgPrefs.curIdCache.get("CUR_GROUPID_XQ");
    }

    private static void setCurChatIdXq (String curChatIdXq) {OrgPrefs.curIdCache.put("CUR_CHATID_XQ",curChatIdXq);}
    public static String getCurChatIdXq() {
        if (OrgPrefs.curIdCache.get("CUR_CHATID_XQ") == null) {
            SharedPreferences sp = UserApp.curApp().getSharedPreferences("sq_org_xq", Context.MODE_PRIVATE);
            OrgPrefs.setCurChatIdXq(sp.getString("chatId", null));
        }
        // An empty or missing xq chat id falls back to the base chat id, which may be null.
        return TextUtils.isEmpty(OrgPrefs.curIdCache.get("CUR_CHATID_XQ")) ? getCurChatId() : OrgPrefs.curIdCache.get("CUR_CHATID_XQ");
    }

    // 其他模块使用的名称
    public static String getOrgId() {
        // getOrgId, getCommunityId and getSqid all return the same cached base org id.
        return getCurOrgId();
    }

    public static String getCommunityId() {
        return getCurOrgId();
    }

    public static String getSqid() {
        return getCurOrgId();
    }

    public static String getQid() {
        // Maps to the parent id stored as sqPId, not to the org id.
        return getCurSqPId();
    }

    public static String getGroupId() {
        return getCurGroupId();
    }

    /**
     * 各级上级组织编号：1省 2市 3区
     */
    public static SparseArray<String> getOrgLevels(Context c) {
        // getOrgLevels and getOrgIdList both return the same five-slot list.
        return getPIds(c);
    }

    public static SparseArray<String> getOrgIdList(Context c) {
        return getPIds(c);
    }

    public static String getDistrictId() {
        // Returns the value at key 3 of the parent-id list, which is an empty string when that
        // slot was never saved.
        return getPIds(UserApp.curApp()).get(3);
    }

    public static String getSqTitle(Context c) {
        return getOrgName(c);
    }

}
