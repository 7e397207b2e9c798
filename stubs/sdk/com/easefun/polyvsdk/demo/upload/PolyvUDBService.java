/*
 * Stand-in for the Polyv SDK demo's upload task store (com.easefun.polyvsdk.demo.upload): the files
 * queued for upload, by path, kept for the app's run.
 */
package com.easefun.polyvsdk.demo.upload;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class PolyvUDBService {
	private static final Set<String> queued = new HashSet<String>();

	public PolyvUDBService(Context ctx) {
	}

	public boolean isAdd(PolyvUploadInfo info) {
		synchronized (queued) {
			return queued.contains(info.filepath);
		}
	}

	public void addDownloadFile(PolyvUploadInfo info) {
		synchronized (queued) {
			queued.add(info.filepath);
		}
	}
}
