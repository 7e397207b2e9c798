/*
 * Binds organisation records to list rows and carries out the row actions. Each row shows the
 * record's "名称" value and a badge marking the organisation whose ID matches
 * OrgPrefs.getCurOrgId(). Tapping the badge, or the row outside edit mode, runs
 * showDistrictPicker, which fetches the community's sub-areas and offers them in a dialog.
 * changeCommunity then fetches the area hierarchy and saves the new community through
 * CommunityHelper. For a logged-in user, it also refreshes the role flags. In edit mode the badge
 * is replaced by a delete button whose confirmation calls removeOrg, which deletes on the server
 * and then from the list shared with the caller.
 */
package com.lorrazo.sq_account.myinfo.org;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.sq_common.selectlist.sq.CommunityHelper;
import com.lorrazo.sq_common.util.OrgPrefs;
import com.lorrazo.sq_common.util.OrgRoleManager;
import com.lorrazo.sq_common.util.ViewHolder;
import com.lorrazo.wisq_account.R;

import java.util.List;
import java.util.Map;

public class OrgListAdapter extends BaseAdapter {
    private Context context;
    /**
     * This is the caller's list object itself. removeOrg removes entries from it, so the owner
     * sees each removal too.
     */
    private List<Map<String, Object>> items = null;
    /**
     * When true, a completed switch sets RESULT_OK and finishes the context, which must then be an
     * Activity for the cast to succeed.
     */
    private boolean finishOnSelect=false;

