/*
 * Shows a contact's profile from a server-backed CT view and wires its actions: add or delete a
 * friend, dial, text, mute in a group chat, and accept or reject a friend request. onCreate picks
 * the data URL from the launching Intent's extras before the base class starts. afterCtViewRefresh
 * rebinds the listeners and visibilities on each refresh, reading friend, phone and mute state
 * from ctDataLoader.dataMap. Each action sends its own CtUrlDataLoader request. On success,
 * accept, reject and delete update the Intent's state extra and then reload or redraw, so the next
 * pass picks the right layout.
 */
package com.lorrazo.sq_message.contacts;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtDataLoader.OnCtDataEvent;
import com.lorrazo.ba.ctact.CtUrlDataActivity;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.sq_common.util.OrgRoleManager;
import com.lorrazo.sq_message.R;

import java.util.Map;

public class ContactInfoActivity extends CtUrlDataActivity {
	private String contactResId = "";
	private String phoneNumber;
	/**
	 * Set only when both the resId and msgId extras are present. Later it decides whether the
	 * accept/reject layout may appear.
	 */
	private boolean fromMessage = false; 	// 是否是从消息列表进入
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent i = getIntent();
		// All extras are put on the Intent before super.onCreate is called at the end of this
		// method, so they are already present when the base CtUrlDataActivity starts.
		i.putExtra("layout", "act_contact_info");
		
		// When opened from a message, the contact comes from resId and is copied into id, and the
		// URL refers to ${INTENT[resId]}. The other branch refers to ${INTENT[id]} and
		// ${INTENT[chatId]}.
		if (i.getStringExtra("resId") != null && i.getStringExtra("msgId") != null) {
			fromMessage = true;
			contactResId = i.getStringExtra("resId");
			i.putExtra("id", contactResId);
			i.putExtra("dataUrl", "${WEBURL}/ctuser.nx?action=userInfo&userId=" + UserApp.getInstance().getUserId() + "&resId=${INTENT[resId]}");
		} else {
			contactResId = i.getStringExtra("id");
			i.putExtra("dataUrl", "${WEBURL}/ctuser.nx?action=userInfo&userId=" + UserApp.getInstance().getUserId()
					+ "&resId=${INTENT[id]}&chatId=${INTENT[chatId]}");
		}
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void loadData(boolean forceRefresh) {
		// The forceRefresh argument is ignored. Every load passes true to the base class,
		// including the reloads after accept or delete.
		super.loadData(true);
	}

