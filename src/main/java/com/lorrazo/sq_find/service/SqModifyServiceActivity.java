/*
 * Edit screen for an existing volunteer service record passed in through the "dataMap" extra.
 * onCreate builds the views, wires listeners and copies the record into them. The optional
 * "jurisdiction" extra presets the publishing scope. publish validates the input, then either
 * uploads a newly picked cover first or goes straight to submitModify. When the upload ends,
 * onUploadDone calls submitModify. submitModify posts the changed fields and the scope-derived
 * QID/SQID pair to the server. It shares selectedScope, scopeNames, coverImagePath, sessionId and
 * canLeave with the inherited publish base, and canLeave keeps goBack from closing the screen
 * while a request is outstanding.
 */
package com.lorrazo.sq_find.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.sq_common.activity.BottomMenuDialog;
import com.lorrazo.sq_common.util.OrgPrefs;
import com.lorrazo.sq_common.util.OrgRoleManager;
import com.lorrazo.sq_events.publish.BPublishActivity;
import com.lorrazo.sq_find.R;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SqModifyServiceActivity extends BPublishActivity {

	protected ImageView coverImage;
	protected EditText titleEdit;
	protected EditText contentEdit;
	protected EditText addressEdit;
	private TextView timeView;
	protected Button submitButton;
	private TextView titleView;
	private TextView rangeView;

	

	/**
	 * The record being edited; fillData and submitModify read it without a null check, so the
	 * "dataMap" extra must be supplied.
	 */
	private Map<String,Object> dataMap=null;
	/**
	 * Stays empty when the extra is absent, in which case none of the four jurisdiction branches
	 * in initViews match.
	 */
	private String jurisdiction="";
	/**
	 * True once the record already has an attachment or a new image has been picked; validateInput
	 * refuses to publish while it is false.
	 */
	boolean hasCover = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sq_publish_service);
		CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
		Bundle bd=getIntent().getExtras();
		if(bd.containsKey("dataMap"))
			dataMap=(Map<String, Object>) bd.get("dataMap");
		if(bd.containsKey("jurisdiction"))
			jurisdiction=bd.getString("jurisdiction");
		initViews();
		initListeners();
		fillData();
	}
	
	@Override
	public void publish() {
		if (validateInput()) {
			// A newly picked cover is uploaded first and the record is saved from onUploadDone;
			// without one the existing attachment is kept and the record is saved at once.
			if (coverImagePath != null) {
				uploadFile(coverImagePath);
			} else {
				submitModify();
			}
		}
	}
	
	protected void initListeners() {
		coverImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickFromGallery();
			}
		});

		rangeView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				final List<Map<String, Object>> list = buildScopeList();

				BottomMenuDialog dialog = new BottomMenuDialog(SqModifyServiceActivity.this, list, "NAME");

				dialog.setListener(new BottomMenuDialog.OnItemSelectListener() {
					@Override
					public void onItemSelected(int pos) {
						// LEVEL from the chosen entry indexes scopeNames when it is 0 or more; a
						// negative level clears the label and later sends the org-level ids.
						selectedScope = DataUtil.asInt(list.get(pos).get("LEVEL"));
						if (selectedScope >= 0) {
							rangeView.setText(scopeNames[selectedScope]);
						} else {
							rangeView.setText("");
						}
					}
				});

				UserApp.showDialog(dialog);
			}
		});
	}

	protected void initViews() {

		titleView=(TextView)findViewById(R.id.middle_title);
		titleView.setText("修改志愿服务");
		coverImage = (ImageView) findViewById(R.id.mainview);
		titleEdit = (EditText) findViewById(R.id.et_title);
		rangeView=(TextView)findViewById(R.id.select_range);
		contentEdit = (EditText) findViewById(R.id.et_context);
		submitButton = (Button) findViewById(R.id.creat_plaza);
		submitButton.setText("提交");
		timeView = (TextView) findViewById(R.id.et_time);
		addressEdit = (EditText) findViewById(R.id.et_address);

		// The scope picker is offered only to admins or users whose ROLETYPE is "150";
		// submitModify applies the same test before it uses selectedScope.
		if (!OrgRoleManager.getInstance().isAnyAdmin() &&
				!"150".equals(DataUtil.asStringSafe(UserApp.getInstance().getUserInfoMap().get("ROLETYPE")))) {
			rangeView.setVisibility(View.GONE);
		} else {
			rangeView.setVisibility(View.VISIBLE);
			// Maps the jurisdiction to the scope index used by scopeNames and by the QID/SQID
			// branches in submitModify: province 0, city 1, area 2, org 3.
			if (jurisdiction.equals("province")){
				selectedScope = 0;
			}else if (jurisdiction.equals("city")){
				selectedScope = 1;
			}else if (jurisdiction.equals("area")){
				selectedScope = 2;
			}else if (jurisdiction.equals("org")){
				selectedScope = 3;
			}
			// Guards the scopeNames lookup so a scope of -1 leaves the label as the layout set it.
			if (selectedScope != -1) {
				rangeView.setText(scopeNames[selectedScope]);
			}
		}
	}

	protected void fillData() {
		// A fresh session id per edit screen; submitModify sends it as addparam_ATTSESSIONID only
		// when a new cover was picked.
		sessionId= DataUtil.newSessionId();
		titleEdit.setText(DataUtil.asStringSafe(dataMap.get("标题")));
		contentEdit.setText(DataUtil.asStringSafe(dataMap.get("内容")));
		timeView.setText(DataUtil.asStringSafe(dataMap.get("活动时间")));
		addressEdit.setText(DataUtil.asStringSafe(dataMap.get("活动地点")));
		// An attachment value that prints as "[]" means the record has no pictures, so the
		// placeholder logo is shown and hasCover stays false.
		if(dataMap.get("附件信息").toString().equals("[]")){

			coverImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_public_logo));
			hasCover = false;
		}
		else{
			List<Map<String, Object>> picList = DataUtil.getList(dataMap, null, "附件信息", "附件信息");
			if(picList.size()>0) {
				// Shows the first attachment's picture by its ID at sizeType 3; the remaining
				// attachments are not displayed.
				String url=UserApp.getServerBaseUrl()+ "ctweixun.nx?action=getPic&picId=" + picList.get(0).get("ID") + "&sizeType=3&loadingImgRes=otherbg";
				CtWebImageLoader.loadImageUrlToView(this, coverImage,url);
				hasCover = true;
			}
			else{

				coverImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_public_logo));
				hasCover = false;
			}
		}
	}


	@Override
	public void onUploadDone() {
		UserApp.showMessage("上传封面成功");
		// Saving only after the upload finishes keeps the record from being submitted before its
		// new cover exists on the server.
		submitModify(); // 提交修改
	}

	protected void submitModify(){
		CtUrlDataLoader ctUrlDataLoader=new CtUrlDataLoader();
		ctUrlDataLoader.theCtx =this;

		ctUrlDataLoader.custDataUrl= UserApp.getServerBaseUrl() + "ct/utf8cv.nx?dataType=json&itemId=1&cvId=12002&itemId=1";
		Map<String, Object> params = new HashMap<String, Object>();

		// The record's own ID tells the server which service to overwrite.
		params.put("addparam_HDID",dataMap.get("ID"));
		params.put("addparam_USERID", UserApp.getInstance().getUserId());
		params.put("addparam_HDTITLE", titleEdit.getText().toString());
		params.put("addparam_HDCONTENT", contentEdit.getText().toString());
		params.put("addparam_HDSJ", timeView.getText().toString());
		params.put("addparam_HDDZ", addressEdit.getText().toString());

		if (OrgRoleManager.getInstance().isAnyAdmin() ||
				"150".equals(DataUtil.asStringSafe(UserApp.getInstance().getUserInfoMap().get("ROLETYPE")))) {
			// Scope -1 or 3 posts at org level (QID "0", SQID the current org); 0 and 1 take
			// entries 1 and 2 of the parent ids; 2 takes the current parent id. A value outside
			// -1..3 adds neither key.
			if (selectedScope == -1 || selectedScope == 3) {
				params.put("addparam_QID", "0");
				params.put("addparam_SQID", OrgPrefs.getCurOrgId());
			} else if (selectedScope == 0) {
				params.put("addparam_QID", OrgPrefs.getPIds(this).get(1));
				params.put("addparam_SQID", "0");
			} else if (selectedScope == 1) {
				params.put("addparam_QID", OrgPrefs.getPIds(this).get(2));
				params.put("addparam_SQID", "0");
			} else if (selectedScope == 2) {
				params.put("addparam_QID",OrgPrefs.getCurSqPId());
				params.put("addparam_SQID", "0");
			}
		} else {
			params.put("addparam_QID", "0");
			params.put("addparam_SQID", OrgPrefs.getCurOrgId());
		}

		// validateInput has already set hasCover when coverImagePath is non-null, so in practice
		// the session id is attached exactly when a new cover was uploaded.
		if (coverImagePath != null&&hasCover) {
			params.put("addparam_ATTSESSIONID", sessionId);
		}

		ctUrlDataLoader.postParams=params;


		ctUrlDataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {

			@Override
			public void onDataLoaded(CtDataLoader loader) {
				// Result code "0" is success: the two update counters are bumped, RESULT_OK is
				// returned to the caller and the screen closes; any other code lets the user leave
				// again.
				if (loader.resultCode.equals("0")) {
					UserApp.showShortToast(SqModifyServiceActivity.this, "修改成功!");
					UserApp.getInstance().incrementUpdateCounter("PLAZAWXBBS_"+UserApp.getInstance().getUserId());
					UserApp.getInstance().incrementUpdateCounter("WXBBS");
					setResult(Activity.RESULT_OK);
					finish();
				} else {
					UserApp.showShortToast(SqModifyServiceActivity.this, "修改失败!");
					canLeave = true;
				}
			}

			@Override
			public void onDataError(String errmsg) {
				UserApp.showLongToast(SqModifyServiceActivity.this, errmsg);
				canLeave = true;
			}

			@Override
			public void onDataCanceled() {
				canLeave = true;
			}

			@Override
			public void afterFetchData() {

			}

			;
		});
		ctUrlDataLoader.cacheExpireTm = 0;
		ctUrlDataLoader.showProgress=true;
		ctUrlDataLoader.loadData();
		// Blocks goBack while the request is outstanding; each failure and cancel callback sets it
		// back to true.
		canLeave=false;

	}

	protected boolean validateInput() {
		if (TextUtils.isEmpty(titleEdit.getText().toString())) {
			UserApp.showShortToast(this, "志愿服务名称不可以为空");
			return false;
		}

		if (TextUtils.isEmpty(contentEdit.getText().toString())) {
			UserApp.showShortToast(this, "志愿服务内容不可以为空");
			return false;
		}

		if (TextUtils.isEmpty(timeView.getText().toString())) {
			UserApp.showShortToast(this, "志愿服务时间不可以为空");
			return false;
		}

		if (TextUtils.isEmpty(addressEdit.getText().toString())) {
			UserApp.showShortToast(this, "志愿服务地点不可以为空");
			return false;
		}

		// A newly picked image counts as a cover even when the record had none.
		if (coverImagePath != null) hasCover = true;
		if(!hasCover){
			UserApp.showShortToast(this,"请设置活动封面");
			return false;
		}

		return true;
	}
	@Override
	public void goBack() {
		// Leaving is refused while a submit or upload is in progress.
		if (!canLeave) {
			UserApp.showMessage("正在上传，请不要退出");
			return ;
		}
		AlertDialog.Builder aDialog =UserApp.createAlertBuilder(this);
		aDialog.setTitle("注意").setMessage("未保存的内容将丢失，是否确定要退出？")
                .setPositiveButton("退出", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog,int which) {
						// Deletes the file at coverImagePath before closing, since the edit is
						// being abandoned.
						if(coverImagePath!=null){
							File f = new File(coverImagePath);
							if(f.exists())
								f.delete();
						}
						finish();

					}
		}).setNegativeButton("取消", null).show();
	}

}
