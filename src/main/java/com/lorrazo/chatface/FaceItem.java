package com.lorrazo.chatface;

/**
 * One cell of the emoji panel: the drawable and the "[name]" text it inserts; blank cells hold
 * neither.
 */
public class FaceItem {
    /**
     * 0 marks a blank cell, which FaceGridAdapter draws empty.
     */
    private int iconId;
    private String text;

    public int getIconId() {
        return iconId;
    }

    public void setIconId(int iconId) {
        this.iconId = iconId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
