/*
 * Holds a three-part grid coordinate with an optional label, written and read as comma-separated
 * text. parse is the inverse of toString, and fromString wraps parse so that a string that cannot
 * be parsed yields null.
 */
package com.lorrazo.maps.objmap;

import com.lorrazo.ba.app.DataUtil;

public class PoiCoord {
	public Integer gridX,gridY,gridZ;
	public String label=null;
	
	public String toString()
	{
		String s = label;
		if (s == null) s = "";
		// A null label prints as empty: x=3, y=4, z=5 gives "3,4,5,". All three grid values must
		// be set.
		return Integer.toString(gridX) + ',' + Integer.toString(gridY) + ',' + Integer.toString(gridZ) + ',' + s;
	}
	
    public boolean parse(String s)
    {
    	if (s == null)
    		return false;
    	s = s.trim();
    	if (s.length() == 0)
    		return false;
    	String[] ss = s.split(",");
    	if (ss.length >= 3)
    	{
    		gridX = DataUtil.toInt(ss[0]);
    		gridY = DataUtil.toInt(ss[1]);
    		gridZ = DataUtil.toInt(ss[2]);
    		// Parts after the fourth are dropped: "3,4,5,Gate,A" sets the label to "Gate".
    		if (ss.length>3)
    			label = ss[3];
    		return true;
    	}
    	// On failure no field is changed.
    	return false;
    }
    
    public static PoiCoord fromString(String s)
    {
    	PoiCoord pc = new PoiCoord();
    	if (!pc.parse(s))
    		return null;
    	else return pc;
    }
}
