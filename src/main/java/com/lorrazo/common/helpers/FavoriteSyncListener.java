/*
 * Handles the result of the favorites sync fetch: each record in itemList whose id is not yet in
 * the table is stored, then the completion time is saved for the current user and syncStartTime is
 * cleared.
 */
package com.lorrazo.common.helpers;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader;

import java.util.List;
import java.util.Map;

class FavoriteSyncListener implements CtDataLoader.OnCtDataEvent
{
	@Override
	public void afterFetchData() {}
	@Override
	public void onDataCanceled() { FavoriteSync.syncStartTime = 0; }
	/**
	 * A failure or cancel clears the in-progress mark but keeps lastSyncTime, so the next call
	 * isn't held back by syncInterval.
	 */
	@Override
	public void onDataError(String errMsg) { FavoriteSync.syncStartTime = 0; }
	@Override
	public void onDataLoaded(CtDataLoader dataLoader) {
		List<Map<String, Object>> items = DataUtil.toMapList(dataLoader.dataMap.get("itemList"));
		if (items.size() > 0) {
			// One item is reused for every record; fillFromRecord overwrites all its fields, and
			// saveToServer(false) writes the row before the next record.
			FavoriteSync.FavoriteItem item = new FavoriteSync.FavoriteItem(dataLoader.theCtx);
			for (Map<String, Object> itemData : items) {
				item.fillFromRecord(itemData);
				if (!item.existsOnServer()) {
					item.saveToServer(false);
				}
			}
		}
		FavoriteSync.lastSyncTime = System.currentTimeMillis();
		UserApp.getApp().setAppParam("APP_CONFIG.lastFavSyncTick." + FavoriteSync.lastSyncUser, Long.toString(FavoriteSync.lastSyncTime));
		FavoriteSync.syncStartTime = 0;
	}
}
