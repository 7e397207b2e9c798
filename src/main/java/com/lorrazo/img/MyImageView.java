package com.lorrazo.img;

import android.content.Context;
import android.widget.ImageView;

/**
 * Gallery page showing one picture of the given size, fitted into the page.
 */
public class MyImageView extends ImageView {
    public int imageWidth, imageHeight;

    /**
     * FIT_CENTER scales the whole picture into the page, keeping its aspect ratio.
     */
    public MyImageView(Context context, int imageWidth, int imageHeight) {
        super(context);
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        setScaleType(ScaleType.FIT_CENTER);
    }
}
