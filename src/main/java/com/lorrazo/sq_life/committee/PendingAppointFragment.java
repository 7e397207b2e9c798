/*
 * Shows the current user's appointments for one committee and community, filtered by state, using
 * CommitteeDataFragment to load the data and AppointListAdapter to show it. newInstance puts the
 * filters into the fragment arguments; initParams reads them and builds the request path before
 * calling the base setup. On every resume, refreshIfChanged compares a key built from the user
 * token and an update counter, and reloads the list only when that key has changed.
 */
package com.lorrazo.sq_life.committee;

import android.os.Bundle;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.fragment.list.BaseListFragment;
import com.lorrazo.sq_common.util.OrgPrefs;
import com.lorrazo.sq_life.R;

public class PendingAppointFragment extends BaseListFragment {
    private String refreshKey = "";

    String type;
    private String titleTag = "";
    private String committeeId = "";
    private String communityId = "";

    /**
     * All four values travel in the argument Bundle, so they are restored when the system
     * recreates the fragment.
     */
    public static PendingAppointFragment newInstance(String mType, String mTitleTag, String mCommitteeId, String mCommunityId) {
        final Bundle args = new Bundle();
        args.putString("type", mType);
        args.putString("titleTag", mTitleTag);
        args.putString("committeeId", mCommitteeId);
        args.putString("communityId", mCommunityId);
        final PendingAppointFragment fragment = new PendingAppointFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void createComponents() {
        // The loader and the adapter are created here so that initParams can configure the
        // adapter's item layout.
        dataLoader = new CommitteeDataFragment();
        listAdapter = new AppointListAdapter();
    }

    @Override
    public void initParams() {
        listAdapter.setItemLayoutId(R.layout.act_sq_myappointlist_item);
        listViewCtName = "frg_xlistview";
        emptyDataText = "没有相关数据";
        noMoreDataText = "没有更多数据了";

        // Without arguments, only the type gets a default ("0"); the committee and community ids
        // stay as empty strings.
        if (getArguments() != null) {
            type = getArguments().getString("type", "0");
            titleTag = getArguments().getString("titleTag", "");
            committeeId = getArguments().getString("committeeId", "0");
            communityId = getArguments().getString("communityId", OrgPrefs.getCurXqId());
        } else {
            type = "0"; // 预约中
        }
        // The request path is fixed here once, so later changes to these fields do not reach the
        // URL.
        refUrl = "/sqgj_committee.nx?api_act=appoint/pendingAppoint&userId=" + UserApp.getInstance().getUserId() + "&communityid=" + communityId + "&committeeid=" + committeeId + "&role=3&state=" + type;

        // The base setup runs last so that it sees the URL and texts assigned above.
        super.initParams();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshIfChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void refreshIfChanged() {
        // The key changes when the user token changes or when the update counter for this user's
        // refresh name is bumped.
        String k = "UID=" + UserApp.getInstance().getUserToken() + "&DTID=" + UserApp.getInstance().getUpdateCounter("APPROINT_REFRESH" + UserApp.getInstance().getUserId());
        // The first resume always reloads, because the key starts empty.
        if (!refreshKey.equals(k)) {
            refreshKey = k;
            putQueryInfo("type=1");
            reloadData(true, true);
        }
    }
}
