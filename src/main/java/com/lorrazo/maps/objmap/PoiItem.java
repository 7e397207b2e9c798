/*
 * Carries one point of interest for lists and maps, filled from a key/value map such as a parsed
 * server response. parseList turns a list of maps into items through populate, and toPoint turns
 * the item's string coordinates into a map point.
 */
package com.lorrazo.maps.objmap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.maps.nmap.NmapGeoPoint;

public class PoiItem
{
	public String clickUrl;
	/**
	 * Never set by populate; it is left for callers to attach their own data.
	 */
	public Object extra;
	private int icon;
	private String name, address;
	/**
	 * Has no setter, so it can only be set through populate.
	 */
	private int distance;
	private String phone;
	private String typeCode;
	private String poiId;
	private String coordX;
	private String coordY;
	
	public String getCoordX()
	{
		return coordX;
	}
	
	public void setCoordX(String coordX)
	{
		this.coordX = coordX;
	}
	
	public String getCoordY()
	{
		return coordY;
	}
	
	public void setCoordY(String coordY)
	{
		this.coordY = coordY;
	}
	
	public int getIcon()
	{
		return icon;
	}
	
	public void setIcon(int icon)
	{
		this.icon = icon;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getAddress()
	{
		return address;
	}
	
	public void setAddress(String address)
	{
		this.address = address;
	}
	
	public String getTypeCode()
	{
		return typeCode;
	}
	
	public void setTypeCode(String typeCode)
	{
		this.typeCode = typeCode;
	}
	
	public int getDistance()
	{
		return distance;
	}
	
	public void setPoiId(String poiId)
	{
		this.poiId = poiId;
	}
	
	public String getPhone()
	{
		return phone;
	}
	
	public String getPoiId()
	{
		return poiId;
	}
	
	public void populate(Map<String, Object> data)
	{
		if (data != null)
		{
			// Each call overwrites every field, reading the coordinates from the keys "x" and "y".
			// A null map leaves the item untouched.
			icon = DataUtil.toInt(data.get("icon"));
			name = DataUtil.toStr(data.get("name"));
			address = DataUtil.toStr(data.get("address"));
			distance = DataUtil.toInt(data.get("distance"));
			phone = DataUtil.toStr(data.get("phone"));
			typeCode = DataUtil.toStr(data.get("typeCode"));
			poiId = DataUtil.toStr(data.get("poiId"));
			coordX = DataUtil.toStr(data.get("x"));
			coordY = DataUtil.toStr(data.get("y"));
			clickUrl = DataUtil.toStr(data.get("clickUrl"));
		}
	}
	
	public static List<PoiItem> parseList(List<Map<String, Object>> ol)
	{
		// A null input gives null rather than an empty list; otherwise each map yields exactly one
		// item, in order.
		if (ol != null)
		{
			List<PoiItem> list = new ArrayList<PoiItem>();
			for (Map<String, Object> data : ol)
			{
				PoiItem item = new PoiItem();
				item.populate(data);
				list.add(item);
			}
			return list;
		}
		else
			return null;
	}
	
	public NmapGeoPoint toPoint()
	{
		double x = DataUtil.toDouble(getCoordX());
		double y = DataUtil.toDouble(getCoordY());
		return new NmapGeoPoint(x, y);
	}
	
}
