/*
 * Screen for one-tap emergency reporting: after confirmation it gathers location if needed, asks
 * the server to open an emergency video session and launches the video call with the returned
 * result. videoCalling records a launched call; the next onResume asks the server to remove the
 * emergency video and clears the flag once a result comes back. A notification badge is set from
 * stored alarm data and an unread count, refreshed when the registered receiver fires, and two
 * background images rotate while visible on API 16 and above.
 */
package com.lorrazo.sq_life.alarm;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.ba.util.helpers.PagedLoader;
import com.lorrazo.common.helpers.TitleBarHelper;
import com.lorrazo.sq_common.util.OrgPrefs;
import com.lorrazo.sq_life.R;
import com.lorrazo.sq_message.broadcast.UnreadCountListener;
import com.lorrazo.sq_message.broadcast.UnreadMsgCountReceiver;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SqAlarmActivity extends Activity implements UnreadCountListener {

    private UnreadMsgCountReceiver unreadReceiver;
    private ImageView btnBg1;
    private ImageView btnBg2;

    private double longitude;
    private double latitude;
    private String address = "";

    /**
     * Set when the call URL is launched; it stops the location callbacks from starting another
     * call and triggers the cleanup request in onResume.
     */
    private boolean videoCalling = false;

    Animation rightAnim;
    Animation leftAnim;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int sdk = Build.VERSION.SDK_INT;

        // API 16 and above gets the animated layout; onResume and onStop gate the rotations on the
        // same check.
        if (sdk >= 16) {
            setContentView(R.layout.act_sq_alarm);
        }else{
            setContentView(R.layout.act_sq_alarm_noanim);
        }

        // Links tapped in the UI built here are routed through urlExecListener to handleUrl.
        CtActEnvHelper.createCtTagUI(this,null,urlExecListener);
        CtActEnvHelper.setViewValue(this,"middle_title","一键上报");
        initViews();

        if(unreadReceiver == null){
            unreadReceiver = new UnreadMsgCountReceiver();
            unreadReceiver.setListener(this);
        }
        // A failed registration is only logged; onDestroy unregisters inside the same kind of
        // guard.
        try {
            registerReceiver(unreadReceiver,new IntentFilter("com.lorrazo.sq_life. "));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The intent is not read by onUnreadIntent, so null works here and sets the badge on first
        // show.
        onUnreadIntent(null);
    }

    private void initViews() {
        btnBg1 = (ImageView) findViewById(R.id.iv_alarm_btnbg_1);
        btnBg2 = (ImageView) findViewById(R.id.iv_alarm_btnbg_2);

        rightAnim = AnimationUtils.loadAnimation(this,R.anim.anim_rotate_right);
        leftAnim = AnimationUtils.loadAnimation(this,R.anim.anim_rotate_left);
        // A linear interpolator keeps the rotation at constant speed.
        LinearInterpolator lin = new LinearInterpolator();
        rightAnim.setInterpolator(lin);
        leftAnim.setInterpolator(lin);
    }

    //几个处理链接的Case
    CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity act, View view, String urlValue) {
            return handleUrl(view, urlValue);
        }
    };

    protected boolean handleUrl(View view, String urlValue) {

        // Only the alarm_video command is handled, and only for a logged-in user with a non-empty
        // phone number; returning false means the URL is not consumed here.
        if(urlValue.startsWith("cmd://alarm_video")) {

            if (UserApp.getInstance().isLoggedIn() && UserApp.getInstance().getPhoneNum() != null && UserApp.getInstance().getPhoneNum().length() != 0) {
                UserApp.showDialog(UserApp.createAlertBuilder((Context) this)
                        .setTitle("提示")
                        .setMessage("您确认要进行视频对讲报警吗？")
                        .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Without a known address the location is fetched first and the
                                // call starts from its callback; otherwise the call starts at once
                                // with the stored values.
                                if(address == null || address.length() == 0){
                                    requestLocation(true);
                                }else{
                                    requestVideoCall();
                                }

                            }
                        }).setNegativeButton("取消", null).create());
                return true;
            }

        }

        return false;
    }

    //请求定位信息
    public void requestLocation(final boolean forceCall) {
        PagedLoader dataHelper = UserApp.getInstance().createHelper();
        dataHelper.itemCount = 1;
        dataHelper.pageNo = 3;
        dataHelper.startLocation(this, new PagedLoader.LocationCallback() {
            @Override
            public void onLocation(double lon, double lat, String province, String city) {
                longitude = lon;
                latitude = lat;
                // The province string becomes the address sent with the report.
                address = province;

                // onLocation, onError and onComplete all try to start the call, so even a failed
                // lookup still reports with whatever coordinates are stored, while videoCalling
                // stops further attempts once a call is launched.
                if(forceCall && !videoCalling){
                    requestVideoCall();
                }
            }

            @Override
            public void onError(String err) {
                if(forceCall && !videoCalling){
                    requestVideoCall();
                }
            }

            @Override
            public void onComplete() {
                if(forceCall && !videoCalling){
                    requestVideoCall();
                }
            }
        }, true);
    }

    private void requestVideoCall() {
        CtUrlDataLoader dl = new CtUrlDataLoader();
        dl.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void afterFetchData() {

            }

            @Override
            public void onDataLoaded(CtDataLoader loader) {
                // A non-null result becomes the channel in the video-call URL; a null result does
                // nothing.
                Object resVal = loader.dataMap.get("result");
                if(resVal != null){
                    UserApp.gotoUrlNoView(SqAlarmActivity.this, "act://videocall/?ecHANEL=" + resVal);
                    videoCalling = true;
                }
            }

            @Override
            public void onDataError(String err) {
                UserApp.showAlert(SqAlarmActivity.this,"错误", err);
            }

            @Override
            public void onDataCanceled() {
                UserApp.showMessage("获取数据操作中止");
            }
        });
        // Posted with the request: address, longitude, latitude and two IDs read from OrgPrefs.
        Map<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("addparam_Address", address);
        dataMap.put("addparam_Lon", longitude);
        dataMap.put("addparam_Lat", latitude);
        dataMap.put("addparam_QID", OrgPrefs.getCurSqPId());
        dataMap.put("addparam_SQID", OrgPrefs.getCurOrgId());
        dl.postParams = dataMap;
        dl.showProgress = true;
        dl.custDataUrl = UserApp.getServerBaseUrl() + "emergencyVideo.nx";
        dl.cacheExpireTm = 0L;
        dl.init(this, 1);
        dl.loadData();
    }

    @Override
    protected void onResume() {
        TitleBarHelper.resumeActivity(this);
        super.onResume();

        if (Build.VERSION.SDK_INT >= 16) {
            btnBg1.startAnimation(rightAnim);
            btnBg2.startAnimation(leftAnim);
        }

        // On return from a launched call the server is asked to remove this user's emergency
        // video; videoCalling is cleared only when a result comes back, so a failed request is
        // sent again on the next resume.
        if(videoCalling){
            CtUrlDataLoader dl = new CtUrlDataLoader();
            dl.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
                @Override
                public void afterFetchData() {

                }

                @Override
                public void onDataLoaded(CtDataLoader loader) {
                    Object resVal = loader.dataMap.get("result");
                    if(resVal != null){
                        videoCalling = false;
                    }
                }

                @Override
                public void onDataError(String err) {

                }

                @Override
                public void onDataCanceled() {

                }
            });
            dl.showProgress = true;
            dl.custDataUrl = UserApp.getServerBaseUrl() + "removeEmergencyVideo.nx?userId=" + UserApp.getInstance().getUserId();
            dl.cacheExpireTm = 0L;
            dl.init(this, 1);
            dl.loadData();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Mirrors the SDK check in onResume, where the animations were started.
        if (Build.VERSION.SDK_INT >= 16) {
            btnBg1.clearAnimation();
            btnBg2.clearAnimation();
        }
    }

    @Override
    protected void onPause() {
        TitleBarHelper.pauseActivity(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Guarded because unregistering a receiver that is not registered throws
            // IllegalArgumentException.
            unregisterReceiver(unreadReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUnreadIntent(Intent intent) {
        // Any non-null entry in the per-user alarm preferences shows the badge and ends the check;
        // only when none exist does the stored unread count decide.
        SharedPreferences sp = getSharedPreferences("netted_jupsh_alarm"+UserApp.getInstance().getUserId(), Context.MODE_PRIVATE);
        Set<? extends Map.Entry<String,?>> set = sp.getAll().entrySet();
        Iterator<? extends Map.Entry<String,?>> it = set.iterator();
        boolean b;
        // Hidden first so the badge reflects only the current stored state.
        findViewById(R.id.icon_notify).setVisibility(View.GONE);
        while (it.hasNext()){
            if(it.next().getValue() != null){
                findViewById(R.id.icon_notify).setVisibility(View.VISIBLE);
                return;
            }
        }

        sp = getSharedPreferences("NettedUnreadMsg_"+UserApp.getInstance().getUserId(), Context.MODE_PRIVATE);
        b = sp.getInt("ALARMCOUNTMUN",0) > 0;
        // The non-short-circuit & still yields VISIBLE only when the count is positive and the
        // view exists; otherwise the badge stays hidden.
        if(b & (findViewById(R.id.icon_notify) != null)){
            findViewById(R.id.icon_notify).setVisibility(View.VISIBLE);
        }
    }
}
