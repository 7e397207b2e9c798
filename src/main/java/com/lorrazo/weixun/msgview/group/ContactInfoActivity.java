/*
 * Shows a contact's profile screen, configured through intent extras that the CtUrlDataActivity
 * base uses to pick a layout and the URL its data comes from. After each view refresh it wires the
 * tel and message icons to open the dialer or SMS composer with the trimmed number shown in
 * phonem_tv. When an iffriend extra is present, it also wires an addfriend view that posts a
 * new-contact request and hides itself when that succeeds.
 */
package com.lorrazo.weixun.msgview.group;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataActivity;
import com.lorrazo.ba.ctact.CtUrlDataLoader;

import java.util.HashMap;
import java.util.Map;

public class ContactInfoActivity extends CtUrlDataActivity {

	private String phoneNumber;
	private String friendFlag;
	private String resId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Extras are read and the layout and dataUrl extras are written before super.onCreate, so
		// they are already on the intent when the base class starts; the ${...} placeholders are
		// not expanded here.
		Intent intent = getIntent();
		friendFlag = intent.getStringExtra("iffriend");
		resId = intent.getStringExtra("id");
		intent.putExtra("layout", "act_contact_info");
		intent.putExtra("dataUrl", "${WEBURL}/ctuser.nx?action=userInfo&userId=${USERID}&resId=${INTENT[id]}&groupId=${INTENT[groupId]}");
		super.onCreate(savedInstanceState);
	}

	
	@Override
	public void afterCtViewRefresh() {
		super.afterCtViewRefresh();
		
		final TextView phoneView = (TextView) CtActEnvHelper.findViewOfCtName(this, "phonem_tv");
		ImageView telView = (ImageView) CtActEnvHelper.findViewOfCtName(this, "tel");
		if (phoneView != null) {
			telView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// The number is read when the icon is clicked, not when the listener is
					// attached, so it matches the text after any later refresh; surrounding spaces
					// are trimmed, and an empty result opens nothing.
					phoneNumber = phoneView.getText().toString();
					phoneNumber = phoneNumber.trim();
					if(phoneNumber!=null && !phoneNumber.equals("")){
						Intent intent=new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+phoneNumber));
						// The dialer is started as a new task.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				}
			});
		}
		
		ImageView messageView = (ImageView) CtActEnvHelper.findViewOfCtName(this, "message");
		if (phoneView != null) {
			messageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					phoneNumber = phoneView.getText().toString();
					phoneNumber = phoneNumber.trim();
					if(phoneNumber!=null && !phoneNumber.equals("")){
						Uri uri = Uri.parse("smsto:"+phoneNumber);
						Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
						// An empty sms_body extra opens the composer with no text.
						intent.putExtra("sms_body", "");
						startActivity(intent);	
					}
				}
			});
		}
		
		// The add-friend view is touched only when iffriend was supplied: a value that parses to 0
		// makes it visible, any other number leaves the visibility the layout gave it, and
		// non-numeric text makes parseInt throw.
		if(!(friendFlag == null || (friendFlag.length() == 0))){
			final TextView addFriendView = (TextView) CtActEnvHelper.findViewOfCtName(this, "addfriend");
			if(Integer.parseInt(friendFlag) == 0){
				addFriendView.setVisibility(View.VISIBLE);
			}
	        addFriendView.setOnClickListener(new View.OnClickListener() 
	        {
	            @Override
	            public void onClick(View v) 
	            {
	            	 // Each click creates a fresh loader; only a successful load hides the view
	            	 // and shows the confirmation, while errors and cancellation are ignored.
	            	 CtUrlDataLoader loader = new CtUrlDataLoader();
	                 loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
						@Override public void onDataLoaded(CtDataLoader loader) {
	                       addFriendView.setVisibility(View.GONE);
	                       UserApp.showMessage("添加成功");
	                    }
						@Override  public void onDataError(String err) { }
						@Override public void afterFetchData() { }
						@Override public void onDataCanceled() { }
	                 });
	                 
	             	// The request posts userId, resId, resType 1 and a null contactId to the
	             	// newContacts action.
	             	loader.custDataUrl = UserApp.getServerBaseUrl()+"ctuser.nx?action=newContacts";
	            	Map<String, Object> params = new HashMap<String,Object>();
	            	params.put("userId", UserApp.getInstance().getUserId());
	            	params.put("resId", resId);
	            	params.put("resType", "1");
	            	params.put("contactId", null);
	            	loader.postParams = params;
	            	// The loader is initialised with this activity before loadData issues the
	            	// request.
	            	loader.init(ContactInfoActivity.this, 1);
	            	loader.loadData();
	            }
	         });
		}
	}
	
	
	/**
	 * Results are handed straight to the base class.
	 */
	@Override
	public void onCtUrlResult(String url, String tag, Object result,
			View sender) {
			super.onCtUrlResult(url, tag, result, sender);
			if (ctDataLoader.dataMap.size() == 100) {
			}
	}
	
}
