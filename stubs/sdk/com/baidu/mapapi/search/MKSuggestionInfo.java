// Stand-in for MKSuggestionInfo of the Baidu map SDK 2.x, which no registry serves.
package com.baidu.mapapi.search;

public class MKSuggestionInfo {
	public String key;
	public String city;
}
