/*
 * Comment page for one message, with a paged list fragment showing comments and a reply fragment
 * posting new ones. The page's ct views and both fragments are given urlExecEvent, which forwards
 * commands to handleUrlCmd. That method refreshes the list, resets the reply box after a post,
 * aims a reply at a chosen comment or sends a praise hit. setupReplyView runs on each resume and
 * re-reads both fragments. It also restores the reply target to the message named by the "WXID"
 * extra.
 */
package com.lorrazo.sq_find.culture.pinlun;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.common.helpers.TitleBarHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.sq_find.R;
import com.lorrazo.weixun.wxwrite.WxReplyFragment;

import java.util.HashMap;
import java.util.Map;

public class LessonInfoWxBbsActivity extends CtFragmentActivity {

    private LessonInfoWxBbsMsgListFragment msgListFragment;
    public InputMethodManager inputMethodManager;
    private LinearLayout pinlunLayout;
    public WxReplyFragment replyFragment;
    /**
     * One callback shared by the page's ct views, the list fragment and the reply sender; it
     * returns handleUrlCmd's result.
     */
    CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity activity, View v, String url) {
            return handleUrlCmd(v, url);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_lessoninfowxbbs);
        pinlunLayout = (LinearLayout) findViewById(R.id.pinlun);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(pinlunLayout.getWindowToken(), 0);

        CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);


    }

    @Override
    protected void onResume() {
        TitleBarHelper.resumeActivity(this);
        super.onResume();
        // Called on every resume, so the list is refreshed each time the page comes back to the
        // front.
        setupReplyView();
    }

    @SuppressLint("NewApi")
    public boolean handleUrlCmd(View v, String url) {
        boolean ret = true;
        if (url.startsWith("cmd://refreshPgList/")) {
            if (msgListFragment != null) {
                msgListFragment.refreshData(true);
            }
        } else if (url.startsWith("cmd://doReplyMsgPubbed/")) {
            if (replyFragment != null) {
                replyFragment.clearInput();
                inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(pinlunLayout.getWindowToken(), 0);
                setupReplyView();
            }
            msgListFragment.refreshData(true);
        } else if (url.startsWith("cmd://wx_reply")) {
            Map<String, Object> dataMap = CtActEnvHelper.getDataMapOfView(v);
            if (!UserApp.getInstance().isLoggedIn()) {
                String nextTag = "?checkLogin=4";
                UserApp.gotoUrlNoView(this, "cmd://sww/" + nextTag);
            } else {
                // A reply is refused with a message when the comment's author name equals the
                // user's real name. The check compares names, not ids.
                if(DataUtil.toStr(dataMap.get("作者名称")).equals(UserApp.getInstance().getRealName())){
                    UserApp.showMessage("自己不能回复自己评论！");
                    return true;
                }
                if(replyFragment!=null) {
                    // Points the next post at the tapped comment's ID; setupReplyView later resets
                    // it to the WXID message.
                    replyFragment.msgSender.parentId = DataUtil.toInt(dataMap.get("ID"));
                }
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                EditText et_content = (EditText) CtActEnvHelper.findViewOfCtName(this, "et_content");
                Button btn_send = (Button) CtActEnvHelper.findViewOfCtName(this, "btn_send");
                Button btn_sfltk = (Button) CtActEnvHelper.findViewOfCtName(this, "show_choose");
                btn_send.setVisibility(View.VISIBLE);
                btn_sfltk.setVisibility(View.GONE);
                et_content.requestFocus();
                et_content.setHint("回复" + DataUtil.toStr(dataMap.get("作者名称")) + ":");
                inputMethodManager.toggleSoftInput(1, 2);
                // The row's list index is read from the map and applied 400 ms later, scrolling
                // the list back to the comment being answered.
                final int index = DataUtil.toInt(dataMap.get("_CTPGLIST_ITEM_INDEX"));
                View faceLy = CtActEnvHelper.findViewOfCtName(this, "face_ly");
                faceLy.setVisibility(View.GONE);
                faceLy.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        msgListFragment.listView.setSelection(index);
                    }
                }, 400);
            }
        } else if (url.startsWith("cmd://wx_pl_hit_praise/")) {
            if (!UserApp.getInstance().isLoggedIn()) {
                String nextTag = "?checkLogin=4";
                UserApp.gotoUrlNoView(this, "cmd://sww/" + nextTag);
            } else {
                Map<String, Object> dataMap = CtActEnvHelper.getDataMapOfView(v);
                sendHit(1, "赞", DataUtil.toInt(dataMap.get("ID")));
            }

        } else {
            ret = false;
        }
        return ret;
    }

    public void setupReplyView() {
        msgListFragment = (LessonInfoWxBbsMsgListFragment) getPageFragmentById(R.id.frg_wxreplylist);
        // The list is loaded with the parameter type=1 and refreshed at once.
        msgListFragment.setParams("type=" + 1);
        msgListFragment.refreshData(true);
        msgListFragment.urlExecEvent = urlExecEvent;

        replyFragment = (WxReplyFragment) getCtFragmentById(R.id.frg_reply);
        if (replyFragment != null) {
            replyFragment.msgSender.urlExecEvent = urlExecEvent;
            // The launching intent must carry "WXID" as a decimal string; Integer.parseInt throws
            // NumberFormatException when it is absent or not numeric.
            replyFragment.msgSender.parentId = Integer.parseInt(getIntent().getStringExtra("WXID"));
            EditText et_content = (EditText) CtActEnvHelper.findViewOfCtName(this, "et_content");
            Button btn_send = (Button) CtActEnvHelper.findViewOfCtName(this, "btn_send");
            Button btn_sfltk = (Button) CtActEnvHelper.findViewOfCtName(this, "show_choose");
            btn_send.setVisibility(View.VISIBLE);
            btn_sfltk.setVisibility(View.GONE);
            et_content.requestFocus();
            et_content.setHint("评价内容");
        }
    }

    /**
     * Posts a hit to the server's ctweixun.nx hit action. Success shows an alert and reloads the
     * list, an error shows the server message, and a cancel shows a short notice.
     */
    private void sendHit(final int hitType, final String hitTypeName, int itemId) {
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader data) {
                UserApp.showAlert(LessonInfoWxBbsActivity.this, hitTypeName, hitTypeName+"操作成功");
                msgListFragment.refreshData(true);

            }

            @Override
            public void onDataError(String msg) {
                UserApp.showAlert(LessonInfoWxBbsActivity.this, hitTypeName, msg);
            }

            @Override
            public void afterFetchData() {

            }

            @Override
            public void onDataCanceled() {
                UserApp.showMessage(hitTypeName + "操作中止");
            }
        });
        loader.custDataUrl = UserApp.getServerBaseUrl() + "ctweixun.nx?action=hit";
        Map<String, Object> postParams = new HashMap<>();
        postParams.put("userId", DataUtil.toParamStr(UserApp.getInstance().getUserId()));
        // Device and app details are each joined with "::", for example platform::deviceId::model.
        postParams.put("devInfo", UserApp.getInstance().getPlatformName() + "::" +
                UserApp.getInstance().getDeviceId2() + "::" + UserApp.getInstance().getDeviceModelInfo());
        postParams.put("appInfo", UserApp.getAppType() + "::" +
                UserApp.getPackageName2() + "::" + UserApp.getAppVersion());
        postParams.put("itemId", itemId);
        postParams.put("hitType", hitType);
        postParams.put("hitTypeName", hitTypeName);
        // tk is the current time in milliseconds as a decimal string.
        postParams.put("tk", Long.toString(System.currentTimeMillis()));
        loader.postParams = postParams;
        loader.init(this, 1);
        loader.loadData();
    }
}
