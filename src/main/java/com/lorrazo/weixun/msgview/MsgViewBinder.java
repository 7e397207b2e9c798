/*
 * Fills one message row view. On each attach the binder creates a fresh instance of every class
 * registered in the static pluginClasses, and bindView lets each plugin write its part of the row.
 * It then sets the publish_time text from the message's 发表时间 field.
 */
package com.lorrazo.weixun.msgview;

import android.app.Activity;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MsgViewBinder {
    /**
     * Shared by every binder in the process, and each class needs a public no-argument
     * constructor. It is a HashSet, so plugin order is not defined, and classes added later are
     * only picked up by the next attach.
     */
    public static Set<Class<? extends MsgViewPlugin>> pluginClasses = new HashSet<Class<? extends  MsgViewPlugin>>();
    protected Activity activity;
    protected CtDataLoader loader;
    protected BaseAdapter adapter;
    protected List<MsgViewPlugin> plugins = new ArrayList<MsgViewPlugin>();

    public void attach(Activity act1, CtDataLoader loader1){
        attachWithAdapter(act1,loader1, null);
    }
    public void attachWithAdapter(Activity act1, CtDataLoader loader1, BaseAdapter adapter1){
        activity = act1;
        loader = loader1;
        adapter = adapter1;
        // Clearing first means repeated attach calls rebuild the list rather than stacking
        // duplicates. A class that fails to instantiate is printed and skipped, but one whose
        // attachWithAdapter throws has already been added.
        plugins.clear();
        for (Class<? extends MsgViewPlugin> cls : pluginClasses){
            try {
                MsgViewPlugin plugin = cls.newInstance();
                plugins.add(plugin);
                plugin.attachWithAdapter(act1, loader1, adapter1);
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }
    public void bindView(Map<String, Object> msgData, View rootView){
        for (MsgViewPlugin plugin:plugins)
            plugin.fillView(msgData, rootView);
        // Runs after the plugins, so the binder's formatted time replaces any text a plugin put in
        // this field. The view is hidden only when NeedDisplayDate converts to exactly "0".
        TextView tv1 = (TextView)CtActEnvHelper.findSubviewOfCtName(rootView, "publish_time");
        if (tv1!=null){
            String pubtime1 = DataUtil.toStr(msgData.get("发表时间"));
            MsgTimeFormatter formatter = new MsgTimeFormatter();
            pubtime1 = formatter.formatTimeWithPeriod(pubtime1);
            tv1.setText(pubtime1);
            if (DataUtil.toStr(msgData.get("NeedDisplayDate")).equals("0")) {
                tv1.setVisibility(View.GONE);
            }else
            {
                tv1.setVisibility(View.VISIBLE);
            }
        }
    }
}
