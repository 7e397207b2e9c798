/*
 * Edits an existing shop by reusing the publish screen of SqPublishBusinessActivity and
 * pre-filling it from the JSON "map" extra. Pictures come either from the server record or, with
 * "localData"=1, from a saved draft. newPics tracks pictures not yet uploaded (those carrying
 * "customField"), and deletedPics tracks server pictures the user removed. "完成" validates the form
 * and uploads each new picture plus any licence file. checkUploadDone calls submitBusiness once
 * uploadCount reaches the expected total; with nothing to upload, submitBusiness is called
 * directly. Going back offers to save a draft through DraftWriter or to exit.
 */
package com.lorrazo.sq_business;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.sq_common.ad.BannerItemClickListener;
import com.lorrazo.sq_common.ad.BannerViewBuilder;
import com.lorrazo.sq_common.draft.DraftWriter;
import com.lorrazo.sq_common.util.ImageLoaderHelper;
import com.lorrazo.sq_events.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SqModifyBusinessActivity extends SqPublishBusinessActivity {
	private boolean initialized=false;
	/**
	 * Holds the shop as decoded from the "map" extra. If that extra is missing or not valid JSON,
	 * initData skips all pre-filling.
	 */
	private Map<String,Object> shopData;
	private String shopId;
	/**
	 * "0" means the data came from the server record, and "1" means it came from the local
	 * "sq_shop2" draft. It changes how pictures and the licence are loaded and whether the draft
	 * is marked on exit.
	 */
	private String localDataFlag="0";
	/**
	 * Server pictures the user removed. They are sent as "deletejson" so the server can drop them.
	 */
	private List<Map<String,Object>> deletedPics=new ArrayList<Map<String,Object>>();
	/**
	 * Local pictures still to upload, each marked by a "customField" key. Its size sets how many
	 * uploads checkUploadDone waits for.
	 */
	private List<Map<String,Object>> newPics=new ArrayList<Map<String,Object>>();
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sq_publish_business);
        CtActEnvHelper.createCtTagUI(SqModifyBusinessActivity.this,null,urlExecEvent);

        // The extra is read before initData runs, since initData branches on this flag.
        if (getIntent().hasExtra("localData")) {
        	localDataFlag = getIntent().getStringExtra("localData");
        }
        String mapdata=getIntent().getStringExtra("map");
        shopData=DataUtil.jsonToMap(mapdata);
        initViews();
    	bindListeners();
    	initData();
    }

    @Override
	public boolean handleUrlCommand(View v, String urlCmd)
    {
    	// Opens the picture viewer only when at least one picture exists. The command returns true
    	// either way, so the parent class never handles it.
    	if(urlCmd.startsWith("cmd://check_pic/")){
    		if(picList.size()>0){
				Intent intent = new Intent(this,
						SqBusinessPicActivity.class);
                intent.putExtra("PIC_TYPE",SqBusinessPicActivity.MODE_NET_AND_LOCAL);
				Map<String,Object> picData=new HashMap<String,Object>();
				picData.put("data", picList);
				// The list is wrapped under "data" because the extra carries one JSON object, not
				// a bare array.
				intent.putExtra("PIC_DATA",DataUtil.mapToJson(picData));
		        startActivityForResult(intent, 10005);
			}
    		return true;
    	}
    	return super.handleUrlCommand(v, urlCmd);
    }
    
    @Override
    @SuppressWarnings("unchecked")
	protected void initData()
    {
    	super.initData();
    	CtActEnvHelper.setViewValue(SqModifyBusinessActivity.this, "middle_title", "修改商家主页");
    	createButton.setText("完成");
    	if(shopData!=null){
	    	titleEdit.setText(DataUtil.toStr(shopData.get("商家名称")));
	    	introEdit.setText(DataUtil.toStr(shopData.get("商家简介")));
	    	String time=DataUtil.toStr(shopData.get("营业时间"));
			// Opening hours are stored as "start~end". For example, "08:00~22:00" fills 08:00 and
			// 22:00. A value without "~", or with nothing after it, leaves both fields as they
			// were.
			if(time.contains("~")){
				String[] times=time.split("~");
				if(times.length>1){
					startTimeView.setText(times[0]);
					endTimeView.setText(times[1]);
				}

			}
	    	phoneEdit.setText(DataUtil.toStr(shopData.get("商家电话")));
	    	addressView.setText( DataUtil.toStr(shopData.get("地址")));
	    	sqNames=DataUtil.toStr(shopData.get("社区名称"));
	    	communityView.setText(sqNames);
	    	sortView.setText( DataUtil.toStr(shopData.get("商家类型")));
	    	businessType	 = DataUtil.toStr(shopData.get("商家类型"));
	    	sqIds=DataUtil.toStr(shopData.get("所属社区"));
	    	shopId=DataUtil.toStr(shopData.get("ID"));
	    	latitude=DataUtil.toDouble(shopData.get("纬度"));
	    	longitude=DataUtil.toDouble(shopData.get("经度"));
	    	if(DataUtil.toInt(shopData.get("有WIFI"))==1)
	    		wifiCheck.setChecked(true);
	    	else
	    		wifiCheck.setChecked(false);
	    	if(DataUtil.toInt(shopData.get("可停车"))==1)
	    		parkCheck.setChecked(true);
	    	else
	    		parkCheck.setChecked(false);
	    	// In server mode the pictures are appended after those the parent initData may have
	    	// added. Their maps have no "customField", so they are never treated as new uploads.
	    	if(localDataFlag.equals("0")){
	    		//服务器图片
	    		List plist=DataUtil.extractList(shopData, null, "附件信息","附件信息");
	    		if(plist!=null&&plist.size()>0)
	    			picList.addAll(plist);
	    		//服务器营业执照
    			String path=DataUtil.toStr(shopData.get("营业执照链接"));
    			if(!TextUtils.isEmpty(path)){
    				// An existing licence URL counts as a chosen licence, so validateInput accepts
    				// the form without a new licence image.
    				coverChanged=true;
    				CtWebImageLoader.loadImageUrlToView(SqModifyBusinessActivity.this, coverImage, UserApp.getServerBaseUrl() + path);
    			}
	    	}else if(localDataFlag.equals("1")){
	    		// This replaces picList rather than appending to it; a draft without the "附件信息"
	    		// list leaves picList empty.
	    		picList=(List<Map<String, Object>>) DataUtil.jsonToMap(DataUtil.toNonNullStr(shopData.get("附件信息"))).get("附件信息");
	    		if(picList==null)
	    			picList=new ArrayList<Map<String,Object>>();
	    		// Draft pictures that still carry "customField" were never uploaded. They go back
	    		// into newPics so that saving uploads them.
	    		for(Map<String, Object> pic:picList){
	    			if(pic.containsKey("customField"))
	    				newPics.add(pic);
	    		}
	    		//本地营业执照
	    		licenseData=DataUtil.toStr(shopData.get("营业执照链接"));
	    		// In draft mode the licence is a local path. Keeping it in licenseData makes the
	    		// save step upload it again.
	    		if(!TextUtils.isEmpty(licenseData)){
	    			coverChanged=true;
	    			ImageLoaderHelper.getInstance().displayImage(SqModifyBusinessActivity.this, licenseData, coverImage);
	    		}
	    	}
	    	showPicViews();
	    	refreshPicBanner();
    	}
    }
    
    @Override
    public void refreshPicBanner() {
    	// The count label and the pager are rebuilt from picList on every call, so this must run
    	// after each add or remove.
    	picCountView.setText(picList.size()+"张");
		BannerViewBuilder builder = new BannerViewBuilder(){
			@Override
			protected List<View> createViews() {
				List<View> views=new ArrayList<View>();
				for (Map<String,Object> picData:picList)
	        	{
	        		LayoutInflater layoutInflater=getLayoutInflater();
	    			View vv = layoutInflater.inflate(R.layout.act_sq_business_homepage_pic, null);
	    			ImageView image= (ImageView) vv.findViewById(R.id.image);
	    			// "customField" marks a local file shown from its path. Other entries are
	    			// server attachments, loaded by ID through the same image URL the list adapter
	    			// uses.
	    			if(picData.containsKey("customField")){
	    				ImageLoaderHelper.getInstance().displayImage(SqModifyBusinessActivity.this, picData.get("path")+"", image);
	    			}
	    			else{
	    				String url=UserApp.getServerBaseUrl() + "ct/cv.nx?cvId=12901&itemId="
	    	    				+ DataUtil.toStr(picData.get("ID")) + "&sizeType=3&addparam_P_IMGDN=1";
	    	    		CtWebImageLoader.loadImageUrlToView(SqModifyBusinessActivity.this, image, url);
	    			}
	    			// The picture map is stored on the view so the click handler can find which
	    			// entry to remove.
	    			image.setTag(picData);
	    			// The ImageView is detached from its inflated parent before being handed to
	    			// the pager, because a view with a parent cannot be added to another
	    			// container.
	    			ViewGroup toAddView=(ViewGroup) image.getParent();
	    			if(toAddView!=null)
	    				toAddView.removeAllViews();
	        		views.add(image);
	        	}
				return views;
			}};
		builder.setBuildMode(BannerViewBuilder.BuildMode.ADD_CHILD_VIEW);
		picPager.setAutoRolling(false);// 设置是否自动滚动
		picPager.setData(builder, new BannerItemClickListener(){
			@Override
			public void onItemClick(final View vItem,final int position) {
					UserApp.showDialog(UserApp.createAlertBuilder(SqModifyBusinessActivity.this).setTitle("提示")
			           		.setMessage("删除图片？")
			        		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			           		public void onClick(DialogInterface dialog, int whichButton) {
			           			// A new picture is only dropped from newPics. A server picture is
			           			// recorded in deletedPics so the server removes it on submit.
			           			Map<String, Object> data= (Map<String, Object>) vItem.getTag();
			           			if(data.containsKey("customField"))
			           				newPics.remove(data);
			           			else
			           				deletedPics.add(data);
			           			picList.remove(data);
			           			refreshPicBanner();
			           			if(picList.size()==0)
			           				hidePicViews();
								}
			           		})
			           	.setNegativeButton("取消", null).create());
				
			}});
    }
    
    @Override
	public void addSelectedPics(int requestCode, int resultCode,
			Intent data) {
		if (resultCode == RESULT_OK && data!=null) {
			@SuppressWarnings("unchecked")
			ArrayList<String> resultPathList = (ArrayList<String>) data
					.getExtras().getSerializable("intent_selected_picture");
			if (resultPathList != null) {
				for (String path : resultPathList) {
					File file = new File(path);
					// Missing, directory or unreadable paths are skipped with a toast, and the
					// rest of the selection still goes through.
					if (!file.exists() || file.isDirectory() || !file.canRead()) {
						UserApp.showShortToast(SqModifyBusinessActivity.this,
								"获取文件失败：" + file.getName());
						continue;
					}
					// The list is capped at 9 pictures. Selections beyond that are ignored without
					// a message.
					if (picList.size() == 9) {
						break;
					}
					Map<String, Object> picData = new HashMap<String, Object>();
					picData.put("path", file.getAbsolutePath()); 
					picData.put("describe", ""); 
					// orderno is 1-based and follows the list size at insertion. The third picture
					// added gets orderno 3.
					picData.put("orderno", picList.size()+1);
					picData.put("filename", file.getName());
					picData.put("customField", "相册");
					picList.add(picData);
					newPics.add(picData);
				}

				if (picList.size() > 0) {
					showPicViews();
					refreshPicBanner();
				}
			}
		}
	}
    @Override
	public void addCapturedPic() {
		File file=new File(capturePath);
		// A zero-length or missing capture file means no photo was taken, so nothing is added.
		if(file.length()==0)
			return;
		String filename=file.getName();
		Map<String,Object> picData=new HashMap<String,Object>();
		picData.put("type", "1");  
		picData.put("path", file.getAbsolutePath()); 
		picData.put("describe", "");  
		picData.put("orderno",picList.size()+1); 
		picData.put("filename", filename);  
		picData.put("customField", "拍照");  
		picList.add(picData);
		newPics.add(picData);
		if(picList.size()>0){
			showPicViews();
			refreshPicBanner();
		}
	}
    
    @Override
    public void bindListeners() {
		super.bindListeners();
		createButton.setOnClickListener(new View.OnClickListener()
		{
	    	@Override
	    	public void onClick(View v){
	    		if(validateInput()){
	    			// Uploads are needed only for new pictures or a licence path. Otherwise the
	    			// form is submitted at once.
	    			if(newPics.size()>0||!TextUtils.isEmpty(licenseData)){
	    				// uploadIdle guards against a second tap starting a parallel upload batch.
	    				// It is cleared before any upload begins.
	    				if(!uploadIdle)
	    					return;
	    				uploadIdle = false;
	    				// The counter restarts with each batch; checkUploadDone compares it
	    				// against the number of files started here.
	    				uploadCount = 0;
		    			if (newPics.size() > 0) {
		    				for (int i = 0; i < newPics.size(); i++) {
		    					uploadFile(DataUtil.toStr(newPics.get(i).get("path")));
		    				}
		    			}
		    			if (!TextUtils.isEmpty(licenseData)) {
		    				uploadFile(licenseData);
		    			}
	    			}else{
	    				submitBusiness();
	    			}
	    		}
	    	}});
    }
    
    //全部文件上传完成后再提交
    @Override
    public void checkUploadDone() {
    	// The expected count is the number of new pictures, plus one when a licence path is set.
    	// For example, 3 pictures and a licence submit when uploadCount reaches 4. With no new
    	// pictures, each call submits straight away.
    	if(newPics.size()>0){
	    	if(!TextUtils.isEmpty(licenseData)){
	    		if (uploadCount == newPics.size() +1) {
	    			submitBusiness();
	    		}
	    	}else{
	    		if (uploadCount == newPics.size() ) {
	    			submitBusiness();
	    		}
	    	}
    	}else{
    		submitBusiness();
    	}
    }
    
    @Override
    public boolean validateInput(){
    	if (this.picList.size()==0)
		{
			UserApp.showMessage("商家封面不能为空");
			return false;
		}
		// coverChanged is set when a licence exists on the server, when a draft licence path is
		// present, or elsewhere in the parent class. Without it the form is rejected.
		if (!coverChanged) {
	    	UserApp.showMessage("商家营业执照不能为空");
			return false;
		}
		if (sqIds==null||"".equals(sqIds)) {
	    	UserApp.showShortToast(SqModifyBusinessActivity.this, "所属社区不能为空");
			return false;
		}
		if (businessType==null||"".equals(businessType)) {
			UserApp.showShortToast(SqModifyBusinessActivity.this, "所属商家类型不可以为空");
			return false;
		}
		if(TextUtils.isEmpty(titleEdit.getText().toString())){
			UserApp.showShortToast(SqModifyBusinessActivity.this, "商家名称不可以为空");
			return false;
		}
		// Coordinates count as unset when both squares are under 0.1, meaning both values are
		// within about ±0.316 of zero. A latitude of 0.2 with a longitude of 0.1 is rejected,
		// while 31.2 with 121.5 passes.
		if(TextUtils.isEmpty(addressView.getText().toString())||(latitude*latitude<0.1 && longitude*longitude<0.1)){
			UserApp.showShortToast(SqModifyBusinessActivity.this, "商家详细地址不可以为空");
			return false;
		}
		if(TextUtils.isEmpty(introEdit.getText().toString())){
			UserApp.showShortToast(SqModifyBusinessActivity.this, "商家简介不可以为空");
			return false;
		}
		if(TextUtils.isEmpty(startTimeView.getText().toString())){
			UserApp.showShortToast(SqModifyBusinessActivity.this, "营业开始时间不可以为空");
			return false;
		}
		if(TextUtils.isEmpty(endTimeView.getText().toString())){
			UserApp.showShortToast(SqModifyBusinessActivity.this, "营业结束时间不可以为空");
			return false;
		}
    	return true;
    }

    @Override
	public void submitBusiness() {
		String cvCustUrl = UserApp.getServerBaseUrl()
				+ "ct/utf8cv.nx?dataType=json&cvId=12942&itemId=1";
		CtUrlDataLoader dataLoader = new CtUrlDataLoader();
		dataLoader.theCtx = SqModifyBusinessActivity.this;
		dataLoader.custDataUrl = cvCustUrl;
		Map<String, Object> postData = new HashMap<String, Object>();
		postData.put("addparam_bnId", shopId);
		postData.put("addparam_userId", UserApp.getInstance().getUserId());
		postData.put("addparam_bnName", titleEdit.getText().toString());
		postData.put("addparam_bnSqIds", sqIds);
		postData.put("addparam_bnPhone", phoneEdit.getText().toString());
		postData.put("addparam_bnAddress", addressView.getText().toString());
		// Opening hours go back in the same "start~end" form that initData splits when loading.
		StringBuffer buff=new StringBuffer(startTimeView.getText().toString()).append("~").append(endTimeView.getText().toString());
		postData.put("addparam_bnTime", buff);
		postData.put("addparam_bnZyyw", businessEdit.getText().toString());
		postData.put("addparam_bnBreif", introEdit.getText().toString());
		postData.put("addparam_isStop", parkCheck.isChecked()?"1":"0");
		postData.put("addparam_isWifi", wifiCheck.isChecked()?"1":"0");
		postData.put("addparam_lat", latitude);
		postData.put("addparam_lng", longitude);
		postData.put("addparam_bntype", businessType);
		// The session ID is sent only when files were uploaded, tying those attachments to this
		// shop.
		if(newPics.size()>0||!TextUtils.isEmpty(licenseData))
			postData.put("addparam_ATTSESSIONID", sessionId);
		// Removed server pictures are sent as one JSON object under "deletejson".
		if(deletedPics.size()>0){
			Map<String, Object> pics=new HashMap<String, Object>();
			pics.put("deletejson", deletedPics);
			postData.put("addparam_JSONDELETESTR", DataUtil.mapToJson(pics));
		}
		dataLoader.postParams = postData;
		Log.i("postParams",postData.toString());
		dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			public void afterFetchData() {

			}

			@Override
			public void onDataLoaded(CtDataLoader loader) {
				// uploadIdle stays false on success because the screen is about to finish.
				uploadIdle = false;
				UserApp.showMessage("修改成功");
				setResult(RESULT_OK);
				// On success from a draft, the draft's ID field is written so the stored row is
				// linked to this shop.
				readDraftKey();
				finish();
			}

			@Override
			public void onDataError(String szErr) {
				UserApp.showAlert(SqModifyBusinessActivity.this, "修改出错", szErr);
				uploadIdle = true;
			}

			@Override
			public void onDataCanceled() {
				uploadIdle = true;
			}
		});
		dataLoader.cacheExpireTm = 0;
		dataLoader.showProgress = true;
		dataLoader.loadData();
		uploadIdle = false;
	}

    /**
     * Only draft-based edits touch the "sq_shop2" draft store; server-based edits leave it
     * unchanged.
     */
    private void readDraftKey(){
        if(localDataFlag.equals("1")){
        	DraftWriter.saveField(this, "sq_shop2", "ID", shopId);
        }
    }
    
    @Override
   	protected void handleBack(){
    	// While an upload or submit is running, back is refused with a message, so the screen
    	// cannot close mid-batch.
    	if(uploadIdle){
    		UserApp.createAlertBuilder(SqModifyBusinessActivity.this).setTitle("提示")
            		.setMessage("您即将退出修改界面，请问是否保存草稿？")
         		.setPositiveButton("保存", new DialogInterface.OnClickListener() {
         			public void onClick(DialogInterface dialog, int whichButton) {
         				loadDraft();
         				finish();
         			 }
                  })
     		.setNeutralButton("退出", new DialogInterface.OnClickListener() {
     			public void onClick(DialogInterface dialog, int whichButton) {
     				readDraftKey();
     				finish();
  			 }
               })
            	.setNegativeButton("取消", null).show();
    	}else{
    		UserApp.showMessage("正在上传，请不要退出");
    	}
    }
    
    private void loadDraft() {
		// When nothing new was chosen, the cover and licence fall back to the links from the
		// original shop data, so the draft still refers to the existing images.
		String tempPendingKey=pendingKey==null?DataUtil.toNonNullStr(shopData.get("商家封面链接")):pendingKey;
		String tempLicenseData=licenseData==null?DataUtil.toNonNullStr(shopData.get("营业执照链接")):licenseData;
		DraftWriter.saveShop(SqModifyBusinessActivity.this, parkCheck.isChecked() ? "1" : "0" , wifiCheck.isChecked()? "1" : "0", tempPendingKey, titleEdit.getText().toString(), longitude, latitude, businessType, new StringBuffer(startTimeView.getText().toString()).append("~").append(endTimeView.getText().toString()).toString(), addressView.getText().toString(),
				sqNames,sqIds, introEdit.getText().toString(), phoneEdit.getText().toString(),shopId,localDataFlag,picList,licenseData);
	}
}
