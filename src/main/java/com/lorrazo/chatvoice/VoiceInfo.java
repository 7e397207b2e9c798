/*
 * Wraps one voice message's attribute map, copying the given entries into itself and reading typed
 * values through DataUtil conversions of the "id", "url", "size", "time", "oldName" and "name"
 * keys. The play flag is a plain field outside the map, so copying the entries into another map
 * does not carry it.
 */
package com.lorrazo.chatvoice;

import com.lorrazo.ba.app.DataUtil;

import java.util.HashMap;
import java.util.Map;

public class VoiceInfo extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;
    private boolean isPlay;
    public VoiceInfo( Map<String, Object> info){
    	this.putAll(info);
    }
    public int getId()
    {
    	return DataUtil.objToInt(this.get("id"));
    }
    public String getUrl()
    {
    	return DataUtil.objToStr(this.get("url"));
    }
    public int getSize()
    {
    	return DataUtil.objToInt(this.get("size"));
    }
    public int getTime()
    {
    	return DataUtil.objToInt(this.get("time"));
    }
    public String getOldName()
    {
    	return DataUtil.objToStr(this.get("oldName"));
    }
    public String getNewName()
    {
    	// The new name is stored under the key "name", not "newName", and setNewName writes that
    	// same key.
    	return DataUtil.objToStr(this.get("name"));
    }
    public boolean isPlay() {
		return isPlay;
	}
	public void setPlay(boolean isPlay) {
		this.isPlay = isPlay;
	}
    public void setTime(int time) {
        this.put("time",time);
    }
    public void setNewName(String newName) {
        this.put("name",newName);
    }
    public void setOldName(String oldName) {
        this.put("oldName", oldName);
    }
}
