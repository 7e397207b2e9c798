/*
 * Binds a text message into a list item. It formats the latest-message time, shows an unread-count
 * badge, and shows or hides the text block by content type. It then fills the content through
 * FaceManager and attaches a copy-to-clipboard long press when the host activity is the chat
 * message list. After the text is set, ReadMoreTask defers a line-count check to onPostExecute,
 * which shows the more view once the content reaches eight lines.
 */
package com.lorrazo.weixun.msgview.text;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.AsyncTask;
import android.text.ClipboardManager;
import android.text.SpannableString;
import android.view.View;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.chatface.FaceManager;
import com.lorrazo.weixun.msgview.MsgTimeFormatter;
import com.lorrazo.weixun.msgview.MsgViewPlugin;

import java.util.Map;

public class TextMsgBinder extends MsgViewPlugin {
    /**
     * Overwritten on every fillView call, so they refer to the most recently bound item;
     * ReadMoreTask gets its own references when it is created.
     */
    private TextView contentView, moreView;

    @Override
    public void fillView(Map<String, Object> data, View view) {
        if (data != null){
            TextView timeView = (TextView) CtActEnvHelper.findSubviewOfCtName(view,"msg_item_time");
            if (timeView != null){
                TextView jpushText = (TextView) CtActEnvHelper.findSubviewOfCtName(view,"jpush_msg");
                String time = DataUtil.toStr(data.get("最新消息时间"));
                // The time is set only when present; a missing value leaves the view's current
                // text.
                if (time != null && time.length() > 0){
                    MsgTimeFormatter formatter = new MsgTimeFormatter();
                    time = formatter.formatTimeShort(time);
                    timeView.setText(time);
                }
                //未读条数
                String jpushNum = DataUtil.toStr(data.get(""));
                jpushNum = DataUtil.toStr(data.get(""));
                // Badge rule: a count over 99 shows 99+, 1 to 99 shows the number, and zero or
                // below hides the badge, as does a null count. For example, 120 shows 99+ and 7
                // shows 7.
                if (jpushText != null){
                    if (jpushNum != null){
                    // Integer.valueOf throws NumberFormatException for text that is not a whole
                    // number, and nothing in this method catches it.
                    int num = Integer.valueOf(jpushNum);
                    jpushText.setVisibility(View.VISIBLE);
                    if(num > 99 ){
                        jpushText.setText("99+");

                    }else if (num > 0){
                        jpushText.setText("" + num);

                    }else {
                        jpushText.setText("");
                        jpushText.setVisibility(View.GONE);
                    }

                    }else {
                        jpushText.setVisibility(View.GONE);

                    }
                }

            }

            View msgTypelayout = CtActEnvHelper.findSubviewOfCtName(view,"");
            if (msgTypelayout != null){
                int msgType = DataUtil.toInt(data.get("内容类型"));
                // Type 0 leaves the layout's visibility unchanged and 1 shows it. Any other type
                // hides it and returns, so the content, more view and long press are not set for
                // other message types.
                switch (msgType){
                    case 0:
                        break;
                    case 1:
                        msgTypelayout.setVisibility(View.VISIBLE);
                        break;
                    default:
                        msgTypelayout.setVisibility(View.GONE);
                        return;
                }
            }


            moreView =  (TextView) CtActEnvHelper.findSubviewOfCtName(view,"more");
            contentView = (TextView) CtActEnvHelper.findSubviewOfCtName(view,"");
            if (contentView != null) {
                final String contentText = DataUtil.toStr(data.get("内容"));
                // A null or empty text leaves the previous content in place.
                if (contentText != null && contentText.length() > 0) {
                    SpannableString spannableString = new FaceManager().toSpannable(activity,contentText,30);
                    contentView.setText(spannableString);

                }

                // 处理文本过长问题
                if (moreView != null) {
                    // A new task is created per bind; its line-count check runs after the text
                    // above has been set.
                    new ReadMoreTask(contentView, moreView).execute();
                }

                ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
                ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
                // The copy action is attached only when the hosting activity's class name ends
                // with .WxChatMsgListActivity.
                if(activity.getClass().getName().endsWith(".WxChatMsgListActivity")) {
                    contentView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            ClipboardManager copy = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                            copy.setText(contentText);// 将内容放入粘贴管理器
                            UserApp.showToast("已成功复制到剪贴板");
                            return false;
                        }
                    });
                }
            }
        }
    }


    /**
     * The background step does no work; the task exists to run the line-count check in
     * onPostExecute, which AsyncTask calls on the main thread.
     */
    private class ReadMoreTask extends AsyncTask<Void, Void, Void> {

        TextView contentView, moreView;

        public ReadMoreTask(TextView contentView, TextView moreView) {
            this.contentView = contentView;
            this.moreView = moreView;
        }

        @Override
        protected Void doInBackground(Void... param) {
            return runInBackground(param);
        }

        protected Void runInBackground(Void... param) {
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            updateReadMore(param);
        }

        protected void updateReadMore(Void param) {
            super.onPostExecute(param);
            int count = contentView.getLineCount();
            // Seven lines hide the more view; eight or more show it.
            moreView.setVisibility(count >= 8 ? View.VISIBLE : View.GONE);
            moreView.setTag("cmd://readmore/");
        }

    }

}
