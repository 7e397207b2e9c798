/*
 * Binds one row of a list from a field map, wiring a like control, a claim control and a tap on
 * the whole row that opens the item's detail screen. Both the like action (postHit) and the claim
 * action (receiveItem) build their own CtUrlDataLoader, attach a callback and send one request.
 * When the request returns result code "0", each bumps the per-user "MICROACTIONLIST_" update
 * counter in UserApp and then notifies refreshListener. The host sets pageType and refreshListener
 * before rows are filled, and pageType decides which controls show.
 */
package com.lorrazo.sq_life.microaction;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.sq_life.zyservice.HumbleWishInfoActivity;
import com.lorrazo.sq_life.zyservice.WishListAdapter;
import com.lorrazo.weixun.msgview.MsgViewPlugin;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("ResourceAsColor")
public class MicroActionItemAdapter extends MsgViewPlugin {
    /**
     * Called after a successful like or claim so the owning screen can reload. When it is null
     * only the update counter is bumped.
     */
    private WishListAdapter.OnWishChangedListener refreshListener;
    /**
     * "0" shows the like control; any other value hides both controls. It is compared with equals,
     * so it must not be set to null.
     */
    private String pageType = "0";

    public void setPageType(String pageType) {
        this.pageType = pageType;
    }

    public void setRefreshListener(WishListAdapter.OnWishChangedListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    @Override
    @SuppressLint("NewApi")
    public void fillView(final Map<String, Object> data, View v) {
        // A null row returns before any subview lookup, so the view is left exactly as it was.
        if (data == null) return;
        LinearLayout ll_zan = (LinearLayout) CtActEnvHelper.findSubviewOfCtName(v, "ll_zan");
        TextView tv_renling = (TextView) CtActEnvHelper.findSubviewOfCtName(v, "tv_renlin");

        DataUtil.toText(data.get("警情状态"));

        //pageType为"0"时只显示点赞
        ll_zan.setVisibility(View.GONE);
        // Both controls start hidden, and the pageType check below reveals only the like control,
        // and only when pageType is "0".
        tv_renling.setVisibility(View.GONE);
        if (pageType.equals("0")) {
            ll_zan.setVisibility(View.VISIBLE);
            tv_renling.setVisibility(View.GONE);
        } else {
            ll_zan.setVisibility(View.GONE);
            tv_renling.setVisibility(View.GONE);
        }

        // A claim needs confirmation. Only the positive button calls receiveItem with the row's ID
        // as a string; the negative button has no listener and just closes the dialog.
        tv_renling.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserApp.showDialog(UserApp.createAlertBuilder((Context) activity)
                        .setTitle("提示")
                        .setMessage("确认标记为领取状态？")
                        .setPositiveButton("确认",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int whichButton) {
                                        receiveItem(DataUtil.toStr(data.get("ID")));
                                    }
                                })
                        .setNegativeButton("取消", null)
                        .create());
            }
        });

        //点赞
        ll_zan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends hit type 1 labelled "赞" (like). The row ID goes through DataUtil.toInt
                // with 0 passed as the fallback value.
                postHit(1, "赞", DataUtil.toInt(data.get("ID"), 0));
            }
        });
        //跳到详情界面
        v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UserApp.gotoUrlCtx(activity, "act://" + HumbleWishInfoActivity.class.getName() + "/?itemId=" + DataUtil.toStr(data.get("ID")) + "&pageType=1");
            }
        });
    }

    /**
     * 标记为领取状态
     */
    private void receiveItem(String id) {
        // Each claim builds a fresh loader, so repeated clicks never share a callback or URL.
        CtUrlDataLoader dataLoader = new CtUrlDataLoader();
        dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {

            @Override
            public void onDataLoaded(CtDataLoader ctLoader) {
                // Only result code "0" counts as success; any other code shows nothing and
                // triggers no refresh.
                if (ctLoader.resultCode.equals("0")) {
                    UserApp.showMessage("认领成功！");
                    // Bumping this counter changes the key that
                    // SqMicroActionListActivity.reloadIfChanged compares, so the list reloads on
                    // its next check even when no listener is set.
                    UserApp.getInstance().incrementUpdateCounter("MICROACTIONLIST_" + UserApp.getInstance().getUserId());
                    if (refreshListener != null) {
                        refreshListener.onChanged();
                    }
                }
            }

            @Override
            public void onDataError(String errorMsg) {
                UserApp.showAlert(activity, "错误", errorMsg.toString());
            }

            @Override
            public void onDataCanceled() {
            }

            @Override
            public void afterFetchData() {
            }
        });
        // The row ID is appended unencoded as the addparam_id query parameter.
        dataLoader.custDataUrl = UserApp.getServerUrl() + "ct/utf8cv.nx?dataType=json&itemId=1&cvId=711041&addparam_id=" + id;

        // init must run before loadData; showProgress is set only on this claim request.
        dataLoader.init(activity, 1);
        dataLoader.showProgress = true;
        dataLoader.loadData();
    }

    //点赞
    private void postHit(final int hitType, final String hitTypeName, int itemId) {
        // Follows the same loader pattern as receiveItem, but sends its data as POST parameters
        // instead of a query string.
        CtUrlDataLoader dataLoader = new CtUrlDataLoader();
        dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {

            @Override
            public void onDataLoaded(CtDataLoader ctLoader) {
                if (ctLoader.resultCode.equals("0")) {
                    UserApp.showMessage("点赞成功！");
                    UserApp.getInstance().incrementUpdateCounter("MICROACTIONLIST_" + UserApp.getInstance().getUserId());
                    if (refreshListener != null) {
                        refreshListener.onChanged();
                    }
                }
            }

            @Override
            public void onDataError(String errorMsg) {
                // The alert uses the hit type name as its title, so a failed like shows "赞" as the
                // heading.
                UserApp.showAlert(activity, hitTypeName, errorMsg);
            }

            @Override
            public void onDataCanceled() {
                UserApp.showMessage(hitTypeName + "操作中止");
            }

            @Override
            public void afterFetchData() {
            }
        });
        dataLoader.custDataUrl = UserApp.getServerUrl() + "ctweixun.nx?action=hit";

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("userId", DataUtil.toStrValue(UserApp.getInstance().getUserId()));
        // devInfo joins the platform name, device id and model info with "::", in that order.
        params.put("devInfo", UserApp.getInstance().getPlatformName() + "::" + UserApp.getInstance().getDeviceId2() + "::" + UserApp.getInstance().getDeviceModelInfo());
        params.put("appInfo", UserApp.getAppType() + "::" + UserApp.getPackageName2() + "::" + UserApp.getAppVersion());
        params.put("itemId", itemId);
        params.put("hitType", hitType);
        params.put("hitTypeName", hitTypeName);
        // tk is the current time in milliseconds as a string, so each post carries a different
        // value.
        params.put("tk", Long.toString(System.currentTimeMillis()));
        dataLoader.postParams = params;

        dataLoader.init(activity, 1);
        dataLoader.loadData();
    }
}
