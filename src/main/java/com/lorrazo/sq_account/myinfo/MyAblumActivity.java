package com.lorrazo.sq_account.myinfo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.common.helpers.TitleBarHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.fragment.list.BaseListFragment;
import com.lorrazo.fragment.list.ListFragmentBase;
import com.lorrazo.fragment.list.BaseItemAdapter;
import com.lorrazo.sq_common.util.OrgRoleManager;
import com.lorrazo.weixun.wxbbs.msgs.WxBbsMsgListFragment;
import com.lorrazo.weixun.wxwrite.WxReplyFragment;
import com.lorrazo.wisq_account.R;

import java.util.HashMap;
import java.util.Map;

public class MyAblumActivity extends CtFragmentActivity {
	
	View inputBar,faceLayout;
	public InputMethodManager inputMethodManager;
	public EditText contentEdit;
	View popupView;
	
	private int userId;
	 public WxBbsMsgListFragment msgListFragment;
	 /**
	  * Starts empty, so the first refreshList always does the binding; afterwards the binding is
	  * redone only when the token or the update counter changes.
	  */
	 private String lastQuery = "";
	 public WxReplyFragment replyFragment;
	 
	/**
	 * The field is set when the object is built, before onCreate runs, so it is already non-null
	 * when onCreate hands it to the tag UI; the list fragment and the reply sender get it later in
	 * refreshList.
	 */
	CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
		@Override
		public boolean doExecUrl(Activity activity, View iv, String url) {
				return handleUrl(iv, url);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_my_ablum);
		CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
		CtActEnvHelper.setViewValue(this, "middle_title", "我的相册");
		
