/*
 * Describes one share destination by an internal name, a display label and an icon resource.
 * Equality is decided by name alone, which ShareContent.addPlatform relies on to skip duplicates.
 */
package com.lorrazo.share.model;

public class SharePlatform {
    protected int iconRes;
    protected String name;
    protected String label;

    public int getIconRes() {
        return iconRes;
    }

    public SharePlatform(String name, String label, int iconRes) {
        this.name = name;
        this.label = label;
        this.iconRes = iconRes;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (obj instanceof SharePlatform) {
            return ((SharePlatform) obj).getName().equals(name);
        }
        return false;
    }
}
