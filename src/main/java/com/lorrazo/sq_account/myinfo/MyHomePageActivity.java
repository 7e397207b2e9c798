/*
 * Shows one user's home page: account name, nickname and portrait loaded from the server, plus a
 * link to that user's album. onCreate reads the target id, finds the views, then calls
 * loadUserInfo, whose success callback fills the views in showUserInfo. URLs from the tag UI go to
 * handleUrl, which handles only the add-friend command and sends the request through
 * sendFriendRequest.
 */
package com.lorrazo.sq_account.myinfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.wisq_account.R;

import java.util.Map;

/**
 * 个人主页
 */
public class MyHomePageActivity extends Activity{
	
	private ImageView portraitView;
	private TextView usernameView;
	private TextView realNameView;
	private LinearLayout albumLayout;
	/**
	 * Stays 0 when the intent has no "userId" extra.
	 */
	private int userId;
	
    @Override    
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);    
    	setContentView(R.layout.act_myhomepage);
    	CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
    	if(getIntent().hasExtra("userId")){
    		// The extra is read as a string and parsed, with 0 as the default.
    		userId = DataUtil.parseInt(getIntent().getStringExtra("userId"), 0);
    	}
    	initViews();
    	loadUserInfo();
    }
    
    
    
    private void loadUserInfo() {
    	CtUrlDataLoader urlData = new CtUrlDataLoader();    
    	urlData.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {    
    		@Override
    		public void onDataLoaded(CtDataLoader tag) {
    			showUserInfo(tag.dataMap);
    		}
    		@Override
    		public void onDataError(String e) {
    		}
    		@Override
    		public void onDataCanceled() {
    		}
    		@Override
    		public void afterFetchData() {
    		}
    	});
    	urlData.showProgress =true;
    	// The logged-in user's id is sent as userId and the viewed user's id as resId. Errors and
    	// cancellation are ignored, so a failed load leaves the views empty.
    	urlData.custDataUrl = UserApp.getServerBaseUrl() + "/ctuser.nx?action=userInfo&userId=" + UserApp.getInstance().getUserId()+"&resId="+userId;
    	urlData.init(this, 1);
    	urlData.loadData();
    	
    }
    
    protected void showUserInfo(Map<String, Object> data) {
		// The album click listener is set only after data arrives, so the album link does nothing
		// until the load succeeds. The portrait is cached under a key built from the returned
		// "ID".
		if(data!=null){
			usernameView.setText("账号："+data.get("用户名"));
			realNameView.setText(""+data.get("昵称"));
			CtWebImageLoader.loadImageUrlToView(this, portraitView, 
					UserApp.getServerBaseUrl()+"ctuser.nx?action=getUserPortrait&userId="+data.get("ID")+"&sizeType=1&loadingImgRes=wx_portrait_default&cacheKey=Portrait_1_" + data.get("ID"));
		
			albumLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MyHomePageActivity.this, MyAblumActivity.class);
					// The id is put in as an int, which is the type MyAblumActivity reads it as.
					intent.putExtra("userId", userId);
					startActivity(intent);
				}
			});
		}
	}



	private void initViews() {
		portraitView = (ImageView)findViewById(R.id.userPatrat);
		usernameView = (TextView)findViewById(R.id.username);
		realNameView = (TextView)findViewById(R.id.realname);
		albumLayout = (LinearLayout)findViewById(R.id.ll_ablum);
	}

	protected boolean handleUrl(View v, String url) {
		// Every add_friend URL is reported as handled. Logged-out users are sent to the login
		// command, adding yourself gets a message, and with a target id of 0 no request is sent.
		if (url.startsWith("cmd://add_friend/")){
			if(!UserApp.getInstance().isLoggedIn()){
				UserApp.gotoUrlCtx(this, "cmd://sww/?checkLogin=4");
				return true;
			}else if(UserApp.getInstance().getUserId() == userId){
				UserApp.showMessage("您不能对自己添加好友操作!");
				return true;
			}
			if(userId!=0){
				sendFriendRequest(userId);
			}
			return true;
		}
		return false;
	}
	
	private void sendFriendRequest(int resId) {
		CtUrlDataLoader urlData = new CtUrlDataLoader();    
    	urlData.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {    
    		@Override
    		public void onDataLoaded(CtDataLoader tag) {
    			UserApp.showAlert(MyHomePageActivity.this, "提示","添加好友请求已发送，请耐心等待对方确认！"); 
    		}
    		@Override
    		public void onDataError(String e) {
    			UserApp.showAlert(MyHomePageActivity.this, "错误", e);
    		}
    		@Override
    		public void onDataCanceled() {
    			UserApp.showMessage("获取数据操作中止");
    		}
    		@Override
    		public void afterFetchData() {
    		}
    	});
    	// The request carries the target and current user ids in the URL, needs a verify code, and
    	// has caching disabled.
    	urlData.custDataUrl = UserApp.getServerBaseUrl() + "ct/utf8cv.nx?dataType=json&cvId=12821&addparam_resId="+resId + "&addparam_userId=" +UserApp.getInstance().getUserId()+"&itemId=1";
    	urlData.needVerifyCode = true;
    	urlData.cacheExpireTm = 0l;
    	urlData.init(this, 1);
    	urlData.loadData();	
	}
	
	CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
		@Override
		public boolean doExecUrl(Activity activity, View iv, String url) {
				return handleUrl(iv, url);
		}
	};
	
	
}
