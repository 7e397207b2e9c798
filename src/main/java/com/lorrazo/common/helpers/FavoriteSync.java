package com.lorrazo.common.helpers;

import android.content.Context;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CvDataLoader;
import com.lorrazo.ba.ctact.CvtDataLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FavoriteSync {
	/**
	 * Server action ids for the sync fetch and for the add/remove posts; a value of zero or less
	 * turns the matching server work off.
	 */
	public static int syncDataId = -1;
    public static int saveDataId = -1;
    public static boolean syncEnabled = false;
    /**
     * -1 means not yet loaded for lastSyncUser, 0 means no completed sync is recorded, and any
     * other value is the time in milliseconds when the last sync finished.
     */
    public static long lastSyncTime = -1;
    /**
     * User name that lastSyncTime belongs to; when the current user name differs, syncFavorites
     * reloads the time from that user's saved app parameter.
     */
    public static String lastSyncUser = null;
    /**
     * Start time of the sync in progress, or 0 when none is running; FavoriteSyncListener resets
     * it to 0 on every outcome.
     */
    static long syncStartTime = 0;
    /**
     * Minimum gap in milliseconds between syncs unless enforceInterval is true; it is also used as
     * the sync loader's cacheExpireTm.
     */
    public static long syncInterval = 60000;

    /**
     * One favorite row; its fields map to the table columns id, type, city, name, value, memo,
     * user, fav_time and param1 to param9.
     */
    public static class FavoriteItem   {
    	
    	/**
    	 * Item name used in the loading and error messages.
    	 */
    	public String label = "收藏项";
    	
        /**
         * Context handed to the loaders created for server posts.
         */
        protected Context context;
        public FavoriteItem(Context context)
        {
        	this.context = context;
        }

        protected String favId;
        protected String favType;
		protected String favCity;
		protected String favName;
		protected String favValue;
		protected String favMemo;
		protected String favUser;
		protected String favTime;
		protected String favParam1;
		protected String favParam2;
		protected String favParam3;
		protected String favParam4;
		protected String favParam5;
		protected String favParam6;
		protected String favParam7;
		protected String favParam8;
		protected String favParam9;
		
		public String getFavType() {
			return favType;
		}

		public String getName() {
			return favName;
		}

		public String getValue() {
			return favValue;
		}

		/**
		 * Builds the sqldb query for one type, city and user, each URL-encoded. It returns at most
		 * 50 rows, newest fav_time first.
		 */
		public static String buildQueryUrl(String favType, String city, String user) {
			return "sqldb://user_favorite_info/get?type=" + NetUtil.urlEncode(favType)
	                + "&city=" + NetUtil.urlEncode(city)
	                + "&user=" + NetUtil.urlEncode(user)
	                + "&MaxRowCount=50&OrderBy=fav_time desc";
		}

		@Override
		public String toString() {
			return getName();
		}

		/**
		 * True only when the table exists and a get by favId returns a non-empty list; a null or
		 * non-list result counts as absent.
		 */
		public boolean existsOnServer() {
			boolean rv = false;
			if (UserApp.getApp().hasTable("user_favorite_info")) {
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("id", favId);
				Object rcds = UserApp.getApp().execUrlWithParams("sqldb://user_favorite_info/get", params);
				if (rcds == null)
					return rv;
				if (rcds instanceof List<?>) {
					if (((List<?>) rcds).size() != 0)
						rv = true;
				}
			}
			return rv;
		}

		public void save() {
			saveToServer(true);
		}
        /**
         * The server ADD is posted only when isAdd is true, saveDataId is positive and the
         * logged-in user id is positive; it sends every field plus the current user id and leaves
         * the table write to FavoriteSaveListener. In every other case, including isAdd false from
         * the sync listener, the row is written at once with no server call.
         */
        public void saveToServer(boolean isAdd)
        {
            //第一步：存储到用户服务器上的收藏数据;
            if (isAdd && saveDataId > 0 && UserApp.getApp().getUserId() > 0) {
	            CvDataLoader actLoader = new CvDataLoader();
	            actLoader.init(context, saveDataId);
	            actLoader.itemId = 1;
	            actLoader.ctAction = "View";
	            Map<String, Object> postParams = new HashMap<String, Object>();
	            postParams.put("ADDPARAM_P_ID", favId);
	            postParams.put("ADDPARAM_P_FAV_TYPE", favType);
			postParams.put("ADDPARAM_P_CITY", favCity);
			postParams.put("ADDPARAM_P_NAME", favName);
			postParams.put("ADDPARAM_P_VALUE", favValue);
			postParams.put("ADDPARAM_P_MEMO", favMemo);
			postParams.put("ADDPARAM_P_FAV_USER", favUser);
			postParams.put("ADDPARAM_P_FAV_TIME", favTime);
			postParams.put("ADDPARAM_P_PARAM1", favParam1);
			postParams.put("ADDPARAM_P_PARAM2", favParam2);
			postParams.put("ADDPARAM_P_PARAM3", favParam3);
			postParams.put("ADDPARAM_P_PARAM4", favParam4);
			postParams.put("ADDPARAM_P_PARAM5", favParam5);
			postParams.put("ADDPARAM_P_PARAM6", favParam6);
			postParams.put("ADDPARAM_P_PARAM7", favParam7);
			postParams.put("ADDPARAM_P_PARAM8", favParam8);
			postParams.put("ADDPARAM_P_PARAM9", favParam9);
			postParams.put("ADDPARAM_P_CURUSERID", Integer.toString(UserApp.getApp().getUserId()));

	            postParams.put("ADDPARAM_P_ACT", "ADD");
	            actLoader.postParams = postParams;
	            actLoader.loadingMessage = "正在保存" + label + "，请稍候...";
	            // The row is stored only when the post succeeds; an error just shows a toast.
	            actLoader.setCtDataEvt(new FavoriteSaveListener(this));
	            actLoader.loadData();
        	} else {
        		storeLocally();
        	}
        }
        /**
         * Creates the table on first use, declaring each of the 17 columns as s, then writes this
         * item's fields as one row.
         */
        public void storeLocally()
        {
            //第二步，在本地存储相应的收藏数据;
            if (!UserApp.getApp().hasTable("user_favorite_info")) {
            	String sql = "sqldb://user_favorite_info/init?id=s";
            	sql += "&type=s";
            	sql += "&city=s";
            	sql += "&name=s";
            	sql += "&value=s";
            	sql += "&memo=s";
            	sql += "&user=s";
            	sql += "&fav_time=s";
            	sql += "&param1=s";
            	sql += "&param2=s";
            	sql += "&param3=s";
            	sql += "&param4=s";
            	sql += "&param5=s";
            	sql += "&param6=s";
            	sql += "&param7=s";
            	sql += "&param8=s";
            	sql += "&param9=s";
                UserApp.getApp().execUrl(sql);
            }
            // These keys must match the column names declared above and the names fillFromMap
            // reads back.
            Map<String, Object> dta = new HashMap<String, Object>();
            dta.put("id", favId);
            dta.put("type", favType);
            dta.put("city", favCity);
            dta.put("name", favName);
            dta.put("value", favValue);
            dta.put("memo", favMemo);
            dta.put("user", favUser);
            dta.put("fav_time", favTime);
            dta.put("param1", favParam1);
            dta.put("param2", favParam2);
            dta.put("param3", favParam3);
            dta.put("param4", favParam4);
            dta.put("param5", favParam5);
            dta.put("param6", favParam6);
            dta.put("param7", favParam7);
            dta.put("param8", favParam8);
            dta.put("param9", favParam9);
            UserApp.getApp().execUrlWithParams("sqldb://user_favorite_info/put", dta);
        }

        /**
         * Reads a row from the table, keyed by the lower-case column names.
         */
        public void fillFromMap(Map<String, Object> dta) {
            favId = DataUtil.toStr(dta.get("id"));
            favType = DataUtil.toStr(dta.get("type"));
            favCity = DataUtil.toStr(dta.get("city"));
            favName = DataUtil.toStr(dta.get("name"));
            favValue = DataUtil.toStr(dta.get("value"));
            favMemo = DataUtil.toStr(dta.get("memo"));
            favUser = DataUtil.toStr(dta.get("user"));
            favTime = DataUtil.toStr(dta.get("fav_time"));
            favParam1 = DataUtil.toStr(dta.get("param1"));
            favParam2 = DataUtil.toStr(dta.get("param2"));
            favParam3 = DataUtil.toStr(dta.get("param3"));
            favParam4 = DataUtil.toStr(dta.get("param4"));
            favParam5 = DataUtil.toStr(dta.get("param5"));
            favParam6 = DataUtil.toStr(dta.get("param6"));
            favParam7 = DataUtil.toStr(dta.get("param7"));
            favParam8 = DataUtil.toStr(dta.get("param8"));
            favParam9 = DataUtil.toStr(dta.get("param9"));
        }
        /**
         * Reads a record from the server's sync list, keyed by upper-case names such as FAV_TYPE
         * and FAV_USER.
         */
        public void fillFromRecord(Map<String, Object> dta) {
            favId = DataUtil.toStr(dta.get("ID"));
            favType = DataUtil.toStr(dta.get("FAV_TYPE"));
            favCity = DataUtil.toStr(dta.get("CITY"));
            favName = DataUtil.toStr(dta.get("NAME"));
            favValue = DataUtil.toStr(dta.get("VALUE"));
            favMemo = DataUtil.toStr(dta.get("MEMO"));
            favUser = DataUtil.toStr(dta.get("FAV_USER"));
            favTime = DataUtil.toStr(dta.get("FAV_TIME"));
            favParam1 = DataUtil.toStr(dta.get("PARAM1"));
            favParam2 = DataUtil.toStr(dta.get("PARAM2"));
            favParam3 = DataUtil.toStr(dta.get("PARAM3"));
            favParam4 = DataUtil.toStr(dta.get("PARAM4"));
            favParam5 = DataUtil.toStr(dta.get("PARAM5"));
            favParam6 = DataUtil.toStr(dta.get("PARAM6"));
            favParam7 = DataUtil.toStr(dta.get("PARAM7"));
            favParam8 = DataUtil.toStr(dta.get("PARAM8"));
            favParam9 = DataUtil.toStr(dta.get("PARAM9"));
        }

        public boolean remove() {
        	return removeAndSync(true);
        }
        /**
         * When the table does not exist this returns false and does nothing, not even the server
         * post. Otherwise it deletes the row by favId and returns true.
         */
        public boolean removeAndSync(boolean needSync) {
            boolean rv = true;
            //第一步：在本地移除相应的收藏数据;
            rv = UserApp.getApp().hasTable("user_favorite_info");
            if (!rv) {
                return rv;
            }
            Map<String, Object> dta = new HashMap<String, Object>();
            dta.put("id", favId);
            UserApp.getApp().execUrlWithParams("sqldb://user_favorite_info/remove", dta);
            //第二步：在用户服务器上移除相应的收藏数据;
            if (needSync && saveDataId > 0 && UserApp.getApp().getUserId() > 0) {
            	CvDataLoader actLoader = new CvDataLoader();
            	actLoader.init(context, saveDataId);
            	actLoader.itemId = 1;
            	actLoader.ctAction = "View";
            	Map<String, Object> postParams = new HashMap<String, Object>();
            	// A removal posts only the identifying fields, not value, memo or the params.
            	postParams.put("ADDPARAM_P_ID", favId);
            	postParams.put("ADDPARAM_P_FAV_TYPE", favType);
                postParams.put("ADDPARAM_P_CITY", favCity);
                postParams.put("ADDPARAM_P_NAME", favName);
                postParams.put("ADDPARAM_P_FAV_USER", favUser);
                postParams.put("ADDPARAM_P_CURUSERID", Integer.toString(UserApp.getApp().getUserId()));
                postParams.put("ADDPARAM_P_ACT", "REMOVE");
            	actLoader.postParams = postParams;
            	actLoader.loadingMessage = "正在移除" + label + "，请稍候...";
            	actLoader.loadData();
        	}
            return rv;
        }
    }
    
    /**
     * True from the start of syncFavorites' fetch until FavoriteSyncListener sees it load, fail or
     * be canceled.
     */
    public static boolean isSyncing() {
    	return syncStartTime != 0;
    }
    /**
     * Returns early when the sync id is not set, when there is no network, or when a sync started
     * less than 2000 ms ago. A sync that is still running after 2000 ms does not block a new one.
     */
    public static void syncFavorites(Context context, boolean showProgress, boolean enforceInterval) {
    	if (syncDataId <= 0 || !NetUtil.isNetworkConnected(context))
    		return;
    	long ctm = System.currentTimeMillis();
    	if (ctm - syncStartTime < 2000)
    		return;
    	
		// When the user name changed or nothing is loaded yet, this reloads that user's saved
		// tick; a missing tick, or one that converts to -1, becomes 0, meaning no sync yet.
		if (lastSyncTime == -1 || lastSyncUser == null || !lastSyncUser.equals(UserApp.getApp().getUserName()))
		{
			lastSyncTime = -1;
			lastSyncUser = UserApp.getApp().getUserName();
			String tick = UserApp.getApp().getAppParam("APP_CONFIG.lastFavSyncTick." + lastSyncUser, null);
			if (tick != null)
				lastSyncTime = DataUtil.toLong(tick);
			if (lastSyncTime == -1)
				lastSyncTime = 0;
		}
		// Example: with syncInterval 60000, a sync that finished 30000 ms ago and enforceInterval
		// false, this returns. If enforceInterval is true or lastSyncTime is 0, the fetch goes
		// ahead.
		if (lastSyncTime != 0 && ctm - lastSyncTime < syncInterval && !enforceInterval)
		{
			return;
		}
    	// Set before loadData, so any call made during the fetch hits the 2000 ms check.
    	syncStartTime = ctm;
		CvtDataLoader dataLoader = new CvtDataLoader();
		dataLoader.init(context, syncDataId);
		// The server list is requested for the current user name and user id.
		dataLoader.extraParams = "ADDPARAM_P_FAV_USER=" + NetUtil.urlEncode(UserApp.getApp().getUserName());
        dataLoader.extraParams += "&ADDPARAM_P_CURUSERID=" + Integer.toString(UserApp.getApp().getUserId());
		dataLoader.cacheExpireTm = syncInterval;
		dataLoader.loadingMessage = "正在加载收藏数据，请稍候...";
    	dataLoader.showProgress = showProgress;
		dataLoader.setCtDataEvt(new FavoriteSyncListener());
		dataLoader.loadData();
    }
    
    /**
     * Returns an empty list when the query result isn't a list. Otherwise it returns one new item
     * per row, up to 50, in the query's newest-first order.
     */
    public static List<FavoriteItem> loadFavorites(Context context, String favType, String city) {
        String bSql = FavoriteItem.buildQueryUrl(favType, city, UserApp.getApp().getUserName());
        Object rcds = UserApp.getApp().execUrl(bSql);
        List<FavoriteItem> rv = new ArrayList<FavoriteItem>();
        if (rcds instanceof List<?>) {
            List<Map<String, Object>> rds = DataUtil.toMapList(rcds);
            for(Map<String, Object> rd : rds) {
            	FavoriteItem favItem = new FavoriteItem(context);
                favItem.fillFromMap(rd);
                rv.add(favItem);
            }
        }
        return rv;
    }

    /**
     * Copies each guest row to the current user by setting favUser and calling save. Each copy
     * keeps the guest row's id, and the guest rows are not removed here.
     */
    public static void migrateGuestFavorites(Context context) 
    {
    	String curUser = UserApp.getApp().getUserName();
        if (curUser.equals("guest"))
            return ;
        if (!UserApp.getApp().hasTable("user_favorite_info"))
            return ;
        Object rcds = UserApp.getApp().execUrl("sqldb://user_favorite_info/get?user=guest");
        if (rcds instanceof List<?>) {
        	List<Map<String, Object>> rcdList = DataUtil.toMapList(rcds);
        	for (Map<String, Object> rcd : rcdList) {
        		FavoriteItem item = new FavoriteItem(context);
        		item.fillFromMap(rcd);
				item.favUser = curUser;
        		// save posts to the server first when it can, so the copy may reach the table only
        		// after that post succeeds.
        		item.save();
        	}
        }
    }
}