	@Override
	public void afterCtViewRefresh() {
		// Runs after each CT view refresh, and rejectRequest also calls it directly, so listeners
		// and visibilities are rebuilt from the current dataMap each time.
		super.afterCtViewRefresh();
		
		final TextView phoneView = (TextView) CtActEnvHelper.findViewOfCtName(this, "phonem_tv");
		// 打电话
		ImageView telView = (ImageView) CtActEnvHelper.findViewOfCtName(this, "tel");
		
//		两个按钮分别是添加好友和删除好友
//		对自己进行添加好友操作,给出提示
		Button addFriendButton = (Button) CtActEnvHelper.findViewOfCtName(this, "addfriend_btn");
		Button deleteFriendButton = (Button) CtActEnvHelper.findViewOfCtName(this, "delete_friend_btn");
		if (addFriendButton != null) {
			addFriendButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// contactResId is converted with DataUtil.toInt and compared with the current
					// user id. Equal ids show a message instead of sending a request.
					if (UserApp.getInstance().getUserId() == DataUtil.toInt(contactResId)) {
						UserApp.showMessage("您不能对自己进行添加好友操作!");
					} else {
						sendFriendRequest();
					}
				}
			});
		}
		if (deleteFriendButton != null) {
			deleteFriendButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Deleting is skipped silently when the contact is the current user.
					if (UserApp.getInstance().getUserId() != DataUtil.toInt(contactResId)) {
						deleteFriend();
					}
				}
			});
		}
		
		View phoneRightView = CtActEnvHelper.findViewOfCtName(this, "item_phone");
		//有手机号码时才显示电话项
		if (phoneRightView != null) {
			// The phone item is visible only when dataMap has a non-null 手机号码 entry. A missing
			// loader or map hides it.
			if (ctDataLoader != null && ctDataLoader.dataMap != null && ctDataLoader.dataMap.get("手机号码") != null) {
				phoneRightView.setVisibility(View.VISIBLE);
			} else {
				phoneRightView.setVisibility(View.GONE);
			}

		}
		if (phoneView!=null) {
			// The number is read from phoneView at click time, not when the listener is bound, and
			// blank text does nothing. ACTION_DIAL opens the dialer with the number filled in but
			// does not place the call.
			telView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					phoneNumber = phoneView.getText().toString();
					phoneNumber = phoneNumber.trim();
					if (phoneNumber != null && !phoneNumber.equals("")) {
						Intent phoneIntent = new Intent(Intent.ACTION_DIAL,
								Uri.parse("tel:" + phoneNumber));
						phoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(phoneIntent);
					}
				}
			});
		
		}
		ImageView v = (ImageView) CtActEnvHelper.findViewOfCtName(this, "message");

		//发信息
		if (phoneView!=null) {
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					phoneNumber = phoneView.getText().toString();
					phoneNumber = phoneNumber.trim();
					if (phoneNumber != null && !phoneNumber.equals("")) {
						// An smsto: URI with an empty sms_body opens a messaging app addressed to
						// the number, with no text filled in.
						Uri smsToUri = Uri.parse("smsto:"+phoneNumber);
						Intent sendIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);
						sendIntent.putExtra("sms_body", "");
						startActivity(sendIntent);
					}
				}
			});
		
		}
		final Button gagBtn = (Button) CtActEnvHelper.findViewOfCtName(this,"gag_btn");
		//若有权限对屏蔽用户按钮进行处理
		if (gagBtn != null) {
			
			//对特殊身份的用户进行特殊处理
			if (OrgRoleManager.getInstance().isSpecialRoleType()) {
				
				//只有群聊页面能够看到禁言按钮
				if (getIntent().hasExtra("chatId")) {
					gagBtn.setVisibility(View.VISIBLE);
					Map<String, Object> map = ctDataLoader.dataMap;
					Log.i("map数据：",ctDataLoader.dataMap.toString());
					// Only 0 and 1 set a label; any other value leaves the label as it was.
					// Example: a value of 1 shows 解除禁言, and a click then calls changeGagState(0).
					int action = DataUtil.toInt(map.get("是否被禁言"));
					if (action == 0) {
						gagBtn.setText("禁言");
					} else if (action == 1) {
						gagBtn.setText("解除禁言");
					}
					gagBtn.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// The current label decides the request: 禁言 sends 1 and any other
							// label sends 0. changeGagState keeps the label in step by flipping it
							// on success.
							if (gagBtn.getText().toString().equals("禁言")) {
								changeGagState(1,gagBtn);
							} else {
								changeGagState(0,gagBtn);
							}
						}
					});
				} else {
					gagBtn.setVisibility(View.GONE);
				}
			} else {
				gagBtn.setVisibility(View.GONE);
			}
		}

		View addFriendLayout = findViewById(R.id.layout_add_friend);
		View operateLayout = findViewById(R.id.layout_operate);
		String state = getIntent().getStringExtra("state");
		// The accept/reject layout is considered only when the screen was opened from a message
		// and state is absent or 0. Accept sets state to 1 and reject sets it to -1, so later
		// passes show the operate layout.
		if (fromMessage && (state == null || "0".equals(state))) {
			// A 是否是好友 value above 0 shows the operate layout instead of accept/reject.
			// deleteFriend sends the same value as contactId.
			if (DataUtil.toInt(ctDataLoader.dataMap.get("是否是好友")) > 0) {
				addFriendLayout.setVisibility(View.GONE);
				operateLayout.setVisibility(View.VISIBLE);
			} else {
				addFriendLayout.setVisibility(View.VISIBLE);
				operateLayout.setVisibility(View.GONE);
				View acceptBtn = findViewById(R.id.btn_accept);
				View rejectBtn = findViewById(R.id.btn_reject);
				acceptBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						acceptRequest();
					}
				});
				rejectBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						rejectRequest();
					}
				});
			}
		} else {
			addFriendLayout.setVisibility(View.GONE);
			operateLayout.setVisibility(View.VISIBLE);
		}
	}
	//接受添加好友请求
	private void acceptRequest() {
		CtUrlDataLoader loader = new CtUrlDataLoader();
		loader.setCtDataEvt(new OnCtDataEvent() {
			@Override
			public void onDataLoaded(CtDataLoader loader) {
				UserApp.showAlert(ContactInfoActivity.this, "提示", "已接受申请");
				// state becomes 1 before the reload, so the next afterCtViewRefresh skips the
				// accept/reject branch.
				getIntent().putExtra("state", "1");
				loadData(true);
				UserApp.getInstance().incrementUpdateCounter("SYS_NOTIFY");
				UserApp.getInstance().incrementUpdateCounter("WXCHAT");
			}
			
			@Override
			public void onDataError(String errMsg) {
				UserApp.showAlert(ContactInfoActivity.this, "错误", errMsg);
			}
			
			@Override
			public void onDataCanceled() {
				UserApp.showMessage("获取数据操作中止");
				return;
			}

			@Override
			public void afterFetchData() {
				
			}
		});
		// Uses the same newContacts action as deleteFriend, but with resId and resType=1 set and
		// contactId left empty.
		loader.custDataUrl = UserApp.getServerBaseUrl() + "/ctuser.nx?action=newContacts&userId=" + UserApp.getInstance().getUserId() + "&resId="+ contactResId + "&resType=1&contactId=";
		loader.needVerifyCode = true;
		loader.cacheExpireTm = 0;
		loader.init(this, 1);
		loader.loadData();
		
	}
	
	//拒绝添加好友请求
	private void rejectRequest() {
		CtUrlDataLoader dataLoader = new CtUrlDataLoader();
		dataLoader.setCtDataEvt(new OnCtDataEvent() {
			
			@Override
			public void onDataLoaded(CtDataLoader loader) {
				UserApp.showAlert(ContactInfoActivity.this, "提示", "已拒绝申请");
				// Unlike accept, reject does not reload data. It sets state to -1 and redraws
				// directly, and because state is no longer absent or 0, the accept/reject layout
				// is hidden.
				getIntent().putExtra("state", "-1");
				afterCtViewRefresh();;
				
				UserApp.getInstance().incrementUpdateCounter("SYS_NOTIFY");
			}
			
			@Override
			public void onDataError(String errMsg) {
				UserApp.showAlert(ContactInfoActivity.this, "错误", errMsg);
			}
			
			@Override
			public void onDataCanceled() {
				UserApp.showMessage("获取数据操作中止");
			}

			@Override
			public void afterFetchData() {
				
			}
		});
		dataLoader.showProgress = true;
		dataLoader.custDataUrl = UserApp.getServerBaseUrl() + "ct/utf8cv.nx?dataType=json&cvId=12822&addparam_resId="
				+ contactResId + "&addparam_userId=" + UserApp.getInstance().getUserId() + "&itemId=1&addparam_msgId=" + getIntent().getStringExtra("msgId");
		dataLoader.init(this, 1);
		dataLoader.loadData();
	}
	
	//禁言功能函数
	private void changeGagState(final int action, final Button gagBtn) {
		CtUrlDataLoader dataLoader = new CtUrlDataLoader();
		dataLoader.setCtDataEvt(new OnCtDataEvent() {
			@Override
			public void onDataLoaded(CtDataLoader loader) {
				// On success the label is flipped to match the new state: action 0 restores 禁言 and
				// action 1 sets 解除禁言. On error or cancel the label is unchanged.
				if(action == 0) {	
					UserApp.showMessage("该用户已解除禁言！");
					gagBtn.setText("禁言");
				} else {
					UserApp.showMessage("该用户已被禁言！");
					gagBtn.setText("解除禁言");
				}
			}
			
			@Override
			public void onDataError(String errMsg) {
				UserApp.showAlert(ContactInfoActivity.this, "错误", errMsg);
			}
			
			@Override
			public void onDataCanceled() {
				UserApp.showMessage("获取数据操作中止");		
			}

			@Override
			public void afterFetchData() {
				
			}
		});
		dataLoader.showProgress = true;
		// The chat and user come from the Intent's chatId and id extras. This runs only when
		// chatId is present, because the button is hidden otherwise.
		dataLoader.custDataUrl = UserApp.getServerBaseUrl() + "ct/utf8cv.nx?dataType=json&cvId=12621&itemId=1&addparam_action="
				+ action + "&addparam_chatId=" + getIntent().getStringExtra("chatId") + "&addparam_userId="  
				+ getIntent().getStringExtra("id");
		dataLoader.init(this, 1);
		dataLoader.loadData();
	}
	
	private void deleteFriend() {
		CtUrlDataLoader loader = new CtUrlDataLoader();
		loader.setCtDataEvt(new OnCtDataEvent() {
			@Override
			public void onDataLoaded(CtDataLoader loader) {
				UserApp.showMessage("好友删除成功！");
				String state = getIntent().getStringExtra("state");
				// state moves to 1 only when it was absent or 0, so a -1 left by a rejection is
				// kept. The view then reloads.
				if (state == null || state.equals("0")) {
					getIntent().putExtra("state", "1");
				}
				loadData(true);
				UserApp.getInstance().incrementUpdateCounter("WXCHAT");
				UserApp.getInstance().incrementUpdateCounter("SYS_NOTIFY");
			}
			
			@Override
			public void onDataError(String errMsg) {
				UserApp.showAlert(ContactInfoActivity.this, "错误", errMsg);
			}

			@Override
			public void onDataCanceled() {
				UserApp.showMessage("获取数据操作中止");
			}

			@Override
			public void afterFetchData() {
				
			}
		});
		// contactId is the 是否是好友 value from the loaded dataMap, so this needs data that has
		// already loaded. That holds when it runs from the button bound in afterCtViewRefresh.
		loader.custDataUrl = UserApp.getServerBaseUrl() + "/ctuser.nx?action=newContacts&userId=" + UserApp.getInstance().getUserId() + "&resId="+ "&resType=&contactId=" + ctDataLoader.dataMap.get("是否是好友");
		loader.needVerifyCode = true;
		loader.cacheExpireTm = 0;
		loader.init(this, 1);
		loader.loadData();
	}
	//发送添加好友申请（未审核）
	private void sendFriendRequest() {
		CtUrlDataLoader loader = new CtUrlDataLoader();
		loader.setCtDataEvt(new OnCtDataEvent() {
			@Override
			public void onDataLoaded(CtDataLoader loader) {
				// Success only shows a notice. No state extra or view is changed afterwards.
				UserApp.showAlert(ContactInfoActivity.this, "提示", "添加好友请求已发送，请耐心等待对方确认！");
			}

			@Override
			public void onDataError(String errMsg) {
				UserApp.showAlert(ContactInfoActivity.this, "错误", errMsg);
			}

			@Override
			public void onDataCanceled() {
				UserApp.showMessage("获取数据操作中止");
			}

			@Override
			public void afterFetchData() {
			}
		});
		loader.custDataUrl = UserApp.getServerBaseUrl() + "ct/utf8cv.nx?dataType=json&cvId=12821&addparam_resId="
				+ contactResId + "&addparam_userId=" + UserApp.getInstance().getUserId() + "&itemId=1";
		loader.needVerifyCode = true;
		loader.cacheExpireTm = 0;
		loader.init(this, 1);
		loader.loadData();
	}
	
	@Override
	public void onCtUrlResult(String result, String errMsg, Object userdata, View urlTrigger) {
		super.onCtUrlResult(result, errMsg, userdata, urlTrigger);
		
		if (ctDataLoader.dataMap.size() == 100) {
			return;
		}
	}
}