		// The extra is read as an int with 0 as the default; when it is missing, the page shows
		// the logged-in user's album.
		if(getIntent().hasExtra("userId")){
			userId = getIntent().getIntExtra("userId", 0);
		}else{
			userId = UserApp.getInstance().getUserId();
		}
		// The chosen id is stored again under "USERID" so that any code reading this activity's
		// intent finds it under that key as well.
		getIntent().putExtra("USERID", userId);
		inputBar = (View)findViewById(R.id.banjiquan_shuru);
		initViews();
	}

	private void initViews() {
		Button sendBtn = (Button)CtActEnvHelper.findViewOfCtName(this, "btn_send"),
				showBtn = (Button)CtActEnvHelper.findViewOfCtName(this, "show_choose");
		faceLayout = CtActEnvHelper.findViewOfCtName(this, "face_ly");
		sendBtn.setVisibility(View.VISIBLE);
		showBtn.setVisibility(View.GONE);
        contentEdit = (EditText) CtActEnvHelper.findViewOfCtName(this, "et_content");
	}

	@Override
	protected void onResume() {
		TitleBarHelper.resumeActivity(this);
		super.onResume();
		// The list is refreshed first, then the input bar and keyboard are hidden, so each return
		// to this screen starts with no input open.
		refreshList();
		inputBar.setVisibility(View.GONE);
		 inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		 inputMethodManager.hideSoftInputFromWindow(inputBar.getWindowToken(), 0); // 隐藏输入键盘
	}
	
	@SuppressLint("NewApi")
	public boolean handleUrl(View v, String url){
		if (url.startsWith("cmd://refreshPgList/")){
			if (this.msgListFragment != null) {
				msgListFragment.reloadData(true);
			}
		}
		else if (url.startsWith("act://book_")){
			// 仅拦截，不做处理
		}
		else if(url.startsWith("cmd://touch/")){
	            // The bar is hidden only when it is showing, so repeated touches do nothing after
	            // the first.
	            if( inputBar.isShown() ){
	                inputBar.setVisibility(View.GONE);
	                if (popupView != null)
	                	popupView.setVisibility(View.GONE);
	                inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	                inputMethodManager.hideSoftInputFromWindow(inputBar.getWindowToken(), 0); // 隐藏输入键盘
	                faceLayout.setVisibility(View.GONE);	 
	            }
		}
		else if (url.startsWith("cmd://doReplyMsgPubbed/")) {
			if (replyFragment != null)
				replyFragment.clearInput();
	            if( inputBar.isShown() ){
	                inputBar.setVisibility(View.GONE);
	                if (popupView != null)
	                	popupView.setVisibility(View.GONE);
	                inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	                inputMethodManager.hideSoftInputFromWindow(inputBar.getWindowToken(), 0); // 隐藏输入键盘
	                faceLayout.setVisibility(View.GONE);
	            }
			refreshList();
		}
		else if (url.startsWith("cmd://readmore/")) {
			if (popupView != null)
				popupView.setVisibility(View.GONE);
			// Taps from views that are not TextViews are still reported as handled.
			if (!(v instanceof TextView))
				return true;
			TextView tv = (TextView)v;
			TextView tv2 = (TextView)CtActEnvHelper.findSubviewOfCtName(v, "wxmsg_text");
			// The current label picks the branch: "显示更多" expands the text to at most 100 lines
			// with no ellipsis, and any other label collapses it back to 8 lines ending in an
			// ellipsis.
			if (tv.getText().equals("显示更多")) {
				tv.setText("收起");
				tv2.setEllipsize(null);
				tv2.setMaxLines(100);				
			}
			else {
				tv.setText("显示更多");
				tv2.setMaxLines(8);
				tv2.setEllipsize(TextUtils.TruncateAt.END);
			}
		}else if(url.startsWith("cmd://deleteBbs/")){
			// itemId comes from the URL's "itemId" parameter, and deleteItem runs only if the user
			// taps "是" in the dialog.
			final int itemId = DataUtil.toInt(NetUtil.getUrlParam(url, "itemId"));
			UserApp.showDialog(UserApp.createAlertBuilder((Context) this).setTitle("删除").setMessage("是否删除该信息？")
					.setPositiveButton("是", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							deleteItem(itemId);
						}
					}).setNegativeButton("否", null).create());	
		}else if(url.startsWith("cmd://praise/")){
			final int itemId = DataUtil.toInt(NetUtil.getUrlParam(url, "itemId"));
			// The list is reloaded right after the request is started, not when the server
			// answers, so it can come back before the praise is counted. msgListFragment must
			// already be set by refreshList.
			sendHit(1, "赞", itemId);
			msgListFragment.reloadData(true);
		}else if(url.startsWith("cmd://comment/")){
			final int itemId = DataUtil.toInt(NetUtil.getUrlParam(url, "itemId"));
			// Setting parentId makes the next sent message a reply to this item; with no reply
			// fragment the bar still opens but nothing is set. inputMethodManager was set in
			// onResume.
			if(replyFragment != null)
				replyFragment.msgSender.parentId = itemId;
	         inputBar.setVisibility(View.VISIBLE);
	            contentEdit.requestFocus();
	            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
	         faceLayout.setVisibility(View.GONE);
		}
		else
			return false;
		
		return true;
	}

	public void refreshList() {
		// The counter key uses the logged-in user's id, not the userId field, so the list rebinds
		// when that user's counter or token changes. For example, if the token and counter match
		// the previous call, nothing below runs.
		String q = "UID=" + UserApp.getInstance().getUserToken() + "&DTID=" + UserApp.getInstance().getUpdateCounter("WXBBS_"+UserApp.getInstance().getUserId());
		if (!lastQuery.equals(q)) {
			lastQuery = q;
			msgListFragment = (WxBbsMsgListFragment)getPageFragmentById(R.id.frg_wxlist);
			// The delete button is shown when the item's "作者编号" equals the current user id as a
			// string, when the user is any kind of admin, or when ROLETYPE is "150". Rows without
			// item data hide it.
			msgListFragment.itemViewCallback = new BaseListFragment.ItemViewCallback() {
			@Override
			public View getItemView(BaseItemAdapter adapter,
					int position, View resView) {
				View tv = resView.findViewById(R.id.tv_delete);
				if(tv != null){
					Map<String, Object> map = adapter.getItemMap(position);
					if(map != null){
				   		String type = DataUtil.toStr(UserApp.getInstance().getUserInfoMap().get("ROLETYPE")) ;
					   	String userId = DataUtil.toStr(UserApp.getInstance().getUserId());
					   	if(userId.equals(map.get("作者编号")) || OrgRoleManager.getInstance().isAnyAdmin() || ("150".equals(type))){
					   		tv.setVisibility(View.VISIBLE);
					   	}else{
					   		tv.setVisibility(View.GONE);
					   	}
					}else{
						tv.setVisibility(View.GONE);
					}
				}
				return resView;
			}

			@Override
			public String transformUrl(ListFragmentBase ctFragment, String url) {
				return url;
			}
			
		};
			msgListFragment.setQueryParams("type=1");
			msgListFragment.reloadData(true);
			msgListFragment.ctViewUrlExecEvent = urlExecEvent;
			
			// Any touch on the list closes the input bar, popup and keyboard; returning false lets
			// the list still scroll and handle clicks.
			msgListFragment.listView.setOnTouchListener(new View.OnTouchListener() {
	            @Override
	            public boolean onTouch(View v, MotionEvent event) {
	                inputBar.setVisibility(View.GONE);
	                if (popupView != null)
	                	popupView.setVisibility(View.GONE);
	                inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	                inputMethodManager.hideSoftInputFromWindow(inputBar.getWindowToken(), 0); // 隐藏输入键盘
	                faceLayout.setVisibility(View.GONE);
	                return false;
	            }
	        });
			// The reply fragment may be absent, so its sender is wired only if it exists.
			replyFragment = (WxReplyFragment)getCtFragmentById(R.id.frg_reply);
			if (replyFragment != null)
				replyFragment.msgSender.urlExecEvent = urlExecEvent;
		}
	}
	
    /**
     * Posts a hit on one item with the user, device and app info, and a millisecond timestamp as
     * "tk". Results are reported with hitTypeName, for example "赞操作成功" on success.
     */
    private void sendHit(int hitType, final String hitTypeName, int itemId) {
		CtUrlDataLoader urlData = new CtUrlDataLoader();
		urlData.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataLoaded(CtDataLoader tag) {
				UserApp.showShortToast(MyAblumActivity.this, hitTypeName + "操作成功");
			}

			@Override
			public void onDataError(String e) {
				UserApp.showAlert(MyAblumActivity.this, hitTypeName, e);
			}

			@Override
			public void onDataCanceled() {
				UserApp.showMessage(hitTypeName + "操作中止");
			}

			@Override
			public void afterFetchData() {
			}
		});

		urlData.custDataUrl = UserApp.getServerBaseUrl()
				+ "ctweixun.nx?action=hit";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("userId", DataUtil.toStrValue(UserApp.getInstance().getUserId()));
		params.put("devInfo", UserApp.getInstance().getPlatformName() + "::"
				+ UserApp.getInstance().getDeviceId2() + "::"
				+ UserApp.getInstance().getDeviceModelInfo());
		params.put("appInfo", UserApp.getAppType() + "::"
				+ UserApp.getPackageName2() + "::"
				+ UserApp.getAppVersion());
		params.put("itemId", itemId);
		params.put("hitType", hitType);
		params.put("hitTypeName", hitTypeName);
		params.put("tk", Long.toString(System.currentTimeMillis()));
		urlData.postParams = params;
		urlData.init(this, 1);
		urlData.loadData();
	}

    /**
     * 请求服务器删除指定信息
     * @param itemId
     */
    protected void deleteItem(int itemId) {
		// Sends the user id and item id in the URL with caching disabled and no progress display;
		// only a successful reply reloads the list.
		CtUrlDataLoader urlData = new CtUrlDataLoader();
		urlData.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataLoaded(CtDataLoader tag) {
				UserApp.showMessage("删除成功");
				msgListFragment.reloadData(true);
			}

			@Override
			public void onDataError(String e) {
				UserApp.showAlert(MyAblumActivity.this, "删除失败", e);
			}

			@Override
			public void onDataCanceled() {
				UserApp.showMessage("删除失败");
			}

			@Override
			public void afterFetchData() {
			}
		});

		urlData.showProgress = false;
		urlData.custDataUrl = UserApp.getServerBaseUrl() + "ct/utf8cv.nx?dataType=json&cvId=11313&addparam_USRID="+ UserApp.getInstance().getUserId() + "&addparam_DXID=" + itemId;
		urlData.cacheExpireTm = 0L;
		urlData.init(this, 1);
		urlData.loadData();
	}
}
