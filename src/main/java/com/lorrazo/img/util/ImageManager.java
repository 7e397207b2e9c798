/*
 * Reads every image row of the external media store, newest first by date added, into albums keyed
 * by folder display name. The list is kept in a process-wide singleton. getAlbums returns the kept
 * list unless a refresh is asked for or nothing has been loaded yet, and a refresh rebuilds it
 * from a new query.
 */
package com.lorrazo.img.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.lorrazo.img.model.AlbumItem;
import com.lorrazo.img.model.ImageItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the device's pictures from the media store, grouped by folder; the result is kept until
 * a refresh is asked for.
 */
public class ImageManager {
	private static ImageManager instance;
	private Context context;
	private List<AlbumItem> albums;

	public static synchronized ImageManager getInstance(Context context) {
		if (instance == null)
			instance = new ImageManager(context.getApplicationContext());
		return instance;
	}

	private ImageManager(Context context) {
		this.context = context;
	}

	public List<AlbumItem> getAlbums(boolean refresh) {
		if (albums != null && !refresh)
			return albums;
		// Insertion order puts albums in the order of their newest picture, and each album's
		// pictures stay newest first.
		Map<String, AlbumItem> byBucket = new LinkedHashMap<String, AlbumItem>();
		Cursor c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME },
				null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
		// A null cursor leaves an empty album list, which is still cached for later calls without
		// refresh.
		if (c != null) {
			while (c.moveToNext()) {
				// Column indexes follow the projection order: 0 is _ID, 1 is DATA, 2 is the bucket
				// display name.
				String bucket = c.getString(2);
				AlbumItem album = byBucket.get(bucket);
				if (album == null) {
					album = new AlbumItem();
					album.name = bucket;
					byBucket.put(bucket, album);
				}
				ImageItem item = new ImageItem();
				item.imageId = c.getString(0);
				item.imagePath = c.getString(1);
				album.images.add(item);
			}
			c.close();
		}
		albums = new ArrayList<AlbumItem>(byBucket.values());
		return albums;
	}
}
