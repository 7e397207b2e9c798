/*
 * Binds an editable list of price tiers, each a map with a "gradient" quantity and a "value"
 * price, to rows holding two text fields and a delete icon. Typing writes straight back into the
 * list passed to the constructor, so the caller reads the edited tiers from that same list. The
 * delete icon asks for confirmation, removes the tier and redraws every row.
 */
package com.lorrazo.sq_products;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.sq_common.util.ViewHolder;

import java.util.List;
import java.util.Map;

/**
 * 阶梯价格适配器
 */

public class LadderPriceAdapter extends BaseAdapter {

    private Context context;
    /**
     * Held by reference, so edits and deletions made here are seen by whoever owns the list.
     */
    private List<Map<String, Object>> items = null;

    public LadderPriceAdapter(Context context, List<Map<String, Object>> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return items != null ? items.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        if (items.size() != 0) {
            final ViewHolder holder;
            if (view == null) {
                holder = new ViewHolder(context, R.layout.act_sq_groupconpon_public_item);
                view = holder.getRootView();
            } else {
                holder = (ViewHolder) view.getTag();
            }
            final EditText et_number = (EditText) holder.findView(R.id.et_number);
            final EditText et_fare = (EditText) holder.findView(R.id.et_fare);
            ImageView iv_del = (ImageView) holder.findView(R.id.iv_del);

            // A recycled row still carries, in its tag, the watcher bound for its previous
            // position; removing it first stops that watcher from writing this row's text into the
            // old position's map.
            TextWatcher watcher = (TextWatcher) et_number.getTag();
            if (watcher != null) {
                et_number.removeTextChangedListener(watcher);
                et_number.setTag(null);
            }

            TextWatcher watcher2 = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Each keystroke stores the whole field text as a String under "gradient",
                    // replacing whatever type the key held before.
                    items.get(position).put("gradient", charSequence.toString());
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            };

            // The tag keeps the watcher so the next bind of this recycled view can find and detach
            // it.
            et_number.setTag(watcher2);
            et_number.addTextChangedListener(watcher2);
            // The watcher is attached before setText, so filling the field also fires
            // onTextChanged and writes the displayed text back into "gradient".
            et_number.setText(DataUtil.getValueText(items.get(position).get("gradient")));

            // The fare field repeats the same detach, attach and fill sequence for the "value"
            // key.
            TextWatcher watcher3 = (TextWatcher) et_fare.getTag();
            if (watcher3 != null) {
                et_fare.removeTextChangedListener(watcher3);
                et_fare.setTag(null);
            }

            TextWatcher watcher4 = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    items.get(position).put("value", charSequence.toString());
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            };

            et_fare.setTag(watcher4);
            et_fare.addTextChangedListener(watcher4);
            et_fare.setText(DataUtil.getValueText(items.get(position).get("value")));

            iv_del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UserApp.createAlertBuilder(context).setTitle("删除").setMessage("您确定要删除该步骤吗？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // position is the one captured when this row was last bound;
                            // notifyDataSetChanged rebinds all rows, so later rows get their
                            // shifted positions and fresh watchers.
                            items.remove(position);
                            notifyDataSetChanged();
                        }
                    }).setNegativeButton("取消", null).show();
                }
            });
        }
        return view;
    }
}
