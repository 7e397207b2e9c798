/*
 * Shows one mailbox item in detail. It fetches the item by itemId, binds the returned map into
 * tagged views, attachments and the reply and comment lists, then shows action buttons according
 * to the user's role, the item's status and who sent it. Links tapped inside the bound views and
 * list adapters all go through viewUrlExecEvent to handleUrl, which opens the reply, assign or
 * comment screens or reports the item upward. Those screens come back through onActivityResult,
 * where RESULT_OK triggers a fresh loadDetail. A per-user SharedPreferences file of pending
 * alarms, keyed by item id, is cleared when an item is shown and checked on resume to decide
 * whether to reload.
 */
package com.lorrazo.sq_life.mailbox;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.common.helpers.TitleBarHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.img.ImageActivity;
import com.lorrazo.sq_common.callback.MapCallback;
import com.lorrazo.sq_common.selectlist.ImageGridAdapter;
import com.lorrazo.sq_common.util.OrgRoleManager;
import com.lorrazo.sq_common.views.NoScrollListView;
import com.lorrazo.sq_life.R;
import com.lorrazo.sq_life.alarm.RecordDownloadThread;
import com.lorrazo.sq_life.alarm.VoicePlayer;
import com.lorrazo.weixun.msgview.bbs.NoScrollGridView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 信箱详情;
 */
public class SqMailboxInfoActivity extends CtFragmentActivity implements MapCallback {

    /**
     * Id of the item on screen. It is read from the intent at creation and replaced by handle when
     * the user opens a pushed message.
     */
    private String itemId;
    public EditText contentEdit;
    private NoScrollGridView picGridView;
    private LinearLayout recordLayout, assignLayout;
    private LinearLayout replyLayout, commentLayout;
    private NoScrollListView replyListView;
    private ReplyListAdapter replyAdapter;
    private Button changeStatusButton, shangbaoButton, replyButton, assignButton, commentButton;
    private TextView alarmStatusView;
    /**
     * Reused across reloads: the reply adapter is built once on this same list, so clear, addAll
     * and notifyDataSetChanged are enough for it to show new rows.
     */
    private List<Map<String, Object>> replyList = new ArrayList<Map<String, Object>>();
    /**
     * Either "1" or "2", derived from the detail's category in bindDetail. It is forwarded to the
     * reply, assign and comment screens and drives the manager role check.
     */
    private String mailboxType;
    /**
     * Handler id from the last detail. The comment link is refused while it is empty.
     */
    private String replyId;
    private NoScrollListView commentListView;
    /**
     * Reused across reloads like replyList. Its size also decides whether the comment button may
     * appear.
     */
    private List<Map<String, Object>> commentList = new ArrayList<Map<String, Object>>();
    private CommentListAdapter commentAdapter;
    private NoScrollListView assignListView;
    /**
     * Set true in bindDetail once a reply written by the current user is found. The change-status
     * button requires it.
     */
    private boolean canReply = false;

