/*
 * Answers role questions for the signed-in user from flags kept in UserApp's per-city store, and
 * loads those flags from the server. Admin flags come from fetchAdminFlags and are written only to
 * that store, each read as false when absent. Role flags come from fetchRoleFlags and are also
 * written to the sq_org_ preferences, which the role getters use to seed the store when an entry
 * is missing. The clear methods drop flags so the next fetch or read starts over, and the alias
 * methods map other modules' names onto the four admin levels.
 */
package com.lorrazo.sq_common.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;

public class OrgRoleManager {

    /**
     * Lazily created single instance; getInstance is synchronized so concurrent first calls share
     * one object.
     */
    private static OrgRoleManager instance;

    private OrgRoleManager() {
    }

    public static synchronized OrgRoleManager getInstance() {
        if (instance == null) {
            instance = new OrgRoleManager();
        }
        return instance;
    }

    /**
     * True if any of the four admin levels is set; it goes through getInstance, which returns this
     * same object.
     */
    public boolean isAnyAdmin() {
        return getInstance().isCityAdmin()
                || getInstance().isDistrictAdmin()
                || getInstance().isProvinceAdmin()
                || getInstance().isSqAdmin();
    }

    /**
     * A null entry gives false without calling DataUtil.toBoolean; otherwise the stored value,
     * which fetchAdminFlags writes as a Boolean, is converted. The other three level checks follow
     * the same rule.
     */
    public boolean isProvinceAdmin() {
        return UserApp.getInstance().getCityObject("IS_PROVINCE_ADMIM") != null
                && DataUtil.toBoolean(UserApp.getInstance().getCityObject("IS_PROVINCE_ADMIM"));
    }

    public boolean isCityAdmin() {
        return UserApp.getInstance().getCityObject("IS_CITY_ADMIM") != null
                && DataUtil.toBoolean(UserApp.getInstance().getCityObject("IS_CITY_ADMIM"));
    }

    public boolean isDistrictAdmin() {
        return UserApp.getInstance().getCityObject("IS_DISTRICT_ADMIM") != null
                && DataUtil.toBoolean(UserApp.getInstance().getCityObject("IS_DISTRICT_ADMIM"));
    }

    public boolean isSqAdmin() {
        return UserApp.getInstance().getCityObject("IS_SQ_ADMIM") != null
                && DataUtil.toBoolean(UserApp.getInstance().getCityObject("IS_SQ_ADMIM"));
    }

    // 其他模块使用的名称：按管辖层级（省、市、区、社区）对应上面的标志
    public boolean isTopAdmin() {
        return isProvinceAdmin();
    }

    public boolean isNationalManager() {
        return isProvinceAdmin();
    }

    public boolean isCountyAdmin() {
        return isProvinceAdmin();
    }

    public boolean isProvinceManager() {
        return isCityAdmin();
    }

    public boolean isCityManager() {
        return isDistrictAdmin();
    }

    public boolean isAreaAdmin() {
        return isDistrictAdmin();
    }

    public boolean isAreaManager() {
        return isSqAdmin();
    }

    public boolean isStreetAdmin() {
        return isSqAdmin();
    }

    public boolean isCountryAdmin() {
        return isSqAdmin();
    }

    /**
     * Both names resolve to isSpecialRoleType, not to any admin level flag.
     */
    public boolean isSuperManager() {
        return isSpecialRoleType();
    }

    public boolean isSuperAdmin() {
        return isSpecialRoleType();
    }

    /**
     * Removing all four makes isAdminFlagMissing true, so the next fetchAdminFlags takes the
     * refreshData path even when not run in the background.
     */
    public void clearAdminFlags() {
        UserApp.getInstance().removeCityInfo("IS_SQ_ADMIM");
        UserApp.getInstance().removeCityInfo("IS_DISTRICT_ADMIM");
        UserApp.getInstance().removeCityInfo("IS_CITY_ADMIM");
        UserApp.getInstance().removeCityInfo("IS_PROVINCE_ADMIM");
    }

