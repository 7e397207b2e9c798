/*
 * Shows the user's products in a grid whose adapter reads the items list directly. After each list
 * load, items holds two empty maps for the add cells and then the server rows. onResume reloads
 * the list every time, so changes made on the publish or detail pages show up. onItemAction sends
 * a shelf status change, and on success it reloads the list. Both requests share load: isList
 * decides whether the answer replaces items or only triggers a list reload.
 */
package com.lorrazo.sq_products;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 商品管理: the user's goods, with putting them on or off the shelf; the first two cells publish a
 * single-spec or a multi-spec product.
 */
public class SqProductsManagerActivity extends Activity implements ProductManagerAdapter.OnItemActionListener {
	/**
	 * The same list object is given to the adapter, so it is changed in place and
	 * notifyDataSetChanged then shows the change.
	 */
	private List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
	private ProductManagerAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sq_products_manager);
		CtActEnvHelper.createCtTagUI(this, null, null);
		GridView grid = (GridView) findViewById(R.id.gv_products);
		adapter = new ProductManagerAdapter(this, items);
		adapter.setListener(this);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions 0 and 1 are the add cells, and a server row k sits at position k + 2,
				// so items is indexed by position directly.
				if (position == 0)
					UserApp.gotoUrlCtx(SqProductsManagerActivity.this, "act://sq_publish_goods/");
				else if (position == 1)
					UserApp.gotoUrlCtx(SqProductsManagerActivity.this, "act://sq_publish_goods/?productType=(Integer)1");
				else
					UserApp.gotoUrlCtx(SqProductsManagerActivity.this, "act://sq_productinfo/?itemId=" + DataUtil.toStr(items.get(position).get("ID")));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on every resume.
		loadProducts();
	}

	private void loadProducts() {
		load(UserApp.getServerBaseUrl() + "ct/utf8cv.nx?dataType=json&cvId=710853&itemId=1&addparam_userId="
				+ UserApp.getInstance().getUserId(), true);
	}

	/** itemValue "-3" takes the product off the shelf, "0" puts it back on. */
	@Override
	public void onItemAction(String productId, String itemValue) {
		// On success the list is reloaded, so the grid shows the new status.
		load(UserApp.getServerBaseUrl() + "ct/utf8cv.nx?dataType=json&itemId=1&cvId=710785"
				+ "&addparam_hdid=" + productId + "&addparam_status=" + itemValue, false);
	}

	private void load(String url, final boolean isList) {
		CtUrlDataLoader loader = new CtUrlDataLoader();
		loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataLoaded(CtDataLoader loader) {
				// A status-change answer is not read; it only starts a fresh list load.
				if (!isList) {
					loadProducts();
					return;
				}
				// Clearing first keeps repeated loads from adding duplicate rows.
				items.clear();
				// the two add cells come first
				items.add(new HashMap<String, Object>());
				items.add(new HashMap<String, Object>());
				// Rows are built from itemList with column names from colNameList and are appended
				// after the two add cells.
				items.addAll(DataUtil.getMapList(loader.dataMap, null, "itemList", "colNameList"));
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onDataError(String msg) {
				UserApp.showAlert(SqProductsManagerActivity.this, "错误", msg);
			}

			@Override
			public void onDataCanceled() {
			}

			@Override
			public void afterFetchData() {
			}
		});
		loader.custDataUrl = url;
		loader.cacheExpireTm = 0;
		// Only status changes show a progress indicator; list loads run without one.
		loader.showProgress = !isList;
		loader.init(this, 1);
		loader.loadData();
	}
}
