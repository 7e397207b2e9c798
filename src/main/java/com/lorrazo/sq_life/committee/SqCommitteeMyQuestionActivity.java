/*
 * Shows the questions the current user has asked one committee, loaded once from the server, and
 * opens a question's detail screen when its row is tapped. onCreate reads the committee id, sets
 * up the list, then starts the load. The loader callback passes the response map to showQuestions,
 * which refills the shared questions list in place. The adapter holds that same list, so it sees
 * the new rows. A tag-driven URL hook catches the send-question command and forwards it with the
 * committee id.
 */
package com.lorrazo.sq_life.committee;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.common.helpers.TitleBarHelper;
import com.lorrazo.common.ui.XListView;
import com.lorrazo.sq_common.util.DateFormatUtils;
import com.lorrazo.sq_common.util.ViewHolder;
import com.lorrazo.sq_life.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SqCommitteeMyQuestionActivity extends Activity  {

	private XListView listView;
	private QuestionListAdapter adapter;
	private String committeeId;
	/**
	 * The adapter is given this exact list object, so it must be cleared and refilled, never
	 * reassigned, or the adapter keeps showing the old rows.
	 */
	private List<Map<String, Object>> questions= new ArrayList();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sq_committee_question);
		// urlExecEvent is a field initializer, so it already exists here: fields are set up during
		// construction, before onCreate runs.
		CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
		// If the extra is absent this is null, and string concatenation then puts the text "null"
		// into the request and send URLs.
		committeeId = getIntent().getStringExtra("committeeid");
		// The list view must exist before any load result reaches showQuestions, which writes to
		// it.
		initListView();
		loadQuestions();
	}

	CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new  CtActEnvHelper.OnCtViewUrlExecEvent() {
		@Override
		public boolean doExecUrl(Activity activity, View view, String url) {
			return handleUrl(view,url);
		}
	};

	protected void showQuestions(Map<String, Object> result) {

		// Clearing first makes each result replace the rows rather than append to them.
		questions.clear();

		// The instanceof test also rejects null, so a missing or non-list itemList leaves the list
		// empty and takes the empty-state branch below.
		if (result.get("itemList") != null && result.get("itemList") instanceof List) {
			questions.addAll(DataUtil.toMapList(result.get("itemList")));
		}

		// An empty result puts the list into its no-more-data state with the hint text. Any rows
		// turn that state off again.
		if(questions !=null && questions.size() == 0){
			listView.setPullLoadEnable(true);
			listView.setNoMoreData(true);
			listView.setNoMoreDataHint("暂无问题信息");
		}else{
			listView.setPullLoadEnable(false);
			listView.setNoMoreData(false);
			listView.setNoMoreDataHint("暂无问题信息");
		}

		// The adapter is built on the first result only; later results just notify it, because it
		// shares the questions list.
		if(adapter ==null){
			adapter = new QuestionListAdapter(SqCommitteeMyQuestionActivity.this, questions);
			listView.setAdapter(adapter);
		}else{
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 初始化ListView
	 */
	private void initListView() {
		listView = (XListView) findViewById(R.id.lv_question);

		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(false);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The id is the data index because getItemId returns the position. Android reports
				// header and footer rows with id -1, so they fail this range check and are
				// ignored.
				if(id>=0 && id< questions.size()) {
					String url = "act://" + SqQuestionDetailActivity.class.getName() + "/?questionid=" +
							questions.get((int)id).get("id");
					UserApp.gotoUrlNoView(SqCommitteeMyQuestionActivity.this, url);
				}
			}
		});
	}

	/**
	 * Returns true only for URLs with the send-question prefix; every other URL returns false and
	 * is left unhandled here.
	 */
	public boolean handleUrl(View view,String url){
		boolean handle = false;
		if(url.startsWith("cmd://send_question/")){//发布问题
			handle = true;
			UserApp.gotoUrlNoView(SqCommitteeMyQuestionActivity.this,
					"act://send_question/?checkLogin=4&committeeid="+committeeId);
		}
		return handle;
	}

	//加载问题列表
	private void loadQuestions(){
		CtUrlDataLoader eul = new CtUrlDataLoader();
		eul.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataLoaded(CtDataLoader loader) {
				showQuestions(loader.dataMap);
			}

			@Override
			public void onDataError(String errMsg) {
				UserApp.showAlert(SqCommitteeMyQuestionActivity.this, "错误", errMsg);
			}

			@Override
			public void onDataCanceled() {
				UserApp.showMessage("获取数据操作中止");
			}

			@Override
			public void afterFetchData() {

			}
		});
		eul.showProgress = true;
		// The request is scoped by both the logged-in user id and the committee id.
		eul.custDataUrl = UserApp.getServerBaseUrl() + "sqgj_committee.nx?api_act=question/lists&userId=" + UserApp.getInstance().getUserId()+"&committeeid="+committeeId;
		eul.cacheExpireTm = 0L;
		eul.init(SqCommitteeMyQuestionActivity.this, 1);
		eul.loadData();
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

	class QuestionListAdapter extends BaseAdapter {
		private Context context;
		private List<Map<String, Object>> questions = null;

		public QuestionListAdapter(Context context, List<Map<String, Object>> questions) {
			super();
			this.context = context;
			this.questions = questions;
		}

		public int getCount() {
			return questions != null ? questions.size() : 0;
		}

		public Object getItem(int position) {
			return questions != null ? questions.get(position) : null;
		}

		/**
		 * Returning the position is what lets onItemClick use id as an index into questions.
		 */
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder vh ;

			if (convertView == null) {
				vh = new ViewHolder(context,R.layout.act_sq_questionlist_item);
				convertView = vh.getRootView();
			}else {
				// Assumes every recycled row view carries its ViewHolder as its tag.
				vh = (ViewHolder) convertView.getTag();
			}


			TextView titleText = (TextView) vh.findView(R.id.title);

			TextView postName = (TextView) vh.findView(R.id.post_name);

			TextView timeText = (TextView) vh.findView(R.id.time);

			Map<String, Object> item = questions.get(position);

			titleText.setText(DataUtil.toStr(item.get("title")));
			postName.setText(DataUtil.toStr(item.get("post_name")));
			// create_time is in seconds and is scaled to milliseconds before formatting, e.g.
			// 1500000000 becomes 1500000000000, which is then passed as a string.
			timeText.setText(DateFormatUtils.formatMillisToMinute(String.valueOf(DataUtil.toLong(item.get("create_time"))*1000L)));

			return convertView;
		}

	}
}
