/*
 * Shows the user's cash vouchers in a paged list, reusing GroupCouponAdapter switched to voucher
 * mode. initList fixes the row layout, the empty texts and a data URL filtered by the typeId
 * passed to newInstance. onResume reloads the list only when the user-dependent query key has
 * changed since the last load.
 */
package com.lorrazo.sq_coupon;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.fragment.base.BaseListFragment;
import com.lorrazo.fragment.base.ListFragmentBase;
import com.lorrazo.sq_events.R;

public class CashCouponListFragment extends BaseListFragment {
    /**
     * Starts empty, so the first onResume always differs from it and triggers a load.
     */
    private String lastQueryKey = "";
    private String typeId;

    public static CashCouponListFragment newInstance(String type){
        Bundle args = new Bundle();
        args.putString("typeId", type);
        CashCouponListFragment fragment = new CashCouponListFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    protected void createComponents() {
        listHelper = new ListFragmentBase();
        // The group-purchase adapter is shared with GroupCouponListFragment; setCouponType(1) in
        // initList makes it show voucher face value and price.
        adapter = new GroupCouponAdapter();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public void initList() {
        adapter.setItemLayoutId(R.layout.act_sq_groupcoupon_item);
        ((GroupCouponAdapter)adapter).setCouponType(1);

        layoutName = "frg_xlistview";
        emptyText = "没有代金劵";
        noMoreText = "没有更多代金劵";

        // Without arguments, or without a typeId entry, the filter falls back to "0".
        if (getArguments()!=null){
            typeId = getArguments().getString("typeId","0");
        }else{
            typeId = "0";
        }
        // The URL asks for couponType 1 and the type filter, for example typeId "3" gives
        // addparam_type=3.
        dataUrl = "/ct/cvt.nx?isWM=1&cvtId=12401&addparam_couponType=1&addparam_type="+typeId;

        super.initList();
    }

    @Override
    protected void updateView() {
        super.updateView();
    }

    @Override
    public void onResume() {
        super.onResume();
        String newQueryKey = "UID=" + UserApp.getInstance().getUid() +
                "&DTID=" + UserApp.getInstance().getParamStr("PLAZAWXBBS_"+UserApp.getInstance().getUserId());
        // Built from the user ID and the PLAZAWXBBS_ parameter, so a user switch or a change to
        // that parameter forces a full reload on return.
        if (!lastQueryKey.equals(newQueryKey)) {
            lastQueryKey = newQueryKey;
            setExtraParams("type=1");
            loadData(true, true);
        }
    }
}
