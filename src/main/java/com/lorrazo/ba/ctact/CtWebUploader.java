/*
 * Uploads a set of files plus request parameters to a resolved API URL and reports the outcome
 * through a CtDataLoader.OnCtDataEvent listener. Each init variant reduces its input to a
 * one-entry map from a cleaned key to the object and passes it to initEx. initEx stores the state,
 * then either runs doWebFileMapDownload on the calling thread or shows a progress dialog and runs
 * it in an AsyncTask. Both paths sort the result the same way: a cancel result or the
 * queryCanceled flag gives onDataCanceled, a Throwable gives onDataError, and anything else is
 * kept in uploadResult before onDataLoaded(null). dontUseAsyncTask must be set before any init
 * call, because initEx reads it at once.
 */
package com.lorrazo.ba.ctact;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;

import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class CtWebUploader {
	public Context theCtx;
	public CtDataLoader.OnCtDataEvent theEvt;
	public String uploadUrl;
	protected Map<String, Object> theParams;
	protected Map<String, Object> theFiles;
	public String loadingMessage = UserApp.getResStringOrDefault("ba_ctdata_uploading", "正在上传...");
	public ProgressDialog mProgressDlg = null;
	// 如果希望所有调用放在同一线程执行，可以设置为true
	public boolean dontUseAsyncTask = false;
	protected boolean queryCanceled = false;
	protected String queryingUrl = null;
	public boolean needStream = false;
	// 保存上传请求返回的结果对象
	public Object uploadResult = null;
	public void initUri(Context context, CtDataLoader.OnCtDataEvent evt, String apiActionName, Map<String, Object> params, Uri obj) {
		initObj(context, evt, apiActionName, params, DataUtil.objToString(obj.getPath()), obj);
	}
	public void initURI(Context context, CtDataLoader.OnCtDataEvent evt, String apiActionName, Map<String, Object> params, URI obj) {
		initObj(context, evt, apiActionName, params, DataUtil.objToString(obj.getPath()), obj);
	}
	/**
	 * Builds a single-entry file map. A null key gets a fresh unique key, and ':', '/' and '\' are
	 * replaced by '_', so C:\tmp\a.png becomes C__tmp_a.png and /sdcard/a.jpg becomes
	 * _sdcard_a.jpg.
	 */
	public void initObj(Context context, CtDataLoader.OnCtDataEvent evt, String apiActionName, Map<String, Object> params, String key, Object obj) {
		Map<String, Object> map = new HashMap<String, Object>();
		if (key == null)
			key = DataUtil.newUniqueKey();
		// 把一些特殊字符转换为_
		if (key.contains(":"))
			key = key.replace(':', '_');
		if (key.contains("/"))
			key = key.replace('/', '_');
		if (key.contains("\\"))
			key = key.replace('\\', '_');
		map.put(key, obj);
		initEx(context, evt, apiActionName, params, map);
	}
	public void initFile(Context context, CtDataLoader.OnCtDataEvent evt, String apiActionName, Map<String, Object> params, File obj) {
		initObj(context, evt, apiActionName, params, obj.getName(), obj);
	}
	public void init(Context context, CtDataLoader.OnCtDataEvent evt, String apiActionName, Map<String, Object> params, File obj) {
		initFile(context, evt, apiActionName, params, obj);
	}
	/**
	 * The path is wrapped in a File, so only the file name becomes the key: /sdcard/x/a.jpg is
	 * keyed as a.jpg.
	 */
	public void init(Context context, CtDataLoader.OnCtDataEvent evt, String apiActionName, Map<String, Object> params, String objPath) {
		init(context, evt, apiActionName, params, new File(objPath));
	}

	/**
	 * queryingUrl is set to the resolved URL so that cancelDataLoading can abort the connection
	 * while the upload is in flight.
	 */
	public void initEx(Context context, CtDataLoader.OnCtDataEvent evt, String apiActionName, Map<String, Object> params, Map<String, Object> files) {
		theCtx = context;
		theEvt = evt;
		uploadUrl = NetUtil.resolveUrl(apiActionName, context);
		queryingUrl = uploadUrl;
		theParams = params;
		theFiles = files;
		// Synchronous mode runs the request and every callback on the caller's thread and shows no
		// dialog.
		if (dontUseAsyncTask) {
			Object obj = doWebFileMapDownload();
			// Either a cancel result or a cancel made during the request ends in onDataCanceled,
			// even if the server answered.
			if (UserApp.isCancelOrInterrupt(obj) || queryCanceled) {
				if (theEvt != null)
					theEvt.onDataCanceled();
			} else {
				if (obj instanceof Throwable) {
					String emsg = ((Exception) obj).getMessage();
					if (theEvt != null)
						theEvt.onDataError(emsg);
				} else {
					uploadResult = obj;
					// Clearing queryingUrl after success leaves a later cancelDataLoading with no
					// connection to abort.
					queryingUrl = null;
					if (theEvt != null)
						theEvt.onDataLoaded(null);
				}
			}
		} else {
			// An AsyncTask has to be started from the main thread and posts its result there, so
			// other threads must use synchronous mode.
			if (Looper.myLooper() != Looper.getMainLooper())
				throw new RuntimeException("WebUpload异步任务只能在主线程中调用，如需要在其它线程使用请设置为非异步模式（dontUseAsyncTask=true，所有事件均在同一线程执行）");
			// A null loadingMessage suppresses the dialog, and with it the back-key route to
			// cancelling.
			if (loadingMessage != null) {
				mProgressDlg = UserApp.createProgressDialog(theCtx);
				mProgressDlg.setProgressStyle(android.R.style.Widget_ProgressBar_Large);
				mProgressDlg.setMessage(loadingMessage);
				// The dialog is not closed by the default back handling. Instead, the key listener
				// below turns BACK into cancelDataLoading, so the request is aborted rather than
				// the dialog simply vanishing.
				mProgressDlg.setCancelable(false);
				final CtWebUploader dataLoader = this;
				DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
										 KeyEvent event) {
						boolean retval = false;
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							dataLoader.cancelDataLoading();
							retval = true;
						}
						return retval;
					};
				};
				mProgressDlg.setOnKeyListener(onKeyListener);
				// Dropping the reference on dismiss stops the uploader from holding a dialog that
				// is already closed.
				DialogInterface.OnDismissListener onDlgDisListener = new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						dataLoader.mProgressDlg = null;
					}
				};
				mProgressDlg.setOnDismissListener(onDlgDisListener);
				UserApp.showDialog(mProgressDlg);
			}
			new FileUrlUploader().execute();
		}
	}
	/**
	 * The flag is set first so that a result arriving afterwards is reported as cancelled. The
	 * open connection is then aborted by URL and the listener is notified immediately.
	 */
	public void cancelDataLoading() {
		queryCanceled = true;
		if (queryingUrl != null)
			NetUtil.abortConnectionsByUrl(queryingUrl);
		if (theEvt != null)
			theEvt.onDataCanceled();
		queryingUrl = null;
	}
	/**
	 * Packs the params and files under two reserved keys for NetUtil.doRequest. Any Throwable is
	 * caught and returned in the form produced by wrapError with a "NETWORK" tag, not thrown, and
	 * callers tell errors apart with instanceof Throwable.
	 */
	public Object doWebFileMapDownload() {
		Object resp;
		try {
			Map<String, Object> pmap = new HashMap<String, Object>();
			pmap.put("REQUEST.UPLOAD_PARAMS", theParams);
			pmap.put("REQUEST.UPLOAD_FILES", theFiles);
			resp = NetUtil.doRequest(uploadUrl, null, pmap, UserApp.getInstance(), needStream, true);
			// afterFetchData runs on whichever thread makes the request, which is the background
			// thread in async mode.
			if (theEvt != null)
				theEvt.afterFetchData();
		} catch (Throwable e) {
			UserApp.logDebug("upload web file error: " + queryingUrl + " errorMsg:" + e.getMessage());
			resp = UserApp.getInstance().wrapError(e, "NETWORK");
		}
		return resp;
	}
	/**
	 * doInBackground performs the upload off the main thread. onPostExecute runs back on the main
	 * thread, dismisses the dialog and dispatches the result.
	 */
	class FileUrlUploader extends AsyncTask<String, Integer, Object> {
		private CtWebUploader owner = CtWebUploader.this;
		@Override
		protected Object doInBackground(String... params) {
			return owner.doWebFileMapDownload();
		}
		@Override
		protected void onPostExecute(Object uploadResult) {
			UserApp.dismissDialog(owner.mProgressDlg);
			if (UserApp.isCancelOrInterrupt(uploadResult) || queryCanceled) {
				if (owner.theEvt != null)
					owner.theEvt.onDataCanceled();
			} else {
				// With no listener, the error message is shown as a short toast, which the
				// synchronous path does not do.
				if (uploadResult instanceof Throwable) {
					String emsg = ((Exception) uploadResult).getMessage();
					if (owner.theEvt != null)
						owner.theEvt.onDataError(emsg);
					else
						UserApp.showShortToast(owner.theCtx, emsg);
				} else {
					owner.uploadResult = uploadResult;
					queryingUrl = null;
					if (owner.theEvt != null)
						owner.theEvt.onDataLoaded(null);
				}
			}
		}
	}

}
