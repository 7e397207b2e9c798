/*
 * Wraps a string-keyed map as a file record: the second constructor copies an existing map in, and
 * typed getters and setters read and write the keys url, type, file, name, size and id, with each
 * getter converting the stored value through DataUtil.
 */
package com.lorrazo.sq_common.selectlist;

import com.lorrazo.ba.app.DataUtil;

import java.util.HashMap;
import java.util.Map;

public class FileInfo extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    public FileInfo(){}
    public FileInfo(Map<String, Object> s) {putAll(s);}

    public String getUrl() { return DataUtil.toStr(get("url"));}
    public void setUrl(String s) { put("url", s); }

    public String getType() {
        String s = DataUtil.toStr(get("type"));
        // With no stored type, the text after the last dot of the name is used, so a name of
        // report.final.pdf gives pdf, and a name without a dot gives an empty string.
        if ((s == null) || (s.length() <= 0)) {
            String f = this.getName();
            if (f.contains(".")) {
                s = f.substring(f.lastIndexOf(".")+1);
            } else {
                s = "";
            }
        }
        return s;
    }
    public void setType(String s) { put("type", s);}

    public String getFile() { return DataUtil.toStr(get("file"));}
    public void setFile(String s) { put("file", s); }

    public String getName() { return DataUtil.toStr(get("name"));}
    public void setName(String s) { put("name", s);}

    public int getSize() { return DataUtil.toInt(get("size"));}
    public void setSize(float s) { put("size", s);}

    public int getId() { return DataUtil.toInt(get("id"));}
    public void setId(int s) { put("id", s);}

}
