/*
 * Receives the position of a clicked drawer menu item.
 */
package com.lorrazo.maps.objmap;

// 抽屉菜单项点击
public interface MenuClickListener {
	public void onItemClick(int position);
}
