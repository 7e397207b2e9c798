/*
 * Holds a mutable list of houses that is never null; callers add to it through the getter.
 */
package com.dortador.sdk.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户的房产列表
 */
public class HouseInfoBean {
	private List<HouseBean> sipInfoList = new ArrayList<HouseBean>();

	public List<HouseBean> getSipInfoList() {
		return sipInfoList;
	}
}
