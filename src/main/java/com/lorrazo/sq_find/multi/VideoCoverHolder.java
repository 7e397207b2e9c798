/*
 * Fills a video row's image view with a cover picture fetched from a remote thumbnail endpoint.
 * The endpoint's vid is taken from the row's "视频文件名" value. The image is sized to the screen width
 * less a 24dp margin, at a 2:1 aspect, before loading. Rows whose name lacks the ".vidno" marker
 * are left as the layout set them.
 */
package com.lorrazo.sq_find.multi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.sq_find.R;
import com.lorrazo.weixun.msgview.MsgViewPlugin;

import java.util.Map;

@SuppressLint("ResourceAsColor")
public class VideoCoverHolder extends MsgViewPlugin {

    public VideoCoverHolder(){
    }


    @SuppressLint("NewApi")
    @Override
    public void fillView(Map<String,Object> mapRow, View holder) {
        ImageView iv = (ImageView) holder.findViewById(R.id.voiceImg);
        String vname= DataUtil.asString(mapRow.get("视频文件名"));
        // Only names carrying the ".vidno" marker get a cover; any other row keeps the image view
        // untouched.
        if(vname.contains(".vidno")) {
            // The vid is everything before the last ".vidno", e.g. "abc.vidno" gives vid "abc".
            String url="http://v.polyv.net/uc/video/getImage?vid="+vname.substring(0,vname.lastIndexOf(".vidno"));
            ViewGroup.LayoutParams vlp = iv.getLayoutParams();
            WindowManager wm = (WindowManager) activity
                    .getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);
            int screenWidth = dm.widthPixels;
            // Width is the full screen width minus 24dp, e.g. 1080px at density 3.0 gives 1080 -
            // 72 = 1008px, and the next line makes the height 504px.
            vlp.width=screenWidth- dipToPx(activity,24);
            vlp.height=vlp.width/2;
            iv.setLayoutParams(vlp);
            iv.setAdjustViewBounds(true);
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            CtWebImageLoader.loadImageUrlToView(activity, iv, url);
        }
    }

    public static int dipToPx(Context context, float dip) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Adding 0.5 before the int cast rounds to the nearest pixel for positive inputs, e.g.
        // 24dp at density 2.625 is 63.0 + 0.5 = 63.5, cast to 63.
        return (int) (dip * metrics.density + 0.5f);
    }


}