    /**
     * Shared by the tag UI and the reply, comment and assign adapters, so every link tapped in
     * them reaches handleUrl. Returning true marks the URL as handled.
     */
    CtActEnvHelper.OnCtViewUrlExecEvent viewUrlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity act, View view, String url) {
            return handleUrl(view, url);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sq_mailbox_info);
        // Builds the tagged UI with an empty map so the views and link handler exist before the
        // detail arrives. bindDetail runs it again with the real data.
        CtActEnvHelper.createCtTagUIEx(this, null, new HashMap<String, Object>(), viewUrlExecEvent);
        CtActEnvHelper.setViewValue(this, "middle_title", "信箱详情");
        itemId = getIntent().getStringExtra("itemId");
        initViews();
        loadDetail();
        // Drops the stored alarm for this item and then bumps the per-user unread-alarm counter.
        clearAlarm(this, itemId);
        UserApp.getInstance().incrementUpdateCounter("UnreadAlarm_" + UserApp.getInstance().getUserId());
    }

    private void initViews() {
        contentEdit = (EditText) CtActEnvHelper.findViewOfCtName(this, "et_content");
        replyListView = findViewById(R.id.lv_reply);
        alarmStatusView = findViewById(R.id.alarm_status);
        recordLayout = findViewById(R.id.record);
        picGridView = findViewById(R.id.gv_pic);
        replyLayout = findViewById(R.id.ll_reply);
        assignButton = findViewById(R.id.btn_assign);
        shangbaoButton = findViewById(R.id.btn_shangbao);
        replyButton = findViewById(R.id.btn_reply);
        commentButton = findViewById(R.id.btn_comment);
        commentLayout = findViewById(R.id.ll_comment);
        commentListView = findViewById(R.id.lv_comment);
        assignListView = findViewById(R.id.lv_assign);
        assignLayout = findViewById(R.id.ll_assign);
        changeStatusButton = findViewById(R.id.btn_changeStatus);
        changeStatusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a user who has already replied to this item may mark it processed. Everyone
                // else gets an alert instead.
                if(canReply) {
                    UserApp.showDialog(UserApp.createAlertBuilder((Context) SqMailboxInfoActivity.this)
                            .setTitle("修改状态")
                            .setMessage("确定标记为已处理状态？")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    updateStatus("已处理");
                                }
                            })
                            .setNegativeButton("取消", null)
                            .create());
                }else {
                    UserApp.showAlert(SqMailboxInfoActivity.this,  "修改状态", "请回复意见后再修改状态");
                }
            }
        });
    }

    /**
     * Maps the status text to its code, "处理中" to "1" and "已处理" to "2", and posts it for itemId.
     * Here it is only called with "已处理", so the request carries addparam_status=2. On result code
     * "0" the label changes and the reply, assign and status buttons are hidden so a processed
     * item offers no further actions; the mailbox counter is also bumped.
     */
    private void updateStatus(final String status) {
        String s = null;
        if (status.equals("处理中")) {
            s = "1";
        } else if (status.equals("已处理")) {
            s = "2";
        }

        CtUrlDataLoader resultLoader = new CtUrlDataLoader();
        resultLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader aldr) {
                if (aldr.resultCode.equals("0")) {
                    alarmStatusView.setText(status);
                    replyButton.setVisibility(View.GONE);
                    assignButton.setVisibility(View.GONE);
                    changeStatusButton.setVisibility(View.GONE);
                    UserApp.showMessage("状态修改成功");
                    UserApp.getInstance().incrementUpdateCounter("MAILBOXMSG_" + UserApp.getInstance().getUserId());
                }
            }

            @Override
            public void onDataError(String errmsg) {
                UserApp.showAlert(SqMailboxInfoActivity.this, "出错", errmsg);
            }

            @Override
            public void onDataCanceled() {
            }

            @Override
            public void afterFetchData() {
            }
        });
        resultLoader.showProgress = true;
        resultLoader.custDataUrl = UserApp.getServerBaseUrl() + "ct/utf8cv.nx?dataType=json&itemId=1&cvId=13442&addparam_id=" + itemId + "&addparam_status=" + s;
        resultLoader.init(this, 1);
        resultLoader.loadData();
    }

    /**
     * Matches by prefix. The assign and comment branches have no trailing slash, so any URL
     * starting with those words is accepted. Each navigation forwards PID and mailboxType with an
     * actRequestCode of 2, 3 or 4. Unmatched URLs return false so the caller treats them as not
     * handled.
     */
    protected boolean handleUrl(View view, String url) {
        if (url.startsWith("cmd://wx_reply/")) {
            String pid = NetUtil.getUrlParam(url, "PID");
            UserApp.gotoUrlNoView(SqMailboxInfoActivity.this, "act://" + SqReplyMailboxActivity.class.getName() + "/?PID=" + pid + "&mailboxType=" + mailboxType + "&actRequestCode=2");
            return true;
        } else if (url.startsWith("cmd://wx_assign")) {
            String pid = NetUtil.getUrlParam(url, "PID");
            UserApp.gotoUrlNoView(SqMailboxInfoActivity.this, "act://" + SqGjAssignListActivity.class.getName() + "/?PID=" + pid + "&mailboxType=" + mailboxType + "&actRequestCode=3");
            return true;
        } else if (url.startsWith("cmd://comment")) {
            String pid = NetUtil.getUrlParam(url, "PID");
            // Commenting needs a handler id from the detail; without one only a message is shown.
            if (!TextUtils.isEmpty(replyId)) {
                UserApp.gotoUrlNoView(SqMailboxInfoActivity.this, "act://" + SqCommentActivity.class.getName() + "/?PID=" + pid + "&mailboxType=" + mailboxType + "&replyId=" + replyId + "&actRequestCode=4");
            } else {
                UserApp.showMessage("当前无处理人信息，暂时无法评论");
            }
            return true;
        } else if (url.startsWith("cmd://wx_shangbao/")) {
            // The PID from the link, not the itemId field, is what gets reported.
            String itemId = NetUtil.getUrlParam(url, "PID");
            reportToSuperior(itemId);
            return true;
        }
        return false;
    }

    /**
     * Posts the report request for the given id and hides the report button on result code "0".
     * Errors and cancellation show nothing, so in those cases the button stays visible.
     */
    private void reportToSuperior(String itemId) {
        CtUrlDataLoader resultLoader = new CtUrlDataLoader();
        resultLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader aldr) {
                if (aldr.resultCode.equals("0")) {
                    UserApp.showMessage("上报上级成功");
                    shangbaoButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onDataError(String errmsg) {

            }

            @Override
            public void onDataCanceled() {

            }

            @Override
            public void afterFetchData() {

            }
        });
        resultLoader.init(this, 1);
        resultLoader.custDataUrl = UserApp.getServerBaseUrl() + "ct/utf8cv.nx?dataType=json&cvId=13521&itemId=" + itemId;
        resultLoader.showProgress = true;
        resultLoader.loadData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        TitleBarHelper.resumeActivity(this);
        // Runs on every resume, including the first one right after onCreate.
        checkAlarmAndRefresh();
    }

    /**
     * The preference file name ends with the user id, so each account keeps its own pending
     * alarms. commit writes synchronously, so the entry is already gone when the broadcast is
     * sent.
     */
    private void clearAlarm(Context context, String tag) {
        SharedPreferences sp = context
                .getSharedPreferences("netted_jupsh_alarm" + UserApp.getInstance().getUserId(),
                        Activity.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.remove(tag);
        spe.commit();
        sendBroadcast(new Intent("com.lorrazo.sq_life. "));
    }

    private String getAlarmValue(Context context, String tag) {
        SharedPreferences sp = context.getSharedPreferences("netted_jupsh_alarm" + UserApp.getInstance().getUserId(),
                Activity.MODE_PRIVATE);
        return sp.getString(tag, null);
    }

    /**
     * Reloads only when a value is stored under the current itemId in the alarm preferences.
     * onCreate clears that entry first, so the first resume does not fetch a second time.
     */
    public void checkAlarmAndRefresh() {
        if (getAlarmValue(this, itemId) != null) {
            loadDetail();
        }
    }

    /**
     * Fetches the detail for itemId with a progress indicator and a cache expiry of 0, through
     * refreshData. A non-null dataMap is handed to bindDetail.
     */
    private void loadDetail() {
        CtUrlDataLoader resultLoader = new CtUrlDataLoader();
        resultLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader aldr) {
                if (aldr.dataMap != null) {
                    bindDetail(aldr.dataMap);
                }
            }

            @Override
            public void onDataError(String errmsg) {
                UserApp.showAlert(SqMailboxInfoActivity.this, "错误", errmsg);
            }

            @Override
            public void onDataCanceled() {
                UserApp.showMessage("获取数据操作中止");
                // Cancelling the fetch closes the page, since nothing can be shown without the
                // data.
                if (!isFinishing())
                    finish();
            }

            @Override
            public void afterFetchData() {
            }
        });
        resultLoader.showProgress = true;
        resultLoader.custDataUrl = UserApp.getServerBaseUrl() + "ct/utf8cv.nx?&isWM=1&dataType=json&cvId=13382&itemId=" + itemId;
        resultLoader.cacheExpireTm = 0;
        resultLoader.init(this, 1);
        resultLoader.refreshData();
    }

    /**
     * Rebuilds the whole page from one detail map. It can run many times (resume, the message
     * dialog, returning child screens), so each block sets or hides its own views.
     */
    private void bindDetail(final Map<String, Object> map) {
        CtActEnvHelper.createCtTagUIEx(this, null, map, viewUrlExecEvent);
        String infoType = DataUtil.asString(map.get("消息类别"));
        // Category "16" maps to mailbox type "1" and "17" maps to "2". Any other category keeps
        // the previous value, which is null on the first load. The role check below then treats
        // the item as not managed by the current role.
        if ("16".equals(infoType))
            mailboxType = "1";
        else if ("17".equals(infoType)) {
            mailboxType = "2";
        }
        // Kept for the comment link in handleUrl.
        replyId = DataUtil.toStr(map.get("处理人编号"));


        //警情状态, 0-待处理，1-处理中，2-已处理，5-已指派
        int statusId = DataUtil.toInt(map.get("警情状态"));
        alarmStatusView.setVisibility(View.VISIBLE);
        // Status codes other than 0, 1, 2 and 5 hide the label.
        switch (statusId) {
            case 0:
                alarmStatusView.setText("待处理");
                break;
            case 1:
                alarmStatusView.setText("处理中");
                break;
            case 2:
                alarmStatusView.setText("已处理");
                break;
            case 5:
                alarmStatusView.setText("已指派");
                break;
            default:
                alarmStatusView.setVisibility(View.GONE);
                break;

        }
        // An empty attachment list arrives as the text "[]" and is only parsed otherwise. When it
        // is "[]", the grid and the audio row keep whatever visibility they already had.
        if (!"[]".equals(DataUtil.toStr(map.get("附件信息")))) {
            List<Map<String, Object>> item_list = DataUtil.getMapList(map, null, "附件信息", "附件信息");
            if (item_list.size() > 0) {
                List<Map<String, Object>> recordList = new ArrayList<Map<String, Object>>();
                Map<String, Object> audioMap = null;
                // Files whose name contains .amr are voice recordings, and if there are several
                // the last one wins. All other files go to the image grid.
                for (int i = 0; i < item_list.size(); i++) {
                    if (DataUtil.toStr(item_list.get(i).get("FILENAME")).contains(".amr")) {
                        audioMap = item_list.get(i);
                    } else {
                        recordList.add(item_list.get(i));
                    }
                }
                final List<Map<String, Object>> finalrecordList = recordList;
                final Map<String, Object> finalaudioMap = audioMap;
                if (finalrecordList.size() > 0) {
                    picGridView.setVisibility(View.VISIBLE);
                    ImageGridAdapter imageGridAdapter = new ImageGridAdapter(this, finalrecordList);
                    picGridView.setAdapter(imageGridAdapter);
                    picGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view,
                                                int position, long id) {
                            ArrayList<String> url = new ArrayList<String>();
                            ArrayList<String> url2 = new ArrayList<String>();
                            ArrayList<String> url3 = new ArrayList<String>();
                            for (int i = 0; i < finalrecordList.size(); i++) {
                                // Each image gets three URLs that differ only in sizeType. The
                                // viewer receives the sizeType 2 and sizeType 3 lists.
                                String mURL = UserApp.getServerBaseUrl() + "ctweixun.nx?action=getPic&picId=" + finalrecordList.get(i).get("ID") + "&sizeType=1&loadingImgRes=pic_ico";
                                String mURL2 = UserApp.getServerBaseUrl() + "ctweixun.nx?action=getPic&picId=" + finalrecordList.get(i).get("ID") + "&sizeType=2&loadingImgRes=pic_ico";
                                String mURL3 = UserApp.getServerBaseUrl() + "ctweixun.nx?action=getPic&picId=" + finalrecordList.get(i).get("ID") + "&sizeType=3&loadingImgRes=pic_ico";
                                url.add(mURL);
                                url2.add(mURL2);
                                url3.add(mURL3);
                            }
                            Intent intent = new Intent(SqMailboxInfoActivity.this, ImageActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putStringArrayList("images", url2);
                            bundle.putStringArrayList("images2", url3);
                            bundle.putString("type", "net");
                            // pos is the grid position plus one, so tapping the first image sends
                            // 1.
                            bundle.putInt("pos", position + 1);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    });
                } else {
                    picGridView.setVisibility(View.GONE);
                }
                if (finalaudioMap != null) {
                    recordLayout.setVisibility(View.VISIBLE);
                    // The attachment map is stored on the view tag, so the click handler reads the
                    // file name and id from the tapped view.
                    recordLayout.setTag(finalaudioMap);
                    final TextView playVideoView = findViewById(R.id.tv_playvideo);
                    final ProgressBar leftPlayProgress = findViewById(R.id.voice_leftplay_pb);
                    recordLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Map<String, Object> m = (Map<String, Object>) v.getTag();
                            String filename = DataUtil.toStr(m.get("FILENAME"));
                            String itemid = DataUtil.toStr(m.get("ID"));
                            String fn = UserApp.getAppStorageDir() + "/.record/";
                            File file = new File(fn, filename);
                            // A recording already saved in the app storage's .record folder is
                            // played directly, after any current playback is stopped. Otherwise a
                            // download thread fetches it by attachment id, using the same text
                            // view and progress bar.
                            if (file.exists()) {
                                try {
                                    VoicePlayer.stop();
                                    VoicePlayer.play(null, fn + filename, playVideoView, leftPlayProgress);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                new RecordDownloadThread(filename, UserApp.getServerBaseUrl() + "ct/utf8cv.nx?cvId=12146&itemId=" + itemid, playVideoView, leftPlayProgress).start();
                            }
                        }
                    });
                } else {
                    recordLayout.setVisibility(View.GONE);
                }
            }
        }

        if (!DataUtil.toStr(map.get("回复列表")).equals("[]")) {
            List<Map<String, Object>> item_list = DataUtil.getMapList(map, null, "回复列表", "回复列表");
            if (item_list.size() > 0) {
                replyLayout.setVisibility(View.VISIBLE);
                replyList.clear();
                replyList.addAll(item_list);
                // The adapter is created on the first bind only; later binds just notify it about
                // the refilled list.
                if (replyAdapter == null) {
                    replyAdapter = new ReplyListAdapter(this, replyList, viewUrlExecEvent);
                    replyListView.setAdapter(replyAdapter);
                } else {
                    replyAdapter.notifyDataSetChanged();
                }

                // Compares each reply's author id, converted to int, with the current user id. The
                // first match is enough.
                for (Map<String, Object> m : replyList) {
                    if (DataUtil.toInt(m.get("作者编号")) == UserApp.getInstance().getUserId()) {
                        canReply = true;
                        break;
                    }
                }
            } else {
                replyLayout.setVisibility(View.GONE);
                // With no replies, the current user cannot have replied, so status changes are
                // blocked.
                canReply = false;
            }

        } else {
            replyLayout.setVisibility(View.GONE);
            canReply = false;
        }

        if (!DataUtil.toStr(map.get("评价列表")).equals("[]")) {
            List<Map<String, Object>> item_list = DataUtil.getMapList(map, null, "评价列表", "评价列表");
            if (item_list.size() > 0) {
                commentLayout.setVisibility(View.VISIBLE);
                commentList.clear();
                commentList.addAll(item_list);
                if (commentAdapter == null) {
                    commentAdapter = new CommentListAdapter(this, commentList, viewUrlExecEvent);
                    commentListView.setAdapter(commentAdapter);
                } else {
                    commentAdapter.notifyDataSetChanged();
                }
            } else {
                commentLayout.setVisibility(View.GONE);
            }
        } else {
            commentLayout.setVisibility(View.GONE);
        }

        // Every action control is reset before the role rules below, so a reload never leaves a
        // stale button visible.
        replyButton.setVisibility(View.GONE);
        assignButton.setVisibility(View.GONE);
        shangbaoButton.setVisibility(View.GONE);
        changeStatusButton.setVisibility(View.GONE);
        commentButton.setVisibility(View.GONE);
        assignLayout.setVisibility(View.GONE);

        // Managers: secretaries handle type "1" and property staff handle type "2". Anyone else,
        // including the case where mailboxType is still null, takes the else branch.
        if (("1".equals(mailboxType) && OrgRoleManager.getInstance().isSecretary()) || ("2".equals(mailboxType) && OrgRoleManager.getInstance().isProperty())) {

            //指派列表
            String assignPerson = DataUtil.asString(map.get("指派人"));
            String assignDate = DataUtil.asString(map.get("指派时间"));
            // The assign section appears only when both the assigner and the assign time are
            // present. A new assign adapter is set on each bind that has a non-empty list.
            if (!TextUtils.isEmpty(assignPerson) && !TextUtils.isEmpty(assignDate)) {
                assignLayout.setVisibility(View.VISIBLE);
                if (!DataUtil.toStr(map.get("指派人列表")).equals("[]")) {
                    List<Map<String, Object>> item_list = DataUtil.getMapList(map, null, "指派人列表", "指派人列表");
                    if (item_list.size() > 0) {
                        AssignListAdapter assignListAdapter = new AssignListAdapter(this, item_list, viewUrlExecEvent);
                        assignListView.setAdapter(assignListAdapter);
                    }
                }
            }

            // A processed item (status 2) gets no status, reply or assign buttons.
            if (statusId != 2) {
                changeStatusButton.setVisibility(View.VISIBLE);
                replyButton.setVisibility(View.VISIBLE);
                assignButton.setVisibility(View.VISIBLE);
            }
            //未上报时显示上报按钮
            if (!"1".equals(DataUtil.asString(map.get("上报状态")))) {
                shangbaoButton.setVisibility(View.VISIBLE);
            }
            // Opening a pending item (status 0) as its manager bumps the mailbox counter.
            if (statusId == 0) {
                UserApp.getInstance().incrementUpdateCounter("MAILBOXMSG_" + UserApp.getInstance().getUserId());
            }
        } else {
            // Staff who do not manage this type: on an item they sent themselves they may comment
            // once it is processed and still has no comments. On someone else's item they may
            // reply until it is processed.
            if (OrgRoleManager.getInstance().isSecretaryStaff() || OrgRoleManager.getInstance().isPropertyStaff()) {
                if (DataUtil.toInt(map.get("报警人编号")) == UserApp.getInstance().getUserId()) {//自己发的信箱
                    if (statusId == 2 && commentList.size() == 0) {//已处理显示评论,已经有评论不显示
                        commentButton.setVisibility(View.VISIBLE);
                    }
                } else {//他人发的信箱
                    //已处理不显示回复按钮
                    if (statusId != 2) {
                        replyButton.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // Everyone else follows the same comment rule as staff viewing their own item.
                if (statusId == 2 && commentList.size() == 0) {//市民,状态已处理显示评论按钮,已有评论内容不显示
                    commentButton.setVisibility(View.VISIBLE);
                }
            }

        }

        // The map link is wired only when a longitude is present and not zero. Otherwise the
        // location view gets no new listener.
        if (map.get("经度") != null && DataUtil.toDouble(map.get("经度"), 0.0) != 0) {
            findViewById(R.id.location).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Longitude and latitude are appended as their raw string forms; only the
                    // address title is URL-encoded.
                    String url = "act://showPoiMap/?title=" + NetUtil.urlEncode(DataUtil.toStr(map.get("报警地址")))
                            + "&POI_X=" + map.get("经度") + "&POI_Y=" + map.get("纬度");
                    UserApp.gotoUrlCtx(SqMailboxInfoActivity.this, url);
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        TitleBarHelper.pauseActivity(this);
        // Stops playback so a recording does not keep playing after the page leaves the
        // foreground.
        VoicePlayer.stop();
    }

    @Override
    public void handle(final Map<String, Object> msg) {
        UserApp.showDialog(UserApp.createAlertBuilder((Context) SqMailboxInfoActivity.this)
                .setTitle(DataUtil.toStr(msg.get("title")))
                .setMessage(DataUtil.toStr(msg.get("msg")))
                .setPositiveButton("查看", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        itemId = DataUtil.toStr(msg.get("msgId"));
                        clearAlarm(SqMailboxInfoActivity.this, itemId);
                        loadDetail();
                    }
                })
                .setNegativeButton("取消", null)
                .create());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any child screen returning RESULT_OK triggers a reload and a mailbox counter bump,
        // whatever the request code.
        if (resultCode == RESULT_OK) {
            loadDetail();
            UserApp.getInstance().incrementUpdateCounter("MAILBOXMSG_" + UserApp.getInstance().getUserId());
        }
    }
}
