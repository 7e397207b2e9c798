/*
 * Shows the co-governance screen, where users whose ROLENAMES contain either of two role names go
 * on duty by starting MultiGuardService and take a rest by notifying the server and stopping that
 * service. Button state is not stored: the activity asks ActivityManager whether the service is
 * running, both in onCreate and on each click, so the UI follows the real service. The two
 * TextViews act as a toggle pair, one selected and red while the other is unselected and grey. A
 * location request fills the address text. urlExecEvent routes tag-UI URLs through handleUrl,
 * which gates the video-conference link by role.
 */
package com.lorrazo.sq_find.multi;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.ba.util.helpers.PagedLoader;
import com.lorrazo.sq_common.util.OrgRoleManager;
import com.lorrazo.sq_find.R;

import java.util.List;

/*
 * 多元共治
 *
 * */
public class SqMultiGoverningActvity extends Activity {
    /**
     * Written only by the location callback, and only when both values are at least 1; until then
     * they stay 0.0.
     */
    private double latitude, longitude;
    private TextView addressView;
    private TextView postsView;  //开始上岗
    private  TextView restView;   //开始休息


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sq_multigoverning);// R为资源类
        // Builds the tag UI and the title before initViews looks up the button views.
        CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
        CtActEnvHelper.setViewValue(this, "middle_title", "多元共治");
        initViews();
        requestLocation();

        /**
         * 根据角色和上岗服务是否运行，初始化上岗/休息按钮的显示
         */
        String RoleName = DataUtil.objToStr(UserApp.getInstance().getUserInfoMap().get("ROLENAMES"));
        // ROLENAMES is read as one string and searched with contains, so a combined list of
        // several role names still matches. Users without either substring get no button styling
        // here, which leaves whatever the layout defines.
        if (RoleName.contains("志愿者") || RoleName.contains("保安")) {
            if (isServiceRunning(MultiGuardService.class.getName())) {  //服务正在运行
                restView.setSelected(false);  //开始休息
                restView.setTextColor(getResources().getColor(R.color.lr_grayD3));
                postsView.setSelected(true);  //开始上岗
                postsView.setTextColor(getResources().getColor(R.color.lr_red));
            } else {
                postsView.setSelected(false);
                postsView.setTextColor(getResources().getColor(R.color.lr_grayD3));
                restView.setSelected(true);
                restView.setTextColor(getResources().getColor(R.color.lr_red));
            }
        }

    }

    /**
     * 判断后台服务是否开启
     */
    public boolean isServiceRunning(String className) {
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for at most 40 running services, so a service beyond that count is not seen and the
        // method reports false.
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(40);
        if (!(serviceList.size() > 0)) {
            return false;
        }
        for (int i = 0; i < serviceList.size(); i++) {
            // Matches on both the class name and the package from UserApp.getPackageName2(), so a
            // same-named service in another package does not count.
            if (serviceList.get(i).service.getClassName().toString().equals(className) && UserApp.getPackageName2().equals(serviceList.get(i).service.getPackageName())) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    /**
     * 初始化view
     */
    private void initViews() {
        addressView = findViewById(R.id.tv_address);
        postsView = findViewById(R.id.tv_posts);
        restView = findViewById(R.id.tv_rest);
        // Each click re-checks the role and the service state instead of trusting the button's
        // selected state. A running service only produces a message; otherwise a confirmation
        // dialog leads to goOnDuty.
        postsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //对界面上点击进行操作
                String RoleName = DataUtil.objToStr(UserApp.getInstance().getUserInfoMap().get("ROLENAMES"));
                if (RoleName.contains("志愿者") || RoleName.contains("保安")) {
                    if (isServiceRunning(MultiGuardService.class.getName())) {
                        UserApp.showMessage( "当前为上岗状态，无需再次操作！");
                    } else {
                        UserApp.showDialog(UserApp.createAlertBuilder((Context) SqMultiGoverningActvity.this)
                                .setTitle("提示").setMessage("确定要上岗吗？上岗需要定时与服务端通讯，请在系统安全设置中允许" + UserApp.getAppName() + "在待机时保持后台运行。")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        goOnDuty(0);
                                    }
                                })
                                .setNegativeButton("取消",null).create());
                    }
                }else{
                // Users without the role get an alert here, whereas the rest button ignores them
                // without any message.
                UserApp.showAlert(SqMultiGoverningActvity.this,"上岗","您不是社区志愿服务者，暂时不能上岗。请与社区管理人员联系，成为志愿服务者之后才能上岗");
            }
            }
        });

        // Mirrors the duty button: confirmation leads to takeRest only while the service is
        // running, and otherwise a message says rest is already in effect.
        restView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //对界面上点击进行操作
                String RoleName = DataUtil.objToStr(UserApp.getInstance().getUserInfoMap().get("ROLENAMES"));
                if (RoleName.contains("志愿者") || RoleName.contains("保安")) {
                    if (isServiceRunning(MultiGuardService.class.getName())) {
                        UserApp.showDialog(UserApp.createAlertBuilder((Context) SqMultiGoverningActvity.this)
                                .setTitle("提示").setMessage("您确定要休息？")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        takeRest();
                                    }
                                })
                                .setNegativeButton("取消",null).create());

                    } else {
                        UserApp.showMessage( "当前为休息状态，无需再次操作！");
                    }
                }
            }
        });

    }

    /**
     * 上岗
     */
    protected void goOnDuty(int selectedIndex) {
        // The service is started with op=reload and an empty par. The buttons switch to the
        // on-duty look at once, without waiting for the service to report anything.
        Intent intent = new Intent(SqMultiGoverningActvity.this, MultiGuardService.class);
        intent.putExtra("op", "reload");
        intent.putExtra("par", "");
        startService(intent);
        postsView.setSelected(true);
        postsView.setTextColor(getResources().getColor(R.color.lr_red));
        restView.setSelected(false);
        restView.setTextColor(getResources().getColor(R.color.lr_grayD3));
    }

    /**
     * 休息
     */
    protected void takeRest() {
        // Sends the current user id to the server. The buttons switch to the rest look only when
        // the request succeeds, and an error only shows a toast.
        CtUrlDataLoader ld = new CtUrlDataLoader();
        ld.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader dataloader) {  //数据加载完毕
                postsView.setSelected(false);
                postsView.setTextColor(getResources().getColor(R.color.lr_grayD3));
                restView.setSelected(true);
                restView.setTextColor(getResources().getColor(R.color.lr_red));
            }

            @Override
            public void onDataError(String errdesc) {  //加载数据错误
                UserApp.showLongToast(SqMultiGoverningActvity.this, errdesc);
            }

            @Override
            public void onDataCanceled() {  //取消加载数据
            }

            @Override
            public void afterFetchData() {
            }
        });
        ld.custDataUrl = UserApp.getServerBaseUrl() + "ct/utf8cv.nx?dataType=json&cvId=12142&itemId=1&addparam_USERID=" + UserApp.getInstance().getUserId();
        ld.showProgress = true;
        ld.init(this, 1);
        ld.loadData();
        //关闭服务
        Intent intentBack = new Intent(SqMultiGoverningActvity.this, MultiGuardService.class);
        // stopService runs right after loadData is started, so the service stops whatever the
        // outcome of the request.
        stopService(intentBack);
    }

    /**
     * 获取定位（经纬度）
     */
    public void requestLocation() {
        PagedLoader mPageLoader = UserApp.getInstance().createHelper();
        mPageLoader.itemCount = 1;
        mPageLoader.pageNo = 3;
        mPageLoader.startLocation(this, new PagedLoader.LocationCallback() {
            @Override
            public void onLocation(double longitude, double latitude, String country, String address) {
                // The callback gives longitude before latitude. Any coordinate under 1 is dropped:
                // a fix of (0.0, 0.0) or a longitude of -73.9 returns early and leaves the fields
                // and the address text unchanged.
                if (latitude < 1 || longitude < 1)
                    return;
                SqMultiGoverningActvity.this.latitude = latitude;
                SqMultiGoverningActvity.this.longitude = longitude;
                addressView.setText(address);
            }

            @Override
            public void onError(String errorMsg) {
                UserApp.showAlert(SqMultiGoverningActvity.this, "定位出错", errorMsg);
            }

            @Override
            public void onComplete() {
                // onComplete is reported to the user as a cancelled location operation.
                UserApp.showMessage("定位操作取消");
            }
        }, true);
    }


    /**
     * Initialized as a field, so it already exists when onCreate hands it to createCtTagUI.
     */
    CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity activity, View view, String url) {
            return handleUrl(view, url);
        }
    };

    //社区视频会议
    protected boolean handleUrl(View view, String url) {
        // Returns true for the video-conference prefix whether the user is admitted or shown the
        // refusal, so the caller treats the URL as consumed either way; any other URL returns
        // false. Access is granted if any one of the three OrgRoleManager checks passes. This is a
        // different test from the ROLENAMES substring check used for the duty buttons.
        boolean lRet = true;
        if (url.startsWith("act://com.lorrazo.sq_find.multi.SqVideoConferencesActivity/")) {
            if(!OrgRoleManager.getInstance().isVolunteerOrSecurity()
                    && !OrgRoleManager.getInstance().isCoGovernanceAdmin()
                    && !OrgRoleManager.getInstance().isSpecialRoleType()){
                UserApp.showAlert(this, "提示", "您不是社区志愿服务者，暂时不能参与视频会议。");
            }else {
                UserApp.gotoUrlNoView(this,url);
            }
        } else
            lRet = false;
        return lRet;
    }
}