    /**
     * True as soon as any one of the four admin entries is absent from UserApp's city info.
     */
    public boolean isAdminFlagMissing() {
        return UserApp.getInstance().getCityInfo("IS_SQ_ADMIM") == null
                || UserApp.getInstance().getCityInfo("IS_DISTRICT_ADMIM") == null
                || UserApp.getInstance().getCityInfo("IS_CITY_ADMIM") == null
                || UserApp.getInstance().getCityInfo("IS_PROVINCE_ADMIM") == null;
    }

    /**
     * Requires a login; ROLETYPE is turned into a string by DataUtil.toValueStr and must equal
     * "150" exactly.
     */
    public boolean isSpecialRoleType() {
        return UserApp.getInstance().isLoggedIn()
                && "150".equals(DataUtil.toValueStr(UserApp.getInstance().getUserInfoMap().get("ROLETYPE")));
    }

    /**
     * A substring test on the ROLENAMES text, so the role name may appear anywhere within a longer
     * list of names.
     */
    public boolean isCoGovernanceAdmin() {
        return UserApp.getInstance().isLoggedIn()
                && DataUtil.toStr(UserApp.getInstance().getUserInfoMap().get("ROLENAMES"))
                .contains("多元共治管理员");
    }

    /**
     * Matches if either role name occurs anywhere in ROLENAMES; logged-out users get false without
     * it being read.
     */
    public boolean isVolunteerOrSecurity() {
        if (UserApp.getInstance().isLoggedIn()) {
            String roles = DataUtil.toStr(UserApp.getInstance().getUserInfoMap().get("ROLENAMES"));
            return roles.contains("志愿者") || roles.contains("保安");
        }
        return false;
    }

    /**
     * Lazy read: when logged in and the city store has no IS_SECRETARY entry, the value from the
     * sq_org_ preferences (false if never saved) is copied in first, then the store's value is
     * converted. After clearCachedRoles both copies are gone, so this returns false until
     * fetchRoleFlags stores a value again. A logged-out user gets false and nothing is cached.
     */
    public boolean isSecretary() {
        boolean hasRole = false;
        if (UserApp.getInstance().isLoggedIn()) {
            if (UserApp.getInstance().getCityInfoOrDefault("IS_SECRETARY", null) == null) {
                UserApp.getInstance().putCityObject("IS_SECRETARY", readBoolPref("IS_SECRETARY"));
            }
            hasRole = DataUtil.toBoolean(UserApp.getInstance().getCityObject("IS_SECRETARY"));
        }
        return hasRole;
    }

    /**
     * Same lazy pattern as isSecretary, keyed IS_PROPERTY.
     */
    public boolean isProperty() {
        boolean hasRole = false;
        if (UserApp.getInstance().isLoggedIn()) {
            if (UserApp.getInstance().getCityInfoOrDefault("IS_PROPERTY", null) == null) {
                UserApp.getInstance().putCityObject("IS_PROPERTY", readBoolPref("IS_PROPERTY"));
            }
            hasRole = DataUtil.toBoolean(UserApp.getInstance().getCityObject("IS_PROPERTY"));
        }
        return hasRole;
    }

    /**
     * Mirrors isSecretary for IS_PROPERTY_STAFF; the preference fallback is read only when the
     * store lacks the key.
     */
    public boolean isPropertyStaff() {
        boolean hasRole = false;
        if (UserApp.getInstance().isLoggedIn()) {
            if (UserApp.getInstance().getCityInfoOrDefault("IS_PROPERTY_STAFF", null) == null) {
                UserApp.getInstance().putCityObject("IS_PROPERTY_STAFF", readBoolPref("IS_PROPERTY_STAFF"));
            }
            hasRole = DataUtil.toBoolean(UserApp.getInstance().getCityObject("IS_PROPERTY_STAFF"));
        }
        return hasRole;
    }

    /**
     * Mirrors isSecretary for IS_SECRETARY_STAFF, seeding from preferences once per missing entry.
     */
    public boolean isSecretaryStaff() {
        boolean hasRole = false;
        if (UserApp.getInstance().isLoggedIn()) {
            if (UserApp.getInstance().getCityInfoOrDefault("IS_SECRETARY_STAFF", null) == null) {
                UserApp.getInstance().putCityObject("IS_SECRETARY_STAFF", readBoolPref("IS_SECRETARY_STAFF"));
            }
            hasRole = DataUtil.toBoolean(UserApp.getInstance().getCityObject("IS_SECRETARY_STAFF"));
        }
        return hasRole;
    }

