package com.lorrazo.sq_life.convenience;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.fragment.list.BaseItemAdapter;

import java.util.Map;

public class ConvenienceItemAdapter extends BaseItemAdapter {
    /**
     * Compared exactly with "物业", so it must be given without padding; SqConvenienceListFragment
     * trims it before passing it in.
     */
    private String category;

    public void setCategory(String category) {
        this.category = category;
    }

    @Override
    public View getView(int pos, View itemView, ViewGroup parent) {
        // The base adapter supplies the inflated row before its name field is filled here.
        itemView = super.getView(pos, itemView, parent);
        final Map item = getItemMap(pos);
        TextView nameText = (TextView) CtActEnvHelper.findSubviewOfCtName(itemView, "tv_name");
        if ("物业".equals(category)) {
            nameText.setText(DataUtil.toSafeStr(item.get("bizname")));
        } else {
            nameText.setText(DataUtil.toSafeStr(item.get("name")));
        }
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The category is read when the tap happens, so a category switch also changes how
                // rows that are already bound respond.
                if ("物业".equals(category)) {
                    // Each value is URL-encoded so that characters such as "&" or "=" in the text
                    // cannot split the query string; these parameter names match the extras the
                    // detail screen reads.
                    String url = "act://" + SqConvenienceDetailActivity.class.getName() + "/?bizname="
                            + NetUtil.urlEncode(DataUtil.toSafeStr(item.get("bizname"))) + "&address=" + NetUtil.urlEncode(DataUtil.toSafeStr(item.get("address")))
                            + "&fee_scale=" + NetUtil.urlEncode(DataUtil.toSafeStr(item.get("fee_scale"))) + "&service_items=" + NetUtil.urlEncode(DataUtil.toSafeStr(item.get("service_items")))
                            + "&linker=" + NetUtil.urlEncode(DataUtil.toSafeStr(item.get("linker")));

                    UserApp.gotoUrlCtx(theAct, url);
                }
            }
        });
        return itemView;
    }
}
