/*
 * Checks the installed app version against update data from a server and walks the user through
 * updating. Update data arrives either from the login data loader (loadUpdateInfo) or from a
 * dedicated request (requestVersionCheck). Both store the UPDATEINFO map in the static updateInfo,
 * which showUpdateDialog consumes once. Choosing to download leads to showDownloadConfirm: on
 * Wi-Fi it starts at once, otherwise only after a warning. A Downloader thread then fetches the
 * APK, posts progress to a UI handler and launches the package installer. Declining leads to
 * showTooOldDialog, which blocks an app older than MINVER; MINVER is also kept as an app param so
 * the next start can enforce it.
 */
package com.lorrazo.ba.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.view.KeyEvent;

import com.lorrazo.ba.ctact.AppUrlParserIntf;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CvDataLoader;
import com.lorrazo.ba.login.DataLoaderHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * All members are static, so one pending update map, one listener and one openInBrowser switch are
 * shared by every activity that calls in.
 */
public class AutoUpdate {

    /**
     * Starts the login data loader and reads UPDATEINFO from its result. When that key is missing,
     * it also clears the stored minimum version, so the next start does not force a check. The
     * listener registered by checkVersionOnStart fires only when a map arrived. It is cleared
     * after every outcome, so it runs at most once per load.
     */
    public static void loadUpdateInfo() {
        // Cleared first so a map from an earlier load is never shown while this load is running or
        // after it fails.
        updateInfo = null;
        DataLoaderHolder.start(new CtDataLoader.OnCtDataEvent() {

            @Override
            public void onDataCanceled() {
                // Dropping the listener stops a later load from calling back into an activity that
                // registered during this one.
                updateInfoListener = null;
            }

            @Override
            public void onDataError(String msg) {
                // Same as cancel: an error ends this round, and its listener is discarded.
                updateInfoListener = null;
            }

            @Override
            public void onDataLoaded(CtDataLoader dataLoader) {
                updateInfo = DataUtil.objToMap(dataLoader.dataMap.get("UPDATEINFO"));
                if (updateInfo == null) {
                    // With no update info the stored minimum is wiped, so checkVersionOnStart
                    // skips its forced check on the next launch.
                    UserApp.getInstance().setAppParam("APP_CONFIG.VERSION_CHECK.MINVER", null);
                }
                // The listener exists only if checkVersionOnStart ran while the loader was still
                // active; otherwise any map waits in updateInfo for the next caller.
                if (updateInfo != null && updateInfoListener != null) {
                    updateInfoListener.onReady();
                }
                updateInfoListener = null;
            }

            @Override
            public void afterFetchData() {
            }
        });
    }

    /**
     * First enforces the minimum version remembered from an earlier session. For example, stored
     * MINVER "2.5" and installed "2.3" give 2.3 < 2.5. That case fires a non-cancelable check and
     * returns. Otherwise it either waits for the login loader through a listener or shows a map
     * that has already arrived. The listener re-checks that the app and activity are still alive,
     * because it may run long after registration.
     */
    public static void checkVersionOnStart(final Activity activity) {
        String v = UserApp.getInstance().getAppParam("APP_CONFIG.VERSION_CHECK.MINVER", null);
        if (v != null) {
            double minVer = DataUtil.objToDouble(v);
            if (DataUtil.objToDouble(UserApp.getAppVersion()) < minVer) {
                // Not cancelable and with progress shown: if this check fails, the user gets
                // showCheckErrorDialog with only retry or exit.
                requestVersionCheck(activity, false, true);
                return;
            }
        }
        // 登录数据仍在加载时，等更新信息到达后再弹出提示
        if (DataLoaderHolder.isActive()) {
            updateInfoListener = new OnUpdateInfoReady() {
                @Override
                public void onReady() {
                    if (!UserApp.isExited() && !activity.isFinishing() && updateInfo != null) {
                        showUpdateDialog(activity);
                    }
                }
            };
        }
        // With no active loader, no callback will ever come, so any leftover listener from an
        // earlier activity is cleared.
        if (!DataLoaderHolder.isActive()) {
            updateInfoListener = null;
        }
        // Covers the case where the login load finished before this activity started.
        // showUpdateDialog nulls updateInfo, so the same map is not shown twice.
        if (updateInfo != null) {
            showUpdateDialog(activity);
        }
    }

