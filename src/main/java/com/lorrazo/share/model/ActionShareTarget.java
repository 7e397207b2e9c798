/*
 * Base for share targets that carry out the share themselves. The share popup calls share on such
 * a target with the activity, content and helper, instead of passing the platform to the helper.
 */
package com.lorrazo.share.model;

import android.app.Activity;

import com.lorrazo.share.widget.ShareHelper;

public abstract class ActionShareTarget extends SharePlatform {

    protected int shareId = 3255;

    public void setShareId(int shareId) {
        this.shareId = shareId;
    }

    public int getShareId() {
        return shareId;
    }

    public ActionShareTarget(String name, String label, int iconRes) {
        super(name, label, iconRes);
    }

    public abstract void share(Activity activity, ShareContent content, ShareHelper laseListener);
}
