// Stand-in for MKGeocoderAddressComponent of the Baidu map SDK 2.x, which no registry serves.
package com.baidu.mapapi.search;

public class MKGeocoderAddressComponent {
	public String city = "";
	public String district = "";
	public String street = "";
}