    /**
     * 手工检查版本，此过程带一个进度对话框。
     */
    public static void checkVersionManually(final Activity activity) {
        // Cancelable and with progress shown. An error then becomes a toast instead of a blocking
        // dialog, and "no update" shows the already-latest dialog.
        requestVersionCheck(activity, true, true);
    }

    /**
     * 发起版本检测数据请求，设置是否可取消。
     *
     * @param showProgress 数据加载过程中是否弹出进度对话框。
     */
    public static void requestVersionCheck(final Activity activity, final boolean progressCancelable, final boolean showProgress) {
        CvDataLoader dl = new CvDataLoader();
        dl.init(activity, UserApp.highVersionCode);
        dl.showProgress = showProgress;
        dl.progressCancelable = progressCancelable;
        dl.loadingTitle = UserApp.getResStringOrDefault("ba_autoupdate_check_new_version", "版本检测");
        dl.loadingMessage = UserApp.getResStringOrDefault("ba_autoupdate_checking_new_version", "正在检测版本更新...");
        // Each value is sent as an addparam=KEY:value pair; only the device model text is
        // URL-encoded.
        dl.extraParams = "&addparam=P_APPTYPE:" + UserApp.getAppType()
                + "&addparam=P_CURVER:" + UserApp.getAppVersion()
                + "&addparam=P_MARKET:" + UserApp.getUmengChannel()
                + "&addparam=P_DEVID:" + UserApp.getInstance().getDeviceId2()
                + "&addparam=P_DEVINFO:" + NetUtil.urlEncode(UserApp.getInstance().getDeviceModelInfo());
        dl.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {

            @Override
            public void onDataLoaded(CtDataLoader dataLoader) {
                updateInfo = DataUtil.objToMap(dataLoader.dataMap.get("UPDATEINFO"));
                if (updateInfo != null) {
                    showUpdateDialog(activity);
                } else {
                    // A silent check (showProgress false) says nothing when the app is already
                    // current.
                    if (showProgress) {
                        showAlreadyLatestDialog(activity);
                    }
                }
            }


            @Override
            public void onDataError(String msg) {
                if (showProgress) {
                    if (progressCancelable) {
                        // 可取消的，版本检测有问题，弹出Toast警告。
                        UserApp.showShortToast(activity, UserApp.formatResString("ba_autoupdate_check_new_version_error_msg", "检测版本出错: %s", msg));
                    } else {
                        // 不可取消的，版本检测有问题，弹出对话框。
                        String minVer = UserApp.getInstance().getAppParam("APP_CONFIG.VERSION_CHECK.MINVER", null);
                        // The message repeats the loader's error text and adds the installed
                        // version and the stored minimum. That minimum is null if none was ever
                        // saved.
                        msg = UserApp.formatResString("ba_autoupdate_check_new_version_error_but_force_update",
                                "检测版本出错: %s\n\n提示：您目前使用的程序版本太旧，无法继续使用。" +
                                        "如果现在不更新则程序将自动退出，您可以在下次启动时再进行更新。\n\n" +
                                        "当前版本：%s\n要求最低版本：%s", msg, UserApp.getAppVersion(), minVer);
                        showCheckErrorDialog(activity, msg);
                    }
                }
            }

            @Override
            public void afterFetchData() {
            }

            @Override
            public void onDataCanceled() {
            }
        });
        // Starts the request; the outcome arrives later through the callbacks set above.
        dl.loadData(1);
    }

    /**
     * Last UPDATEINFO map received; the keys read from it are MINVER, VERSIONSTR, DESCRIB and
     * UPDATEURL. It is set back to null as soon as it is shown.
     */
    private static Map<String, Object> updateInfo = null;
    /**
     * Set by checkVersionOnStart while the login loader runs, and fired and cleared by
     * loadUpdateInfo.
     */
    private static OnUpdateInfoReady updateInfoListener = null;

    /**
     * Takes the pending map and clears it, then saves MINVER as an app param. It stays silent when
     * the installed version is newer than the latest. For example, latest "3.1" and installed
     * "3.2" returns with no dialog, while equal versions still show it. The dialog cannot be
     * dismissed by tapping outside. Download goes to showDownloadConfirm; cancel goes to
     * showTooOldDialog, which acts only when the app is below the minimum.
     */
    private static void showUpdateDialog(final Activity activity) {
        if (updateInfo != null) {
            // The local reference is needed because the field is cleared next, while the button
            // listeners run later and still need the map.
            final Map<String, Object> info = updateInfo; // copy for closure
            updateInfo = null;
            String minVer = DataUtil.objToStr(info.get("MINVER"));
            // Saved before the version comparison, so the minimum is remembered even when no
            // dialog is shown.
            UserApp.getInstance().setAppParam("APP_CONFIG.VERSION_CHECK.MINVER", minVer);
            final String verStr = DataUtil.objToStr(info.get("VERSIONSTR"));
            double newVer = DataUtil.objToDouble(verStr); // 最新版本号
            double oldVer = DataUtil.objToDouble(UserApp.getAppVersion());
            // A newVer that is not positive skips this early return, so the dialog is then always
            // shown.
            if (newVer > 0 && oldVer > newVer) {
                return; // 当前版本比最新版本大，不需要提示。
            }
            String msg = UserApp.formatResString("ba_autoupdate_new_version_found_info", "当前版本：%s\n最新版本：%s\n\n%s",
                    UserApp.getAppVersion(), verStr, DataUtil.objToStr(info.get("DESCRIB")));
            AlertDialog.Builder dlgBuilder = UserApp.createAlertBuilder(activity);
            dlgBuilder.setCancelable(false);
            dlgBuilder.setTitle(UserApp.getResStringOrDefault("ba_autoupdate_new_version_found_title", "发现新版本"))
                    .setMessage(msg)
                    .setPositiveButton(UserApp.getResStringOrDefault("ba_autoupdate_download_new_version", "下载新版本"),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showDownloadConfirm(activity, info);
                                }
                            })
                    .setNegativeButton(UserApp.getResString("ba_btn_cancel"),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showTooOldDialog(activity, info);
                                }
                            });
            UserApp.showDialog(dlgBuilder.create());
        }
    }

    /**
     * First checks the network. On Wi-Fi it goes straight to the download; on other networks it
     * shows a data-cost warning whose continue button repeats the same steps. Either way, too
     * little storage ends the flow with only a toast. When openInBrowser is set, the URL is handed
     * to a VIEW intent instead of downloading in the app.
     */
    private static void showDownloadConfirm(final Activity activity, final Map<String, Object> info) {
        // Only the exact string "wifi" from NetUtil counts as Wi-Fi; anything else gets the
        // warning.
        if ("wifi".equals(NetUtil.getNetworkType(activity))) {
            final Downloader downloader = new Downloader();
            if (Downloader.hasEnoughStorage(activity)) {
                downloader.downloadUrl = DataUtil.objToStr(info.get("UPDATEURL"));
                if (openInBrowser) {
                    activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(downloader.downloadUrl)));
                } else {
                    // Named from the installed app type and version, not the new one. For example,
                    // type "ba" and version "1.2" give "ba_1.2.apk".
                    downloader.apkFileName = UserApp.getAppType() + "_" + UserApp.getAppVersion() + ".apk";
                    downloader.context = activity;

                    downloader.progressDialog = UserApp.getInstance().createProgressDialogWithMsg(activity, "[FOR:AUTO_UPDATE_DOWNLOAD]");
                    downloader.progressDialog.setTitle(UserApp.getResStringOrDefault("ba_autoupdate_downloading_new_version_title", "正在下载"));
                    downloader.progressDialog.setMessage(UserApp.getResStringOrDefault("ba_autoupdate_downloading_new_version_msg", "请稍等..."));
                    downloader.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    // The cancel button shows the too-old dialog, which appears only if below the
                    // minimum. It then sets cancelled so the read loop stops, and sends message 3
                    // to close the progress dialog and toast.
                    downloader.progressDialog.setButton(
                            UserApp.getResStringOrDefault("ba_autoupdate_downloading_new_version_btn_cancel", "取消下载"),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showTooOldDialog(activity, info);
                                    downloader.cancelled = true;
                                    Message m = new Message();
                                    m.what = 3;
                                    downloader.handler.sendMessage(m);
                                }
                            });
                    // Reset before the thread starts, so the loop does not see a stale cancel.
                    downloader.cancelled = false;
                    downloader.progressDialog.setCancelable(true);
                    // Back cancels just like the button. Returning false lets the cancelable
                    // dialog still handle the key itself.
                    downloader.progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                downloader.cancelled = true;
                                downloader.sendProgress(3);
                            }
                            return false;
                        }
                    });
                    // Shown before the thread starts, so the first handler messages have a visible
                    // dialog to update.
                    UserApp.showDialog(downloader.progressDialog);
                    (downloader.downloadThread = new Thread() {
                        public void run() {
                            try {
                                HttpClient httpclient = new DefaultHttpClient();
                                HttpGet httpRequest = new HttpGet(downloader.downloadUrl);

                                HttpResponse httpResponse = httpclient.execute(httpRequest);
                                HttpEntity entity = httpResponse.getEntity();
                                // HttpEntity reports -1 when the length is unknown. Message 0 then
                                // sets the bar maximum to -1 / 1024 = 0 through integer division.
                                downloader.totalBytes = (int) entity.getContentLength();
                                InputStream is = entity.getContent();
                                if (is != null) {
                                    boolean canWrite = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
                                    if (canWrite) {
                                        // This first File is the directory, created if absent. It
                                        // is then replaced by the file inside it.
                                        downloader.apkFile = new File(UserApp.getAppCacheDir() + File.separator + downloader.downloadDirName);
                                        if (!downloader.apkFile.exists()) {
                                            downloader.apkFile.mkdir();
                                        }
                                        downloader.apkFile = new File(UserApp.getAppCacheDir() + File.separator + downloader.downloadDirName,
                                                downloader.apkFileName);
                                        if (!downloader.apkFile.exists()) {
                                            downloader.apkFile.createNewFile();
                                        }
                                        // Opening a FileOutputStream without append truncates an
                                        // existing file, so an earlier copy with the same name is
                                        // overwritten.
                                        FileOutputStream fileOutput = new FileOutputStream(downloader.apkFile);

                                        byte[] buf = new byte[1024];
                                        int len = 0;
                                        int downloadCount = 0;
                                        downloader.downloadedBytes = 0;
                                        // Message 0 sets the bar maximum from totalBytes before
                                        // any chunk arrives. The handler reads the fields when it
                                        // runs, not when the message is sent.
                                        downloader.sendProgress(0);
                                        // cancelled is checked before every read, so a cancel
                                        // takes effect after at most one more 1024-byte chunk. The
                                        // partly written file stays on disk.
                                        while (!downloader.cancelled && (len = is.read(buf)) != -1) {
                                            fileOutput.write(buf, 0, len);
                                            downloadCount += len;
                                            downloader.downloadedBytes = downloadCount;
                                            // One message per read. A 5 MiB file therefore
                                            // produces at least 5120 progress updates, since a
                                            // read can return fewer than 1024 bytes.
                                            downloader.sendProgress(1);
                                        }
                                        fileOutput.flush();
                                        fileOutput.close();
                                        // After a cancel, nothing is launched; the cancel handlers
                                        // have already sent message 3.
                                        if (!downloader.cancelled) {
                                            downloader.sendProgress(2);
                                            if (downloader.progressDialog != null && downloader.progressDialog.isShowing()) {
                                                UserApp.dismissDialog(downloader.progressDialog);
                                            }
                                            Intent intent = new Intent("android.intent.action.VIEW");
                                            // The installer is started from the application object
                                            // rather than an Activity, which Android only allows
                                            // with FLAG_ACTIVITY_NEW_TASK.
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            intent.setDataAndType(Uri.fromFile(downloader.apkFile), "application/vnd.android.package-archive");
                                            UserApp.getInstance().startActivity(intent);
                                        }
                                        is.close();
                                    } else
                                        downloader.progressDialog.cancel();
                                } else {
                                    downloader.progressDialog.cancel();
                                }
                            } catch (ClientProtocolException e) {
                                // ClientProtocolException extends IOException and is caught first.
                                // This branch only logs and sends no message, so the progress
                                // dialog stays up.
                                e.printStackTrace();
                                Log.d("DownUtil", e.getMessage());
                            } catch (IOException e) {
                                e.printStackTrace();
                                // Any other I/O failure sends message 3, which closes the dialog
                                // and shows the same "download cancelled" toast as a user cancel.
                                downloader.sendProgress(3);
                                Log.d("DownUtil", e.getMessage());
                            } finally {
                                if (downloader.downloadThread != null && downloader.downloadThread != Thread.currentThread()) {
                                    try {
                                        downloader.downloadThread.join();
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }).start();
                }
            }
        } else {
            // Warning dialog for non-Wi-Fi networks; setCancelable(false) forces the user to pick
            // one of the two buttons.
            AlertDialog.Builder dlgBuilder = UserApp.createAlertBuilder(activity);
            dlgBuilder.setCancelable(false);
            dlgBuilder.setTitle(UserApp.getResStringOrDefault("ba_autoupdate_download_new_version", "下载新版本"))
                    .setMessage(UserApp.getResStringOrDefault("ba_autoupdate_confirm_download_new_version_without_wifi",
                            "警告：在手机数据网络下下载新版本将消耗手机数据流量，建议切换到WIFI网络进行下载。继续在手机数据网络下下载将会产生流量费用，是否仍要继续下载？"))
                    .setPositiveButton(UserApp.getResStringOrDefault("ba_autoupdate_continue_download_without_wifi", "继续下载"),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Continuing runs the same sequence as the Wi-Fi path: storage
                                    // check, browser option or in-app download with progress
                                    // dialog, cancel handling and installer launch.
                                    final Downloader downloader = new Downloader();
                                    if (Downloader.hasEnoughStorage(activity)) {
                                        downloader.downloadUrl = DataUtil.objToStr(info.get("UPDATEURL"));
                                        if (openInBrowser) {
                                            activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(downloader.downloadUrl)));
                                        } else {
                                            downloader.apkFileName = UserApp.getAppType() + "_" + UserApp.getAppVersion() + ".apk";
                                            downloader.context = activity;

                                            // The progress dialog is built the same way as on the
                                            // Wi-Fi path, so both routes look identical to the
                                            // user.
                                            downloader.progressDialog = UserApp.getInstance().createProgressDialogWithMsg(activity, "[FOR:AUTO_UPDATE_DOWNLOAD]");
                                            downloader.progressDialog.setTitle(UserApp.getResStringOrDefault("ba_autoupdate_downloading_new_version_title", "正在下载"));
                                            downloader.progressDialog.setMessage(UserApp.getResStringOrDefault("ba_autoupdate_downloading_new_version_msg", "请稍等..."));
                                            downloader.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                            downloader.progressDialog.setButton(
                                                    UserApp.getResStringOrDefault("ba_autoupdate_downloading_new_version_btn_cancel", "取消下载"),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // As on the Wi-Fi path, cancelling checks the
                                                            // minimum version before the download is torn down.
                                                            showTooOldDialog(activity, info);
                                                            downloader.cancelled = true;
                                                            Message m = new Message();
                                                            m.what = 3;
                                                            downloader.handler.sendMessage(m);
                                                        }
                                                    });
                                            downloader.cancelled = false;
                                            downloader.progressDialog.setCancelable(true);
                                            downloader.progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                                                @Override
                                                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                                                        downloader.cancelled = true;
                                                        downloader.sendProgress(3);
                                                    }
                                                    return false;
                                                }
                                            });
                                            UserApp.showDialog(downloader.progressDialog);
                                            (downloader.downloadThread = new Thread() {
                                                public void run() {
                                                    try {
                                                        HttpClient httpclient = new DefaultHttpClient();
                                                        HttpGet httpRequest = new HttpGet(downloader.downloadUrl);

                                                        HttpResponse httpResponse = httpclient.execute(httpRequest);
                                                        HttpEntity entity = httpResponse.getEntity();
                                                        downloader.totalBytes = (int) entity.getContentLength();
                                                        InputStream is = entity.getContent();
                                                        if (is != null) {
                                                            boolean canWrite = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
                                                            if (canWrite) {
                                                                downloader.apkFile = new File(UserApp.getAppCacheDir() + File.separator + downloader.downloadDirName);
                                                                if (!downloader.apkFile.exists()) {
                                                                    downloader.apkFile.mkdir();
                                                                }
                                                                downloader.apkFile = new File(UserApp.getAppCacheDir() + File.separator + downloader.downloadDirName,
                                                                        downloader.apkFileName);
                                                                if (!downloader.apkFile.exists()) {
                                                                    downloader.apkFile.createNewFile();
                                                                }
                                                                FileOutputStream fileOutput = new FileOutputStream(downloader.apkFile);

                                                                byte[] buf = new byte[1024];
                                                                int len = 0;
                                                                int downloadCount = 0;
                                                                downloader.downloadedBytes = 0;
                                                                downloader.sendProgress(0);
                                                                // The same per-chunk cancel check applies here.
                                                                while (!downloader.cancelled && (len = is.read(buf)) != -1) {
                                                                    fileOutput.write(buf, 0, len);
                                                                    downloadCount += len;
                                                                    downloader.downloadedBytes = downloadCount;
                                                                    downloader.sendProgress(1);
                                                                }
                                                                fileOutput.flush();
                                                                fileOutput.close();
                                                                if (!downloader.cancelled) {
                                                                    downloader.sendProgress(2);
                                                                    if (downloader.progressDialog != null && downloader.progressDialog.isShowing()) {
                                                                        UserApp.dismissDialog(downloader.progressDialog);
                                                                    }
                                                                    Intent intent = new Intent("android.intent.action.VIEW");
                                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                                    intent.setDataAndType(Uri.fromFile(downloader.apkFile), "application/vnd.android.package-archive");
                                                                    // Same installer launch as above, again through the
                                                                    // application object.
                                                                    UserApp.getInstance().startActivity(intent);
                                                                }
                                                                is.close();
                                                            } else
                                                                downloader.progressDialog.cancel();
                                                        } else {
                                                            downloader.progressDialog.cancel();
                                                        }
                                                    } catch (ClientProtocolException e) {
                                                        e.printStackTrace();
                                                        Log.d("DownUtil", e.getMessage());
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                        // As above, an I/O failure surfaces as the cancelled
                                                        // toast.
                                                        downloader.sendProgress(3);
                                                        Log.d("DownUtil", e.getMessage());
                                                    } finally {
                                                        if (downloader.downloadThread != null && downloader.downloadThread != Thread.currentThread()) {
                                                            try {
                                                                downloader.downloadThread.join();
                                                            } catch (InterruptedException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }
                                                }
                                            }).start();
                                        }
                                    }
                                }
                            })
                    .setNegativeButton(UserApp.getResString("ba_btn_cancel"),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Declining the mobile-data download is treated like declining
                                    // the update: below the minimum it leads to the blocking
                                    // too-old dialog.
                                    showTooOldDialog(activity, info);
                                }
                            });
            UserApp.showDialog(dlgBuilder.create());
        }
    }

    /**
     * Holds the state shared by the UI listeners and the download thread: the progress dialog,
     * byte counts, cancel flag, target file and thread. The no-argument Handler binds to the
     * looper of the thread that creates the Downloader. Here that is the UI thread, from dialog
     * clicks, so messages sent by the worker run on the UI thread.
     */
    static class Downloader {
        ProgressDialog progressDialog;
        /**
         * Content length from the HTTP entity, cast to int. Divided by 1024, it becomes the bar's
         * maximum in KiB.
         */
        int totalBytes;
        int downloadedBytes;
        private Context context;
        /**
         * Set by the cancel button or the Back key on the UI thread, and read by the worker before
         * each chunk.
         */
        boolean cancelled = false;
        String downloadUrl;
        /**
         * Subdirectory under the app cache dir where the APK is saved.
         */
        String downloadDirName = "netted_download";
        String apkFileName;
        File apkFile;
        public Thread downloadThread;
        /**
         * Message codes: 0 sets the maximum, 1 updates progress, 2 closes the dialog when done, 3
         * closes it and toasts on cancel or failure. Values shown are in KiB. For example,
         * totalBytes 3,145,728 gives a maximum of 3072, and downloadedBytes 1,572,864 gives
         * progress 1536.
         */
        Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0: // 初始化
                        progressDialog.setMax(totalBytes / 1024);
                        break;
                    case 1:
                        progressDialog.setProgress(downloadedBytes / 1024);
                        break;
                    case 2: // 下载完成
                        UserApp.dismissDialog(progressDialog);
                        break;
                    case 3: // 取消下载
                        // Guarded with a catch-all because the dialog may already be gone: Back
                        // dismisses it on its own, and the activity may have finished.
                        try {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                UserApp.dismissDialog(progressDialog);
                            }
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                        // The same toast is used for user cancels and I/O failures.
                        UserApp.showShortToast(context,
                                UserApp.getResStringOrDefault("ba_autoupdate_downloading_new_version_canceled", "下载被取消，请及时更新最新版本！"));
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };

        /**
         * Requires mounted external storage and more than 32 MiB free. For example, block size
         * 4096 × 8192 available blocks = 33,554,432 bytes, exactly 32 MiB. That fails the <= test
         * and is rejected. Each failure shows a toast explaining why before returning false.
         */
        public static boolean hasEnoughStorage(Context ctx) {
            boolean canWrite = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
            if (!canWrite) {
                UserApp.showShortToast(ctx,
                        UserApp.getResStringOrDefault("ba_autoupdate_sdcard_not_found", "SD卡不可用，检查是否存在SD卡。或者检查USB连接方式是否为磁盘驱动器方式。"));
            } else {
                File path = Environment.getExternalStorageDirectory();
                StatFs stat = new StatFs(path.getPath());
                long blockSize = stat.getBlockSize();
                long availableBlocks = stat.getAvailableBlocks();
                Log.e("手机可用空间", availableBlocks * blockSize + "");
                // Free space is the product of the available block count and the block size.
                long avaliableSize = availableBlocks * blockSize;
                if (avaliableSize <= 32 * 1024 * 1024) {
                    // 存储空间不足
                    UserApp.showShortToast(ctx,
                            UserApp.getResStringOrDefault("ba_autoupdate_insufficient_disk_space",
                                    "存贮空间不足，请卸载一些应用释放存贮空间！"));
                } else {
                    return true;
                }
            }
            return false;
        }

        /**
         * Wraps a code in a new Message. Posting it to the handler moves the dialog update onto
         * the handler's thread, so the worker never touches the dialog directly.
         */
        public void sendProgress(int what) {
            Message m = new Message();
            m.what = what;
            handler.sendMessage(m);
        }
    }

    /**
     * Returns silently when MINVER is missing or empty, or when the installed version is at least
     * MINVER. For example, min "2.0" with installed "1.8" shows the dialog, while installed "2.0"
     * returns. The dialog cannot be dismissed: the user either goes back to the download flow or
     * exits.
     */
    static void showTooOldDialog(final Activity activity, final Map<String, Object> info) {
        final String minVer = DataUtil.objToStr(info.get("MINVER"));
        if (minVer == null || minVer.length() == 0) {
            return;
        }
        double mv = DataUtil.objToDouble(minVer);
        if (DataUtil.objToDouble(UserApp.getAppVersion()) >= mv) {
            return;
        }
        final String verStr = DataUtil.objToStr(info.get("VERSIONSTR"));
        String msg = UserApp.formatResString("ba_autoupdate_app_version_too_old_tip", "提示：您目前使用的程序版本太旧，无法继续使用。" +
                "如果现在不更新则程序将自动退出，您可以在下次启动时再进行更新。\n\n" +
                "当前版本：%s\n要求最低版本：%s\n最新版本：%s\n\n%s",
                UserApp.getAppVersion(), minVer, verStr, DataUtil.objToStr(info.get("DESCRIB")));
        AlertDialog.Builder dlgBuilder = UserApp.createAlertBuilder(activity);
        dlgBuilder.setTitle(UserApp.getResStringOrDefault("ba_autoupdate_check_new_version", "版本检测"))
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(UserApp.getResStringOrDefault("ba_autoupdate_download_new_version", "下载新版本"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Re-entering showDownloadConfirm re-checks the network and
                                // storage for another try.
                                showDownloadConfirm(activity, info);
                            }
                        })
                .setNegativeButton(UserApp.getResStringOrDefault("ba_autoupdate_check_new_version_error_btn_exit_app", "退出程序"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Finishes only the calling activity; other activities in the task
                                // are left as they are.
                                activity.finish();
                            }
                        });
        UserApp.showDialog(dlgBuilder.create());
    }

    /**
     * Informational dialog with the installed version and an OK button that just closes it. It is
     * shown only for visible checks that returned no update map.
     */
    private static void showAlreadyLatestDialog(final Context context) {
        AlertDialog.Builder dlgBuilder = UserApp.createAlertBuilder(context);
        dlgBuilder.setTitle(UserApp.getResStringOrDefault("ba_autoupdate_check_new_version", "版本检测"))
                .setMessage(UserApp.formatResString("ba_autoupdate_is_already_latest_version", "已经是最新版本(%s)，无需更新！", UserApp.getAppVersion()))
                .setPositiveButton(UserApp.getResString("ba_btn_ok"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                UserApp.dismissDialog(dialog);
                            }
                        });
        UserApp.showDialog(dlgBuilder.create());
    }

    /**
     * Shown when a non-cancelable check fails. Retry issues the same non-cancelable request again,
     * so the user keeps cycling between retry and exit until a check succeeds.
     */
    private static void showCheckErrorDialog(final Activity activity, String msg) {
        AlertDialog.Builder dlgBuilder = UserApp.createAlertBuilder(activity);
        dlgBuilder.setTitle(UserApp.getResStringOrDefault("ba_autoupdate_check_new_version_error_title", "版本检测出错"))
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(UserApp.getResStringOrDefault("ba_autoupdate_check_new_version_error_btn_try_again", "再试一次"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestVersionCheck(activity, false, true);
                            }
                        })
                .setNegativeButton(UserApp.getResStringOrDefault("ba_autoupdate_check_new_version_error_btn_exit_app", "退出程序"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.finish();
                            }
                        });
        UserApp.showDialog(dlgBuilder.create());
    }

    /**
     * When true, both download paths open UPDATEURL through a VIEW intent instead of downloading
     * in the app. It is read when the download starts.
     */
    public static boolean openInBrowser = false;

    /**
     * One-shot callback used by checkVersionOnStart to learn when the login loader has delivered
     * update info.
     */
    private interface OnUpdateInfoReady {
        void onReady();
    }

    /**
     * Routes app URLs into this class. The auto_login prefix starts loadUpdateInfo, and the
     * check_new_version prefix, with either the app or cmd scheme, starts a manual check.
     */
    public static class AutoUpdateUrlParser implements AppUrlParserIntf {

        @Override
        public String getParserName() {
            return "AutoUpdateUrlParser";
        }

        @Override
        public String getDescribe() {
            return "自动登录检查新版本URL";
        }

        @Override
        public String getSampleUrl() {
            return "app://auto_login/";
        }

        @Override
        public String getUrlProtocol() {
            // Only the auto_login prefix is reported as the protocol, though isMyUrl accepts three
            // prefixes.
            return "app://auto_login/";
        }

        @Override
        public boolean gotoUrl(Context ctx, String url) {
            // Returning false lets another parser handle a URL this one does not claim.
            if (!isMyUrl(url)) {
                return false;
            }
            if (url.startsWith("app://auto_login/")) {
                loadUpdateInfo();
            } else if (url.startsWith("app://check_new_version/") || url.startsWith("cmd://check_new_version/")) {
                // The manual check needs an Activity for its dialogs, so ctx must be one when this
                // branch is taken.
                checkVersionManually((Activity) ctx);
            }
            return true;
        }

        @Override
        public boolean isMyUrl(String url) {
            // Matching trims surrounding spaces before testing the three prefixes.
            return url.trim().startsWith("app://auto_login/")
                    || url.trim().startsWith("app://check_new_version/")
                    || url.trim().startsWith("cmd://check_new_version/");
        }

    }

}
