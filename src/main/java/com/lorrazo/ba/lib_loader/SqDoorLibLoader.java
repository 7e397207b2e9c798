/*
 * Wires shake-to-open door unlocking into the app. At init it registers the door URL parser,
 * initialises the lock SDK, builds one shake detector and installs activity callbacks. The
 * detector listens only while a LockListActivity is resumed, and on API 18 and above each resume
 * also binds a lazily created Bluetooth controller to that activity. A shake by a logged-in user
 * opens the door with the BLUETOOTH_KEY from the user info map, or requests the key through a URL
 * and checks once more two seconds later. The callbacks and the shake handler share the controller
 * and detector fields.
 */
package com.lorrazo.ba.lib_loader;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.wisq_door.BluetoothDoorController;
import com.lorrazo.wisq_door.DoorUrlParser;
import com.lorrazo.wisq_door.ShakeDetector;
import com.dortador.sdk.DortadorManager;
import com.dortador.sdk.activity.LockListActivity;

public class SqDoorLibLoader extends AppLibLoader {

    /**
     * Created on the first lock-page resume on API 18 and above and null until then; while it is
     * null, a shake does nothing.
     */
    BluetoothDoorController bluetoothHelper;
    ShakeDetector shakeListener;
    @Override
    public void onAppInit() {
        AppUrlManager.registerParser(new DoorUrlParser());
        DortadorManager.getInstance().initalize(theApp);
        initShake();
        theApp. registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                //如果是门禁页,注册摇一摇监听或蓝牙操作
                if(activity instanceof LockListActivity)
                {
                    // The controller is re-initialised with each resumed lock page. The detector
                    // is given that activity before it registers, because the shake handler uses
                    // it for the view post and the toasts.
                    if(shakeListener != null)
                    {
                        // JELLY_BEAN_MR2 is API 18, the first level with Bluetooth Low Energy
                        // support.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                        {
                            if(bluetoothHelper == null)
                                bluetoothHelper = new BluetoothDoorController();
                            bluetoothHelper.init(activity);
                        }
                        shakeListener.setActivity(activity);
                        shakeListener.register();
                    }
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                //退出门禁页前注销摇一摇监听
                if(activity instanceof LockListActivity)
                {
                    // Unregistering on pause stops shake detection once the lock page leaves the
                    // foreground; the next resume registers it again.
                    if(shakeListener != null)
                    {
                        shakeListener.unregister();
                    }
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    private void initShake() {
        // The guard creates the detector and its listener only once.
        if(shakeListener==null){
            shakeListener=new ShakeDetector(theApp);
            shakeListener.setListener(new ShakeDetector.OnShakeListener() {
                @Override
                public void onShake() {
                    UserApp uapp = UserApp.getInstance();
                    // A shake from a logged-out user is ignored without any message.
                    if(uapp.isLoggedIn()){
                        //开门操作
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                        {
                            if (bluetoothHelper != null) {
                                String innerKey = DataUtil.getStringValue(uapp.getUserInfoMap().get("BLUETOOTH_KEY"));
                                // The key and the user's phone number are handed to the controller
                                // before tryOpenDoor.
                                if (innerKey.length() > 0) {//取到了锁key值
                                    bluetoothHelper.setNeiborFlag(innerKey);
                                    bluetoothHelper.setUserName(uapp.getPhoneNum());
                                    bluetoothHelper.tryOpenDoor();
                                } else {
                                    //1,请求获取key
                                    //2,等待2秒，如果没有取到key，提示开门失败
                                    UserApp.gotoUrlDefault("app://sq_door/?act=get_bluetooth_key");
                                    // The key request goes through the URL handler, which is
                                    // expected to store BLUETOOTH_KEY in the user info map. The
                                    // check 2000 ms later reads the map afresh, so a key that
                                    // arrives after that is used only on the next shake.
                                    shakeListener.activity.findViewById(android.R.id.content).postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            String innerKey = DataUtil.getStringValue(UserApp.getInstance().getUserInfoMap().get("BLUETOOTH_KEY"));
                                            if (innerKey.length() == 0) {
                                                // Both failure toasts go through runOnUiThread on
                                                // the detector's current activity.
                                                shakeListener.activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        UserApp.showShortToast(shakeListener.activity, "开门失败");
                                                    }
                                                });
                                            } else {
                                                bluetoothHelper.setNeiborFlag(innerKey);
                                                bluetoothHelper.setUserName(UserApp.getInstance().getPhoneNum());
                                                bluetoothHelper.tryOpenDoor();
                                            }
                                        }
                                    }, 2000);
                                }
                            }
                        }else{
                            shakeListener.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UserApp.showShortToast(shakeListener.activity, "该设备不支持摇一摇开门");
                                }
                            });
                        }
                    }
                }
            });
        }

    }
}
