/*
 * Holds one folder's media items and a display name taken from its path.
 */
package com.lorrazo.sq_common.selectlist;

import java.util.ArrayList;
import java.util.List;

public class MediaFolder {
    private String name;
    private String path;
    public List<MediaItem> media = new ArrayList<>();

    public void setPath(String path) {
        this.path = path;

        // The name keeps the slash, so /sdcard/DCIM gives /DCIM; a path without a slash throws.
        int index = this.path.lastIndexOf("/");
        this.name = this.path.substring(index);
    }

    public String getName() {
        return name;
    }
}
