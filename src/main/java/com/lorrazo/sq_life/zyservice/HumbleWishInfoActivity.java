package com.lorrazo.sq_life.zyservice;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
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
import com.lorrazo.sq_common.selectlist.ImageGridAdapter;
import com.lorrazo.sq_common.util.OrgRoleManager;
import com.lorrazo.sq_common.views.NoScrollListView;
import com.lorrazo.sq_life.R;
import com.lorrazo.sq_life.alarm.RecordDownloadThread;
import com.lorrazo.sq_life.alarm.VoicePlayer;
import com.lorrazo.sq_life.mailbox.AssignListAdapter;
import com.lorrazo.sq_life.mailbox.CommentListAdapter;
import com.lorrazo.sq_life.mailbox.ReplyListAdapter;
import com.lorrazo.sq_life.mailbox.SqCommentActivity;
import com.lorrazo.weixun.msgview.bbs.NoScrollGridView;
import com.lorrazo.weixun.wxwrite.WxReplyFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HumbleWishInfoActivity extends CtFragmentActivity {
	
	private NoScrollListView replyListView;
	private TextView alarmStatusView;
	private LinearLayout recordLayout;
	private NoScrollGridView picGridView;
	private LinearLayout replyLayout,assignLayout,commentLayout,comment2Layout;
	private NoScrollListView commentListView;
	private NoScrollListView assignListView;
	private Button replyButton,commentButton,finishButton;
	/**
	 * Both adapters are built on the first load that has rows and reused afterwards; later loads
	 * only refill their backing lists.
	 */
	private ReplyListAdapter replyAdapter;
	private CommentListAdapter commentAdapter2;
	
	/**
	 * Used in the detail query and as the ID sent by claimWish. A missing extra leaves it null,
	 * which string concatenation writes as "null" into the URL.
	 */
	private String itemId;
	/**
	 * First entry of the participant list, or null until a load brings a non-empty one. handleUrl
	 * returns early for the chat-to-receipt and non-inline comment commands while it is null. A
	 * later load with no participants keeps the old value.
	 */
	private Map<String, Object> assignInfo;
	/**
	 * Passed by reference into ReplyListAdapter, so showDetail clears and refills this same list
	 * instead of replacing it.
	 */
	private List<Map<String, Object>> replyList = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> commentList = new ArrayList<Map<String, Object>>();
	/**
	 * Replaced by the whole detail map on each load. It starts as an empty map so lookups in
	 * handleUrl before the first load get null values instead of failing on a null map.
	 */
	private Map<String, Object> alarmData = new HashMap<String, Object>();
	
	/**
	 * Any value other than "1" takes the wish path: the default title and query, plus the status
	 * section, which runs only for "0".
	 */
	private String pageType = "0";// 0：微心愿   1：微行动
	
	public InputMethodManager inputMethodManager;
	public EditText contentEditText;
	View inputBar , faceLayout;
	public WxReplyFragment replyFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_humblewish_info);
		CtActEnvHelper.createCtTagUI(this, null,urlExecEvent);
		CtActEnvHelper.setViewValue(this, "middle_title", "微心愿详情");
		readIntentArgs();
		initViews();
		loadDetail();
	}
	
	/**
	 * pageType keeps its default "0" unless the extra is present.
	 */
	private void readIntentArgs(){
		itemId = getIntent().getStringExtra("itemId");
		if(getIntent().hasExtra("pageType")){
			pageType = getIntent().getStringExtra("pageType");
		}
		if(pageType.equals("1")){
			CtActEnvHelper.setViewValue(this, "middle_title", "微行动详情");
		}
	}
	
	/**
	 * Binds views by resource ID and by ct name, sets up the send-only input bar, and keeps the
	 * InputMethodManager that handleUrl uses to show and hide the keyboard.
	 */
	private void initViews(){
		replyListView = (NoScrollListView)findViewById(R.id.lv_reply);
		alarmStatusView = (TextView)findViewById(R.id.alarm_status);
		recordLayout = (LinearLayout)findViewById(R.id.record);
		picGridView = (NoScrollGridView)findViewById(R.id.gv_pic);
		replyLayout = (LinearLayout)findViewById(R.id.ll_reply);
		assignLayout = (LinearLayout)findViewById(R.id.ll_assign);
		commentListView = (NoScrollListView)findViewById(R.id.lv_comment);
		replyButton = (Button)findViewById(R.id.btn_reply);
		commentButton = (Button)findViewById(R.id.btn_comment);
		finishButton = (Button)findViewById(R.id.btn_finish);
		commentLayout = (LinearLayout)findViewById(R.id.ll_comment);
		comment2Layout = (LinearLayout)findViewById(R.id.ll_comment2);
		assignListView = (NoScrollListView)findViewById(R.id.lv_assign);
		 inputBar = findViewById(R.id.banjiquan_shuru);
		 faceLayout=CtActEnvHelper.findViewOfCtName(this, "face_ly");
		 contentEditText = (EditText)CtActEnvHelper.findViewOfCtName(this, "et_content");
		    Button sendBtn = (Button)CtActEnvHelper.findViewOfCtName(this, "btn_send");
	        Button showChoose = (Button)CtActEnvHelper.findViewOfCtName(this, "show_choose");
	        sendBtn.setVisibility(View.VISIBLE);//显示发送按钮
	        showChoose.setVisibility(View.GONE);//隐藏表情面板按钮
	        	 inputMethodManager = (InputMethodManager) this
	        			.getSystemService(Context.INPUT_METHOD_SERVICE);
	        	 // The keyboard starts hidden; the input bar is opened only by the inline comment
	        	 // command.
	        	 inputMethodManager.hideSoftInputFromWindow(inputBar.getWindowToken(), 0);
	        	 replyFragment = (WxReplyFragment) this.getCtFragmentById(R.id.frg_reply);
	    		// The reply fragment may be absent, so every use of replyFragment in this class is
	    		// null-checked. Here it gets the same urlExecEvent as the page.
	    		if (replyFragment!=null) replyFragment.msgSender.urlExecEvent = urlExecEvent;
	}
	
	/**
	 * Shared by the ct tag UI, the three list adapters and the reply fragment's sender; whatever
	 * handleUrl returns is passed back as the result.
	 */
	CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity parentAct, View view, String url) {
            return handleUrl(view, url);
        }
    };
    
    /**
     * Matches prefixes in order and returns true when a command was recognised, false for anything
     * else. The wish ID is read from alarmData on each call, so it always reflects the most recent
     * load.
     */
    protected boolean handleUrl(View view, String url) {
		boolean bRet = false;
		String urlkey_wish = DataUtil.getStr(alarmData.get("ID"));
			// Finishing uses the loaded record's "ID", not the itemId extra that claimWish uses.
			if (url.startsWith("cmd://wx_finish/")) {
				finishWish(urlkey_wish);
				bRet = true;
			} else if (url.startsWith("cmd://dialing/")) {
				UserApp.gotoUrlCtx(this, "cmd://dialing/?to="+DataUtil.getStr(alarmData.get("报警人电话")));
				bRet = true;
			} else if(url.startsWith("cmd://chat_to_receipt/")){//发起对话
				// Returns true even though nothing happens, so the URL still counts as handled.
				if(assignInfo == null)
					return true;
				startChat(""+UserApp.getInstance().getUserId(),DataUtil.toStr(assignInfo.get("指派人编号")),DataUtil.toStr(assignInfo.get("指派人名字")));
				
				bRet = true;
			} else if(url.startsWith("cmd://chat_to_alarm/")){//发起对话
				// No null check is needed here because alarmData is never null, though its values
				// can be before the first load.
				startChat(""+UserApp.getInstance().getUserId(),DataUtil.getStr(alarmData.get("报警人编号")),DataUtil.getStr(alarmData.get("报警人")));
				
				bRet = true;
			} else if(url.startsWith("cmd://comment")){//评论
				// For actions the reply is typed inline: the fragment's parentId is set to the
				// wish ID as an int, then the bar is opened, focused and the keyboard toggled,
				// with the face panel kept hidden.
				if(pageType.equals("1")){
					if (replyFragment!=null) replyFragment.msgSender.parentId = DataUtil.toInt(urlkey_wish);
					inputBar.setVisibility(View.VISIBLE);
					 contentEditText.requestFocus();
					inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
					faceLayout.setVisibility(View.GONE);
					return true;
				}
				if(assignInfo == null)
					return true;
				// For wishes, a separate comment screen receives the wish ID as PID and the
				// assignee's number as replyId. onActivityResult reloads the page when a started
				// activity returns RESULT_OK.
				UserApp.gotoUrlNoView(HumbleWishInfoActivity.this,
						"act://"+SqCommentActivity.class.getName()+"/?PID="+urlkey_wish+"&replyId="+DataUtil.toStr(assignInfo.get("指派人编号"))+"&actRequestCode=4");
				bRet = true;
			}else if(url.startsWith("cmd://doReplyMsgPubbed/")){//刷新列表
				if (replyFragment!=null) replyFragment.clearInput();
				// isShown is true only when the bar and all its ancestors are visible, so a hidden
				// bar skips the close steps.
				if (inputBar.isShown()){
					inputBar.setVisibility(View.GONE);
				    inputMethodManager = (InputMethodManager) this
			        			.getSystemService(Context.INPUT_METHOD_SERVICE);
			        	inputMethodManager.hideSoftInputFromWindow(inputBar.getWindowToken(), 0);
			        	faceLayout.setVisibility(View.GONE);
				}
				loadDetail();
				bRet = true;
			}else if(url.startsWith("cmd://touch/")){//面板收回
				if (inputBar.isShown()){
							inputBar.setVisibility(View.GONE);
		                    inputMethodManager = (InputMethodManager) this
		                			.getSystemService(Context.INPUT_METHOD_SERVICE);
							inputMethodManager.hideSoftInputFromWindow(inputBar.getWindowToken(), 0);
	                		faceLayout.setVisibility(View.GONE);
				}
				bRet = true;
			}
		return bRet;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		TitleBarHelper.resumeActivity(this);
	}
	
	/**
	 * Asks the server for a chat between userId and resId and opens it with the returned chatId. A
	 * resultCode other than "0" does nothing, and a request error shows an alert.
	 */
	public void startChat(String userId, String resId, final String title) {
		CtUrlDataLoader dl = new CtUrlDataLoader();
		dl.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			public void onDataLoaded(CtDataLoader dl) {
				String resultCode = DataUtil.toStr(dl.resultCode);
				if ("0".equals(resultCode)) {
				String chatId = DataUtil.toStr(dl.dataMap.get("chatId"));
				UserApp.gotoUrlCtx(HumbleWishInfoActivity.this,"act://showChatMsgs/?chatId="+chatId+"&groupId=0&title="+title);
			}
			}
			public void onDataError(String errMessage) {
				UserApp.showAlert(HumbleWishInfoActivity.this, "错误", errMessage);
			}

			@Override
			public void afterFetchData() {

			}

			@Override
			public void onDataCanceled() {

			}
		});
		dl.custDataUrl = UserApp.getServerBaseUrl() + "/ctweixun.nx?action=newChat&userId="+userId+"&resId=" + resId;
		dl.cacheExpireTm = 0;
		dl.needVerifyCode = true;
		dl.showProgress = true;
		// init is called after the loader is configured and before loadData starts the request.
		dl.init(this, 1);
		dl.loadData();
	}
	
	/**
	 * Fetches the full record with refreshData, using one of two queries chosen by pageType. A
	 * null dataMap is ignored, leaving the page as it was.
	 */
	private void loadDetail(){
		CtUrlDataLoader dl = new CtUrlDataLoader();
		dl.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataLoaded(CtDataLoader dl) {
				if(dl.dataMap != null)
					showDetail(dl.dataMap);
			}
			
			@Override
			public void onDataError(String errMessage) {
				UserApp.showAlert(HumbleWishInfoActivity.this,"错误",errMessage);
			}
			
			@Override
			public void onDataCanceled() {
				// Cancelling the first load leaves nothing to show, so the page closes unless it
				// is already finishing.
				UserApp.showMessage("获取数据操作中止");
				if(!isFinishing())
					finish();
			}
			
			@Override
			public void afterFetchData() {
				
			}
		});
		dl.showProgress = true;
		if(pageType.equals("1")){
			dl.custDataUrl = UserApp.getServerBaseUrl() + "ct/utf8cv.nx?&isWM=1&dataType=json&cvId=711060&itemId="+itemId;
		}else{
			dl.custDataUrl = UserApp.getServerBaseUrl() + "ct/utf8cv.nx?&isWM=1&dataType=json&cvId=711043&itemId="+itemId;
		}
		dl.cacheExpireTm = 0;
		dl.init(this, 1);
		dl.refreshData();
	}
	
	private void showDetail(final Map<String, Object> data){
		// Stored first so handleUrl and the click listeners below act on the newest record.
		alarmData = data;
		CtActEnvHelper.setViewValue(this, "tv_info", DataUtil.getStr(data.get("报警信息")));
		CtActEnvHelper.setViewValue(this, "tv_name", DataUtil.getStr(data.get("报警人")));
		CtActEnvHelper.setViewValue(this, "tv_time", DataUtil.getStr(data.get("发表时间")));
		CtActEnvHelper.setViewValue(this, "tv_address", DataUtil.getStr(data.get("报警地址")));
		CtActEnvHelper.setViewValue(this, "tv_phone", DataUtil.getStr(data.get("报警人电话")));
		String str = DataUtil.getStr(data.get("附件信息"));
		// Attachments are split by file name: any name containing ".amr" becomes the voice clip,
		// with the last one winning, and all others go to the image grid. Example: a.jpg, b.amr,
		// c.png gives two images and b.amr as the clip. When the value is empty or "[]", neither
		// the grid nor the record row is touched.
		if(!"".equals(str) && !"[]".equals(str)){//附件
			List<Map<String, Object>> fjList = DataUtil.getMapList(data, null, "附件信息", "附件信息");
			if(fjList.size()>0){
				List<Map<String,Object>> imageList = new ArrayList<Map<String,Object>>();
				Map<String, Object> videoInfo = null;
				for(int i=0;i<fjList.size();i++){
					if(DataUtil.toStr(fjList.get(i).get("FILENAME")).contains(".amr")){
						videoInfo = fjList.get(i);
					}else{
						imageList.add(fjList.get(i));
					}
				}
				if(imageList.size()>0){
					picGridView.setVisibility(View.VISIBLE);
					ImageGridAdapter ga = new ImageGridAdapter(this, imageList);
					picGridView.setAdapter(ga);
					// On tap, one picture URL per image is built for sizeType 1, 2 and 3 from its
					// "ID". The viewer gets the sizeType 2 list as "images", the sizeType 3 list
					// as "images2", and a 1-based position: tapping the first cell sends pos 1.
					picGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				            @Override
				            public void onItemClick(AdapterView<?> parent, View view,
				                                    int position, long id) {
		        		  ArrayList<String> fullurls = new ArrayList<String>();
		        		  ArrayList<String> midurls = new ArrayList<String>();
		        		  ArrayList<String> smallurls = new ArrayList<String>();
		        			  for(int i=0;i<imageList.size();i++){
		        				  String midUrl = UserApp.getServerBaseUrl() + "ctweixun.nx?action=getPic&picId="
		        						  + imageList.get(i).get("ID") + "&sizeType=1&loadingImgRes=pic_ico";
		        				  String originUrl = UserApp.getServerBaseUrl() + "ctweixun.nx?action=getPic&picId="
		        						  + imageList.get(i).get("ID") + "&sizeType=2&loadingImgRes=pic_ico";
		        				  String smallUrl = UserApp.getServerBaseUrl() + "ctweixun.nx?action=getPic&picId="
		        						  + imageList.get(i).get("ID") + "&sizeType=3&loadingImgRes=pic_ico";
		        				  fullurls.add(midUrl);
		        				  midurls.add(originUrl);
		        				  smallurls.add(smallUrl);
		        			  }

		        		  Intent intent = new Intent(HumbleWishInfoActivity.this,ImageActivity.class);

		        		  Bundle bundle = new Bundle();
		        		  bundle.putStringArrayList("images", midurls);
		        		  bundle.putStringArrayList("images2", smallurls);
		        		  bundle.putString("type","net");
		        		  bundle.putInt("pos", position+1);
		        		  intent.putExtras(bundle);
		        		  startActivity(intent);
				            }
				        });
				}else{
					picGridView.setVisibility(View.GONE);
				}if(videoInfo != null){
					recordLayout.setVisibility(View.VISIBLE);
					// The attachment map rides on the view's tag, so the click handler reads
					// whichever clip the latest load attached.
					recordLayout.setTag(videoInfo);
					final TextView playVideoView=(TextView) findViewById(R.id.tv_playvideo);
					final ProgressBar progressBar=(ProgressBar) findViewById(R.id.voice_leftplay_pb);
					recordLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Map<String, Object> m = (Map<String, Object>) v.getTag();
							final String fname = DataUtil.toStr(m.get("FILENAME"));
							final String fid = DataUtil.toStr(m .get("ID"));
							// Clips are cached under the app storage dir in ".record". An existing
							// file is played at once, otherwise a download thread is started with
							// the attachment's ID in the URL.
							final String dir= UserApp.getAppStorageDir() + "/.record/";
							File file=new File(dir, fname);
							if(file.exists()){//本地存在
								try {
									VoicePlayer.stop();
									VoicePlayer.play(null, dir+fname,playVideoView,progressBar);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}else{
								RecordDownloadThread t = new RecordDownloadThread(fname,
										UserApp.getServerBaseUrl() + "ct/utf8cv.nx?cvId=12146&itemId=" + fid,
										playVideoView,progressBar);
								t.start();
							}
						}
					});
				}else{
					recordLayout.setVisibility(View.GONE);
				}
			}
		}
		
		// Replies are shown only when the value is neither empty nor "[]" and parses to at least
		// one row; every other case hides the section.
		String str2 = DataUtil.getStr(data.get("回复列表"));
		if(!"".equals(str2) && !"[]".equals(str2)){//回复
			List<Map<String, Object>> replyList2 = DataUtil.getMapList(data, null, "回复列表", "回复列表");
			if(replyList2.size()>0){
				replyLayout.setVisibility(View.VISIBLE);
				// Refilled in place because the adapter holds this exact list, and
				// notifyDataSetChanged then redraws it.
				replyList.clear();
				replyList.addAll(replyList2);
				if(replyAdapter == null){
					replyAdapter = new ReplyListAdapter(HumbleWishInfoActivity.this, replyList,urlExecEvent);
					replyListView.setAdapter(replyAdapter);
				}else{
					replyAdapter.notifyDataSetChanged();
				}
			}else{
				replyLayout.setVisibility(View.GONE);
			}
		}else{
			replyLayout.setVisibility(View.GONE);
		}
		
		// Ratings follow the same pattern as replies, with their own list and lazily created
		// adapter.
		str2 = DataUtil.getStr(data.get("评价列表"));
		if(!"".equals(str2) && !"[]".equals(str2)){//评价
			List<Map<String, Object>> commentList2 = DataUtil.getMapList(data, null, "评价列表", "评价列表");
			if(commentList2.size()>0){
				commentLayout.setVisibility(View.VISIBLE);
				commentList.clear();
				commentList.addAll(commentList2);
				if(commentAdapter2 == null){
					commentAdapter2 = new CommentListAdapter(HumbleWishInfoActivity.this, commentList,urlExecEvent);
					commentListView.setAdapter(commentAdapter2);
				}else{
					commentAdapter2.notifyDataSetChanged();
				}
			}else{
				commentLayout.setVisibility(View.GONE);
			}
		}else{
			commentLayout.setVisibility(View.GONE);
		}
		
		// The first participant becomes assignInfo. The reporter sees the chat-to-receipt icon,
		// the assignee sees the chat-to-alarm icon, and anyone else sees neither. Icons shown here
		// are not hidden again by later loads, and this adapter is rebuilt on every load.
		str = DataUtil.getStr(data.get("参与人员信息"));
		if(!"".equals(str) && !"[]".equals(str)){//接受人员和评论按钮
			List<Map<String, Object>> assignList = DataUtil.getMapList(data, null, "参与人员信息", "参与人员信息");
			if(assignList.size()>0){
				assignLayout.setVisibility(View.VISIBLE);
				assignInfo = assignList.get(0);
				if(UserApp.getInstance().getUserId() == DataUtil.toInt(data.get("报警人编号"))){
					findViewById(R.id.iv_chatToReceipt).setVisibility(View.VISIBLE);
				}else if(UserApp.getInstance().getUserId() == DataUtil.toInt(assignInfo.get("指派人编号"))){
					findViewById(R.id.iv_chatToAlarm).setVisibility(View.VISIBLE);
				}
				AssignListAdapter assignAdapter = new AssignListAdapter(this,assignList,urlExecEvent);
				assignListView.setAdapter(assignAdapter);
			}else{
				assignLayout.setVisibility(View.GONE);
			}
		}else{
			assignLayout.setVisibility(View.GONE);
		}
		//地图
		if(data.get("经度") != null && DataUtil.toDouble(data.get("经度"), 0.0) != 0.0){
			findViewById(R.id.location).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String url = "act://showPoiMap/?title="+NetUtil.urlEncode(DataUtil.toStr(data.get("报警地址")))+
							"&POI_X="+data.get("经度")+"&POI_Y="+data.get("纬度");
					UserApp.gotoUrlCtx(HumbleWishInfoActivity.this, url);
				}
			});
		}
		
		
		//警情状态
		if(pageType.equals("0")){
			final int status = DataUtil.toInt(data.get("警情状态"));
			alarmStatusView.setVisibility(View.VISIBLE);
			finishButton.setVisibility(View.GONE);
			commentButton.setVisibility(View.GONE);
			replyButton.setVisibility(View.GONE);
			switch (status) {
				case 0:
					alarmStatusView.setText("领取");
					break;
				case 1:
					alarmStatusView.setText("已领取");
					if(DataUtil.toInt(data.get("报警人编号")) == UserApp.getInstance().getUserId()){
						finishButton.setVisibility(View.VISIBLE);
					}
					break;
				case 2:
					alarmStatusView.setText("已完成");
					if (DataUtil.toInt(data.get("报警人编号")) == UserApp.getInstance().getUserId()) {
						commentButton.setVisibility(View.VISIBLE);
					} 
					break;
				default:
					alarmStatusView.setVisibility(View.GONE);
					break;
			}
			alarmStatusView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(status == 0){
						if(DataUtil.toInt(data.get("报警人编号")) == UserApp.getInstance().getUserId()){
							UserApp.showMessage("自己不可以领取自己的微心愿");
						}else{
							UserApp.showDialog(UserApp.createAlertBuilder(HumbleWishInfoActivity.this)
									.setTitle("提示")
									.setMessage("确认标记为领取状态？")
									.setPositiveButton("确认", 
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													claimWish(itemId);
												}
											}
									).setNegativeButton("取消", null)
									.create());
						}
					}else
						return;
					}
			});
		}
		
		//我的评论
		str = DataUtil.getStr(data.get("我的评语星数"));
		str2 = DataUtil.getStr(data.get("我的评语"));
		if("".equals(str) && "".equals(str2)){
			comment2Layout.setVisibility(View.GONE);
		}else{
			comment2Layout.setVisibility(View.VISIBLE);
			commentButton.setVisibility(View.GONE);
			RatingBar myratingbar = (RatingBar) findViewById(R.id.ratingbar);
			// "" or "0" stars hide the bar. Otherwise the value becomes the bar's star count as a
			// read-only indicator: "3" gives three stars.
			if(DataUtil.getStr(data.get("我的评语星数")).equals("") || DataUtil.getStr(data.get("我的评语星数")).equals("0")){
				myratingbar.setVisibility(View.GONE);
			}else{
				myratingbar.setVisibility(View.VISIBLE);
				myratingbar.setNumStars(DataUtil.toInt(data.get("我的评语星数")));
				myratingbar.setIsIndicator(true);
			}
			TextView myComment = (TextView) findViewById(R.id.tv_comment);
			str = DataUtil.getStr(data.get("我的评语"));
			if("".equals(str)){
				myComment.setVisibility(View.GONE);
			}else{
				myComment.setVisibility(View.VISIBLE);
				myComment.setText(str);
			}
		}
		// Runs last so it overrides the status section for actions. Only a secretary role gets the
		// comment button, relabelled as reply.
		if(pageType.equals("1")){
			alarmStatusView.setVisibility(View.GONE);
			finishButton.setVisibility(View.GONE);
			replyButton.setVisibility(View.GONE);
			commentButton.setVisibility(View.GONE);
			if(OrgRoleManager.getInstance().isSecretary())
			{
				commentButton.setText("回复");
				commentButton.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		TitleBarHelper.pauseActivity(this);
		// Any clip still playing is stopped whenever the page pauses.
		VoicePlayer.stop();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == Activity.RESULT_OK){
			loadDetail();
			UserApp.getInstance().incrementUpdateCounter("WISHLIST_" + UserApp.getInstance().getUserId());
		}
	}
	
	/**
	 * Sends the claim with wishId as addparam_id and reloads on resultCode "0". Other codes and
	 * cancellation are silent, and errors show an alert.
	 */
	private void claimWish(String wishId){
		CtUrlDataLoader dl = new CtUrlDataLoader();
		dl.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataCanceled() {
				
			}
			@Override
			public void onDataError(String errMessage) {
				UserApp.showAlert(HumbleWishInfoActivity.this, "错误", errMessage.toString());
			}
			@Override
			public void afterFetchData() {
				
			}
			@Override
			public void onDataLoaded(CtDataLoader dl) {
				if(dl.resultCode.equals("0"))
					loadDetail();
			}
			
		});
		dl.custDataUrl = UserApp.getServerBaseUrl() + "ct/utf8cv.nx?dataType=json&itemId=1&cvId=711041&addparam_id="+wishId;
		dl.init(this, 1);
		dl.showProgress = true;
		dl.loadData();
	}
	
	private void finishWish(String wishId){
		CtUrlDataLoader dl = new CtUrlDataLoader();
		dl.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataCanceled() {
				
			}
			@Override
			public void onDataError(String errMessage) {
				UserApp.showAlert(HumbleWishInfoActivity.this, "错误", errMessage.toString());
			}
			@Override
			public void afterFetchData() {
				
			}
			@Override
			public void onDataLoaded(CtDataLoader dl) {
				if(dl.resultCode.equals("0"))
					loadDetail();
			}
		});
		dl.custDataUrl = UserApp.getServerBaseUrl() + "ct/utf8cv.nx?dataType=json&itemId=1&cvId=711042&addparam_id="+wishId;
		dl.init(this, 1);
		dl.showProgress = true;
		dl.loadData();
	}
	
}
