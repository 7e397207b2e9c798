/*
 * Value holder for one house. The id, address and owner flag are fixed at construction. The
 * disturbing level and the display-only isShow flag can change later, and isShow starts false.
 */
package com.dortador.sdk.bean;

/**
 * 一套房产：地址、是否业主、免打扰状态；isShow为界面上的免打扰选择模式
 */
public class HouseBean {
	private String house_id;
	private String house_address;
	private boolean is_owner;
	/**
	 * Stored as given; no range is checked here.
	 */
	private int disturbing;
	private boolean isShow;

	public HouseBean(String house_id, String house_address, boolean is_owner, int disturbing) {
		this.house_id = house_id;
		this.house_address = house_address;
		this.is_owner = is_owner;
		this.disturbing = disturbing;
	}

	public String getHouse_id() {
		return house_id;
	}

	public String getHouse_address() {
		return house_address;
	}

	public boolean isIs_owner() {
		return is_owner;
	}

	public int getDisturbing() {
		return disturbing;
	}

	public void setDisturbing(int disturbing) {
		this.disturbing = disturbing;
	}

	public boolean isShow() {
		return isShow;
	}

	public void setIsShow(boolean isShow) {
		this.isShow = isShow;
	}
}
