/*
 * Holds only the display text of one popup menu entry.
 */
package com.lorrazo.sq_message.menu;

/**
 * 弹出菜单中的一项（如“赞”、“评论”）
 */
public class ActionItem {
	public String text;

	public ActionItem(String text) {
		this.text = text;
	}
}
