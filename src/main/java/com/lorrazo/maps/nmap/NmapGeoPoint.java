/*
 * Extends the Baidu GeoPoint to keep longitude and latitude as doubles in degrees beside the
 * superclass's micro-degree values, which each constructor sets together.
 */
package com.lorrazo.maps.nmap;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class NmapGeoPoint extends GeoPoint {
	private double longitude;
	private double latitude;
	
	
	public Object tag;
	/**
	 * 初始化地理坐标点。
	 * @param longitude 经度坐标，单位微度。
	 * @param latitude 纬度坐标，单位微度。
	 */
	public NmapGeoPoint(int longitude, int latitude) {
		// The superclass takes latitude first, hence the swap; 116400000 micro-degrees is stored
		// here as 116.4.
		super(latitude,longitude);
		
		this.longitude = longitude/1e6;
		this.latitude = latitude/1e6;
	}
	
	public NmapGeoPoint(double longitude, double latitude) {
		super((int)(latitude*1e6),(int)(1e6*longitude));
		this.longitude = longitude;
		this.latitude = latitude;
	}
	public NmapGeoPoint() {
		super(0,0);
		this.longitude = 0;
		this.latitude = 0;
	}	
	/**
	 * 获取经度坐标，单位度。
	 */
	public double getLongitude(){
		return longitude;
	}
	
	/**
	 * 获取纬度坐标，单位度。
	 */
	public double getLatitude(){
		return latitude;
	}
	/**
	 * 获取经度坐标，单位微度。
	 */
	public int getLongitudeMicro(){
		return (int)(longitude*1e6);
	}
	
	/**
	 * 获取纬度坐标，单位微度。
	 */
	public int getLatitudeMicro(){
		return (int)(latitude*1e6);
	}


	public boolean isValid(){
		return isValidCoordinate(getLongitude(),getLatitude());
	}

	public static boolean isValidCoordinate(double lon,double lat){
		// Both values must be more than 0.001 degrees from zero, so the default (0, 0) point is
		// invalid.
		return Math.abs(lon) > 0.001 && Math.abs(lat) > 0.001;
	}
}
