/*
 * Splash screen that on launch either opens the guide, shows a cached ad with a countdown, or goes
 * straight to the main screen. onCreate compares the stored version name with the installed one. A
 * change is saved and leads to the guide when guide images exist; otherwise showAd runs from a
 * posted Runnable. While an ad shows, a Timer thread sends one message per second to
 * countdownHandler, which updates the label and calls gotoMain at zero. The skip button and an ad
 * tap can leave earlier.
 */
package cn.selritro.guanjia.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.selritro.guanjia.R;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class WelcomeActivity extends Activity {
	private ImageView launchImage;
	private RelativeLayout splashLayout;
	/**
	 * Seconds left on the ad. The label first shows "3s", and each tick decrements before
	 * displaying, so ticks show 2s, 1s and 0s, and the third tick navigates.
	 */
	int countdown=3;
	/**
	 * Created during activity construction on the main thread, so it handles messages there and
	 * may touch timeText even though the TimerTask runs on the Timer's own thread.
	 */
	Handler countdownHandler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			if(msg.what==1){
				timeText.setText(--countdown+"s");
				if(countdown==0){
					// Stops further ticks so no more messages arrive after navigation starts.
					if(countdownTimer!=null){
						countdownTimer.cancel();
						countdownTask.cancel();
					}
					gotoMain();
				}
			}
			super.handleMessage(msg);
		};
	};
	private TextView timeText;
	Timer countdownTimer=new Timer();
	TimerTask countdownTask=new TimerTask() {
		@Override
		public void run() {
			Message msg=new Message();
			msg.what=1;
			countdownHandler.sendMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_welcome);
		initViews();
		SharedPreferences preferences=getSharedPreferences("Version", Context.MODE_PRIVATE);
		String versionName=preferences.getString("version", "");
		String curVersion=getVersionName();
		//版本与上次记录的相同时直接进入，否则记录新版本并显示引导页
		if(versionName.equals(curVersion)&&!"".equals(versionName)){
			// Posting defers showAd to a later pass of the main thread's queue instead of running
			// it inside onCreate.
			launchImage.post(new Runnable() {
				@Override
				public void run() {
					if (!showAd()){
						gotoMain();
					}
				}
			});
		}else{
			// commit() writes synchronously, so the new version is stored before the guide opens.
			SharedPreferences.Editor editor=preferences.edit();
			editor.putString("version", curVersion);
			editor.commit();
			// The guide is used only when its static image array is non-empty; otherwise this
			// follows the same ad-or-main path as a repeat launch.
			if (GuideActivity.guideImages!=null&&GuideActivity.guideImages.length>0){
				gotoGuide();
			}else{
				launchImage.post(new Runnable() {
					@Override
					public void run() {
						if (!showAd()){
							gotoMain();
						}
					}
				});
			}
		}
	}
	 /**
	  * Returns true only after it has fully set up an ad; false tells the caller to go to main.
	  * The ad list is the "data" list inside the AD_DATA_LIST JSON param, and one item is picked
	  * at random (size 3 gives index 0, 1 or 2).
	  */
	 private boolean showAd(){
		 String s_adList = UserApp.getInstance().getAppParam("AD_DATA_LIST", null);
		 if (s_adList == null) return false;
		 Map adListVal = DataUtil.jsonToMap(s_adList);
		 if (adListVal == null || adListVal.get("data") == null) return false;
		 List<Map<String, String>> d_List = DataUtil.toMapList(adListVal.get("data"));
		 if (d_List == null || d_List.size() <= 0)
			 return false;
		 int i_r = new Random().nextInt(d_List.size());
		 final Map adItem = d_List.get(i_r);
		 // Without a cached local file for the image URL, no ad is shown.
		 String s_adImg = AdImageCache.getCachedFile(this, (String)adItem.get("AD_IMAGE_URL"));
		 if (s_adImg == null) return false;
		 if (!(new File(s_adImg)).exists())
			 return false;
		 launchImage.setVisibility(View.VISIBLE);
		 splashLayout.setVisibility(View.VISIBLE);

		 findViewById(R.id.tv_jump).setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View view) {
				 if(countdownTimer!=null){
					 countdownTimer.cancel();
					 countdownTask.cancel();
				 }
				 gotoMain();
			 }
		 });
		 // timeText is set only here, before the timer is scheduled, so the handler never sees it
		 // null.
		 timeText = (TextView) findViewById(R.id.tv_time);
		 Bitmap bp_l = loadBitmap(s_adImg);
		 if (bp_l != null)
			 launchImage.setImageBitmap(bp_l);
		 final String clickUrl = (String)adItem.get("CLICKURL");
		 if (clickUrl != null && clickUrl.length() > 0) {
			 launchImage.setOnClickListener(new View.OnClickListener() {
				 @Override
				 public void onClick(View view) {
					 // The main screen is requested before the ad target opens.
					 gotoMain();
					 String appClickUrl = NetUtil.getUrlParam(clickUrl,"app_click_url");
					 //如果url链接中不存在app_click_url,跳本身
					 appClickUrl = (appClickUrl==null||appClickUrl.length()==0)?clickUrl:appClickUrl;
					 // App-internal schemes are routed directly. Any other target opens the web
					 // page for the original clickUrl, with the ad NAME as title, both
					 // URI-encoded.
					 if (appClickUrl.startsWith("app://")||
							 appClickUrl.startsWith("cmd://")||
							 appClickUrl.startsWith("act://"))
						 UserApp.gotoUrlNoView(WelcomeActivity.this, appClickUrl);
					 else {
						 String clickName = (String)adItem.get("NAME");
						 UserApp.gotoUrlNoView(WelcomeActivity.this, "act://sqweb/?url="+Uri.encode(clickUrl)+"&title="+Uri.encode(clickName));
					 }
				 }
			 });
		 }
		 timeText.setText(countdown+"s");
		 // First tick after one second, then every second.
		 countdownTimer.schedule(countdownTask, 1000, 1000);

		 return true;
	 }

	 /**
	  * Synchronized together with the isFinishing check, so a second caller that arrives after
	  * finish() does nothing.
	  */
	 private synchronized void gotoMain(){
		// 若当前窗口已经在销毁，就不要再跳转窗口了
		if (!isFinishing()) {
			UserApp.gotoUrlCtx(this, "act://"+MainActivity.class.getName()+"/");
			finish();
		}
	}

	private synchronized void gotoGuide(){
		if (!isFinishing()) {
			UserApp.gotoUrlCtx(this, "act://"+GuideActivity.class.getName()+"/");
			finish();
		}
	}

	private void initViews(){
		launchImage=(ImageView) findViewById(R.id.launch);
		splashLayout=(RelativeLayout) findViewById(R.id.splash);
		launchImage.setVisibility(View.GONE);
		splashLayout.setVisibility(View.GONE);
	}
	/**
	 * Returns "" on failure, which makes onCreate treat the launch as a new version.
	 */
	public String getVersionName() {
		String versionName = "";
		PackageManager pm = this.getPackageManager();
		PackageInfo pi;
		try {
			pi = pm.getPackageInfo(getPackageName(), 0);
			versionName = pi.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionName;
	}
	/**
	 * Returns null when the file is missing, decoding throws, or decodeFile cannot decode it.
	 */
	private Bitmap loadBitmap(String fileName) {
		Bitmap bp = null;
		try {
			if ((new File(fileName)).exists())
				bp = BitmapFactory.decodeFile(fileName);
		} catch (Exception e) {
		}
		return bp;
	}

	@Override
	public void onBackPressed() {
		//禁止返回
	}
	/**
	 * The receiver is registered in onResume and unregistered in onPause; the same instance is
	 * reused.
	 */
	@Override
	protected void onResume() {
		super.onResume();
	    try {
	        if (receiver == null)
	          receiver = new SystemDialogReceiver();
	        registerReceiver(receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
	    } catch (Exception e) {
	      }
	 }
	 @Override
	 protected void onPause() {
		 super.onPause();
	     try {
	         unregisterReceiver(receiver);
	     } catch (Exception e) { }
	 }
	 protected SystemDialogReceiver receiver;
	 /**
	  * Closes the splash on the home or recent-apps keys. Once finishing, gotoMain and gotoGuide
	  * stop navigating, so a pending countdown opens nothing.
	  */
	 class SystemDialogReceiver extends BroadcastReceiver {
	    final String reasonKey = "reason";
	    final String globalActionsReason = "globalactions";
	    final String recentAppsReason = "recentapps";
	    final String homeKeyReason = "homekey";
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
	            String reasonCode = intent.getStringExtra(reasonKey);
	            if (reasonCode != null && (reasonCode.equals(homeKeyReason) || reasonCode.equals(recentAppsReason)) && !isFinishing()) {
	                finish();
	                // When the receiver unregisters itself here, the later call in onPause throws,
	                // and that error is swallowed there.
	                try { unregisterReceiver(this); } catch (Exception e) { }
	            }
	        }
	    }
	}
}
