// Stand-in for Overlay of the Baidu map SDK 2.x, which no registry serves: the base of the layers a
// MapView keeps (it draws nothing).
package com.baidu.mapapi.map;

public class Overlay {
}
