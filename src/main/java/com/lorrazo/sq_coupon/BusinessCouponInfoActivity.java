/*
 * Shows a shop's coupon detail as a header view above a ListView of records, filled from one
 * server request. onCreate reads itemId and STATUS, builds the adapter through createRecordAdapter
 * and then calls loadCoupon. The loader's callback hands the response map to showCoupon, which
 * fills the header and refills the shared records list that the adapter reads. The stock button
 * opens a ModifyStockDialog, and the coupon is reloaded only when the dialog reports a change.
 * Subclasses change the adapter, the records key and header fields through the protected methods.
 */
package com.lorrazo.sq_coupon;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.sq_events.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 优惠券详情 for the shop: the coupon (itemId), its stock, which can be changed, and who received it.
 * STATUS is the coupon's expired flag as the list had it.
 */
public class BusinessCouponInfoActivity extends Activity {
	protected String itemId;
	protected String status;
	protected View headerView;
	/**
	 * The one list the record adapter holds; showCoupon refills it in place and never replaces it,
	 * so the adapter keeps seeing the current rows.
	 */
	protected List<Map<String, Object>> records = new ArrayList<Map<String, Object>>();
	protected BaseAdapter recordAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sq_coupon_info);
		CtActEnvHelper.createCtTagUI(this, null, null);
		itemId = getIntent().getStringExtra("itemId");
		status = DataUtil.toText(getIntent().getStringExtra("STATUS"));
		headerView = LayoutInflater.from(this).inflate(R.layout.act_sq_coupon_info_header, null);
		ListView listView = (ListView) findViewById(R.id.lv_records);
		// The header is added before setAdapter, which ListView requires on older platform
		// versions.
		listView.addHeaderView(headerView);
		// Built after itemId, status and records are set, so an overriding createRecordAdapter can
		// use them.
		recordAdapter = createRecordAdapter();
		listView.setAdapter(recordAdapter);
		headerView.findViewById(R.id.btn_stock).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final ModifyStockDialog dialog = new ModifyStockDialog(BusinessCouponInfoActivity.this, 0);
				dialog.setReceiveId(itemId);
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface d) {
						// Reloads only when the dialog changed the stock, so the header's 库存 text
						// shows the new amount; a cancelled dialog makes no request.
						if (dialog.stockModified)
							loadCoupon();
					}
				});
				dialog.show();
			}
		});
		loadCoupon();
	}

	protected BaseAdapter createRecordAdapter() {
		CouponRecordAdapter adapter = new CouponRecordAdapter(this, records);
		adapter.setStatus(status);
		return adapter;
	}

	/** Key of the record list in the coupon's data. */
	protected String recordsKey() {
		return "领券记录";
	}

	protected void showCoupon(Map<String, Object> data) {
		((TextView) headerView.findViewById(R.id.tv_denomination)).setText("￥" + DataUtil.toText(data.get("券面值")));
		((TextView) headerView.findViewById(R.id.tv_shopName)).setText(DataUtil.toText(data.get("商家名称")));
		((TextView) headerView.findViewById(R.id.tv_validityDay)).setText(DataUtil.toText(data.get("开始日期")) + " ~ " + DataUtil.toText(data.get("结束日期")));
		((TextView) headerView.findViewById(R.id.tv_stock)).setText("库存：" + DataUtil.toText(data.get("库存")));
		// Clearing and refilling the same list object, then notifying, keeps the adapter bound to
		// it; an empty list in the response leaves the list empty.
		records.clear();
		// The key comes from recordsKey, so a subclass reads a different record list from the same
		// response.
		records.addAll(DataUtil.getMapList(data, null, recordsKey(), recordsKey()));
		recordAdapter.notifyDataSetChanged();
	}

	protected void loadCoupon() {
		CtUrlDataLoader loader = new CtUrlDataLoader();
		loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataLoaded(CtDataLoader loader) {
				showCoupon(loader.dataMap);
			}

			@Override
			public void onDataError(String msg) {
				UserApp.showAlert(BusinessCouponInfoActivity.this, "错误", msg);
			}

			@Override
			public void onDataCanceled() {
			}

			@Override
			public void afterFetchData() {
			}
		});
		loader.custDataUrl = UserApp.getServerUrl() + "ctweixun.nx?action=msgView&userId="
				+ UserApp.getInstance().getUserId() + "&itemId=" + itemId;
		// No caching, so the reload after a stock change fetches fresh data.
		loader.cacheExpireTm = 0;
		loader.showProgress = true;
		loader.init(this, 1);
		loader.loadData();
	}
}
