/*
 * A read-only TextView with an empty context menu and no default movement method. Context menu
 * item ids 0 and 1 show messages about deleting one or all history entries.
 */
package com.lorrazo.ba.util.helpers;

import android.content.Context;
import android.text.method.MovementMethod;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.widget.TextView;

import com.lorrazo.ba.app.UserApp;

public class HistTextView extends TextView {
    public HistTextView(Context context, AttributeSet attributes, int defaultStyle) {
        super(context, attributes, defaultStyle);
    }

    public HistTextView(Context context, AttributeSet attributes) {
        super(context, attributes);
    }

    @Override
    protected void onCreateContextMenu(ContextMenu menu) {
        super.onCreateContextMenu(menu);
        // Clearing after super removes the entries the base TextView has just added.
        menu.clear();
        menu.clearHeader();
    }

    @Override
    protected MovementMethod getDefaultMovementMethod() {
        // Returning null leaves the view without a default movement method.
        return null;
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        boolean consumed = false;
        switch (id) {
            case 0: {
                UserApp.showMessage("你要删除该条历史记录");
                consumed = true;
                break;
            }
            case 1: {
                UserApp.showMessage("你要删除全部历史记录");
                consumed = true;
                break;
            }
        }
        // Ids other than 0 and 1 return false without calling super, so the base TextView's menu
        // actions are not run here.
        return consumed;
    }

    @Override
    public boolean getDefaultEditable() {
        return false;
    }
}
