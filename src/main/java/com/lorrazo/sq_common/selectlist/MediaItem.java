/*
 * Pairs a media file path with a type number, where type 2 marks a video.
 */
package com.lorrazo.sq_common.selectlist;

public class MediaItem  {
    private String path;
    private int type;

    public MediaItem(int type,String path){
        this.type = type;
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public boolean isVideo(){
        return  type == 2;
    }
}
