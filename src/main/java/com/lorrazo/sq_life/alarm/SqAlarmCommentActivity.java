package com.lorrazo.sq_life.alarm;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RatingBar;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.common.helpers.TitleBarHelper;
import com.lorrazo.sq_life.R;
import com.lorrazo.weixun.msgview.bbs.NoScrollGridView;

import java.util.List;
import java.util.Map;

public class SqAlarmCommentActivity extends Activity {

	private NoScrollGridView spanGrid;
	private RatingBar ratingBar;
	/**
	 * Stays null until a grid cell is tapped; submitComment refuses to send while it is null.
	 */
	private String optionId;

	/**
	 * Receives URL commands raised by the tagged views; returning true marks the URL as consumed.
	 */
	CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent() {

		@Override
		public boolean doExecUrl(Activity activity, View sender, String url) {
			return handleUrl(sender, url);
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.act_sq_alarm_comment);
		// Builds the tag-driven UI with no data map and sends its URL commands through
		// urlExecListener.
		CtActEnvHelper.createCtTagUI(this, null, urlExecListener);
		CtActEnvHelper.setViewValue(this, "middle_title", "评价");

		initViews();
		loadSpanList();
	}

	private void initViews() {
		spanGrid = (NoScrollGridView) this.findViewById(R.id.gv_span);
		ratingBar = (RatingBar) this.findViewById(R.id.ratingbar);
	}

	/**
	 * Only the submit_comment prefix is handled; any other URL returns false and is left to the
	 * caller.
	 */
	protected boolean handleUrl(View sender, String url) {
		boolean handled = false;
		if (url.startsWith("cmd://submit_comment/")) {
			submitComment();
			handled = true;
		}
		return handled;
	}

	private void submitComment() {
		if (optionId == null) {
			UserApp.showShortToast(this, "请选择评论标签！");
			return;
		}
		// The float rating is cast to int, so half stars are dropped: 2.5 becomes 2 and 0.5
		// becomes 0, which is then rejected.
		int value = (int) ratingBar.getRating();
		if (value == 0) {
			UserApp.showMessage("请选择满意度");
			return;
		}
		String content = CtActEnvHelper.getCtViewValue(this, "et_context");

		CtUrlDataLoader dl = new CtUrlDataLoader();
		dl.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {

			@Override
			public void onDataLoaded(CtDataLoader loader) {
				// A reply with no data map, or with any STATE other than "OK", leaves the screen
				// open with no message.
				if (loader.dataMap != null) {
					if ("OK".equals(DataUtil.toStr(loader.dataMap.get("STATE")))) {
						UserApp.showShortToast(SqAlarmCommentActivity.this,
								"评价成功！");
						SqAlarmCommentActivity.this.setResult(Activity.RESULT_OK);
						SqAlarmCommentActivity.this.finish();
					}
				}
			}

			@Override
			public void onDataError(String err) {
				UserApp.showAlert(SqAlarmCommentActivity.this, "错误", err);
			}

			@Override
			public void onDataCanceled() {
				// A cancelled request also closes the screen, unless it is already finishing.
				UserApp.showMessage("获取数据操作中止");
				if (!SqAlarmCommentActivity.this.isFinishing())
					SqAlarmCommentActivity.this.finish();
			}

			@Override
			public void afterFetchData() {

			}
		});
		dl.showProgress = true;
		// content is URL-encoded; optionId is a server-given ID and is appended as it is.
		dl.custDataUrl = UserApp.getServerBaseUrl()
				+ "ct/utf8cv.nx?dataType=json&cvId=12402&itemId=1&isWM=1&tbId="
				+ this.getIntent().getStringExtra("tbId") + "&objectId="
				+ this.getIntent().getStringExtra("objectId") + "&starValue="
				+ value + "&content=" + NetUtil.urlEncode(content) + "&optionId=" + optionId;
		dl.init(this, 1);
		dl.loadData();
	}

	private void loadSpanList() {
		CtUrlDataLoader dl = new CtUrlDataLoader();
		dl.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {

			@Override
			public void onDataLoaded(CtDataLoader loader) {
				if (loader.dataMap == null)
					return;
				// Rows come from "itemList", with their keys taken from "colNameList".
				List<Map<String, Object>> list = DataUtil.getMapList(
						loader.dataMap, null, "itemList", "colNameList");
				// When the list is empty the grid gets no adapter, optionId stays null, and
				// submitting is refused.
				if (list.size() > 0) {
					final AlarmCommentAdapter adapter = new AlarmCommentAdapter(SqAlarmCommentActivity.this, list);
					spanGrid.setAdapter(adapter);
					spanGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							adapter.setSelectedPosition(position);
							adapter.notifyDataSetChanged();
							// The last tapped cell wins, and its "ID" is what submitComment sends
							// as optionId.
							optionId = DataUtil.toStr(list.get(position).get("ID"));
						}
					});
				}
			}

			@Override
			public void onDataError(String err) {
				UserApp.showAlert(SqAlarmCommentActivity.this, "错误", err);
			}

			@Override
			public void onDataCanceled() {
				UserApp.showMessage("获取数据操作中止");
				if (!SqAlarmCommentActivity.this.isFinishing())
					SqAlarmCommentActivity.this.finish();
			}

			@Override
			public void afterFetchData() {

			}
		});
		dl.showProgress = true;
		dl.custDataUrl = UserApp.getServerBaseUrl()
				+ "/ct/cvt.nx?isWM=1&cvtId=11881&addparam_typeId=1";
		dl.init(this, 1);
		dl.loadData();
	}

	@Override
	protected void onResume() {
		// The TitleBarHelper resume and pause calls are paired across onResume and onPause.
		TitleBarHelper.resumeActivity(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		TitleBarHelper.pauseActivity(this);
		super.onPause();
	}

}
