/*
 * Holds what is to be shared (link, title, text, parameters, extra) together with the list of
 * platforms to offer. Each instance starts with the four platforms from the instance initializer,
 * and addPlatform appends more without duplicates. The share popup reads this list by reference.
 */
package com.lorrazo.share.model;

import com.lorrazo.ba.app.UserApp;

import java.util.ArrayList;
import java.util.Map;

public class ShareContent {
    private String url;
    private String title;
    private String text;
    private Map<String, String> params;
    private Object extra;
    private boolean enabled = false;
    private SharePlatform defaultPlatform;
    private ArrayList<SharePlatform> platforms = new ArrayList<>();

    {
        // Runs for every new instance, so these defaults come first, in this order, ahead of any
        // platform added later.
        platforms.add(ShareTargets.WEIXIN);
        platforms.add(ShareTargets.WEIXIN_CIRCLE);
        platforms.add(ShareTargets.QQ);
        platforms.add(ShareTargets.QZONE);
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        // Tags the link with the current user id in hex as shareNo, using "?" or "&" depending on
        // whether a query already exists. For example, user 255 on "a?x=1" gives
        // "a?x=1&shareNo=ff". A null url throws NullPointerException.
        if (url.contains("?")) {
            this.url = url + "&shareNo=" + Integer.toHexString(UserApp.getInstance().getUserId());
        } else {
            this.url = url + "?shareNo=" + Integer.toHexString(UserApp.getInstance().getUserId());
        }
        // appType is added only when absent. shareNo was just appended, so the URL already has a
        // query and "&" is the right separator.
        if (!this.url.contains("appType")) {
            this.url += "&appType=" + UserApp.getAppType();
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Object getExtra() {
        return extra;
    }

    public void setExtra(Object extra) {
        this.extra = extra;
    }

    public boolean addPlatform(SharePlatform platform) {
        // Duplicates are found through SharePlatform.equals, which compares names, so a platform
        // whose name is already present is rejected with false.
        if (!platforms.contains(platform)) {
            platforms.add(platform);
            return true;
        }
        return false;
    }

    public ArrayList<SharePlatform> getPlatforms() {
        // Returns the field itself, so changes made through it reach the popup grid on its next
        // refresh.
        return platforms;
    }

    public SharePlatform getDefaultPlatform() {
        return defaultPlatform;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
