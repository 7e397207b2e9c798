/*
 * Fills a comment row after the adapter has built it. Each target view is looked up by its ct
 * name, skipped when absent, and set from the row map. Publish time is shown as a relative time,
 * content and title are turned into face-icon spans at size 20, and a comment-count line is
 * written. When both the content and "more" views exist, an ExpandTextTask shows "more" only for
 * content of eight or more lines.
 */
package com.lorrazo.sq_find.culture.pinlun;

import android.os.AsyncTask;
import android.text.SpannableString;
import android.view.View;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.chatface.FaceManager;
import com.lorrazo.weixun.msgview.MsgTimeFormatter;
import com.lorrazo.weixun.msgview.MsgViewPlugin;

import java.util.Map;

/**
 * 列表项渲染数据绑定器
 */
public class BbsMsgItemBinder extends MsgViewPlugin {

    /**
     * Both fields are overwritten on each fillView call with the current row's views. Each
     * ExpandTextTask keeps its own references, so later rows do not affect a pending task.
     */
    private TextView moreView;
    private TextView contentView;


    @Override
    public void fillView(Map<String, Object> dataMap, View v) {
        if (dataMap != null) {
            TextView tv_searchresult_items_time = (TextView) CtActEnvHelper.findSubviewOfCtName(v, "plpublish_time");
            if (tv_searchresult_items_time != null) {
                String publishTime = DataUtil.toStr(dataMap.get("发表时间"));
                // An empty or absent time leaves the view's previous text unchanged.
                if (publishTime != null && publishTime.length() > 0) {
                    MsgTimeFormatter tf = new MsgTimeFormatter();
                    publishTime = tf.formatTimeAgo(publishTime);
                    tv_searchresult_items_time.setText(publishTime);
                }
            }

            moreView = (TextView) CtActEnvHelper.findSubviewOfCtName(v, "more");
            contentView = (TextView) CtActEnvHelper.findSubviewOfCtName(v, "wxmsg_text");
            if (contentView != null) {
                // The view starts hidden and is shown only when there is text, so a recycled row
                // without content loses its old text and visibility.
                contentView.setVisibility(View.GONE);
                String wxMsgText = DataUtil.toStr(dataMap.get("内容"));
                if (wxMsgText != null && wxMsgText.length() > 0) {
                    contentView.setVisibility(View.VISIBLE);
                    FaceManager faceManager = new FaceManager();
                    SpannableString spannableString = faceManager.toSpannable(activity, wxMsgText, 20);
                    contentView.setText(spannableString);
                } else {
                    contentView.setText("");
                }
                if (moreView != null) {
                    ExpandTextTask expandTextTask = new ExpandTextTask(contentView, moreView);
                    expandTextTask.execute();
                }
            }
            TextView wxTitleView = (TextView) CtActEnvHelper.findSubviewOfCtName(v, "wxmsg_title");
            if (wxTitleView != null) {
                wxTitleView.setVisibility(View.GONE);
                String wxMsgTitle = DataUtil.toStr(dataMap.get("标题"));
                if (wxMsgTitle != null && wxMsgTitle.length() > 0) {
                    wxTitleView.setVisibility(View.VISIBLE);
                    FaceManager faceManager = new FaceManager();
                    SpannableString spannableString = faceManager.toSpannable(activity, wxMsgTitle, 20);
                    wxTitleView.setText(spannableString);
                } else {
                    wxTitleView.setText("");
                }
            }
            TextView plContentView = (TextView) CtActEnvHelper.findSubviewOfCtName(v, "pinlun_content");
            if (plContentView != null) {
                // The count is placed as text between the two fixed parts; a count of 5 puts " 5 "
                // in the middle.
                plContentView.setText("查看全部评论  " + DataUtil.toStr(dataMap.get("评论次数")) + " 条");
            }
            TextView plmessageView = (TextView) CtActEnvHelper.findSubviewOfCtName(v, "pinglun_wxmsg_text");
            if (plmessageView != null) {
                // Reads the same "内容" value as contentView, shown here without any visibility
                // change.
                String plmsgText = DataUtil.toStr(dataMap.get("内容"));
                if (plmsgText != null && plmsgText.length() > 0) {
                    FaceManager faceManager = new FaceManager();
                    SpannableString spannableString = faceManager.toSpannable(activity, plmsgText, 20);
                    plmessageView.setText(spannableString);
                }
            }


        }
    }

    /**
     * Does no background work. It exists so showReadMore runs in onPostExecute on the main thread
     * after fillView has returned, when the TextView may have been laid out and have a line count.
     */
    private class ExpandTextTask extends AsyncTask<Void, Void, Void> {
        TextView textView;
        TextView moreButton;

        public ExpandTextTask(TextView textView, TextView moreButton) {
            this.textView = textView;
            this.moreButton = moreButton;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            showReadMore();
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        protected void showReadMore() {
            int lineCount = textView.getLineCount();
            moreButton.setVisibility(lineCount >= 8 ? View.VISIBLE : View.GONE);
            moreButton.setTag("cmd://readmore/");
        }
    }
}
