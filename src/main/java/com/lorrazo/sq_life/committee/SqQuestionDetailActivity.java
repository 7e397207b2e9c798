/*
 * Loads one question's detail from the server and shows it in the layout's tagged views.
 * getLayoutId and getDetailUrl are overridable, so subclasses reuse the same flow for other
 * records. Tag views are filled only after the response arrives, from the itemList map.
 */
package com.lorrazo.sq_life.committee;

import android.app.Activity;
import android.os.Bundle;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.common.helpers.TitleBarHelper;
import com.lorrazo.sq_life.R;

import java.util.Map;

/**
 * 查看向居委会提的问题及回复（extra: questionid）
 */
public class SqQuestionDetailActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout comes from the overridable getLayoutId and is set before loadDetail, whose
		// callback fills tags in that layout.
		setContentView(getLayoutId());
		loadDetail();
	}

	protected int getLayoutId() {
		return R.layout.act_sq_question_detail;
	}

	protected String getDetailUrl() {
		return UserApp.getServerBaseUrl() + "sqgj_committee.nx?api_act=question/detail&userId="
				+ UserApp.getInstance().getUserId() + "&questionid=" + getIntent().getStringExtra("questionid");
	}

	private void loadDetail() {
		CtUrlDataLoader dataLoader = new CtUrlDataLoader();
		dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataLoaded(CtDataLoader loader) {
				// itemList is read as one map. If it is not a map, nothing is filled and no error
				// is shown.
				Map<String, Object> info = DataUtil.toMap(loader.dataMap.get("itemList"));
				if (info != null)
					CtActEnvHelper.createCtTagUIEx(SqQuestionDetailActivity.this, null, info, null);
			}

			@Override
			public void onDataError(String errorMsg) {
				UserApp.showAlert(SqQuestionDetailActivity.this, "错误", errorMsg);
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
		dataLoader.custDataUrl = getDetailUrl();
		dataLoader.cacheExpireTm = 0; // 数据不需要缓存
		// The loader is initialised with the activity before loadData starts the request.
		dataLoader.init(this, 1);
		dataLoader.loadData();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The title bar helper is paused and resumed together with the activity.
		TitleBarHelper.pauseActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		TitleBarHelper.resumeActivity(this);
	}
}