    /**
     * Mirrors isSecretary for IS_COMMITTEE_STAFF, seeding from preferences once per missing entry.
     */
    public boolean isCommitteeStaff() {
        boolean hasRole = false;
        if (UserApp.getInstance().isLoggedIn()) {
            if (UserApp.getInstance().getCityInfoOrDefault("IS_COMMITTEE_STAFF", null) == null) {
                UserApp.getInstance().putCityObject("IS_COMMITTEE_STAFF", readBoolPref("IS_COMMITTEE_STAFF"));
            }
            hasRole = DataUtil.toBoolean(UserApp.getInstance().getCityObject("IS_COMMITTEE_STAFF"));
        }
        return hasRole;
    }

    /**
     * Mirrors isSecretary for IS_COMMITTEE, seeding from preferences once per missing entry.
     */
    public boolean isCommittee() {
        boolean hasRole = false;
        if (UserApp.getInstance().isLoggedIn()) {
            if (UserApp.getInstance().getCityInfoOrDefault("IS_COMMITTEE", null) == null) {
                UserApp.getInstance().putCityObject("IS_COMMITTEE", readBoolPref("IS_COMMITTEE"));
            }
            hasRole = DataUtil.toBoolean(UserApp.getInstance().getCityObject("IS_COMMITTEE"));
        }
        return hasRole;
    }

