/*
 * Stand-in for the Polyv SDK demo's player (com.easefun.polyvsdk.demo.IjkVideoActicity): a vid is a
 * file the upload stand-in kept with the app's server, played with the app's own video screen.
 */
package com.easefun.polyvsdk.demo;

import android.content.Context;
import android.content.Intent;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.common.video.PlayVideoActivity;

public class IjkVideoActicity {
	public enum PlayMode { landScape, portrait }
	public enum PlayType { vid, url }

	public static void intentTo(Context ctx, PlayMode mode, PlayType type, String vid, boolean startNow) {
		Intent in = new Intent(ctx, PlayVideoActivity.class);
		in.putExtra("vedioUrl", type == PlayType.url ? vid : UserApp.getServerBaseUrl() + "ct/utf8cv.nx?cvId=10662&itemId=" + vid);
		ctx.startActivity(in);
	}
}
