/*
 * Registers this module's screen routes, URL rewrite rules and message view plugin classes at app
 * start, then starts timed refreshing. Everything goes into static registries held by
 * AppUrlManager and MsgViewBinder, so other code sees these entries only after onAppInit has run.
 */
package com.lorrazo.ba.lib_loader;

import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.fragment.list.BaseListFragment;
import com.lorrazo.sq_message.bbs.BbsNotifyMsgActivity;
import com.lorrazo.sq_message.bbs.OrgWxBbsMsgListActivity;
import com.lorrazo.sq_message.service.TimerRefreshService;
import com.lorrazo.weixun.chatmenu.ChatMsgMenuHelper;
import com.lorrazo.weixun.msgview.MsgViewBinder;
import com.lorrazo.weixun.msgview.image.ImageMessageView;
import com.lorrazo.weixun.msgview.image.PortraitMessageView;
import com.lorrazo.weixun.msgview.share.ShareMessageView;
import com.lorrazo.weixun.msgview.location.LocationMsgBinder;
import com.lorrazo.weixun.msgview.text.TextMsgBinder;
import com.lorrazo.weixun.msgview.voice.VoiceMsgBinder;

import java.lang.ref.WeakReference;

/**
 * 和社区消息相关lib加载器
 */
public class SqMessageLibLoader extends AppLibLoader {
    /**
     * Static and null until some caller sets it; readers must check both the reference and its
     * get() result for null.
     */
    public static WeakReference<BaseListFragment> weakXlist = null;
    @Override
    public void onAppInit() {
        AppUrlManager.registerActParser("orgbbs", OrgWxBbsMsgListActivity.class.getName());
        // Targets given as strings are not checked by the compiler, so a renamed activity goes
        // unnoticed until the route is resolved.
        AppUrlManager.registerActParser("showGroupInfo","com.lorrazo.sq_message.contacts.GroupInfoActivity");
        AppUrlManager.registerActParser("showUserInfo","com.lorrazo.sq_message.contacts.ContactInfoActivity");
        // Turns add-friend links into showUserInfo links, which the route above sends to the
        // contact info screen.
        AppUrlManager.registerUrlReplacer("app://addfriend/","act://showUserInfo/");
        AppUrlManager.registerActParser("showChatMsgs", "com.lorrazo.sq_message.chats.WxChatMsgListActivity");
        AppUrlManager.registerActParser("showBbsMsgs","com.lorrazo.sq_message.bbs.OrgWxBbsMsgListActivity");
        // The ${USERID} placeholder is stored as literal text here.
        AppUrlManager.registerUrlReplacer("act://showMyBbs/","act://showBbsMsgs/?title=班级圈&resType=1&resId=${USERID}");
        AppUrlManager.registerActParser("showWeb","com.lorrazo.common.webview.ShowWebView");
        AppUrlManager.registerActParser("wx_chat_list", "com.lorrazo.sq_message.chats.ShareChatsListActivity");
        AppUrlManager.registerActParser("bbsNotifyMsg", BbsNotifyMsgActivity.class.getName());
        // Adds classes, not instances, to a shared static collection; a second onAppInit call adds
        // them again unless that collection drops duplicates.
        MsgViewBinder.pluginClasses.add(ChatMsgMenuHelper.class);
        MsgViewBinder.pluginClasses.add(TextMsgBinder.class);
        MsgViewBinder.pluginClasses.add(ImageMessageView.class);
        MsgViewBinder.pluginClasses.add(VoiceMsgBinder.class);
        MsgViewBinder.pluginClasses.add(LocationMsgBinder.class);
        MsgViewBinder.pluginClasses.add(ShareMessageView.class);
        MsgViewBinder.pluginClasses.add(PortraitMessageView.class);
        // Passes theApp, inherited from AppLibLoader, after all routes and plugins are registered.
        TimerRefreshService.schedule(theApp);
    }
}
