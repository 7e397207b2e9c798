package com.lorrazo.img.model;

import java.io.Serializable;

/**
 * One picture of the device's media store, as the picker lists and returns it.
 */
public class ImageItem implements Serializable {
	public String imageId;
	public String imagePath;
	/**
	 * Starts false; ImageListAdapter shows the selected mark from it.
	 */
	public boolean isSelected = false;
}