    public OrgListAdapter(Context context, List<Map<String, Object>> items) {
        this.context = context;
        this.items = items;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public void setFinishOnSelect(boolean finishOnSelect) {
        this.finishOnSelect=finishOnSelect;
    }

    /**
     * Read only while rows are bound, so a change takes effect after notifyDataSetChanged.
     */
    private boolean editMode = false;

    @Override
    public int getCount() {
        // A null list counts as empty, so no rows are bound from it.
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items != null ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // A new row gets a fresh holder. A recycled row is expected to carry its holder as its
        // tag.
        if (convertView == null) {
            holder = new ViewHolder(context, R.layout.act_org_list_item);
            convertView = holder.getRootView();
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        TextView tv_orgName = (TextView) holder.findView(R.id.tv_orgName);
        TextView tv_check = (TextView) holder.findView(R.id.tv_check);
        TextView tv_delete = (TextView) holder.findView(R.id.tv_delete);
        final Map<String, Object> item = items.get(position);

        tv_orgName.setText("" + item.get("名称"));
        // Concatenating with "" turns any ID value into a string. A numeric ID such as 12 becomes
        // "12" and can then match the stored current ID.
        if (("" + item.get("ID")).equals(OrgPrefs.getCurOrgId())) {
            tv_check.setTextColor(context.getResources().getColor(R.color.lr_red));
            tv_check.setText("当前社区");
            tv_check.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_bg_hollow_red));
        } else {
            tv_check.setTextColor(context.getResources().getColor(R.color.lr_grayD3));
            tv_check.setText("切换社区");
            tv_check.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_bg_hollow_gray));
        }


        // Visibility and listeners are set on every bind because rows are recycled and must not
        // keep a previous item's state or handlers.
        if (editMode) {
            tv_delete.setVisibility(View.VISIBLE);
            tv_check.setVisibility(View.GONE);
            tv_delete.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = UserApp.createAlertBuilder(context);
                    builder.setTitle("提示").setMessage("确定从我的社区里移除该社区？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The position captured at bind time selects which list entry is
                            // removed once the server reports success.
                            removeOrg(DataUtil.toStr(item.get("ID")), position);
                        }
                    }).setNegativeButton("取消", null);
                    UserApp.showDialog(builder.create());
                }
            });
        } else {
            tv_delete.setVisibility(View.GONE);
            tv_check.setVisibility(View.VISIBLE);
        }
        // The badge opens the picker even on the current community, which allows its sub-area to
        // be chosen again.
        tv_check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDistrictPicker(item);
            }
        });
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In edit mode a row tap does nothing, so only the delete button acts.
                if (!editMode)
                    showDistrictPicker(item);
            }
        });
        return convertView;
    }

    /**
     * subArea is the picked sub-area record, or null when none was chosen.
     */
    private void changeCommunity(final Map<String, Object> community, final Map<String,Object> subArea ) {
        CtUrlDataLoader dataLoader = new CtUrlDataLoader();
        dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader sender) {
                // Without an itemList in the response, nothing is saved and the screen stays open.
                if (sender.dataMap.get("itemList") != null) {
                    List<Map<String, Object>> xqList = DataUtil.toMapList(sender.dataMap.get("itemList"));
                    SparseArray<String> pidMap = new SparseArray<String>();
                    // Level 0 is the root, whose id "0" is the PID of the top-level entry.
                    pidMap.put(0/*level*/, "0");
                    // walk down the area hierarchy: each level's id is the child of the previous level's id
                    for (int level = 1; level < 5; level++) {
                        String lastPId = pidMap.get(level - 1, null);
                        for (Map<String, Object> xq : xqList) {
                            String xqId = xq.get("ID") + "";
                            if (("" + xq.get("PID")).equals(lastPId)) {
                                pidMap.put(level, xqId);

                                break;
                            }
                        }
                    }
                    // The chain of level ids is saved together with the community and the chosen
                    // sub-area, or with null when none was chosen.
                    CommunityHelper.saveCommunity(context, community, pidMap, subArea);
                    // Admin and role flags are refreshed from the ids currently held in OrgPrefs,
                    // and only for a logged-in user.
                    if (UserApp.getInstance().isLoggedIn()) {
                        OrgRoleManager.getInstance().refreshAdminFlags(OrgPrefs.getCurSqPId(), OrgPrefs.getCurOrgId(), context, true);
                        OrgRoleManager.getInstance().refreshRoleFlags(context, OrgPrefs.getCurXqId(), true);
                    }
                    // Rebinding moves the current-community badge to the newly chosen row.
                    notifyDataSetChanged();
                    if(finishOnSelect){
                        ((Activity)context).setResult(Activity.RESULT_OK);
                        ((Activity)context).finish();
                    }
                }
            }

            @Override
            public void onDataError(String errMsg) {
                // An error stops the switch before anything is saved.
                UserApp.showAlert(context, "错误", errMsg);
            }

            @Override
            public void onDataCanceled() {
                UserApp.showMessage("操作中止");
            }

            @Override
            public void afterFetchData() {
            }
        });
        // The request names the community and the current user. The itemList it returns is the
        // area list walked above.
        dataLoader.custDataUrl = UserApp.getServerBaseUrl() + "ct/utf8cv.nx?dataType=json&cvId=12602&itemId=1&addparam_SQId=" + community.get("ID")+"&addparam_userId="+UserApp.getInstance().getUserId();
        dataLoader.cacheExpireTm=0;
        dataLoader.init(context, 1);
        dataLoader.loadData();
    }

    /**
     * Deletes on the server first. The row disappears only after a "0" result code, so a failed
     * request leaves the list unchanged.
     */
    protected void removeOrg(String orgId, final int position) {
        CtUrlDataLoader dataLoader = new CtUrlDataLoader();
        dataLoader.theCtx = context;
        dataLoader.custDataUrl = UserApp.getServerBaseUrl() + "ct/utf8cv.nx?dataType=json&cvId=11061&itemId=1&addparam_ORGID=" + orgId + "&addparam_USERID=" + UserApp.getInstance().getUserId();
        dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader sender) {
                if (sender.resultCode.equals("0")) {
                    // Removing from the shared list also updates the owning screen's list, because
                    // both refer to one list object.
                    items.remove(position);
                    notifyDataSetChanged();
                    UserApp.showShortToast(context, "移除社区成功");
                }
            }

            @Override
            public void onDataError(String errMsg) {
                UserApp.showLongToast(context, errMsg);
            }

            @Override
            public void onDataCanceled() {
            }

            @Override
            public void afterFetchData() {
            }

        });
        dataLoader.cacheExpireTm = 0;
        dataLoader.showProgress = true;
        dataLoader.loadData();
    }

    /**
     * Loads the sub-areas whose pid is the community's ID before any switch is made.
     */
    private void showDistrictPicker(final Map<String, Object> community) {
        CtUrlDataLoader dataLoader = new CtUrlDataLoader();
        dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader sender) {
                // A missing, non-list or empty itemList skips the dialog and switches with no
                // sub-area.
                if (sender.dataMap.get("itemList") != null&&sender.dataMap.get("itemList")instanceof List&&(((List)sender.dataMap.get("itemList")).size() > 0)) {
                    final List<Map<String, Object>> list = DataUtil.parseTableData(sender.dataMap, null, "itemList", "colNameList");
                    // Slot 0 holds the "no sub-area" choice, so each sub-area sits one place
                    // later. Example: with two sub-areas the dialog has three entries, and picking
                    // entry 2 passes list.get(1).
                    String[] xqNameList = new String[list.size()+1];
                    xqNameList[0]="不选择小区";
                    for (int i = 0; i < list.size(); i++) {
                        // The short name is shown when present. An empty short name falls back to
                        // the full name.
                        String xqName = DataUtil.toNonNullStr(list.get(i).get("名称简称"));
                        if (xqName.length() == 0)
                            xqName = DataUtil.toNonNullStr(list.get(i).get("名称"));
                        xqNameList[i+1] = xqName;
                    }
                    AlertDialog.Builder builder = UserApp.createAlertBuilder(context);
                    builder.setItems(xqNameList, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(which>0){
                                changeCommunity(community, list.get(which-1));
                            }
                            else
                                changeCommunity(community, null);
                        }
                    }).setTitle("选择所在小区").setNegativeButton("取消", null).create().show();
                } else {
                    changeCommunity(community, null);
                }

            }

            @Override
            public void onDataError(String errMsg) {
                // A failed fetch shows an alert and no switch takes place.
                UserApp.showAlert(context, "错误", errMsg);
            }

            @Override
            public void onDataCanceled() {
                // A cancelled fetch shows a message and leaves the current community as it was.
                UserApp.showMessage("操作中止");
            }

            @Override
            public void afterFetchData() {
            }
        }
        );
        dataLoader.custDataUrl = UserApp.getServerBaseUrl() + "ct/cvt.nx?isWM=1&cvtId=11141&pid=" + community.get("ID");
        dataLoader.init(context, 1);
        dataLoader.loadData();
    }
}
