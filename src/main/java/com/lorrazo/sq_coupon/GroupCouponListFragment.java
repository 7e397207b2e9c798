/*
 * Lists the user's group-purchase coupons with GroupCouponAdapter in its default type-0 mode.
 * initList sets the row layout, the texts and a data URL limited to couponType 0 and the typeId
 * given to newInstance. onResume reloads only when the user ID or the COUPONREFRESH_ parameter has
 * changed.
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

public class GroupCouponListFragment extends BaseListFragment {
    /**
     * The empty start makes the first onResume always differ and load.
     */
    private String lastQueryKey = "";
    private String typeId;

    public static GroupCouponListFragment newInstance(String type){
        Bundle args = new Bundle();
        args.putString("typeId", type);
        GroupCouponListFragment fragment = new GroupCouponListFragment();
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    protected void createComponents() {
        listHelper = new ListFragmentBase();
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
        layoutName = "frg_xlistview";
        emptyText = "没有团购劵";
        noMoreText = "没有更多团购劵";

        // Missing arguments or key fall back to typeId "0".
        if (getArguments()!=null){
            typeId = getArguments().getString("typeId","0");
        }else{
            typeId = "0";
        }
        // Same cvtId as the cash voucher list. Only addparam_couponType=0 keeps vouchers out.
        dataUrl = "/ct/cvt.nx?isWM=1&cvtId=12401&addparam_type="+typeId+"&addparam_couponType=0";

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
                "&DTID=" + UserApp.getInstance().getParamStr("COUPONREFRESH_"+UserApp.getInstance().getUserId());
        // Uses the same COUPONREFRESH_ key as CouponListFragment2, so one parameter change
        // refreshes both lists on their next resume.
        if (!lastQueryKey.equals(newQueryKey)) {
            lastQueryKey = newQueryKey;
            setExtraParams("type=1");
            loadData(true, true);
        }
    }

}
