package com.lorrazo.sq_life.alarm;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.fragment.list.BaseListFragment;
import com.lorrazo.sq_common.util.OrgPrefs;
import com.lorrazo.sq_life.R;

import java.util.Map;

/**
 * 上报记录
 */

public class AlarmRecordFragment extends BaseListFragment{
    /**
     * Type "0" all, "1" reported, "2" assigned.
     */
    String alarmType;
    private int unreadCount; //未读消息数
    /**
     * Arguments carry the type and tab title; the pager reads titleTag back for tab labels.
     */
    public static AlarmRecordFragment newInstance(String param1, String param2) {
        Bundle args = new Bundle();
        args.putString("type", param1);
        args.putString("titleTag", param2);
        AlarmRecordFragment fragment = new AlarmRecordFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void initComponents(){ //初始化缓存及适配器对象
        dataCache = new AlarmListCache();
        listAdapter = new AlarmRecordListAdapter();
    }
    @Override
    public void initOptions() {
        listAdapter.setItemLayoutId(R.layout.act_sq_alarm_record_frg_item);

        listStyle = "frg_xlistview";  //设置listview的风格
        emptyHint = "没有相关上报信息";  //没有查询结果时在列表中的提示字描述
        noMoreHint = "没有更多上报记录了";

        if(getArguments() != null){
            alarmType = getArguments().getString("type","0");//默认0全部，1上报，2派发
            this.titleTag = getArguments().getString("titleTag", "");
        }else{
            alarmType = "0";
        }
         dataUrl = "/ct/utf8cv.nx?dataType=json&cvId=12081&itemId=1&addparam_USERID="+ UserApp.getInstance().getUserId()+"&addparam_TYPE="+alarmType+"&addparam_QID="+ OrgPrefs.getCurSqPId()+"&addparam_SQID=" + OrgPrefs.getCurXqId();
         // Snapshot of the unread counter, compared on resume to decide on a redraw.
         unreadCount = UserApp.getInstance().getUpdateCounter("UnreadAlarm_"+UserApp.getInstance().getUserId());


        super.initOptions();
    }
    @Override
    public void onResume() {
        super.onResume();
        // Only redraws rows when the unread counter moved since the last check.
        if (unreadCount!=UserApp.getInstance().getUpdateCounter("UnreadAlarm_"+UserApp.getInstance().getUserId())){
            unreadCount = UserApp.getInstance().getUpdateCounter("UnreadAlarm_"+UserApp.getInstance().getUserId());
            if (listAdapter!=null){
                listAdapter.notifyDataSetChanged();

            }
        }
        reloadAlarms();
    }
    @Override
    public void onPause() {
        super.onPause();
        // Stops shared playback on leaving the page, since VoicePlayer is global to the app.
        VoicePlayer.stop();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Also stops when swiped to another tab, which does not pause the fragment.
        if (isVisibleToUser == false){
            VoicePlayer.stop();
        }
    }

    private String lastQueryKey="";
    private String titleTag="";
    /**
     * Reloads only when the user token or ALARMMSG counter changed, so repeated resumes do not
     * refetch.
     */
    public void reloadAlarms(){
        String qryKey = "UID="+UserApp.getInstance().getUserToken();
        qryKey +="&DTID="+UserApp.getInstance().getUpdateCounter("ALARMMSG_"+UserApp.getInstance().getUserId());
        if (!lastQueryKey.equals(qryKey)){
            lastQueryKey  = qryKey;
            setExtraParams("type=1");
            loadData(true,false);
        }
    }
    @Override
    protected void onDataLoaded() {
        super.onDataLoaded();
        // Only the "all" tab prunes push markers, since only its list holds every alarm ID; others
        // would drop valid ones.
        if (alarmType.equals("0")&& getActivity()!=null&&!getActivity().isFinishing()){
            String dataKey = "netted_jupsh_alarm"+UserApp.getInstance().getUserId();
            //去掉不在当前列表中的消息id
            SharedPreferences pref =getActivity().getSharedPreferences(dataKey, 0);
            SharedPreferences.Editor editor = pref.edit();
            Map<String,?> alarmDat = pref.getAll();
            String msgIdStr;
            boolean exists;
            for (String msgId : alarmDat.keySet()) {
                exists = false;
                for (Map<String, Object> dat : dataCache.getDataList()) {
                    msgIdStr = "" + dat.get("ID");
                    if (msgIdStr.equals(msgId)) {
                        exists = true;
                        break;
                    }
                }
                if (!exists){
                    editor.remove(msgId);
                }
            }
            editor.commit();
        }
        // Resets the stored alarm count to 0 for this user after every load.
        SharedPreferences pref =getActivity().getSharedPreferences("NettedUnreadMsg_"+UserApp.getInstance().getUserId(), 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("ALARMCOUNTMUN",0);
        editor.commit();
        Intent i = new Intent("com.lorrazo.sq_life. ");
        i.putExtra("needRefresh", false);
        getActivity().sendBroadcast(i);
    }

}
