// Stand-in for MKBusLineResult of the Baidu map SDK 2.x, which no registry serves (never produced here).
package com.baidu.mapapi.search;

public class MKBusLineResult {
}
