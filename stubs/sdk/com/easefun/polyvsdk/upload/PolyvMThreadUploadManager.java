/*
 * Stand-in for the Polyv video SDK's upload manager (com.easefun.polyvsdk): one uploader per file
 * path (see PolyvMTUploadVideo for where the file goes).
 */
package com.easefun.polyvsdk.upload;

import java.util.HashMap;
import java.util.Map;

public class PolyvMThreadUploadManager {
	private static final Map<String, PolyvMTUploadVideo> uploaders = new HashMap<String, PolyvMTUploadVideo>();

	public static synchronized PolyvMTUploadVideo getPolyvUploader(String path, String title, String desc) {
		PolyvMTUploadVideo u = uploaders.get(path);
		if (u == null) {
			u = new PolyvMTUploadVideo(path);
			uploaders.put(path, u);
		}
		return u;
	}
}
