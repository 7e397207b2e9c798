/*
 * Binds a list of product maps to reused rows of act_order_products_items. For each row it calls
 * CtActEnvHelper.createCtTagUIEx with that row's map and the caller's URL event. The context must
 * be an Activity, because both the constructor and getView cast it.
 */
package com.lorrazo.sq_order;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.sq_common.util.ViewHolder;
import com.lorrazo.sq_products.R;

import java.util.List;
import java.util.Map;

public class OrderProductCtAdapter extends BaseAdapter {
    private Context context;
    private List<Map<String, Object>> products;
    CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent;
    /**
     * Screen width less 20 dp; e.g. 1080 px at density 3 gives 1020.
     */
    int itemWidth;

    public OrderProductCtAdapter(Context context, List<Map<String, Object>> products, CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent) {
        this.context = context;
        this.products = products;
        // Throws ClassCastException if the context is not an Activity.
        this.itemWidth = ((Activity)context).getWindowManager().getDefaultDisplay().getWidth() - DataUtil.dip2px(context, 20.0f);
        this.urlExecEvent = urlExecEvent;
    }

    @Override
    public int getCount() {
        // A null list yields zero rows, so getView is never asked for a position.
        return products != null ? products.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return products != null ? products.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A layout is inflated only when no reused view is offered.
            ViewHolder vh = new ViewHolder(context, R.layout.act_order_products_items);
            convertView = vh.getRootView();
        } else {
            ViewHolder vh = (ViewHolder) convertView.getTag();
        }

        Map<String, Object> product = products.get(position);
        // Values from this product's map fill the tagged views in the row.
        CtActEnvHelper.createCtTagUIEx((Activity)context, convertView, product, urlExecEvent);

        return convertView;
    }
}
