// Stand-in for MKRoute of the Baidu map SDK 2.x, which no registry serves.
package com.baidu.mapapi.search;

public class MKRoute {
}
