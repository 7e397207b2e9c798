/*
 * Binds a list of HouseBean items to a ListView, one row per item, showing the address, an owner
 * or sub-account label, and an icon driven by the item's disturbing value. Rows are inflated from
 * a layout resolved by name at runtime and reused through a ViewHolder kept in each view's tag.
 * The whole list can be swapped through updateListView.
 */
package com.dortador.sdk.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortador.sdk.bean.HouseBean;
import com.dortador.sdk.utils.ToolsUtil;

import java.util.List;

public class HouseManageAdapter extends BaseAdapter {

	private List<HouseBean> list = null;
	private Activity mContext;

	public HouseManageAdapter(Activity mContext, List<HouseBean> list) {
		this.mContext = mContext;
		this.list = list;
	}

	/**
	 * 当ListView数据发生变化时,调用此方法来更新ListView
	 */
	public void updateListView(List<HouseBean> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list yields zero rows, so the ListView never asks for an item.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		final HouseBean house = list.get(position);
		ViewHolder holder;

		if (view == null) {
			holder = new ViewHolder();
			// Resource IDs are looked up by name through ToolsUtil rather than from compiled R
			// constants.
			view = LayoutInflater.from(mContext).inflate(ToolsUtil.getIdByName(mContext, "layout", "dortador_item_house"), null);

			holder.tv_address = (TextView) view.findViewById(ToolsUtil.getIdByName(mContext, "id", "tv_address"));
			holder.tv_owner = (TextView) view.findViewById(ToolsUtil.getIdByName(mContext, "id", "tv_owner"));
			holder.iv_disturbing = (ImageView) view.findViewById(ToolsUtil.getIdByName(mContext, "id", "iv_disturbing"));
			holder.iv_select = (ImageView) view.findViewById(ToolsUtil.getIdByName(mContext, "id", "iv_select"));
			view.setTag(holder);
		} else {
			// A recycled view already holds the ViewHolder set in the inflate branch.
			holder = (ViewHolder) view.getTag();
		}

		holder.tv_address.setText(house.getHouse_address());

		if (house.isIs_owner()) {
			holder.tv_owner.setText("业主");
		} else {
			holder.tv_owner.setText("子账号");
		}

		// Each branch sets the visibility of every icon it uses, so a recycled row drops the
		// previous row's state. With show true and disturbing 1, iv_select shows the round
		// drawable. With show false and disturbing 1, only iv_disturbing is visible.
		if (house.isShow()) {
			holder.iv_select.setVisibility(View.VISIBLE);
			holder.iv_disturbing.setVisibility(View.GONE);
			if (house.getDisturbing() == 1) {
				holder.iv_select.setImageResource(ToolsUtil.getIdByName(mContext, "drawable", "round"));
			} else {
				holder.iv_select.setImageResource(ToolsUtil.getIdByName(mContext, "drawable", "round_gray"));
			}
		} else {
			holder.iv_select.setVisibility(View.GONE);
			if (house.getDisturbing() == 1) {
				holder.iv_disturbing.setVisibility(View.VISIBLE);
			} else {
				holder.iv_disturbing.setVisibility(View.GONE);
			}
		}

		return view;
	}

	/**
	 * Caches the four child views found once per inflated row.
	 */
	final static class ViewHolder {
		TextView tv_address;
		TextView tv_owner;
		ImageView iv_disturbing;
		ImageView iv_select;
	}
}
