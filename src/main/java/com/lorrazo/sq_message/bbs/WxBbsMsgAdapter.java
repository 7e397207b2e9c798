/*
 * Adapts bulletin-board posts for a list: the base adapter builds each row, and getView then fills
 * in three optional subviews found by their ct names. Post time is turned into a relative text, a
 * picture path is joined to the server root and loaded asynchronously, and the post text is
 * converted into a spannable with face images.
 */
package com.lorrazo.sq_message.bbs;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.chatface.FaceManager;
import com.lorrazo.fragment.list.BaseItemAdapter;
import com.lorrazo.weixun.msgview.MsgTimeFormatter;

import java.util.Map;

public class WxBbsMsgAdapter extends BaseItemAdapter
{
    @Override
    public void setTheAct(Activity act) {
        super.setTheAct(act);
        // 测量屏幕的宽度
        DisplayMetrics displayMetrics = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base adapter inflates or reuses the row and binds it first; the code below only
        // changes what it produced.
        View vi = super.getView(position, convertView,parent);
        Map<String,Object> item = getItemMap(position);
        TextView txtView = null;
        ImageView imgView = null;
        // Each subview lookup may return null when the row layout lacks that ct name, so every
        // block checks before touching the view.
        txtView = (TextView) CtActEnvHelper.findSubviewOfCtName(vi,"plpublish_time");
        if(txtView != null){
            String nowDate = DataUtil.toStr(item.get("发表时间"));
            if(nowDate != null && nowDate.length()>0){
                // Only a non-empty time string is formatted, so an empty value leaves whatever
                // text the base adapter set.
                String nextDate = new MsgTimeFormatter().formatTimeAgo(nowDate);
                txtView.setText(nextDate);
            }
        }
        imgView = (ImageView) CtActEnvHelper.findSubviewOfCtName(vi,"image");
        if (imgView != null) {
            String imgUrl = DataUtil.toStr(item.get("PICURL"));
            if(imgUrl != null && imgUrl.length()>0){
                imgView.setVisibility(View.VISIBLE);
                // The stored path is relative, so the server root is put in front before loading.
                imgUrl = UserApp.getServerRoot()+imgUrl;
                CtWebImageLoader.loadImageUrlToView(theAct, imgView,imgUrl);
            }else{
                // Hides the image view when a post has no picture, so a reused row does not show
                // an earlier post's image.
                imgView.setVisibility(View.GONE);
            }
        }
        txtView = (TextView) CtActEnvHelper.findSubviewOfCtName(vi,"textView");
        if(txtView!=null){
            String content = DataUtil.toStr(item.get("内容"));
            if(content!=null && content.length()>0){
                // The text is converted with size 30 for the face images it contains.
                CharSequence span = new FaceManager().toSpannable(theAct, content, 30);
                txtView.setText(span);
            }
        }
        return vi;
    }
}
