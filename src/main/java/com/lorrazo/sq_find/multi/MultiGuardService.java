/*
 * Keeps an on-duty location report running in the background while the service is started. Each
 * start command reloads a command list from the "par" extra, restarts a 30-second location poll on
 * the app handler, takes a partial wake lock and schedules a 60-second wakeup alarm that
 * MultiGuardTimerReceiver handles. Location fixes flow from pollLocation into uploadLocation,
 * which filters and throttles them before sending a request to the server and refreshing the
 * foreground notification. onDestroy undoes the alarm, the wake lock, the notification and the
 * poll in turn.
 */
package com.lorrazo.sq_find.multi;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.ba.util.helpers.PagedLoader;
import com.lorrazo.sq_find.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiGuardService extends Service {
    /**
     * Holds 1 while polling runs and 0 once it is stopped. pollLocation reads it on entry and
     * again before rescheduling, so setting it to 0 makes the next queued run return without
     * queuing another.
     */
    private int polling = 0;
    private NotificationManager notificationManager;
    /**
     * Rebuilt on every reload under its own lock. Its entries are copies of the parsed maps.
     */
    private List<Map<String, Object>> commandList = new ArrayList<Map<String, Object>>();
    /**
     * Wall-clock start time in milliseconds of the upload request in flight, or 0 when none is
     * pending.
     */
    private long lastUploadTime = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    /**
     * Posting the task, rather than calling it, runs the first poll right away on the app
     * handler's thread. Each later poll schedules itself.
     */
    private void startPolling() {
        polling = 1;
        UserApp.getInstance().getAppHandler().removeCallbacks(pollTask);
        UserApp.getInstance().getAppHandler().post(pollTask);
    }

    private Runnable pollTask = new Runnable() {
        public void run() {
            pollLocation();
        }
    };
    /**
     * Asks the shared PagedLoader helper for a location and hands any fix to uploadLocation.
     * Errors are only logged; completion without a fix is logged and also shows a short "location
     * cancelled" message.
     */
    protected void pollLocation() {
        if (polling==0) return;
        PagedLoader l = UserApp.getInstance().createHelper();
        l.itemCount=1;
        l.requestLocation(this, new PagedLoader.LocationCallback() {
            @Override
            public void onLocation(double longitude, double latitude, String addr, String provider) {
                uploadLocation(longitude, latitude);
            }

            @Override
            public void onError(String error) {
                Log.i("MultiGuard", "loc error " + error);
            }

            @Override
            public void onComplete() {
                Log.i("MultiGuard", "loc cancel");
                UserApp.showMessage("定位操作取消");
            }
        }, false);
        // The next poll is queued 30 s from now, whether or not the callback above has fired yet,
        // and only while polling is still 1.
        if (polling==1)
            UserApp.getInstance().getAppHandler().postDelayed(pollTask, 30 * 1000);
    }

    /**
     * Clearing polling and removing the queued pollTask together stop both the running chain and a
     * run that is already waiting.
     */
    public void onDestroy() {
        Log.i("MultiGuard", "service stopped");
        cancelAlarm();
        releaseWakeLock();
        cancelNotification();
        polling=0;
        UserApp.getInstance().getAppHandler().removeCallbacks(pollTask);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Every startService call lands here, so repeated starts re-run reload rather than adding a
     * second poll, wake lock or alarm.
     */
    public void onStart(Intent intent, int startId) {
        handleIntent(intent);
        super.onStart(intent, startId);
    }

    /**
     * "start" and "reload" behave the same. Extras carrying any other op do nothing, while a null
     * intent or one without extras reloads with no commands.
     */
    private void handleIntent(Intent intent) {
        if (intent!=null && intent.getExtras()!=null) {
            String op = intent.getExtras().getString("op");
            String par = intent.getExtras().getString("par");
            if ("start".equals(op)) {
                reload(par);
            } else if ("reload".equals(op)) {// 重新加载
                reload(par);
            }
        } else {
            reload(null);
        }
    }

    private void scheduleAlarm() {
        Intent intent = new Intent(this, MultiGuardTimerReceiver.class);
        intent.setAction("repeating");
        // Uses the same component, action and request code as cancelAlarm, so both resolve to one
        // PendingIntent. Scheduling again with it replaces the earlier alarm instead of adding a
        // second one.
        PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);
        long firstTime = SystemClock.elapsedRealtime();
        firstTime += 60L*1000L;
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Fires 60 s after now on the elapsed-realtime clock and then every 60 s, waking the
        // device if it is asleep.
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, 60L*1000L, sender);
    }

    private void cancelAlarm() {
        Intent intent = new Intent(this, MultiGuardTimerReceiver.class);
        intent.setAction("repeating");
        PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
    }

    /**
     * Replaces the command list with the "cmd_list" entry of the parsed par string, or empties the
     * list when par is null or empty. It then restarts polling, the wake lock and the alarm, and
     * posts the notification.
     */
    private void reload(String createMessages) {
        cancelNotification();
        List<Map<String, Object>> newList = null;
        if (createMessages!=null && createMessages.length()>0) {
            newList = DataUtil.toMapList(DataUtil.parseMap(createMessages).get("cmd_list"));
        }
        synchronized (commandList) {
            commandList.clear();
            if (newList !=null) {
                for (Map<String, Object> map : newList) {
                    Map<String, Object> m = new HashMap<String, Object>();
                    m.putAll(map);
                    commandList.add(m);
                }
            }
        }
        // Each reload restarts polling; startPolling removes any pending pollTask before posting a
        // new one.
        startPolling();
        acquireWakeLock();
        scheduleAlarm();
        Log.i("MultiGuard", "service reload");
        // The coordinates 0,0 fail the greater-than-1.0 check, so this call uploads nothing and
        // only shows the notification that puts the service in the foreground.
        uploadLocation(0, 0);
    }

    /**
     * Uploads only when both coordinates exceed 1.0. For example, 116.4, 39.9 is sent, while 0,0
     * or any negative value is dropped. Every call, whether it sends or not, refreshes the
     * notification.
     */
    protected void uploadLocation(double longitude, double latitude) {
        if (longitude>1.0 && latitude>1.0) {
            Log.i("MultiGuard", "location up");
            long ctm = System.currentTimeMillis();
            //上次上传未结束且不足30秒时跳过
            if (lastUploadTime != 0 && Math.abs(ctm - lastUploadTime) < 30 * 1000) {
                Log.i("MultiGuard", "lastUrlExecing...skip");
                return;
            }
            CtUrlDataLoader inloader = new CtUrlDataLoader();
            // The stamp is set before the request starts and reset to 0 by each outcome callback,
            // so a fix is held back only while a request is unfinished and under 30 s old. For
            // example, with a request started at 0 s, a fix at 20 s is skipped and a fix at 31 s
            // is sent.
            lastUploadTime = ctm;
            inloader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {

                @Override
                public void onDataLoaded(CtDataLoader paramCtDataLoader) {
                    Log.i("MultiGuard", "location uploaded");
                    lastUploadTime = 0;
                }

                @Override
                public void onDataError(String paramString) {
                    Log.i("MultiGuard", "location upload error - " + paramString);
                    lastUploadTime = 0;
                }

                @Override
                public void onDataCanceled() {
                    Log.i("MultiGuard", "location upload canceled");
                    lastUploadTime = 0;
                }

                @Override
                public void afterFetchData() {
                }

            });
            // The user ID and both coordinates go into the query string, with latitude appended
            // before longitude.
            inloader.custDataUrl = UserApp.getServerBaseUrl() + "ct/utf8cv.nx?dataType=json&cvId=12141&itemId=1&addparam_USERID=" +
                    UserApp.getInstance().getUserId() + "&addparam_Latitude=" + latitude + "&addparam_Longitude=" + longitude;
            inloader.showProgress = false;
            inloader.cacheExpireTm = 0;
            inloader.init(this, 1);
            inloader.loadData();
        }
        showNotice("多元共治", "上岗中", "");
    }


    /**
     * Cancels id 1001, the same id startForeground posts under, and clears the foreground flag.
     */
    private void cancelNotification() {
        notificationManager.cancel(1001);
        foreground = false;
    }

    private boolean foreground;
    /**
     * Uses type 1 with vibrate and sound off, so the notification uses only the default lights.
     */
    public void showNotice(String ticker, String title, String text){
        showNotification(1, ticker, title, text, false, false);
    }

    /**
     * 显示前台Notification
     *
     * @param type      2 for an ongoing, repeating alert using the given sound and vibrate settings
     * @param ticker    the text that appears in the status bar when the notification
     *                  first comes up
     * @param title     the title (first row) of the notification
     * @param text      the text (second row) of the notification
     */
    @SuppressWarnings("deprecation")
    public void showNotification(int type, String ticker, String title, String text, boolean vibrate, boolean playSound) {
        // Tapping the notification opens SqMultiGoverningActvity. CLEAR_TOP closes any activities
        // above an existing instance of it.
        Intent appIntent = new Intent(this, SqMultiGoverningActvity.class);
        appIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = new Notification.Builder(this);
        builder.setContentIntent(pendingIntent);

        //设置状态栏的通知图标
        builder.setSmallIcon(R.drawable.logo_notification);
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.multi_alarm));
        builder.setContentText(text);
        builder.setTicker(ticker);
        builder.setContentTitle(title);

        Notification notification = builder.getNotification();

        //提醒方式：灯光、声音和振动
        if (type == 2) {
            //两个参数都为true时声音和震动都有
            if (vibrate && playSound) {
                notification.defaults = Notification.DEFAULT_ALL;
            } else if (playSound) {
                notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
            } else if (vibrate) {
                notification.defaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
            } else {
                notification.defaults = Notification.DEFAULT_LIGHTS;
            }
            //常驻通知
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            //重复提醒直到用户响应
            notification.flags |= Notification.FLAG_INSISTENT;
        } else {
            // Any type other than 2 ignores vibrate and playSound.
            notification.defaults = Notification.DEFAULT_LIGHTS;
        }
        // Reposts under the same id on each call, so later calls update the one notification.
        startForeground(1001, notification);
        foreground = true;
    }

    private PowerManager.WakeLock wakeLock = null;

    // 持有唤醒锁
    private void acquireWakeLock() {
        // The null check makes repeated reloads reuse one held lock, so the single release in
        // onDestroy balances it.
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "ctmultiguard");
            wakeLock.acquire();
        }

    }

    // 释放唤醒锁
    private void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            // Setting it to null lets a later acquireWakeLock create and take a fresh lock.
            wakeLock = null;
        }
    }
}
