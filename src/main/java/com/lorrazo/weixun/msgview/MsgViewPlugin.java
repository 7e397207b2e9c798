/*
 * Base class for row plugins that MsgViewBinder creates through a no-argument constructor.
 * fillView does nothing here; subclasses override it and use the activity, loader and adapter
 * stored on attach.
 */
package com.lorrazo.weixun.msgview;

import android.app.Activity;
import android.view.View;
import android.widget.BaseAdapter;

import com.lorrazo.ba.ctact.CtDataLoader;

import java.util.Map;

public class MsgViewPlugin {
    protected Activity activity;
    protected CtDataLoader dataLoader;
    protected BaseAdapter adapter;
    public void attach(Activity activity, CtDataLoader dataLoader){
        this.activity = activity;
        this.dataLoader = dataLoader;
    }
    public void attachWithAdapter(Activity activity, CtDataLoader dataLoader, BaseAdapter adapter) {
        // Calls attach first, so a subclass that overrides attach still runs when the binder uses
        // this entry point.
        attach(activity, dataLoader);
        this.adapter = adapter;
    }
    public void fillView(Map<String, Object> data, View view){
    }
}
