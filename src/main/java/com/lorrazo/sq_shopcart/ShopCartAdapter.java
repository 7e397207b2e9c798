/*
 * Binds each shopping-cart row: a selection checkbox, a stock warning, the price, and plus, minus
 * and tap-to-edit controls for the quantity. Selection lives in selectedItems, keyed by the row ID
 * and holding the row maps themselves. Changes to selection or count made through the plus and
 * minus buttons are reported through CartChangeListener, and so are checkbox toggles.
 * getStockState turns a row's stock, purchase limit and quantity into a state code. That code
 * decides whether the checkbox is usable in 编辑 mode, which tip is shown, and whether the plus
 * button works.
 */
package com.lorrazo.sq_shopcart;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.fragment.adapter.BaseItemAdapter;
import com.lorrazo.sq_products.R;

import java.util.HashMap;
import java.util.Map;

public class ShopCartAdapter extends BaseItemAdapter {

	/**
	 * Values are the same map objects as the list rows, so a quantity written into a row map is
	 * also seen through the selection.
	 */
	private Map<String, Map<String, Object>> selectedItems = new HashMap<String, Map<String, Object>>();
	private String mode = "编辑";
	private CartChangeListener listener;

	public void setMode(String mode) {
		this.mode = mode;
	}

	public void setListener(CartChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * Replaces the map rather than copying it, so later toggles write into the caller's map;
	 * clearSelection, by contrast, empties the current map in place.
	 */
	public void setSelectedItems(Map<String, Map<String, Object>> selectedItems) {
		this.selectedItems = selectedItems;
		notifyDataSetChanged();
	}

	public void clearSelection() {
		this.selectedItems.clear();
		notifyDataSetChanged();
	}

	public Map<String, Map<String, Object>> getSelectedItems() {
		return this.selectedItems;
	}

	public interface CartChangeListener {
		void onSelectionChanged(Map<String, Map<String, Object>> selectedItems);

		void onCountChanged(String itemId, int count);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		CheckBox cb = (CheckBox) v.findViewById(R.id.checkbox);
		TextView tvStackTip = (TextView) v.findViewById(R.id.tv_stackTip);
		ImageView add = (ImageView) v.findViewById(R.id.iv_count_add);
		ImageView degree = (ImageView) v.findViewById(R.id.iv_count_degree);
		final EditText num = (EditText) v.findViewById(R.id.et_num);
		final Map<String, Object> itemMap = getItemMap(position);
		final String itemId = DataUtil.getString(itemMap.get("ID"));
		// Rows are reused, so checkbox state, tip visibility and every listener are set again on
		// each call.
		cb.setChecked(selectedItems.containsKey(itemId));
		cb.setTag(itemMap);
		// In 编辑 mode a row can be ticked only when its state is 1 or 3, meaning its quantity is
		// within stock and limit; in any other mode every row can be ticked.
		if (!mode.equals("编辑") || getStockState(itemMap) == 1
				|| getStockState(itemMap) == 3) {
			cb.setClickable(true);
			cb.setEnabled(true);
		} else {
			cb.setClickable(false);
			cb.setEnabled(false);
		}
		tvStackTip.setVisibility(View.GONE);
		if (getStockState(itemMap) == 0) {
			tvStackTip.setVisibility(View.VISIBLE);
			tvStackTip.setText("无货");
		} else if (getStockState(itemMap) == 2) {
			tvStackTip.setVisibility(View.VISIBLE);
			tvStackTip.setText("库存不足");
		}
		cb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (selectedItems.containsKey(itemId)) {
					selectedItems.remove(itemId);
				} else {
					selectedItems.put(itemId, itemMap);
				}
				// There is no null check here, so setListener must be called before any checkbox
				// is clicked.
				listener.onSelectionChanged(selectedItems);
			}
		});
		num.clearFocus();
		// Because the field is not focusable, a tap reaches the click listener below and opens
		// ModifyCountDialog instead of the keyboard.
		num.setFocusable(false);
		num.setText("" + DataUtil.getIntOrDefault(itemMap.get("商品数量"), 1));

		TextView tvPrice = (TextView) v.findViewById(R.id.price);
		tvPrice.setText("￥"
				+ DataUtil.getDoubleOrDefault(itemMap.get("价格"), 0.0));// 填充价格
		add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Only state 1 can grow; e.g. stock 5, limit 3 and quantity 2 goes to 3, and the
				// next tap sees state 3 and is ignored.
				if (getStockState(itemMap) != 1) {
					return;
				}
				int number = Integer.parseInt(num.getText().toString().trim());
				number += 1;
				num.setText("" + number);
				itemMap.put("商品数量", number);
				// The updated map is put back under the same ID, so a selected row reports its new
				// quantity in onSelectionChanged before onCountChanged fires.
				if (selectedItems.containsKey(itemId)) {
					selectedItems.remove(itemId);
					selectedItems.put(itemId, itemMap);
					if (listener != null) {
						listener.onSelectionChanged(selectedItems);
					}
				}
				if (listener != null) {
					listener.onCountChanged(itemId, number);
				}
			}
		});
		degree.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				int number = Integer.parseInt(num.getText().toString().trim());
				// The quantity never drops below 1. Unlike the plus button there is no stock
				// check, so an over-limit row can still be lowered.
				if (number > 1) {
					number -= 1;
					num.setEnabled(true);
					num.setText("" + number);
					itemMap.put("商品数量", number);
					if (selectedItems.containsKey(itemId)) {
						selectedItems.remove(itemId);
						selectedItems.put(itemId, itemMap);
						if (listener != null) {
							listener.onSelectionChanged(selectedItems);
						}
					}
					if (listener != null) {
						listener.onCountChanged(itemId, number);
					}
				}
			}
		});

		num.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ModifyCountDialog modifyCountDialog = new ModifyCountDialog(
						theAct, R.style.Comm_Dialog_Theme);
				modifyCountDialog.setItemData(itemMap);
				modifyCountDialog.show();
			}
		});
		return v;
	}

	/**
	 * Returns 0 for no stock, 1 below min(stock, limit), 3 at it and 2 above it, where a limit of 0
	 * or less is no limit; e.g. stock 5, limit 3, quantity 3 gives 3.
	 */
	public int getStockState(Map<String, Object> itemData) {
		int kucun = DataUtil.getIntOrDefault(itemData.get("库存"), 0);
		int xiangou = DataUtil.getIntOrDefault(itemData.get("限购"), 0);
		int number = DataUtil.getIntOrDefault(itemData.get("商品数量"), 0);
		// A limit above the stock falls back to the stock: limit 8 and stock 5 give max 5, so
		// quantity 7 yields state 2.
		int max = xiangou > 0 && xiangou < kucun ? xiangou : kucun; // 不限购时只看库存
		if (kucun > 0) { // 有货
			if (max >= number) { // 足够
				if (max > number)
					return 1; // 范围内
				else
					// max == number
					return 3; // 到顶了
			} else { // max < number
				return 2; // 超限购
			}
		} else { // 无货
			return 0;
		}
	}

}
