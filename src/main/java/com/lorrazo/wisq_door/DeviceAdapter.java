/*
 * Feeds an Android list with one row per beacon bean, showing its signal strength, a name and its
 * Bluetooth address. getView inflates a row only when no recycled view is passed in. It keeps the
 * three TextViews in a ViewHolder stored as the view's tag, so recycled rows skip the view
 * lookups.
 */
package com.lorrazo.wisq_door;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dortador.sdk.bluetooth.IBeaconbean;

import java.util.List;

import org.linphone.tools.StringUtil;

public class DeviceAdapter extends BaseAdapter {

    private Context context;
    private List<IBeaconbean> items;

    public DeviceAdapter(Context context, List<IBeaconbean> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list then never asks getItem or getView for a row.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.listitem_device, null);
            holder = new ViewHolder();

            holder.addressText = (TextView) convertView
                    .findViewById(R.id.device_address);
            holder.nameText = (TextView) convertView
                    .findViewById(R.id.device_name);
            holder.rssiText = (TextView) convertView
                    .findViewById(R.id.device_rssi);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        IBeaconbean bean = items.get(position);
        BluetoothDevice device = bean.getDevice();
        // The sign is dropped, so an RSSI of -67 is shown as 67.
        holder.rssiText.setText(" 信号强度：   " + Math.abs(bean.getRssi()));
        // Name priority is the lock name from StringUtil, then the device's own name, then 未知 when
        // both are empty.
        String pName= device.getName();
        String lockName= StringUtil.getLockName(context, pName);
        if(TextUtils.isEmpty(lockName)){
            if(!TextUtils.isEmpty(pName)){
                holder.nameText.setText(pName);
            }else {
                holder.nameText.setText("未知");
            }
        }else {
            holder.nameText.setText(lockName);
        }

        String address = device.getAddress();
        holder.addressText.setText(" 蓝牙地址： " + address);
        return convertView;
    }

    class ViewHolder {
        TextView addressText;
        TextView nameText;
        TextView rssiText;
    }

}
