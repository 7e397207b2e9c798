/*
 * Shows a list of maps as a full-width menu pinned to the bottom of the screen and reports which
 * row was tapped. The constructor stores the context, items and title, then init styles the window
 * before inflating the layout. It then wires the cancel text and the row clicks, and gives the
 * items to a MenuAdapter. A listener set through setListener gets the tapped position, and the
 * dialog closes after any row tap or cancel.
 */
package com.lorrazo.sq_common.activity;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrazo.sq_common.R;

import java.util.List;
import java.util.Map;

public class BottomMenuDialog extends Dialog {

    public interface OnItemSelectListener {
        void onItemSelected(int pos);
    }

    private Context context;
    private ListView listView;
    private List<Map<String, Object>> items;
    private String title;
    private OnItemSelectListener listener;

    public void setListener(OnItemSelectListener listener) {
        this.listener = listener;
    }

    /**
     * The title is not drawn as a heading: it becomes the map key whose value each row shows, and
     * a null title keeps the adapter's default key.
     */
    public BottomMenuDialog(Context context, List<Map<String, Object>> items, String title) {
        super(context);
        this.context = context;
        this.items = items;
        this.title = title;
        init();
    }

    private void init() {
        // Must run before setContentView, because Android rejects requestWindowFeature once
        // content has been added.
        setupWindow();
        View view = View.inflate(context, R.layout.layout_dialog_bottom_menu, null);
        setCanceledOnTouchOutside(true);
        setContentView(view);
        listView = (ListView) view.findViewById(R.id.lv);
        TextView tvCancel = (TextView) view.findViewById(R.id.tv_cancel);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        MenuAdapter adapter = new MenuAdapter(context, items);
        if (null != title) {
            adapter.setTextKey(title);
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int pos, long id) {
                // The listener is read at click time, so it may be set any time after
                // construction, and a null listener just skips the callback.
                if (listener != null) {
                    listener.onItemSelected(pos);
                }
                // Dismissing after the callback lets the listener run while the dialog is still
                // showing.
                dismiss();
            }
        });
    }

    private void setupWindow() {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window w = getWindow();
        w.getDecorView().setPadding(0, 0, 0, 0);
        w.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // A transparent window background leaves only the inflated layout's own background
        // visible.
        w.setBackgroundDrawableResource(android.R.color.transparent);
        w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);// 软键盘隐藏，窗口平移
        WindowManager.LayoutParams p = w.getAttributes();
        context.getResources().getDisplayMetrics();
        // Full width, content height and bottom gravity together make the dialog a strip along the
        // bottom edge.
        p.width = WindowManager.LayoutParams.MATCH_PARENT;
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;
        p.gravity = Gravity.BOTTOM;
        w.setAttributes(p);
        w.setWindowAnimations(R.style.dialog_menu_animstyle);
    }

}
