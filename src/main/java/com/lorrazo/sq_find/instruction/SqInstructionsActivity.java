package com.lorrazo.sq_find.instruction;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.common.helpers.TitleBarHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.sq_common.draft.DraftWriter;
import com.lorrazo.sq_common.draft.SqDraftsActivity;
import com.lorrazo.sq_common.util.AppPackageChecker;
import com.lorrazo.sq_common.util.OrgPrefs;
import com.lorrazo.sq_common.util.OrgRoleManager;
import com.lorrazo.sq_find.R;
import com.lorrazo.sq_find.culture.SqCulturalSearchActivity;
import com.lorrazo.sq_find.culture.publish.SqPublishCulturalActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SqInstructionsActivity extends CtFragmentActivity {

	private TabLayout tabLayout;
	private ViewPager viewPager;
	private ImageView addButton;

	private InstructionPagerAdapter pagerAdapter;
	/**
	 * Shared with InstructionPagerAdapter and rebuilt in place on each successful category load.
	 */
	private List<Map<String, Object>> categories = new ArrayList<Map<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sq_instuctions);
		// urlExecEvent is a field initializer, so it is already assigned when onCreate passes it
		// here.
		CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
		CtActEnvHelper.setViewValue(this, "middle_title", "社区百事通");

		initViews();

		loadCategories();
	}

	private void initViews() {
		addButton = (ImageView) findViewById(R.id.iv_add);
		String roletype = DataUtil.getStringValue(UserApp.getInstance().getUserInfo().get("ROLETYPE"));
		// When AppPackageChecker.isGuanjiaApp() is true the button is hidden whatever the role.
		// Otherwise it shows for any admin or a ROLETYPE of "150".
		if (AppPackageChecker.isGuanjiaApp()) {
			addButton.setVisibility(View.GONE);
		} else {
			if (OrgRoleManager.getInstance().isAnyAdmin() || ("150").equals(roletype)) {
				addButton.setVisibility(View.VISIBLE);
			} else {
				addButton.setVisibility(View.GONE);
			}
		}
		tabLayout = (TabLayout) findViewById(R.id.tabs);
		// Scrollable mode keeps tabs at their natural width when the categories do not fit across
		// the screen.
		tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
	}

	CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {

		@Override
		public boolean doExecUrl(Activity act, View view, String urlstr) {
			return handleUrlCommand(view, urlstr);
		}

	};

	@SuppressLint("NewApi")
	public boolean handleUrlCommand(View view_, String urlstr) {
		boolean res = true;
		if (urlstr.startsWith("cmd://add/")) {
			showAddDialog();
		} else if (urlstr.startsWith("cmd://search/")) {
			Intent intent = new Intent(this, SqCulturalSearchActivity.class);
			intent.putExtra("whichSearch", "Instructions");
			startActivity(intent);
		} else {
			res = false;
		}
		return res;
	}

	public void showAddDialog() {
		// The checks run in order and stop at the first failure. Not logged in sends a login
		// command; no chosen organisation sends an organisation-choice command. Only then are
		// drafts checked.
		if (!UserApp.getInstance().isLoggedIn()) {
			UserApp.execUrl(this, "cmd://sww/?checkLogin=4");
		} else if (OrgPrefs.getCurSqId() == null) {
			UserApp.execUrl(this, "cmd://sww/?checkChooseOrg=1");
		} else if (DraftWriter.hasRecords(this, "sq_instruction")) {
			// 草稿箱里有草稿时，提醒用户是否继续发布新教程
			UserApp.showDialog(
					UserApp.createDialogBuilder((Context) this).setTitle("提示").setMessage("您的草稿箱里有草稿，是否继续发布新教程？")
							.setPositiveButton("发布新教程", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface p1, int p2) {
									startPublish();
								}
							}).setNeutralButton("去草稿箱", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface p1, int p2) {
									Intent intent = new Intent(SqInstructionsActivity.this, SqDraftsActivity.class);
									// The drafts screen and the draft check use the same table
									// name, "sq_instruction", so they refer to the same drafts.
									intent.putExtra("draftTableName", "sq_instruction");
									startActivity(intent);
								}
							}).setNegativeButton("取消", null).create());
		} else {
			startPublish();
		}
	}

	private void startPublish() {
		Intent intent = new Intent(this, SqPublishCulturalActivity.class);
		// Passes the same "sq_instruction" table, so drafts saved from the publish screen are the
		// ones found by the check in showAddDialog.
		intent.putExtra("draftTable", "sq_instruction");
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		TitleBarHelper.resumeActivity(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		TitleBarHelper.pauseActivity(this);
		super.onPause();
	}

	private void loadCategories() {
		CtUrlDataLoader loader = new CtUrlDataLoader();
		loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {

			@Override
			public void onDataLoaded(CtDataLoader cdl) {
				showCategoryTabs(cdl.dataMap);
			}

			@Override
			public void onDataError(String error) {
				UserApp.showMessage(SqInstructionsActivity.this, "错误", error);

			}

			@Override
			public void onDataCanceled() {
				UserApp.showToast("获取数据操作中止");
			}

			@Override
			public void afterFetchData() {
			}

		});
		loader.showProgress = true;
		loader.custDataUrl = UserApp.getServerUrl() + "/ct/cvt.nx?isWM=1&cvtId=11681";
		loader.cacheExpireTm = 0;
		loader.init(this, 1);
		loader.loadData();
	}

	private void showCategoryTabs(Map<String, Object> dataMap) {
		// Tabs are rebuilt only when the response has "colNameList" and yields a non-empty list;
		// otherwise the pager keeps whatever it had.
		if (dataMap.containsKey("colNameList")) {
			List<Map<String, Object>> list = DataUtil.getNestedList(dataMap, null, "itemList", "colNameList");
			if (list != null && list.size() > 0) {
				categories.clear();

				// A synthetic first tab with ID "81" is added, so category index 0 is always "全部"
				// and server categories start at index 1.
				Map<String, Object> category = new HashMap<String, Object>();
				category.put("NAME", "全部");
				category.put("ID", "81");
				categories.add(category);

				categories.addAll(list);

				// Each successful load creates a new adapter over the rebuilt list, and the tab
				// layout is then bound to the pager again.
				pagerAdapter = new InstructionPagerAdapter(getSupportFragmentManager(), categories);
				viewPager.setAdapter(pagerAdapter);
				tabLayout.setupWithViewPager(viewPager);
				viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
			}
		}
	}
}
