package com.lorrazo.sq_life.committee;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.common.helpers.TitleBarHelper;
import com.lorrazo.sq_life.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 向居委会提问（extra: committeeid）
 */
public class SqSendQuestionActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());
		CtActEnvHelper.createCtTagUI(this, null, new CtActEnvHelper.OnCtViewUrlExecEvent() {
			@Override
			public boolean doExecUrl(Activity hostActivity, View curView, String actUrl) {
				if (actUrl.contains("cmd://submit/")) {
					submit();
					return true;
				}
				return false;
			}
		});
	}

	protected int getLayoutId() {
		return R.layout.act_sq_send_question;
	}

	/** 检查输入并给出提交的参数，输入不全时返回null */
	protected Map<String, Object> buildParams() {
		String title = CtActEnvHelper.getCtViewValue(this, "et_title").trim();
		String content = CtActEnvHelper.getCtViewValue(this, "et_content").trim();
		if (title.length() == 0 || content.length() == 0) {
			UserApp.showMessage("标题和内容不能为空");
			return null;
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("title", title);
		params.put("content", content);
		// The name is sent untrimmed and may be empty; only title and content are required.
		params.put("post_name", CtActEnvHelper.getCtViewValue(this, "et_name"));
		// committeeid is read as a String extra.
		params.put("committeeid", getIntent().getStringExtra("committeeid"));
		return params;
	}

	protected String getSubmitUrl() {
		return UserApp.getServerBaseUrl() + "sqgj_committee.nx?api_act=question/send&userId=" + UserApp.getInstance().getUserId();
	}

	private void submit() {
		Map<String, Object> params = buildParams();
		// A null result means buildParams has already shown why the input is incomplete, so no
		// request is sent.
		if (params == null)
			return;
		CtUrlDataLoader dataLoader = new CtUrlDataLoader();
		dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataLoaded(CtDataLoader loader) {
				// status is joined with "" so that a missing value becomes "null" and counts as
				// failure, not as a crash.
				if ("success".equals(loader.dataMap.get("status") + "")) {
					UserApp.showMessage("发送成功");
					// RESULT_OK tells the calling screen that the text was sent.
					setResult(RESULT_OK);
					finish();
				} else {
					UserApp.showMessage("发送失败，请稍后重试");
				}
			}

			@Override
			public void onDataError(String errorMsg) {
				UserApp.showAlert(SqSendQuestionActivity.this, "错误", errorMsg);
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
		// Setting postParams makes the loader send the form values with the request.
		dataLoader.postParams = params;
		dataLoader.custDataUrl = getSubmitUrl();
		dataLoader.cacheExpireTm = 0; // 数据不需要缓存
		dataLoader.init(this, 1);
		dataLoader.loadData();
	}

	@Override
	protected void onPause() {
		super.onPause();
		TitleBarHelper.pauseActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		TitleBarHelper.resumeActivity(this);
	}
}
