package com.lorrazo.img.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A picture folder (bucket) of the media store with its pictures.
 */
public class AlbumItem {
	/**
	 * Bucket display name, also the key ImageManager groups pictures by.
	 */
	public String name;
	public List<ImageItem> images = new ArrayList<ImageItem>();
	public boolean selected = false;
}
