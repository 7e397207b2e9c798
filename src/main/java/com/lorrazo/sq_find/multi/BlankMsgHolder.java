/*
 * A message view plugin whose fillView does nothing, so any row it handles shows only the holder's
 * layout as inflated.
 */
package com.lorrazo.sq_find.multi;

import android.annotation.SuppressLint;
import android.view.View;

import com.lorrazo.weixun.msgview.MsgViewPlugin;

import java.util.Map;

@SuppressLint("ResourceAsColor")
public class BlankMsgHolder extends MsgViewPlugin {

    public BlankMsgHolder(){
    }

    @SuppressLint("NewApi")
    @Override
    public void fillView(Map<String,Object> mapRow, View holder) {
    }
}
