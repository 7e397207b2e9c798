/*
 * Lets the user pick a community, either from the list fragment or from a header row of nearby
 * communities found by device location, and reports the choice back to the caller. The chooseType
 * string extra selects the mode: 0 passes the community, its ancestor IDs and an optional sub-area
 * to CommunityHelper.saveCommunity, 1 clears a cached user field, 2 returns the encoded selection,
 * and 3 skips the nearby header and commits through the fragment. Tapping a nearby row runs
 * chooseCommunity, which loads that community's sub-areas, may show a picker, and then hands off
 * to submitSelection, which posts the choice and finishes. The header text view also serves as
 * state, since its current text decides whether a new location lookup may start.
 */
package com.lorrazo.sq_common.selectlist.sq;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.ba.util.helpers.PagedLoader;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.sq_common.R;
import com.lorrazo.sq_common.util.OrgPrefs;
import com.lorrazo.sq_common.util.OrgRoleManager;
import com.lorrazo.sq_common.util.ParamUtils;

import java.util.List;
import java.util.Map;

/**
 * Implements View.OnClickListener for the nearby-community rows built in loadNearbyCommunities,
 * each of which carries its item map as its tag.
 */
public class ChooseCommunityActivity extends CtFragmentActivity implements View.OnClickListener {

    protected ChooseCommunityFragment communityFragment;
    private TextView headerText;
    private LinearLayout headerLayout;
    private View headerView;
    private double longitude;
    private double latitude;
    /**
     * Mode switch read in onCreate and copied to the fragment; handleCommand, onActivityResult and
     * submitSelection each branch on it.
     */
    private int chooseType = 0;
    private TextView okButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_choose_community);

        // The mode arrives as a string extra and is parsed with 0 given as the default.
        chooseType = DataUtil.toInt(getIntent().getStringExtra("chooseType"), 0);

        okButton = (TextView) findViewById(R.id.tv_ok);

        // The org entry is shown only to logged-in users in mode 0; the OK button is shown in mode
        // 2 whether or not the user is logged in.
        if (UserApp.getInstance().isLoggedIn() && chooseType == 0) {
            findViewById(R.id.myOrg).setVisibility(View.VISIBLE);
        } else if (chooseType == 2) {
            okButton.setVisibility(View.VISIBLE);
        }
        // Writes the resolved mode back as a string extra, so the intent holds the same value this
        // activity branches on.
        getIntent().putExtra("chooseType", "" + chooseType);
        CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
        setupFragment();
    }

    /**
     * Must run after setContentView, because it looks up the fragment by R.id.frg. It configures a
     * single non-paged list with no pull gestures and no auto-load, with query "type=1".
     */
    protected void setupFragment() {
        communityFragment = (ChooseCommunityFragment) getPageFragmentById(R.id.frg);
        communityFragment.setQueryParams("type=1");
        communityFragment.urlExecEvent = urlExecEvent;
        communityFragment.listView.setPullLoadEnable(false);
        communityFragment.listView.setPullRefreshEnable(false);
        communityFragment.noPaging = true;
        communityFragment.setAutoLoad(false);
        communityFragment.mode = chooseType;

        if (chooseType != 3) {
            // The null check keeps a repeat call from adding a second header view to the list.
            if (headerView == null) {
                headerView = LayoutInflater.from(this).inflate(R.layout.act_choose_community_header, null);
                headerText = headerView.findViewById(R.id.textView);
                headerLayout = headerView.findViewById(R.id.layout);
                CtActEnvHelper.createCtTagUIEx(this, headerView, null, urlExecEvent);
                communityFragment.listView.addHeaderView(headerView);
            }
            // The nearby lookup starts only when the header exists; mode 3 gets neither the header
            // nor a location request.
            requestLocation();
        }
    }

    CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity act, View v, String url) {
            return handleCommand(v, url);
        }
    };

    /**
     * Returns true when the URL was one of the two commands handled here, and false for any other
     * URL.
     */
    protected boolean handleCommand(View v, String url) {
        boolean blnRtn = true;
        if (url.startsWith("cmd://getLocation/")) {
            // The header text acts as a busy flag: while it shows the searching message, further
            // getLocation commands start no second lookup.
            if (!headerText.getText().toString().equals("正在查找附近社区...")) {
                requestLocation();
                headerText.setText("正在查找附近社区...");
            }
        } else if (url.startsWith("cmd://commit_orgs")) {
            if (chooseType == 2) {
                Intent intent = new Intent();
                Map<String, Object> m = communityFragment.getSelectedItems();
                intent.putExtra("data", DataUtil.encodeMap(m));
                setResult(Activity.RESULT_OK, intent);
                finish();
            } else if (chooseType == 3) {
                communityFragment.finishWithAddress(null);

            }
        } else {
            blnRtn = false;
        }
        return blnRtn;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only these two request codes are handled, and a result other than RESULT_OK leaves the
        // activity open.
        if (requestCode == 10010 || requestCode == 10011) {
            if (resultCode == RESULT_OK) {
                if (chooseType == 2) {
                    communityFragment.onActivityResult(requestCode, resultCode, data);
                } else if (chooseType == 3) {
                    // -1 is the value of Activity.RESULT_OK, so mode 3 passes the child's data
                    // straight through to its own caller.
                    setResult(-1, data);
                    finish();
                } else {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        }
    }

    /**
     * A fresh helper is created for each request. Both onError and onComplete put the same retry
     * text into the header.
     */
    public void requestLocation() {
        PagedLoader helper = UserApp.getInstance().createHelper();
        helper.itemCount = 1;
        helper.pageNo = 3;
        helper.startLocation(this, new PagedLoader.LocationCallback() {
            @Override
            public void onLocation(double longitude, double latitude, String addr, String province) {
                // Any coordinate under 1, such as 0.0 or a negative value, ends the callback
                // without loading communities or changing the header.
                if (longitude < 1 || latitude < 1) {
                    return;
                }
                ChooseCommunityActivity.this.longitude = longitude;
                ChooseCommunityActivity.this.latitude = latitude;
                loadNearbyCommunities(ChooseCommunityActivity.this.longitude, latitude);
            }

            @Override
            public void onError(String addr) {
                headerText.setText("定位失败，请点击重新定位");
            }

            @Override
            public void onComplete() {
                headerText.setText("定位失败，请点击重新定位");
            }
        }, false);
    }

    /**
     * Queries nearby communities by latitude and longitude and rebuilds headerLayout with one
     * clickable row per item.
     */
    private void loadNearbyCommunities(double longitude, double latitude) {
        CtUrlDataLoader dataLoader = new CtUrlDataLoader();
        dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader ctDataLoader) {
                // Clears earlier rows first, so a repeated lookup replaces the list instead of
                // appending to it.
                headerLayout.removeAllViews();
                // A missing map, a missing key or a value that is not a List all end in the
                // none-nearby message.
                if (ctDataLoader.dataMap != null && ctDataLoader.dataMap.get("itemList") != null && ctDataLoader.dataMap.get("itemList") instanceof List) {
                    List<Map<String, Object>> list = DataUtil.toMapList(ctDataLoader.dataMap.get("itemList"));
                    if (list.size() == 0) {
                        headerText.setText("附近暂无相关社区");
                        headerText.setTag("");

                    } else {
                        headerText.setText("附近社区");
                        headerText.setTag("");
                        headerText.setEnabled(false);

                        for (Map<String, Object> m : list) {
                            if (m == null) {
                                continue;
                            }
                            View communityView = LayoutInflater.from(ChooseCommunityActivity.this).inflate(R.layout.act_choose_community_item, null);
                            TextView text = communityView.findViewById(R.id.textView);
                            // Uses the first name key, falling back to the second when the first
                            // gives an empty string; chooseCommunity picks dialog labels the same
                            // way.
                            String displayName = DataUtil.toStr(m.get("名称简称"));
                            if (displayName.length() == 0) {
                                displayName = DataUtil.toStr(m.get("名称"));
                            }
                            text.setText(displayName);
                            text.setTextColor(getResources().getColor(R.color.lr_red));
                            // onClick reads this map back from the tag and passes it to
                            // chooseCommunity.
                            communityView.setTag(m);
                            communityView.setOnClickListener(ChooseCommunityActivity.this);
                            headerLayout.addView(communityView);
                        }

                        // Null entries are skipped, so a list such as [null, null] adds no rows
                        // and still ends with the none-nearby message.
                        if (headerLayout.getChildCount() == 0) {
                            headerText.setText("附近暂无相关社区");
                            headerText.setTag("");
                        }
                    }
                } else {
                    headerText.setText("附近暂无相关社区");
                    headerText.setTag("");
                }
            }

            @Override
            public void onDataError(String msg) {
                headerText.setText("查找附近社区出现错误 " + msg);
            }

            @Override
            public void onDataCanceled() {
            }

            @Override
            public void afterFetchData() {
            }
        });
        dataLoader.custDataUrl = UserApp.getServerBaseUrl() + "wisq_lbsgetsq.nx?lat=" + latitude + "&lng=" + longitude;
        dataLoader.init(this, 1);
        dataLoader.showProgress = false;
        dataLoader.loadData();
    }

    @Override
    public void onClick(View v) {
        // The instanceof test also rejects a null tag, so only the map-tagged nearby rows act on a
        // click.
        if (v.getTag() != null && v.getTag() instanceof Map) {
            Map<String, Object> m = DataUtil.toMap(v.getTag());
            chooseCommunity(m);
        }
    }

    /**
     * commMap is the tapped community and xqMap is the chosen sub-area, or null. If the response
     * has no itemList, nothing happens and the activity stays open. Otherwise it finishes in every
     * mode, including mode 3, which sets no result here.
     */
    private void submitSelection(Map<String, Object> commMap, Map<String, Object> xqMap) {
        CtUrlDataLoader dataLoader = new CtUrlDataLoader();
        dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader ctDataLoader) {
                if (ctDataLoader.dataMap.get("itemList") != null) {
                    if (chooseType == 0) {
                        List<Map<String, Object>> list = DataUtil.toMapList(ctDataLoader.dataMap.get("itemList"));
                        // Follow the PID chain from the root ("0") to collect the IDs of up to four levels
                        SparseArray<String> dataIds = new SparseArray<>(5);
                        dataIds.put(0, "0");
                        // For example, the rows {ID 5, PID 0}, {ID 9, PID 5} and {ID 12, PID 9}
                        // give levels 1→"5", 2→"9" and 3→"12". Level 4 finds no match and stays
                        // absent. After one missing level, get(i-1, null) returns null, which no
                        // string equals, so deeper levels are never filled.
                        for (int i = 1; i < 5; i++) {
                            for (Map<String, Object> m : list) {
                                // The string concatenation lets numeric and string IDs compare
                                // equal, and the break keeps the first row whose PID matches.
                                if (("" + m.get("PID")).equals(dataIds.get(i - 1, null))) {
                                    dataIds.put(i, "" + m.get("ID"));
                                    break;
                                }
                            }
                        }

                        CommunityHelper.saveCommunity(ChooseCommunityActivity.this, commMap, dataIds, xqMap);
                        // Admin and role flags are refreshed only for logged-in users, using the
                        // IDs read from OrgPrefs after the save call.
                        if (UserApp.getInstance().isLoggedIn()) {
                            OrgRoleManager.getInstance().refreshAdminFlags( OrgPrefs.getCurSqPId(),OrgPrefs.getCurOrgId(), getApplicationContext(), true);
                            OrgRoleManager.getInstance().refreshRoleFlags( getApplicationContext(), OrgPrefs.getCurXqId(), true);
                        }
                        setResult(RESULT_OK);
                    } else if (chooseType == 1) {
                        ParamUtils.clearUserFields("REFRESH_ORG_LIST");
                        setResult(RESULT_OK);
                    } else if (chooseType == 2) {
                        Intent intent = new Intent();
                        intent.putExtra("data", DataUtil.encodeMap(commMap));
                        setResult(RESULT_OK, intent);
                    }
                    finish();
                }
            }

            @Override
            public void onDataError(String msg) {
                UserApp.showAlert(ChooseCommunityActivity.this, "错误", msg);
            }

            @Override
            public void onDataCanceled() {
                UserApp.showMessage("操作中止");
            }

            @Override
            public void afterFetchData() {
            }
        });
        // The request carries the community's ID and the current user's ID as the two addparam
        // values.
        dataLoader.custDataUrl = UserApp.getServerBaseUrl() + "ct/utf8cv.nx?dataType=json&cvId=12602&itemId=1&addparam_SQId=" + commMap.get("ID") + "&addparam_userId=" + UserApp.getInstance().getUserId();

        dataLoader.cacheExpireTm = 0;
        dataLoader.init(this, 1);
        dataLoader.loadData();
    }

    /**
     * Loads the sub-areas under the tapped community. With at least one row, it shows a dialog
     * whose first entry means no sub-area. For example, 3 rows give 4 entries, and tapping entry 2
     * submits row 1. With no rows it submits directly with a null sub-area, while the dialog's
     * cancel button leaves the activity open.
     */
    private void chooseCommunity(final Map<String, Object> m) {

        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader ctDataLoader) {
                // The count check reads itemList directly, while the displayed rows come from
                // getRowList over itemList and colNameList.
                if (ctDataLoader.dataMap.get("itemList") != null && ctDataLoader.dataMap.get("itemList") instanceof List && ((List) ctDataLoader.dataMap.get("itemList")).size() > 0) {
                    final List<Map<String, Object>> list = DataUtil.getRowList(ctDataLoader.dataMap, null, "itemList", "colNameList");
                    String[] items = new String[list.size() + 1];
                    items[0] = "不选择小区";
                    for (int i = 0; i < list.size(); i++) {
                        String displayName = DataUtil.toStr(list.get(i).get("名称简称"));
                        if (displayName.length() == 0) {
                            displayName = DataUtil.toStr(list.get(i).get("名称"));
                        }
                        items[i + 1] = displayName;
                    }

                    UserApp.createAlertBuilder((Context) ChooseCommunityActivity.this)
                            .setItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which > 0) {
                                        submitSelection(m, list.get(which - 1));
                                    } else {
                                        submitSelection(m, null);
                                    }
                                }
                            })

                            .setTitle("选择所在小区")
                            .setNegativeButton("取消", null)
                            .create()

                            .show();
                } else {
                    submitSelection(m, null);
                }
            }

            @Override
            public void onDataError(String msg) {
                UserApp.showAlert(ChooseCommunityActivity.this, "错误", msg);
            }

            @Override
            public void onDataCanceled() {
                UserApp.showMessage("操作中止");
            }

            @Override
            public void afterFetchData() {
            }
        });
        loader.custDataUrl = UserApp.getServerBaseUrl() + "ct/cvt.nx?isWM=1&cvtId=11141&pid=" + m.get("ID");
        loader.init(this, 1);
        loader.loadData();
    }

    public void setOkButtonVisible(boolean enable) {
        // okButton is assigned in onCreate, so a call made before then does nothing.
        if (okButton != null) {
            okButton.setVisibility(enable ? View.VISIBLE : View.GONE);
        }
    }
}
