/*
 * Holds one point of interest: its name and coordinates in degrees, fixed at construction, and
 * four derived values that PoiView fills in relative to the first point in its list.
 */
package com.lorrazo.maps.ar;

public class PoiData {
	private double latitude;
	private double longitude;
	// 提供信息的点的name
	private String name;
	// 经度方向偏移
	private double offsetX;
	// 纬度方向偏移
	private double offsetY;
	// 到当前位置的距离
	private double distance;
	// 与正北'0'度的角度，正朝北方为0度
	private double relativeBearing;

	/**
	 * Longitude comes first here. The derived fields stay at zero for the list's first entry,
	 * which PoiView never updates.
	 */
	public PoiData(double longitude, double latitude, String name) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.name = name;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getName() {
		return name;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public double getRelativeBearing() {
		return relativeBearing;
	}

	public void setRelativeBearing(double relativeBearing) {
		this.relativeBearing = relativeBearing;
	}

	public double getOffsetX() {
		return offsetX;
	}

	public void setOffsetX(double offsetX) {
		this.offsetX = offsetX;
	}

	public double getOffsetY() {
		return offsetY;
	}

	public void setOffsetY(double offsetY) {
		this.offsetY = offsetY;
	}

}
