/*
 * Callback receiving the chosen menu item and its position in the menu.
 */
package com.lorrazo.sq_message.menu;

/**
 * 弹出菜单项被选中时的回调
 */
public interface ActionItemListener {
	public void onItemSelected(ActionItem item, int position);
}
