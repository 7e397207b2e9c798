/*
 * List fragment for contacts. It parses through ContactsListData, so only contact type 1 is kept,
 * and adds a shortcut header above the rows. It uses MyContactsAdapter when hosted by
 * MyContactsActivity and a plain BaseItemAdapter otherwise. Once the activity exists, the header's
 * tagged views are wired to urlEventHandler, which is how header taps reach the host's URL
 * handling.
 */
package com.lorrazo.sq_message.contacts;

import android.os.Bundle;
import android.view.View;

import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.fragment.list.BaseItemAdapter;
import com.lorrazo.fragment.list.BaseListFragment;
import com.lorrazo.sq_common.util.AppPackageChecker;
import com.lorrazo.sq_message.R;

public class MyContactsListFragment extends BaseListFragment {

    @Override
    protected void initHeaderView() {
        super.initHeaderView();
        // The null check keeps a repeated call from inflating and adding a second header.
        if (headerView == null){
            headerView = getActivity().getLayoutInflater().inflate(R.layout.act_mycontacts_frg_list_head,null);
            // The chat entry is hidden when AppPackageChecker.isGuanjiaApp() is true and shown
            // otherwise.
            if(AppPackageChecker.isGuanjiaApp()) headerView.findViewById(R.id.ll_chat).setVisibility(View.GONE);
            else headerView.findViewById(R.id.ll_chat).setVisibility(View.VISIBLE);
            listView.addHeaderView(headerView);
        }
    }

    @Override
    protected void initAdapter(){
        listData = new ContactsListData();
        if(getActivity() instanceof MyContactsActivity) {
            adapter = new MyContactsAdapter((MyContactsActivity) getActivity());
        }else
            adapter = new BaseItemAdapter();
    }
    View headerView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Wiring is skipped if initHeaderView never created a header; the handler used is whatever
        // urlEventHandler holds at this moment.
        if(headerView!=null) {
            CtActEnvHelper.createCtTagUIEx(getActivity(), headerView, null, urlEventHandler);
        }
    }
}
