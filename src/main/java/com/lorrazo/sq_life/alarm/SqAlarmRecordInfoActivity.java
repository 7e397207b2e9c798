package com.lorrazo.sq_life.alarm;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.common.helpers.TitleBarHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.img.ImageActivity;
import com.lorrazo.sq_common.callback.MapCallback;
import com.lorrazo.sq_common.selectlist.ImageGridAdapter;
import com.lorrazo.sq_common.views.NoScrollListView;
import com.lorrazo.sq_life.R;
import com.lorrazo.weixun.msgview.bbs.NoScrollGridView;
import com.lorrazo.weixun.wxwrite.WxReplyFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SqAlarmRecordInfoActivity extends CtFragmentActivity implements MapCallback{

	private Button commentButton;
	private Button chatButton;
	private NoScrollGridView picGrid;
	private TextView handlerTitle;
	private TextView replyTitle;
	private NoScrollListView replyList;
	private NoScrollListView handlerList;
	private ImageView statusImage;
	private LinearLayout recordLayout;

	private String itemId;
	private String defaultText = "";
	/**
	 * These lists are shared with the adapters and are refilled in place, so notifyDataSetChanged
	 * shows the new rows without building a new adapter.
	 */
	private List<Map<String, Object>> replyItems = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> handlerItems = new ArrayList<Map<String, Object>>();
	private ReplyListAdapter replyAdapter;
	private CommentListAdapter handlerAdapter;

	public WxReplyFragment replyFragment;
	View inputLayout;
	View faceLayout;
	public InputMethodManager inputMethodManager;
	public EditText contentInput;

	/**
	 * The reply fragment gets the first chance at each URL; only URLs it does not claim reach
	 * handleUrl. The same listener is handed to the fragment's sender and to both list adapters.
	 */
	CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent() {

		@Override
		public boolean doExecUrl(Activity activity, View sender, String url) {
			if (replyFragment != null && replyFragment.dispatchCmd(sender, url))
				return true;
			else
				return handleUrl(sender, url);
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.act_sq_alarm_record_info);
		// Binds with an empty map before any data arrives; bindDetail binds again later with the
		// server map.
		CtActEnvHelper.createCtTagUIEx(this, null, new HashMap<String, Object>(),
				urlExecListener);
		CtActEnvHelper.setViewValue(this, "middle_title", "上报详情");
		itemId = getIntent().getStringExtra("itemId");
		if (itemId == null) {
			itemId = getIntent().getStringExtra("itemId");
		}

		initViews();
		loadDetail();
		// Removes the pending entry for this item now that it is being viewed, then bumps the
		// "UnreadAlarm_" counter for the current user.
		clearAlarmPref(this,itemId);
		   	UserApp.getInstance().incrementUpdateCounter("UnreadAlarm_"+UserApp.getInstance().getUserId());
	}

	private void initViews() {
		Button sendBtn = (Button) CtActEnvHelper.findViewOfCtName(this,
				"btn_send");
		Button showChooseBtn = (Button) CtActEnvHelper.findViewOfCtName(this,
				"show_choose");
		faceLayout = CtActEnvHelper.findViewOfCtName(this, "face_ly");
		// The reply bar shows its send button and hides the chooser button.
		sendBtn.setVisibility(View.VISIBLE);
		showChooseBtn.setVisibility(View.GONE);
		contentInput = (EditText) CtActEnvHelper.findViewOfCtName(this,
				"et_content");
		
		inputLayout=findViewById(R.id.banjiquan_shuru);

		handlerTitle = (TextView) this.findViewById(R.id.tv_handler);
		replyTitle = (TextView) this.findViewById(R.id.tv_reply);
		replyList = (NoScrollListView) this.findViewById(R.id.lv_reply);
		handlerList = (NoScrollListView) this.findViewById(R.id.lv_handler);
		statusImage = (ImageView) this.findViewById(R.id.alarm_status);
		recordLayout = (LinearLayout) this.findViewById(R.id.record);
		picGrid = (NoScrollGridView) this.findViewById(R.id.gv_pic);
		replyFragment = (WxReplyFragment) getCtFragmentById(R.id.frg_reply);
		// Lets the fragment's message sender raise its URLs through the same listener as the
		// views.
		if (replyFragment != null)
			replyFragment.msgSender.urlExecEvent = urlExecListener;
		inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Any touch on the scroll view closes the reply input, the keyboard and the face panel.
		// Returning false still lets the scroll view handle the touch.
		findViewById(R.id.scrollview).setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (inputLayout.isShown()) {
					inputLayout.setVisibility(View.GONE);
					inputMethodManager
							.hideSoftInputFromWindow(inputLayout.getWindowToken(), 0);
					faceLayout.setVisibility(View.GONE);
				}
				return false;
			}
		});
		
		commentButton=(Button) this.findViewById(R.id.btn_comment);
		chatButton=(Button) this.findViewById(R.id.btn_chat);
	}

	protected boolean handleUrl(View sender, String url) {
		boolean handled = false;
		if (url.startsWith("cmd://wx_reply/")) {
			String pid = NetUtil.getUrlParam(url, "PID");
			if (pid == null || pid.length() == 0)
				pid = this.itemId;
			if (replyFragment != null)
				replyFragment.msgSender.parentId = DataUtil.toInt(pid);
			inputLayout.setVisibility(View.VISIBLE);
			contentInput.requestFocus();
			contentInput.setHint("回复");
			// Toggles the soft keyboard so the user can type in the focused reply field.
			inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
			faceLayout.setVisibility(View.GONE);
			handled = true;
		} else if (url.startsWith("cmd://doReplyMsgPubbed/")) {
			// After a reply is published, the input is cleared and hidden and the record is
			// reloaded so the new reply appears.
			if (replyFragment != null) replyFragment.clearInput();
			if (inputLayout.isShown()) {
				inputLayout.setVisibility(View.GONE);
		    	inputMethodManager.hideSoftInputFromWindow(inputLayout.getWindowToken(),0);
			}
			this.loadDetail();
			handled = true;
		}
		return handled;
	}
	
    @Override
	protected void onResume() {
		super.onResume();
		TitleBarHelper.resumeActivity(this);
		// Runs after the title bar resume, so an item whose entry came back while paused is
		// reloaded.
		this.reloadIfPending();
	}
	
    /**
     * The preference file is named "netted_jupsh_alarm" plus the user id, so each user's entries
     * are kept apart. commit writes the removal synchronously before the broadcast is sent.
     */
    private void clearAlarmPref(Context context,String itemId) {
  	   String alarmPrefName="netted_jupsh_alarm"+UserApp.getInstance().getUserId();
         SharedPreferences.Editor editor = context.getSharedPreferences(alarmPrefName, Context.MODE_PRIVATE).edit();
         editor.remove(itemId);
         editor.commit();   
		Intent intent = new Intent(
				"com.lorrazo.sq_life. ");  
	  	   sendBroadcast(intent);
     }
    private String getAlarmPref(Context context,String itemId) {
    	   String alarmPrefName="netted_jupsh_alarm"+UserApp.getInstance().getUserId();
          return context.getSharedPreferences(alarmPrefName, Context.MODE_PRIVATE).getString(itemId,null);
      }
    
    /**
     * A non-null entry for the current itemId means the record has pending news, so it is fetched
     * again.
     */
    public void reloadIfPending() {
  	  if (this.getAlarmPref(this, itemId)!=null)
  		  this.loadDetail();
    }
	private void loadDetail() {
		CtUrlDataLoader dl = new CtUrlDataLoader();
		dl.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {

			@Override
			public void onDataLoaded(CtDataLoader loader) {
				if (loader.dataMap == null)
					return;
				bindDetail(loader.dataMap);
			}

			@Override
			public void onDataError(String err) {
				UserApp.showAlert(SqAlarmRecordInfoActivity.this, "错误", err);
			}

			@Override
			public void onDataCanceled() {
				UserApp.showMessage("获取数据操作中止");
				if (!SqAlarmRecordInfoActivity.this.isFinishing())
					SqAlarmRecordInfoActivity.this.finish();
			}

			@Override
			public void afterFetchData() {

			}
		});
		dl.showProgress = true;
		// The request carries both the item id and the current user id.
		dl.custDataUrl = UserApp.getServerBaseUrl()
				+ "ct/utf8cv.nx?dataType=json&cvId=12401&itemId="
				+ itemId + "&addparam_userId=" + UserApp.getInstance().getUserId();
		dl.init(this, 1);
		dl.refreshData();
	}
	
	private void bindDetail(Map<String, Object> map) {
		// Rebinds the tagged views with the detail map, so named fields take their server values.
		CtActEnvHelper.createCtTagUIEx(this, null, map, urlExecListener);
		   // When a star value is present, the bar is made read-only and shows that many stars.
		   if (map.get("我的评语星数")!=null){
			   RatingBar rating=(RatingBar) this.findViewById(R.id.ratingbar);
			   rating.setNumStars(DataUtil.toInt(map.get("我的评语星数")));
			   	rating.setIsIndicator(true);
		   }
		   
		   // Status codes 0 to 4 map to status_00 through status_04. Any other value falls back to
		   // status_00.
		   switch(DataUtil.toInt(map.get("警情状态"))){
		   case 0:
			   statusImage.setImageResource(R.drawable.status_00);
			   break;
		   case 1:
			   statusImage.setImageResource(R.drawable.status_01);
			   break;
		   case 2:
			   statusImage.setImageResource(R.drawable.status_02);
			   break;
		   case 3:
			   statusImage.setImageResource(R.drawable.status_03);
			   break;
		   case 4:
			   statusImage.setImageResource(R.drawable.status_04);
			   break;
		   default:
			   statusImage.setImageResource(R.drawable.status_00);
			   break;
		   }

		// The server sends "[]" for an empty attachment list, so parsing is skipped in that case.
		// The picture grid and voice row are hidden first and shown again only if attachments exist.
		picGrid.setVisibility(View.GONE);
		recordLayout.setVisibility(View.GONE);
		if (!DataUtil.toStr(map.get("附件信息")).equals("[]")) {
			List<Map<String, Object>> list = DataUtil.getMapList(
					map, null, "附件信息", "附件信息");
			if (list.size() > 0) {
				List<Map<String, Object>> picList = new ArrayList<Map<String, Object>>();
				Map<String,Object> recordMap = null;
				// voice records (.amr) are played separately, everything else is shown as a picture
				for (int i = 0; i < list.size(); i ++) {
					// Any file name containing ".amr" counts as the voice record; if several
					// match, the last one becomes recordMap.
					if (DataUtil.asString(list.get(i).get("FILENAME")).contains(".amr")) 
						recordMap = list.get(i);
					else
						picList.add(list.get(i));
				}
				if (picList.size() > 0) {
					picGrid.setVisibility(View.VISIBLE);
					final ImageGridAdapter picAdapter = new ImageGridAdapter(
							SqAlarmRecordInfoActivity.this, picList);
					picGrid.setAdapter(picAdapter);
					picGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							ArrayList<String> images = new ArrayList<String>();
							ArrayList<String> images2 = new ArrayList<String>();
							ArrayList<String> images3 = new ArrayList<String>();
	
							// Builds one URL for each of sizeType 1, 2 and 3 per picture, in grid
							// order. Only the size 2 and size 3 lists are passed on.
							for (int i = 0; i < picList.size(); i++) {
								String url = UserApp.getServerBaseUrl()
										+ "ctweixun.nx?action=getPic&picId="
										+ picList.get(i).get("ID")
										+ "&sizeType=1&loadingImgRes=pic_ico";
								String url2 = UserApp.getServerBaseUrl()
										+ "ctweixun.nx?action=getPic&picId="
										+ picList.get(i).get("ID")
										+ "&sizeType=2&loadingImgRes=pic_ico";
								String url3 = UserApp.getServerBaseUrl()
										+ "ctweixun.nx?action=getPic&picId="
										+ picList.get(i).get("ID")
										+ "&sizeType=3&loadingImgRes=pic_ico";
								images.add(url);
								images2.add(url2);
								images3.add(url3);
							}
	
							Intent intent = new Intent(
									SqAlarmRecordInfoActivity.this,
									ImageActivity.class);
							Bundle bundle = new Bundle();
							bundle.putStringArrayList("images", images2);
							bundle.putStringArrayList("images2", images3);
							bundle.putString("type", "net");
							// The position is passed one-based, so tapping the first picture sends
							// 1.
							bundle.putInt("pos", position + 1);
							intent.putExtras(bundle);
							SqAlarmRecordInfoActivity.this.startActivity(intent);
	
						}
	
					});
				} else {
					picGrid.setVisibility(View.GONE);
				}
				if (recordMap!=null) {
					recordLayout.setVisibility(View.VISIBLE);
					// The tag carries the attachment map to the click handler, which reads
					// FILENAME and ID from it.
					recordLayout.setTag(recordMap);
					final TextView view = (TextView) findViewById(R.id.tv_playvideo);
					final ProgressBar progressBar = (ProgressBar) findViewById(R.id.voice_leftplay_pb);
					recordLayout.setOnClickListener(new View.OnClickListener() {						
						@Override
						public void onClick(View v) {
							Map<String,Object> mapObj=(Map<String, Object>) v.getTag();
							String fileName=DataUtil.toStr(mapObj.get("FILENAME"));
							String fileId=DataUtil.toStr(mapObj.get("ID"));
							// Voice files are cached under the app storage ".record" folder. A
							// cached file is played at once, after stopping any current playback.
							// Otherwise RecordDownloadThread fetches it by the attachment ID, with
							// the same label and progress views.
							String destPath = UserApp.getAppStorageDir() + "/.record/";
							if (new File(destPath,fileName).exists()) {
								try {
									VoicePlayer.stop();
									VoicePlayer.play(null, destPath + fileName, view, progressBar);
								} catch (Exception e) {
									e.printStackTrace();
								}
				   		  	   } else {
				   		  		   new RecordDownloadThread(fileName,UserApp.getServerBaseUrl()+"ct/utf8cv.nx?cvId=12146&itemId="+fileId, view, progressBar).start();
				   		  	   }
						}
					});
				} else {
					recordLayout.setVisibility(View.GONE);
				}
			}
		}
		
		if (!DataUtil.toStr(map.get("回复列表")).equals("[]")) {
			List<Map<String, Object>> list = DataUtil.getMapList(
					map, null, "回复列表", "回复列表");
			if (list.size() > 0) {
				replyTitle.setVisibility(View.VISIBLE);
				replyList.setVisibility(View.VISIBLE);
				// Clearing and refilling keeps the same list instance that the adapter holds.
				replyItems.clear();
				replyItems.addAll(list);
				// The adapter is created on the first non-empty bind only; later binds just notify
				// it.
				if (replyAdapter == null) {
					replyAdapter = new ReplyListAdapter(this, replyItems, urlExecListener);
					replyList.setAdapter(replyAdapter);
				} else {
					replyAdapter.notifyDataSetChanged();
				}
			} else {
				replyTitle.setVisibility(View.GONE);
				replyList.setVisibility(View.GONE);
			}
		} else {
			replyTitle.setVisibility(View.GONE);
			replyList.setVisibility(View.GONE);
		}
		
		if (!DataUtil.toStr(map.get("参与人员信息")).equals("[]")) {
			List<Map<String, Object>> list = DataUtil.getMapList(
					map, null, "参与人员信息", "参与人员信息");
			if (list.size() > 0) {
				handlerTitle.setVisibility(View.VISIBLE);
				handlerList.setVisibility(View.VISIBLE);
				handlerItems.clear();
				handlerItems.addAll(list);
				if (handlerAdapter == null) {
					handlerAdapter = new CommentListAdapter(this, handlerItems, urlExecListener);
					handlerAdapter.setTbId(itemId);
					handlerList.setAdapter(handlerAdapter);
				} else {
					// tbId is set again on every bind because handle() can switch itemId to
					// another record.
					handlerAdapter.setTbId(itemId);
					handlerAdapter.notifyDataSetChanged();
				}
			} else {
				handlerTitle.setVisibility(View.GONE);
				handlerList.setVisibility(View.GONE);
			}
		} else {
			handlerTitle.setVisibility(View.GONE);
			handlerList.setVisibility(View.GONE);
		}
		
		if (map.get("经度") != null && DataUtil.toDouble(map.get("经度"), 0.0) != 0.0) {
			findViewById(R.id.location).setOnClickListener(new View.OnClickListener() {						
				@Override
				public void onClick(View v) {
					// The address title is URL-encoded, while the longitude and latitude are
					// appended as they are.
					String url = "act://showPoiMap/?title="+NetUtil.urlEncode(DataUtil.toStr(map.get("报警地址")))+"&POI_X="+map.get("经度")+"&POI_Y="+map.get("纬度");
	         		UserApp.gotoUrlCtx(SqAlarmRecordInfoActivity.this, url);
				}
			});
		}
		
		// Each button shows only when its flag reads exactly "1"; any other value hides it.
		if (DataUtil.asString(map.get("可回复")).equals("1")){
			commentButton.setVisibility(View.VISIBLE);
		} else {
			commentButton.setVisibility(View.GONE);
		}
		if (DataUtil.asString(map.get("可聊天")).equals("1")){
			chatButton.setVisibility(View.VISIBLE);
		} else {
			chatButton.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		TitleBarHelper.pauseActivity(this);
		// Stops voice playback so it does not go on after the screen leaves the foreground.
		VoicePlayer.stop();
	}

	@Override
	public void handle(final Map<String, Object> map) {
        Dialog alertDialog = UserApp.createAlertBuilder((Context) this)
        .setTitle(DataUtil.toStr(map.get("title")))
        .setMessage(DataUtil.toStr(map.get("msg")))
        .setPositiveButton("查看", new DialogInterface.OnClickListener() {
            @Override
           	public void onClick(DialogInterface dialog, int which) {
        	   itemId = DataUtil.toStr(map.get("msgId"));
        	   clearAlarmPref(SqAlarmRecordInfoActivity.this,itemId);
        	   loadDetail();
            }
        })
        .setNegativeButton("取消", null).create();
        UserApp.showDialog(alertDialog);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 1 with RESULT_OK reloads the detail; other codes and results are
		// ignored.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:
				loadDetail();
				break;
			}
		}
	}
}
