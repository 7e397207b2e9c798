// Stand-in for MKCityListInfo of the Baidu map SDK 2.x, which no registry serves.
package com.baidu.mapapi.search;

public class MKCityListInfo {
	public String city;
}
