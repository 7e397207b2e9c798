package com.lorrazo.sq_message.bbs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.common.helpers.TitleBarHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.sq_message.R;
import com.lorrazo.sq_message.menu.ActionItem;
import com.lorrazo.weixun.wxbbs.msgs.WxBbsMsgListFragment;
import com.lorrazo.weixun.wxwrite.WxReplyFragment;

import java.util.Map;

/**
 * 组织的帖子列表（邻里圈）：extras title, resId, bbstype；带 clicklink 等分享信息打开时直接进入发布页面分享。
 * 每条帖子的“更多”弹出赞/评论（CommentPopupWindow），评论用下方的回复栏发送。
 */
public class OrgWxBbsMsgListActivity extends CtFragmentActivity {
    public WxBbsMsgListFragment listFragment;
    public WxReplyFragment replyFragment;
    public InputMethodManager inputMethodManager;
    public EditText contentEdit;
    public View inputPanel, facePanel, actionGrid;
    /**
     * Last WXBBS update counter seen, compared with the current counter in onResume.
     */
    private int wxBbsVersion;

    CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity activity, View view, String url) {
            return handleUrl(view, url);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_org_wxbbs);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputPanel = findViewById(R.id.banjiquan_shuru);
        facePanel = findViewById(R.id.face_ly);
        contentEdit = (EditText) findViewById(R.id.et_content);
        actionGrid = getLayoutInflater().inflate(R.layout.act_org_wxbbs_header, null);
        listFragment = (WxBbsMsgListFragment) getPageFragmentById(R.id.frg_wxlist);
        // The header action grid becomes the list's first row.
        listFragment.listView.addHeaderView(actionGrid);
        listFragment.urlExecEvent = urlExecEvent;
        replyFragment = (WxReplyFragment) getCtFragmentById(R.id.frg_reply);
        replyFragment.msgSender.urlExecEvent = urlExecEvent;
        // 回复栏只用来发评论：显示发送按钮
        findViewById(R.id.btn_send).setVisibility(View.VISIBLE);
        findViewById(R.id.show_choose).setVisibility(View.GONE);
        CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
        // The header is inflated outside the content view, so its tags need their own pass with
        // the same handler.
        CtActEnvHelper.createCtTagUIEx(this, actionGrid, null, urlExecEvent);
        // Recorded before the first refresh, so onResume refreshes again only after a later change
        // to the counter.
        wxBbsVersion = UserApp.getInstance().getUpdateCounter("WXBBS");
        listFragment.refreshList();
        // 从分享进入：带着分享内容打开发布页面
        if (getIntent().getStringExtra("clicklink") != null)
            openPublish();
    }

    public boolean handleUrl(View view, String url) {
        if (url.startsWith("cmd://publish/")) {
            openPublish();
        } else if (url.startsWith("cmd://comment_popup/")) {
            // The popup acts on the data map bound to the tapped view and is sized 160 by 40 dp.
            Map<String, Object> item = CtActEnvHelper.getDataMapOfView(view);
            CommentPopupWindow popup = new CommentPopupWindow(this, item, DataUtil.dip2px(this, 160), DataUtil.dip2px(this, 40));
            popup.addItem(new ActionItem("赞"));
            popup.addItem(new ActionItem("评论"));
            popup.showNearAnchor(view);
        } else if (url.startsWith("cmd://doReplyMsgPubbed/")) {
            // After a comment is published, the input is cleared, the bar hidden and the list
            // reloaded to show the comment.
            replyFragment.clearInput();
            inputPanel.setVisibility(View.GONE);
            listFragment.refresh(true);
        } else if (url.startsWith("cmd://touch/")) {
            // A touch hides the bar and the keyboard only when the bar is showing.
            if (inputPanel.isShown()) {
                inputPanel.setVisibility(View.GONE);
                inputMethodManager.hideSoftInputFromWindow(inputPanel.getWindowToken(), 0);
            }
        } else
            return false;
        return true;
    }

    private void openPublish() {
        Intent intent = new Intent(this, WxPublishActivity.class);
        // All of this screen's extras are copied, including any share data, and bbstype is passed
        // again under the name bbsType.
        intent.putExtras(getIntent());
        intent.putExtra("bbsType", getIntent().getStringExtra("bbstype"));
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        TitleBarHelper.resumeActivity(this);
        super.onResume();
        int ver = UserApp.getInstance().getUpdateCounter("WXBBS");
        if (ver != wxBbsVersion) {
            wxBbsVersion = ver;
            listFragment.refresh(true);
        }
    }

    @Override
    protected void onPause() {
        TitleBarHelper.pauseActivity(this);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open reply bar and leaves the screen only when the bar is hidden.
        if (inputPanel.isShown())
            inputPanel.setVisibility(View.GONE);
        else
            super.onBackPressed();
    }
}
