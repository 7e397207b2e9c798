/*
 * Create screen for a new volunteer service. A cover image is required. Publishing runs as input
 * check, cover upload, then publish2 from onUploadDone, which posts the fields with the upload's
 * session id. Unfinished input is kept as a draft in the "sq_service" draft store, keyed by the
 * optional "draftKey" extra. fillDraft reloads the draft on open. onStop saves it automatically
 * while shouldSaveDraft is set, and goBack lets the user save it, delete it or cancel. A
 * successful publish deletes the draft, stops autosaving, removes the temporary image and closes
 * the screen.
 */
package com.lorrazo.sq_find.service;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.sq_common.activity.BottomMenuDialog;
import com.lorrazo.sq_common.util.BitmapUtils;
import com.lorrazo.sq_common.util.OrgPrefs;
import com.lorrazo.sq_common.util.OrgRoleManager;
import com.lorrazo.sq_common.util.ParamUtils;
import com.lorrazo.sq_events.publish.BPublishActivity;
import com.lorrazo.sq_find.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SqPublishServiceActivity extends BPublishActivity {

	protected ImageView coverImage;
	protected EditText titleEdit;
	protected EditText contentEdit;
	private EditText addressEdit;
	private EditText timeEdit;
	private TextView rangeView;

	/**
	 * Null for a fresh screen; set from the "draftKey" extra when reopening a draft, and passed to
	 * both saving and deleting.
	 */
	private String draftKey = null;
	/**
	 * Cleared on every deliberate exit and on a successful publish, so onStop does not write the
	 * draft back afterwards.
	 */
	protected boolean shouldSaveDraft = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sq_publish_service);
		CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
		// One session id per screen; the cover upload and publish2's addparam_ATTSESSIONID must
		// share it.
		sessionId = DataUtil.newSessionId();
		initViews();
		initListeners();
		fillDraft();
	}

	@Override
	public void publish() {
		if (checkInput()) {
			// Unlike the edit screen, a cover is mandatory here, so every successful check leads
			// to an upload and then publish2.
			if (coverImagePath == null) {
				UserApp.showMessage("请设置封面");
			} else
				uploadFile(coverImagePath);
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

				BottomMenuDialog dialog = new BottomMenuDialog(SqPublishServiceActivity.this, list, "NAME");

				dialog.setListener(new BottomMenuDialog.OnItemSelectListener() {
					@Override
					public void onItemSelected(int pos) {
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
		coverImage = (ImageView) findViewById(R.id.mainview);
		titleEdit = (EditText) findViewById(R.id.et_title);
		contentEdit = (EditText) findViewById(R.id.et_context);
		timeEdit = (EditText) findViewById(R.id.et_time);
		// The time field is prefilled with today's date in the 年/月/日 pattern; a loaded draft
		// overwrites it.
		String currentDate = new SimpleDateFormat("yyyy年MM月dd日").format(new Date(System.currentTimeMillis()));
		timeEdit.setText(currentDate);
		addressEdit = (EditText) findViewById(R.id.et_address);
		rangeView = (TextView) findViewById(R.id.select_range);

		// Same visibility rule as the edit screen: only admins or ROLETYPE "150" can pick a scope.
		if (!OrgRoleManager.getInstance().isAnyAdmin() &&
				!"150".equals(DataUtil.asStringSafe(UserApp.getInstance().getUserInfoMap().get("ROLETYPE")))) {
			rangeView.setVisibility(View.GONE);
		} else {
			rangeView.setVisibility(View.VISIBLE);
		}
	}


	protected void fillDraft() {
		if (getIntent().hasExtra("draftKey"))
			draftKey = getIntent().getStringExtra("draftKey");
		// A draft is loaded only for a non-empty key; a null or empty key starts a blank form.
		if (!TextUtils.isEmpty(draftKey)) {
			Map<String, Object> dm = com.lorrazo.sq_common.draft.DraftWriter.loadRecord(this, "sq_service", draftKey);
			if (dm != null) {
				coverImagePath = DataUtil.asString(dm.get("cover"));
				titleEdit.setText(DataUtil.asString(dm.get("title")));
				contentEdit.setText(DataUtil.asString(dm.get("content")));
				timeEdit.setText(DataUtil.asString(dm.get("time")));
				addressEdit.setText(DataUtil.asString(dm.get("address")));
				// A missing rangeLevel falls back to -1; saveDraft stores the scope as its decimal
				// string, e.g. "2".
				selectedScope = DataUtil.asIntOrDefault(dm.get("rangeLevel"), -1);
				if (selectedScope >= 0) {
					rangeView.setText(scopeNames[selectedScope]);
				} else {
					rangeView.setText("");
				}
				// A saved cover of "" means no cover, so the path is reset to null and publish
				// will ask for one.
				if (!coverImagePath.equals("")) {
					Bitmap source = BitmapUtils.decodeSampledFile(coverImagePath);
					coverImage.setImageDrawable(new BitmapDrawable(source));
				} else
					coverImagePath = null;
			}
		}

	}

	private void publish2() {

		CtUrlDataLoader ctUrlDataLoader = new CtUrlDataLoader();
		ctUrlDataLoader.theCtx = this;

		// NewAndSave creates the record from the main.* fields in one request.
		ctUrlDataLoader.custDataUrl = UserApp.getServerBaseUrl() + "ct/utf8cv.nx?dataType=json&ctAction=NewAndSave&isWM=1&cvId=11590";

		Map<String, Object> params = new HashMap<String, Object>();

		params.put("main.标题", titleEdit.getText().toString());
		params.put("main.内容", contentEdit.getText().toString());
		params.put("main.活动时间", timeEdit.getText().toString());
		params.put("main.活动地点", addressEdit.getText().toString());
		params.put("main.作者编号", UserApp.getInstance().getUserId());
		params.put("main.作者名称", UserApp.getInstance().getRealName());

		params.put("addparam_userId", UserApp.getInstance().getUserId());

		// Same scope mapping as the edit screen: -1 or 3 is org level, 0 and 1 take entries 1 and
		// 2 of the parent ids, 2 the current parent id.
		if (OrgRoleManager.getInstance().isAnyAdmin() ||
				"150".equals(DataUtil.asStringSafe(UserApp.getInstance().getUserInfoMap().get("ROLETYPE")))) {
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
				params.put("addparam_QID", OrgPrefs.getCurSqPId());
				params.put("addparam_SQID", "0");
			}
		} else {
			params.put("addparam_QID", "0");
			params.put("addparam_SQID", OrgPrefs.getCurOrgId());
		}

		// Always attached, because publish only reaches here after a cover upload.
		params.put("addparam_ATTSESSIONID", sessionId);

		ctUrlDataLoader.postParams = params;
		ctUrlDataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {

			@Override
			public void onDataLoaded(CtDataLoader ctDataLoader) {
				if (ctDataLoader.resultCode.equals("0")) {
					// On success the draft is deleted and autosave is stopped before finish, so
					// onStop cannot save the published content again.
					deleteDraft();
					shouldSaveDraft = false;
					UserApp.showShortToast(SqPublishServiceActivity.this, "创建成功!");
					UserApp.getInstance().incrementUpdateCounter("PLAZAWXBBS_"+UserApp.getInstance().getUserId());

					// 通知更新org数据
					ParamUtils.clearUserFields("REFRESH_ORG_LIST");
					// The temporary image is removed only on success; on failure it stays for a
					// retry.
					if (tempImagePath != null) {
						File f = new File(tempImagePath);
						if (f.exists())
							f.delete();
					}
					finish();
				} else {
					UserApp.showShortToast(SqPublishServiceActivity.this, "创建失败!");
					canLeave = true;
				}
			}

			@Override
			public void onDataError(String error) {
				UserApp.showAlert(SqPublishServiceActivity.this, "发布出错", error);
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
		ctUrlDataLoader.showProgress = true;
		ctUrlDataLoader.loadData();
		// Blocks goBack until one of the callbacks above reports failure or cancellation.
		canLeave = false;
	}

	@Override
	public void onUploadDone() {
		UserApp.showMessage("上传封面成功");
		publish2();
	}

	// 输入检查
	protected boolean checkInput() {
		if (TextUtils.isEmpty(titleEdit.getText().toString())) {
			UserApp.showShortToast(this, "标题不可以为空");
			return false;
		}

		if (TextUtils.isEmpty(contentEdit.getText().toString())) {
			UserApp.showShortToast(this, "内容不可以为空");
			return false;
		}

		if (TextUtils.isEmpty(timeEdit.getText().toString())) {
			UserApp.showShortToast(this, "举办时间不可以为空");
			return false;
		}

		if (TextUtils.isEmpty(addressEdit.getText().toString())) {
			UserApp.showShortToast(this, "举办地点不可以为空");
			return false;
		}

		return true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saves automatically when the screen stops, unless an exit path or a successful publish
		// has turned autosave off, or nothing has been entered.
		if (shouldSaveDraft && hasUnsavedContent())
			saveDraft();
	}

	public void saveDraft() {
		// Arguments go in the order cover, scope string, title, content, address, time, with
		// address before time.
		com.lorrazo.sq_common.draft.DraftWriter.saveService(
				this,
				draftKey,
				coverImagePath,
				selectedScope + "",
				titleEdit.getText().toString(),
				contentEdit.getText().toString(),
				addressEdit.getText().toString(),
				timeEdit.getText().toString()
				);
	}

	public boolean hasUnsavedContent() {
		// The time field is not checked, so the prefilled date alone never counts as unsaved
		// content; a chosen scope does.
		return !TextUtils.isEmpty(coverImagePath)
				|| !titleEdit.getText().toString().equals("")
				|| !contentEdit.getText().toString().equals("")
				|| !addressEdit.getText().toString().equals("")
				|| selectedScope != -1;
	}

	@Override
	public void goBack() {
		if (!canLeave) {
			UserApp.showMessage("正在上传，请不要退出");
			return;
		}
		// "取消" keeps the screen open and leaves shouldSaveDraft set, so a later onStop can still
		// save the draft.
		if (hasUnsavedContent()) {
			AlertDialog.Builder builder = UserApp.createAlertBuilder(this);
			builder.setTitle("提示").setMessage("您即将退出发布界面，请问是否保存草稿？").setPositiveButton("保存", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					saveDraft();
					shouldSaveDraft = false;
					finish();
				}
			}).setNeutralButton("删除", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					shouldSaveDraft = false;
					// 删除草稿
					deleteDraft();
					finish();
				}
			}).setNegativeButton("取消", null).show();
		} else {
			// Nothing worth keeping, so autosave is turned off and the screen closes without
			// writing a draft.
			shouldSaveDraft = false;
			finish();
		}
	}

	private void deleteDraft() {
		// Writes draftKey into the "keyId" field of the "sq_service" store through
		// DraftWriter.saveField; both the success path and the dialog's delete button use this.
		com.lorrazo.sq_common.draft.DraftWriter.saveField(this, "sq_service", "keyId", draftKey);
	}

}
