// Stand-in for MapPoi of the Baidu map SDK 2.x, which no registry serves (the stand-in map has no
// base-map POIs, so none is ever passed).
package com.baidu.mapapi.map;

public class MapPoi {
}
