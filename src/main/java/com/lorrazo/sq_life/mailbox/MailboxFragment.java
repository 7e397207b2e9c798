/*
 * Shows one mailbox list page. Its data URL is chosen from the fragment arguments: list type,
 * mailbox type and whether the user is an admin. The list reloads only when the user token or the
 * mailbox update counter changes. After each load it prunes stored notification entries, resets
 * the stored unread count to zero and sends a broadcast. Voice playback is stopped whenever the
 * page is paused or hidden.
 */
package com.lorrazo.sq_life.mailbox;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.fragment.list.BaseListFragment;
import com.lorrazo.fragment.list.ListFragmentBase;
import com.lorrazo.sq_common.util.OrgPrefs;
import com.lorrazo.sq_life.R;
import com.lorrazo.sq_life.alarm.VoicePlayer;
import com.lorrazo.sq_message.myjob.MyJobListAdapter;

import java.util.Map;

public class MailboxFragment extends BaseListFragment {
	private String lastQuery = "";
	private int lastUnreadCount;
	private String title = "";
	String listType;
	private String mailboxType = "";
	private boolean admin = false;
	/**
	 * Packs all four values into the argument bundle. initListParams reads them back, and the
	 * pager adapter reads "titleTag" back as the page title.
	 */
	public static MailboxFragment newInstance(String type, String titleTag, String mailboxType, Boolean isAdmin){
		Bundle args = new Bundle();
		args.putString("type", type);
		args.putString("titleTag", titleTag);
		args.putString("mailboxType", mailboxType);
		args.putBoolean("isAdmin", isAdmin);
		MailboxFragment fragment = new MailboxFragment();
		fragment.setArguments(args);
		return fragment;
	}
	@Override
	protected void createListParts() {
		dataLoader = new ListFragmentBase();
		adapter = new MyJobListAdapter();
	}
	@Override
	public void initListParams(){
		adapter.setItemLayoutId(R.layout.act_myjob_list_item);
		layoutName = "frg_xlistview";
		emptyText = "没有相关数据";
		noMoreText = "没有更多数据了";
		// Without arguments, only listType gets a default ("0"); the title, mailbox type and admin
		// flag keep their field initial values.
		if(getArguments() != null){
			listType = getArguments().getString("type", "0");
			title = getArguments().getString("titleTag", "");
			mailboxType = getArguments().getString("mailboxType", "1");
			admin = getArguments().getBoolean("isAdmin", false);
		}else{
			listType = "0";
		}
		((MyJobListAdapter)adapter).setPortraitType(mailboxType);
		// The cvId depends on both the admin flag and the mailbox type. Only the admin URLs add
		// the user ID and the current community IDs. A mailbox type other than "1" or "2" leaves
		// dataUrl unchanged.
		if(admin){
			if(mailboxType.equals("2")){
				dataUrl ="/ct/utf8cv.nx?&isWM=1&dataType=json&cvId=13361&itemId=1&addparam_userId="+UserApp.getInstance().getUserId()+"&addparam_qId="+OrgPrefs.getCurSqPId()+"&addparam_sqId="+OrgPrefs.getCurXqId()+"&addparam_TYPE="+listType;
			}else if(mailboxType.equals("1")){
				dataUrl ="/ct/utf8cv.nx?&isWM=1&dataType=json&cvId=13301&itemId=1&addparam_userId="+UserApp.getInstance().getUserId()+"&addparam_qId="+OrgPrefs.getCurSqPId()+"&addparam_sqId="+OrgPrefs.getCurXqId()+"&addparam_TYPE="+listType;
			}
			
		}else{
			if(mailboxType.equals("2")){
				dataUrl ="/ct/utf8cv.nx?&isWM=1&dataType=json&cvId=13401&itemId=1&addparam_TYPE="+listType;
			}else if(mailboxType.equals("1")){
				dataUrl ="/ct/utf8cv.nx?&isWM=1&dataType=json&cvId=13381&itemId=1&addparam_TYPE="+listType;
			}
		}
		super.initListParams();
	}
	@Override
	public void onResume() {
		super.onResume();
		// The adapter is redrawn only when the unread-alarm counter for this user has changed
		// since the last resume.
		if(lastUnreadCount != UserApp.getInstance().getUpdateCounter("UnreadAlarm_"+UserApp.getInstance().getUserId())){
			lastUnreadCount = UserApp.getInstance().getUpdateCounter("UnreadAlarm_"+UserApp.getInstance().getUserId());
			if(adapter!= null)
				adapter.notifyDataSetChanged();
		}
		refreshView();
		reloadIfChanged();
	}
	@Override
	public void onPause() {
		super.onPause();
		// Stops any voice clip started from this list, so playback does not continue off screen.
		VoicePlayer.stop();
	}
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(!isVisibleToUser){
    		VoicePlayer.stop();
        }
     }
	// Reloads the list when the user token or the mailbox update counter changed
	public void reloadIfChanged(){
		// The key joins the user token and the mailbox update counter. If the counter moves from 3
		// to 4, the key differs and a reload follows. The first call always reloads, because
		// lastQuery starts empty.
		String where = "UID="+UserApp.getInstance().getUserToken()+"&DTID="+ UserApp.getInstance().getUpdateCounter("MAILBOXMSG_"+UserApp.getInstance().getUserId());
		if(!lastQuery.equals(where)){
			lastQuery = where;
			setExtraParams("type=1");
			loadData(true,true);
		}
	}
	@Override
	protected void onDataLoaded(){
		super.onDataLoaded();
		//清空通知
		if(listType.equals("0") && getActivity() != null && !getActivity().isFinishing()){
			SharedPreferences alarms = getActivity().getSharedPreferences("netted_jupsh_alarm"+UserApp.getInstance().getUserId(), 0);
			SharedPreferences.Editor editor = alarms.edit();
			for(String si:alarms.getAll().keySet()){
				boolean notFind = true;
				for(Object sm:dataLoader.getDataList()){
					if((""+((Map)sm).get("ID")).equals(si)){
						notFind = false;
						break;
					}
				}
				if(notFind){
					editor.remove(si);
				}
			}
			editor.commit();
		}
		// The fragment may already be detached when loading finishes; without this check the
		// preference access below would fail.
		if(getActivity() == null){
			return;
		}
		// Resets the stored unread alarm count to zero. Then it broadcasts an intent with
		// needRefresh set to false.
		SharedPreferences alarmsum = getActivity().getSharedPreferences("NettedUnreadMsg_"+UserApp.getInstance().getUserId(),0);
		SharedPreferences.Editor editor1 = alarmsum.edit();
		editor1.putInt("ALARMCOUNTMUN",0);
		editor1.commit();
		//sendBroadcast
		Intent in = new Intent("com.lorrazo.sq_life. ");
		in.putExtra("needRefresh", false);
		getActivity().sendBroadcast(in);
	}
}
