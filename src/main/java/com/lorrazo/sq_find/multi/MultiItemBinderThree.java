/*
 * A MsgViewPlugin subclass with an empty fillView; the final convertView parameter is never read,
 * and the item map is ignored too.
 */
package com.lorrazo.sq_find.multi;

import android.annotation.SuppressLint;
import android.view.View;

import com.lorrazo.weixun.msgview.MsgViewPlugin;

import java.util.Map;

@SuppressLint("ResourceAsColor")
public class MultiItemBinderThree extends MsgViewPlugin {
 
	
	@SuppressLint("NewApi") 
	@Override
	public void fillView(Map<String, Object> map, final View convertView) { 
	}

}
