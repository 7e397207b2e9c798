/*
 * List fragment for one instruction category. newInstance stores the category id in the arguments.
 * initComponents creates the content fragment and a CulturalItemAdapter, and onAttach puts an
 * InstructionItemBinder on that adapter. prepareRequest builds dataUrl from the category id and
 * the current org ids. onResume reloads only when the user-related query string has changed.
 */
package com.lorrazo.sq_find.instruction;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.fragment.list.BaseListFragment;
import com.lorrazo.sq_common.util.OrgPrefs;
import com.lorrazo.sq_find.R;
import com.lorrazo.sq_find.culture.CulturalItemAdapter;
import com.lorrazo.sq_find.culture.PlazaListFragment;

public class InstructionListFragment extends BaseListFragment {

	private String typeId;
	/**
	 * Starts empty. The built query always begins with "UID=", so the first onResume never matches
	 * it and always loads.
	 */
	private String lastQuery = "";
	public static InstructionListFragment newInstance(String typeId) {
		Bundle bundle = new Bundle();
		bundle.putString("typeId", typeId);
		InstructionListFragment fragment = new InstructionListFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	protected void initComponents() {
		contentFragment = new PlazaListFragment();
		itemAdapter = new CulturalItemAdapter();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		((CulturalItemAdapter) itemAdapter).itemBinder = new InstructionItemBinder();
		((CulturalItemAdapter) itemAdapter).itemBinder.attach(activity, contentFragment);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public void prepareRequest() {
		itemAdapter.setItemLayoutId(R.layout.act_sq_instruction_item2);
		listViewId = "frg_xlistview";
		emptyMessage = "没有相关事件";
		noMoreMessage = "没有更多事件";
		// Arguments without a "typeId" key give "0", while no arguments at all give "81", the same
		// id SqInstructionsActivity uses for its "全部" tab.
		if (getArguments() != null) {
			typeId = getArguments().getString("typeId", "0");
		} else {
			typeId = "81";
		}

		// With a current org selected, the request also carries the current chat id and org id;
		// otherwise it filters by category only.
		if(OrgPrefs.getCurOrgId() != null){
			dataUrl = "/ct/cvt.nx?isWM=1&cvtId=11061&addparam_typeId=" + typeId + "&addparam_QID="
					+ OrgPrefs.getCurChatId()+"&addparam_SQID="+OrgPrefs.getCurOrgId();
		}else {
			dataUrl = "/ct/cvt.nx?isWM=1&cvtId=11061&addparam_typeId=" + typeId;
		}
		super.prepareRequest();
	}

	@Override
	protected void resetState() {
		super.resetState();
	}

	@Override
	public void onResume() {
		super.onResume();
		String param = "UID=" + UserApp.getInstance().getUid() + "&DTID="
				+ UserApp.getInstance().getStoredValue("PLAZAWXBBS_" + UserApp.getInstance().getUserId());
		// Example: if the stored PLAZAWXBBS value for this user changes while the screen is
		// paused, param differs on return, so the list is requested again and refreshed.
		if (!lastQuery.equals(param)) {
			lastQuery = param;
			requestData("type=1");
			refreshList(true, false);
		}
	}
}
