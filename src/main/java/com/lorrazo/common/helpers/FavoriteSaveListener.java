/*
 * Handles the result of posting an item's ADD action: on error it shows a toast naming the item's
 * label, and on success it stores the item.
 */
package com.lorrazo.common.helpers;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader;

class FavoriteSaveListener implements CtDataLoader.OnCtDataEvent
{
	private FavoriteSync.FavoriteItem item;
	FavoriteSaveListener(FavoriteSync.FavoriteItem item)
	{
		this.item = item;
	}
	@Override
	public void afterFetchData() {}
	@Override
	public void onDataCanceled() {}
	@Override
	public void onDataError(String errMsg) {
		UserApp.showToast("保存" + item.label + "出错："+errMsg);}
	@Override
	public void onDataLoaded(CtDataLoader dataLoader) {
		// The table row is written only after the server post succeeds.
		item.storeLocally();
	}
}
