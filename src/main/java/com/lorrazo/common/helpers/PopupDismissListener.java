/*
 * Dismiss callback set on each popup that showPopupWindow creates; it does nothing.
 */
package com.lorrazo.common.helpers;

import android.widget.PopupWindow;

 class PopupDismissListener implements PopupWindow.OnDismissListener {
    @Override
    public void onDismiss() {
        // 可以在这里执行消失后的操作
    }
}
