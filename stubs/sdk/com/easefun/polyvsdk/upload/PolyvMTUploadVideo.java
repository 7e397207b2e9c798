/*
 * Stand-in for the Polyv video SDK's multi-thread uploader (com.easefun.polyvsdk), which can't be had.
 * Instead of the Polyv cloud it keeps the file with the app's own server (attachManager.nx upload);
 * the vid it reports is the id the server gave the stored file, under which it is played back.
 */
package com.easefun.polyvsdk.upload;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;

import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class PolyvMTUploadVideo {
	public interface UploadListener {
		void start(boolean restStatus);
		void upCount(long fileSize, long uploadCount);
		void fail(int errorCode);
		void pause(boolean flag);
		void success(long fileSize, String vid);
	}

	private final String path;
	private UploadListener listener;

	PolyvMTUploadVideo(String path) {
		this.path = path;
	}

	public void setUploadListener(UploadListener l) {
		listener = l;
	}

	public void start() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				File f = new File(path);
				listener.start(false);
				try {
					Map<String, Object> files = new HashMap<String, Object>();
					files.put(f.getName(), f);
					Map<String, Object> pmap = new HashMap<String, Object>();
					pmap.put("REQUEST.UPLOAD_PARAMS", new HashMap<String, Object>());
					pmap.put("REQUEST.UPLOAD_FILES", files);
					Object resp = NetUtil.doRequest(UserApp.getServerBaseUrl() + "attachManager.nx?action=upload&command=init_upload&sessionId="
							+ DataUtil.newSessionId() + "&useInAjax=1", null, pmap, UserApp.getInstance(), false, true);
					JSONObject j = new JSONObject(String.valueOf(resp));
					if (!"0".equals(j.optString("resultCode", "0")) || !j.has("ID")) {
						listener.fail(-1);
						return;
					}
					listener.upCount(f.length(), f.length());
					listener.success(f.length(), j.getString("ID"));
				} catch (Exception e) {
					listener.fail(-1);
				}
			}
		}).start();
	}
}