    /**
     * Drops the seven role keys from both the city store and the sq_org_ preferences; commit
     * writes synchronously, so a role getter called right after cannot re-seed the old value from
     * preferences.
     */
    public void clearCachedRoles() {
        UserApp.getInstance().removeCityInfo("IS_SECRETARY");
        UserApp.getInstance().removeCityInfo("IS_STAFF");
        UserApp.getInstance().removeCityInfo("IS_PROPERTY_STAFF");
        UserApp.getInstance().removeCityInfo("IS_SECRETARY_STAFF");
        UserApp.getInstance().removeCityInfo("IS_PROPERTY");
        UserApp.getInstance().removeCityInfo("IS_COMMITTEE_STAFF");
        UserApp.getInstance().removeCityInfo("IS_COMMITTEE");
        SharedPreferences.Editor editor = UserApp.getInstance()
                .getSharedPreferences("sq_org_", 0).edit();
        editor.remove("IS_SECRETARY");
        editor.remove("IS_STAFF");
        editor.remove("IS_PROPERTY_STAFF");
        editor.remove("IS_PROPERTY");
        editor.remove("IS_SECRETARY_STAFF");
        editor.remove("IS_COMMITTEE_STAFF");
        editor.remove("IS_COMMITTEE");
        editor.commit();
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE; an unsaved key reads as false, which is what the role
     * getters cache when no fetch has stored a value.
     */
    private boolean readBoolPref(String key) {
        return UserApp.getInstance().getSharedPreferences("sq_org_", 0).getBoolean(key, false);
    }

    /**
     * Requests the admin levels of userId in cityCode and stores them in the city store when the
     * reply's resultCode is "0". The optional callback then runs either way, but only from
     * onDataLoaded, since the error, cancel and after-fetch handlers are empty.
     */
    private void fetchAdminFlags(String userId, final String cityCode, final Context ctx,
            boolean background, boolean showProgress, final OrgLoadCallback callback) {
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.theCtx = ctx;
        loader.custDataUrl = UserApp.getServerBaseUrl() + "ct/utf8cv.nx?dataType=json&cvId=11921&itemId=1&addparam_QID="
                + userId + "&addparam_SQID=" + cityCode;
        // cacheExpireTm is set to 5 * 60 * 1000 = 300000 ms, five minutes.
        loader.cacheExpireTm = 5 * 60 * 1000L;
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader loader1) {
                // Any other resultCode leaves the stored flags untouched, so earlier values stay
                // in effect.
                if (loader1.resultCode.equals("0")) {
                    // sqxq counts as true only when it is exactly the string "true"; a missing
                    // field stores false.
                    if (loader1.dataMap.get("sqxq") != null) {
                        UserApp.getInstance().putCityObject("IS_SQ_ADMIM",
                                "true".equals(loader1.dataMap.get("sqxq")));
                    } else {
                        UserApp.getInstance().putCityObject("IS_SQ_ADMIM", false);
                    }
                    // A level is set only if the returned id equals the id OrgPrefs.getPIds(ctx)
                    // holds: entry 3 for area, 2 for city, 1 for province, each defaulting to "0".
                    // E.g. area "320102" against entry 3 "320102" stores true; a different id
                    // stores false, and a missing entry 3 matches only a reply of "0".
                    if (loader1.dataMap.get("area") != null) {
                        UserApp.getInstance().putCityObject("IS_DISTRICT_ADMIM",
                                loader1.dataMap.get("area").equals(OrgPrefs.getPIds(ctx).get(3, "0")));
                    } else {
                        UserApp.getInstance().putCityObject("IS_DISTRICT_ADMIM", false);
                    }
                    if (loader1.dataMap.get("city") != null) {
                        UserApp.getInstance().putCityObject("IS_CITY_ADMIM",
                                loader1.dataMap.get("city").equals(OrgPrefs.getPIds(ctx).get(2, "0")));
                    } else {
                        UserApp.getInstance().putCityObject("IS_CITY_ADMIM", false);
                    }
                    if (loader1.dataMap.get("province") != null) {
                        UserApp.getInstance().putCityObject("IS_PROVINCE_ADMIM",
                                loader1.dataMap.get("province").equals(OrgPrefs.getPIds(ctx).get(1, "0")));
                    } else {
                        UserApp.getInstance().putCityObject("IS_PROVINCE_ADMIM", false);
                    }
                }
                if (callback != null) {
                    callback.onLoaded(loader1);
                }
            }

            @Override
            public void onDataError(String errMsg) {
            }

            @Override
            public void onDataCanceled() {
            }

            @Override
            public void afterFetchData() {
            }
        });
        loader.showProgress = showProgress;
        loader.delayHideProgress = 500L;
        // A missing admin flag forces refreshData even for a foreground call; otherwise background
        // picks refreshData and foreground picks loadData.
        if (background || isAdminFlagMissing()) {
            loader.refreshData();
        } else {
            loader.loadData();
        }
    }

    /**
     * Requests the seven role flags for UserApp's user id in cityCode and, on resultCode "0",
     * writes each one to both the city store and the sq_org_ preferences; the callback runs
     * afterwards whatever the result.
     */
    private void fetchRoleFlags(String cityCode, final Context ctx, boolean background,
            boolean showProgress, final OrgLoadCallback callback) {
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.theCtx = ctx;
        loader.custDataUrl = UserApp.getServerBaseUrl()
                + "ct/utf8cv.nx?dataType=json&itemId=1&cvId=13469&addparam_userId="
                + UserApp.getInstance().getUserId() + "&addparam_SQID=" + cityCode;
        loader.cacheExpireTm = 5 * 60 * 1000L;
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader loader1) {
                if (loader1.resultCode.equals("0")) {
                    // Reply fields carry Chinese role labels; a flag is true only for the exact
                    // string "1", so "0", "true" or an empty value all store false.
                    String isStaff = DataUtil.toStr(loader1.dataMap.get("是否工作人员"));
                    String isSecretary = DataUtil.toStr(loader1.dataMap.get("是否书记"));
                    String isProperty = DataUtil.toStr(loader1.dataMap.get("是否物业管理员"));
                    String isPropertyStaff = DataUtil.toStr(loader1.dataMap.get("是否物业工作人员"));
                    String isSecretaryStaff = DataUtil.toStr(loader1.dataMap.get("是否社区工作人员"));
                    String isCommitteeStaff = DataUtil.toStr(loader1.dataMap.get("是否居委工作人员"));
                    String isCommittee = DataUtil.toStr(loader1.dataMap.get("是否居委书记"));

                    // All seven puts go into one editor and are committed together after the last
                    // one, so the preferences never hold a mix of old and new values from this
                    // reply.
                    SharedPreferences.Editor editor = ctx.getSharedPreferences("sq_org_", 0).edit();
                    if ("1".equals(isStaff)) {
                        UserApp.getInstance().putCityObject("IS_STAFF", true);
                        editor.putBoolean("IS_STAFF", true);
                    } else {
                        UserApp.getInstance().putCityObject("IS_STAFF", false);
                        editor.putBoolean("IS_STAFF", false);
                    }
                    if ("1".equals(isSecretary)) {
                        UserApp.getInstance().putCityObject("IS_SECRETARY", true);
                        editor.putBoolean("IS_SECRETARY", true);
                    } else {
                        UserApp.getInstance().putCityObject("IS_SECRETARY", false);
                        editor.putBoolean("IS_SECRETARY", false);
                    }
                    if ("1".equals(isProperty)) {
                        UserApp.getInstance().putCityObject("IS_PROPERTY", true);
                        editor.putBoolean("IS_PROPERTY", true);
                    } else {
                        UserApp.getInstance().putCityObject("IS_PROPERTY", false);
                        editor.putBoolean("IS_PROPERTY", false);
                    }
                    if ("1".equals(isPropertyStaff)) {
                        UserApp.getInstance().putCityObject("IS_PROPERTY_STAFF", true);
                        editor.putBoolean("IS_PROPERTY_STAFF", true);
                    } else {
                        UserApp.getInstance().putCityObject("IS_PROPERTY_STAFF", false);
                        editor.putBoolean("IS_PROPERTY_STAFF", false);
                    }
                    if ("1".equals(isSecretaryStaff)) {
                        UserApp.getInstance().putCityObject("IS_SECRETARY_STAFF", true);
                        editor.putBoolean("IS_SECRETARY_STAFF", true);
                    } else {
                        UserApp.getInstance().putCityObject("IS_SECRETARY_STAFF", false);
                        editor.putBoolean("IS_SECRETARY_STAFF", false);
                    }
                    if ("1".equals(isCommitteeStaff)) {
                        UserApp.getInstance().putCityObject("IS_COMMITTEE_STAFF", true);
                        editor.putBoolean("IS_COMMITTEE_STAFF", true);
                    } else {
                        UserApp.getInstance().putCityObject("IS_COMMITTEE_STAFF", false);
                        editor.putBoolean("IS_COMMITTEE_STAFF", false);
                    }
                    if ("1".equals(isCommittee)) {
                        UserApp.getInstance().putCityObject("IS_COMMITTEE", true);
                        editor.putBoolean("IS_COMMITTEE", true);
                    } else {
                        UserApp.getInstance().putCityObject("IS_COMMITTEE", false);
                        editor.putBoolean("IS_COMMITTEE", false);
                    }
                    editor.commit();
                }
                if (callback != null) {
                    callback.onLoaded(loader1);
                }
            }

            @Override
            public void onDataError(String errMsg) {
            }

            @Override
            public void onDataCanceled() {
            }

            @Override
            public void afterFetchData() {
            }
        });
        loader.showProgress = showProgress;
        loader.delayHideProgress = 500L;
        // Unlike the admin fetch, there is no missing-flag check here: only background selects
        // refreshData.
        if (background) {
            loader.refreshData();
        } else {
            loader.loadData();
        }
    }

    /**
     * Public entry point with no progress UI and no callback; results show up only through the
     * flag getters.
     */
    public void refreshAdminFlags(String userId, String cityCode, Context ctx, boolean background) {
        fetchAdminFlags(userId, cityCode, ctx, background, false, null);
    }

    /**
     * Takes ctx before cityCode, the reverse of fetchRoleFlags; no progress UI and no callback.
     */
    public void refreshRoleFlags(Context ctx, String cityCode, boolean background) {
        fetchRoleFlags(cityCode, ctx, background, false, null);
    }

    /**
     * 加载回调接口
     */
    public interface OrgLoadCallback {
        /**
         * Receives the loader after any flags from its reply have been stored; it is called even
         * when resultCode is not "0", so loader.resultCode tells success.
         */
        void onLoaded(CtDataLoader loader);
    }
}
