/*
 * Forwards taps on the bar view to NotifyBar.handleClick; attachView installs a new instance each
 * time it runs.
 */
package com.lorrazo.common.helpers;

import android.view.View;

class NotifyBarClickListener implements View.OnClickListener {
    private final NotifyBar notifyBar;

    NotifyBarClickListener(NotifyBar notifyBar) {
        this.notifyBar = notifyBar;
    }

    @Override
    public void onClick(View v) {
        notifyBar.handleClick(v);
    }
}
