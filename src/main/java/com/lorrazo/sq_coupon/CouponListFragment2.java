/*
 * Lists the user's coupons with CouponAdapter rows, filtered by the typeId given to newInstance.
 * initList sets the row layout, the empty and end-of-list texts and the data URL, then hands over
 * to the base list setup. onResume reloads only when the user ID or the COUPONREFRESH_ parameter
 * for that user has changed.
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

public class CouponListFragment2 extends BaseListFragment {
    /**
     * The empty start makes the first onResume always load.
     */
    private String lastQueryKey = "";
    private String typeId;

    public static CouponListFragment2 newInstance(String type){
        Bundle args = new Bundle();
        args.putString("typeId", type);
        CouponListFragment2 fragment = new CouponListFragment2();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void createComponents() {
        listHelper = new ListFragmentBase();
        adapter = new CouponAdapter();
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
        adapter.setItemLayoutId(R.layout.event_coupon_item);
        layoutName = "frg_xlistview";
        emptyText = "没有优惠劵";
        noMoreText = "没有更多优惠劵";

        // A missing argument bundle or key leaves the filter at "0".
        if (getArguments()!=null){
            typeId = getArguments().getString("typeId","0");
        }else{
            typeId = "0";
        }
        // cvtId 12121 with the type filter, for example typeId "2" gives addparam_type=2.
        dataUrl = "/ct/cvt.nx?isWM=1&cvtId=12121&addparam_type="+typeId;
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
        // Setting the COUPONREFRESH_ parameter to a new value is enough to make this list reload
        // on its next resume.
        if (!lastQueryKey.equals(newQueryKey)) {
            lastQueryKey = newQueryKey;
            setExtraParams("type=1");
            loadData(true, true);
        }
    }
}
