/*
 * Shows signed-up members as round portraits with optional names, each portrait loaded from the
 * server by user id. The constructor casts the context to Activity to read the screen width, so
 * the context must be an Activity. The avatar size is computed once and applied to every row.
 * setShowName switches the name line for all rows on the next redraw.
 */
package com.lorrazo.sq_events;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.common.image.RoundImageView;
import com.lorrazo.sq_common.util.ViewHolder;

import java.util.List;
import java.util.Map;

public class SignedMemberAdapter extends BaseAdapter {
    private List<Map<String, Object>> items = null;
    private Context context;
    private Boolean showName = true;
    private int avatarSize;

    public SignedMemberAdapter(Context context, List<Map<String, Object>> items) {
        this.context = context;
        this.items = items;
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Fits six avatars across: the screen width less 10dp, divided by six, less 10dp. With
        // 1080px and 10dp as 30px, that is 1050/6 = 175, minus 30 = 145px square.
        avatarSize = (dm.widthPixels - DataUtil.dpToPx(context,10)) / 6 - DataUtil.dpToPx(context,10);
    }

    public void setShowName(Boolean showName) {
        this.showName = showName;
    }

    public int getCount() {
        return items != null ? items.size() : 0;
    }

    public Object getItem(int position) {
        return items != null ? items.get(position) : null;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder h;
        if (convertView == null) {
            h = new ViewHolder(context, R.layout.act_sq_event_signedmember_item);
            convertView = h.getRootView();
        } else
            h = (ViewHolder) convertView.getTag();
        RoundImageView ivPortrait = (RoundImageView) h.findView(R.id.iv_userPortrait);
        // Layout params are set on every bind, so a recycled portrait always gets the current
        // size.
        ivPortrait.setLayoutParams(new LinearLayout.LayoutParams(avatarSize,avatarSize));
        TextView tvName = (TextView) h.findView(R.id.tv_name);
        Map<String, Object> map = items.get(position);
        String userId = map.get("USERID")+"";
        // The cacheKey is built from the user id, so each member gets a distinct key; sizeType=1
        // and a default portrait resource name go as query parameters.
        String url = UserApp.getServerUrl() + "ctuser.nx?action=getUserPortrait&userId=" + userId + "&sizeType=1&loadingImgRes=" + "wx_portrait_default" + "&cacheKey=" + "Portrait_1_" + userId;
        CtWebImageLoader.loadImageUrlToView(context,ivPortrait, url);
        // Hidden names use GONE, so the row collapses to just the portrait.
        if(showName){
            tvName.setVisibility(View.VISIBLE);
            tvName.setText(map.get("USERNAME") + "");
        }else{
            tvName.setVisibility(View.GONE);
        }
        return convertView;
    }
}
