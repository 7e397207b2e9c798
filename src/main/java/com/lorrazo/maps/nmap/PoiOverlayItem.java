/*
 * Plain data holder for one point of interest on the map: a location plus title, address, snippet,
 * category, phone, icon, type and id, each with its own getter and setter. The public label and
 * tag fields let callers mark and extend items freely.
 */
package com.lorrazo.maps.nmap;

import android.graphics.drawable.Drawable;

public class PoiOverlayItem {
    public String label; //标识，用来区分
	public Object tag; //用于存额外的特性
	/**
	 * There is no constructor and no field initializer, so every getter returns null until its
	 * setter has run.
	 */
	private String title;
	private NmapGeoPoint location;
	private String address;
	private String snippet;
	private String category;
	private String phone;
	private Drawable icon;
	private String type;
	private String id;
	
		
	public void setTitle(String title) {
		this.title = title;
	}
	public void setLocation(NmapGeoPoint location) {
		this.location = location;
	}
	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}
	public void setCategory(String category) {
		this.category = category;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	
	public String getTitle() {
		return title;
	}
	public NmapGeoPoint getLocation() {
		return location;
	}
	public String getAddress() {
		return address;
	}
	public String getSnippet() {
		return snippet;
	}
	public String getCategory() {
		return category;
	}
	public String getPhone() {
		return phone;
	}
	public Drawable getIcon() {
		return icon;
	}
	public void setIcon(Drawable icon) {
		this.icon = icon;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	
	
}
