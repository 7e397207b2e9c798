package com.lorrazo.ba.ctact;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.StatFs;
import android.util.Log;
import android.view.KeyEvent;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.util.CryptUtil;
import com.lorrazo.ba.util.CtRuntimeException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CtWebFileLoader {
	public static final String TABLE_CT_FILE_CACHE = "ct_webfile_cache";
	/**
	 * Directory that holds every cached file; the string object also serves as the lock in
	 * updateLastDownloadTime.
	 */
	public static String cacheFilePath = UserApp.getAppStorageDir();
	public static String cacheFileName = "webfile";
	/**
	 * 1024 * 1024 * 1024 = 1073741824 bytes, which still fits in int arithmetic before widening to
	 * long.
	 */
	public static long maxCacheFileSize = 1024 * 1024 * 1024;
	/**
	 * When true, a file that fails the md5 check stays on disk, though its table record is still
	 * removed.
	 */
	public static boolean keepFailedCacheFile = false;
	public static long lastDownloadTime=0;
	public String cacheTableName = TABLE_CT_FILE_CACHE;
	public String fileUrl;
	public Context theCtx;
	public CtDataLoader.OnCtDataEvent theEvt;
	public String loadingMessage=UserApp.getResString("ba_msg_loading");
	public ProgressDialog mProgressDlg=null;
	public boolean dontUseAsyncTask=false;//是否不使用AsyncTask异步处理任务
	/**
	 * Set by cancelDataLoading and checked when the result arrives, so an aborted download is
	 * reported as canceled.
	 */
	protected boolean queryCanceled = false;
	/**
	 * Holds the resolved URL while a download is in flight so cancelDataLoading can abort its
	 * connections; cleared on success or cancel.
	 */
	protected String queryingUrl = null;

	public Map<String, Object> headerInfo = null; //下载时附加的http头信息

	public static void updateLastDownloadTime(){
		synchronized (CtWebFileLoader.cacheFilePath) {
			CtWebFileLoader.lastDownloadTime = System.currentTimeMillis();
		}
	}

	//下载文件Url到缓存，只下载http/https远程文件
	public void init(Context context, CtDataLoader.OnCtDataEvent evt, String fileUrl) {
		theCtx = context;
		theEvt = evt;
		// Both fields get the resolved URL; fileUrl feeds the download and queryingUrl is what
		// cancel aborts.
		this.queryingUrl = this.fileUrl = NetUtil.resolveUrl(fileUrl, context);
		// Synchronous mode: the download and every callback run on the calling thread, and no
		// dialog is shown.
		if (dontUseAsyncTask){
			Object rslt = downloadInBackground();
			// Cancel is checked before error, so a connection aborted by cancelDataLoading is
			// reported as a cancel rather than as a failure.
			if (UserApp.isCancelOrInterrupt(rslt) || this.queryCanceled) {
				if (theEvt != null)
					theEvt.onDataCanceled();
				return;
			}
			if (rslt instanceof Throwable){
				String errorMsg = ((Exception)rslt).getMessage();
				if (theEvt != null)
					theEvt.onDataError(errorMsg);
			}else{
				this.queryingUrl = null;
				if (theEvt != null)
					theEvt.onDataLoaded(null);
			}
            return;
		}
		// Async mode must start on the main thread because it shows a dialog and handles the
		// result there.
		if (Looper.myLooper() != Looper.getMainLooper())
			throw new RuntimeException("WebFile异步任务只能在主线程中调用，如需要在其它线程使用请设置为非异步模式（dontUseAsyncTask=true，所有事件均在同一线程执行）");
		// A null loadingMessage runs the task without any progress dialog.
		if (loadingMessage != null) {
			mProgressDlg = UserApp.createProgressDialog(theCtx);
			mProgressDlg.setProgressStyle(android.R.style.Widget_ProgressBar_Large);
			mProgressDlg.setMessage(loadingMessage);
			// Not cancelable, so the back key doesn't just close the dialog; the key listener
			// below turns it into cancelDataLoading, and onPostExecute dismisses the dialog
			// afterwards.
			mProgressDlg.setCancelable(false);
			final CtWebFileLoader owner = this;
			DialogInterface.OnKeyListener kltn = new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					//dismiss dialog if back key pressed
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						owner.cancelDataLoading();
						return true; //cancel the event
					}
					return false;
				}
			};
			mProgressDlg.setOnKeyListener(kltn);
			DialogInterface.OnDismissListener dsmiss = new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					owner.mProgressDlg = null;
				}
			};
			mProgressDlg.setOnDismissListener(dsmiss);
			UserApp.showDialog(mProgressDlg);
		}
		final FileUrlLoader task = new FileUrlLoader();
		task.execute();
	}

	/**
	 * Sets the flag first so the result handlers treat whatever comes back as canceled, aborts the
	 * open connections for the URL, then notifies the listener at once.
	 */
	public void cancelDataLoading() {
		queryCanceled = true;
		if (this.queryingUrl != null)
			NetUtil.abortConnectionsByUrl(this.queryingUrl);
		if (theEvt != null)
			theEvt.onDataCanceled();
		this.queryingUrl = null;
	}

	//异步下载文件到缓存
	class FileUrlLoader extends AsyncTask<String, Integer, Object>{
		private CtWebFileLoader owner = CtWebFileLoader.this;
		
		@Override
		protected Object doInBackground(String... params) {
			return owner.downloadInBackground();
		}

		@Override
		protected void onPostExecute(Object rslt) {
			UserApp.dismissDialog((DialogInterface) owner.mProgressDlg);
			if (UserApp.isCancelOrInterrupt(rslt) || owner.queryCanceled) {
				if (owner.theEvt != null)
					owner.theEvt.onDataCanceled();
				return;
			}
			if (rslt instanceof Throwable){
				String errorMsg = ((Exception)rslt).getMessage();
				if (owner.theEvt != null)
					owner.theEvt.onDataError(errorMsg);
				else
					UserApp.showShortToast(owner.theCtx, errorMsg);
			}else{
                owner.queryingUrl = null;
				if (owner.theEvt != null)
					owner.theEvt.onDataLoaded(null);
			}
		}

	}

	/*
	* load web file list from cache.
	* */
	public static Map<String,Object> loadFilesFromCache(Object data){
		// A fresh loader uses the default table and has no context, so URLs are resolved with a
		// null context.
		CtWebFileLoader loader = new CtWebFileLoader();
		return loader.doLoadFilesFromCache(data);
	}

	/**
	 * Returns a map from each original FILEURL value to its recorded cache_file path, or an empty
	 * map when the cache table holds no data.
	 */
	public Map<String,Object> doLoadFilesFromCache(Object data){
		Map<String,Object> map = new HashMap<String,Object>();
		if(UserApp.getInstance().hasData(cacheTableName)){
			if(data instanceof List<?>){//list
				List<Map<String,Object>> lsvals = DataUtil.toMapList(data);
				for (Map<String,Object> vals : lsvals) {
					collectCachedFiles(vals,map);
				}
			}
			if(data instanceof Map<?,?>){//map
				Map<String,Object> vals = DataUtil.toMap(data);
				collectCachedFiles(vals, map);
			}
		}
		return map;
	}

	/**
	 * Walks nested maps and lists recursively; for example
	 * {"FILEURL_A":"a.png","items":[{"FILEURL":"b.pdf"}]} yields entries for "a.png" and "b.pdf".
	 */
	private void collectCachedFiles(Map<String,Object> vals, Map<String,Object> toMap){
		if(vals!=null){
			Set<String> keys = vals.keySet();
			for (String key : keys) {
				Object val = vals.get(key);
				if (val instanceof String){
					if (key.startsWith("FILEURL")){
						String url = DataUtil.toStr(val);
						if (url != null && url.length() > 0){
							// Downloads store the record under the resolved URL, so the lookup
							// resolves the URL the same way.
							String fetchUrl = "sqldb://" + cacheTableName + "/getobj?id=" + NetUtil.urlEncode(NetUtil.resolveUrl(url, theCtx));
							Object obj = UserApp.getInstance().loadDataByKey(fetchUrl);
							if (obj instanceof Map<?,?>){
								// Stores cache_file whatever download_time says, so the path may
								// belong to a download that hasn't finished.
								toMap.put(url, DataUtil.toMap(obj).get("cache_file"));
							}
						}
					}
				}

				if(val instanceof Map<?,?>){
					Map<String,Object> tmpvals = DataUtil.toMap(val);
					collectCachedFiles(tmpvals,toMap);
				}

				if(val instanceof List<?>){
					List<Map<String,Object>> tmplist = DataUtil.toMapList(val);
					for (Map<String,Object> tmpvas : tmplist) {
						collectCachedFiles(tmpvas,toMap);
					}
				}
			}
		}
	}

	/**
	 * Creates the table with id, cache_file and download_time columns on first use, then downloads
	 * every FILEURL value found in data on the current thread.
	 */
	public void downloadFilesToCache(Object data){
		if (!UserApp.getInstance().hasData(cacheTableName)){
			String sql = "sqldb://" + cacheTableName + "/init?id=s";
			sql += "&cache_file=s&download_time=s";
			UserApp.getInstance().loadDataByKey(sql);
		}
		if(data instanceof List<?>){//list
			List<Map<String,Object>> lsvals = DataUtil.toMapList(data);
			for (Map<String,Object> vals : lsvals) {
				fetchFilesToCache(vals);
			}
		}
		if(data instanceof Map<?,?>){//map
			Map<String,Object> vals = DataUtil.toMap(data);
			fetchFilesToCache(vals);
		}
	}

	/*
	* 此方法不要进行try/catch，应由外部统一处理异常
	* */
	private void fetchFilesToCache(Map<String,Object> vals){
		if(vals!=null){
			Set<String> keys = vals.keySet();
			for (String key : keys) {
				Object val = vals.get(key);
				if (val instanceof String){
					if (key.startsWith("FILEURL")){
						String url = DataUtil.toStr(val);
						if (url != null && url.length() > 0){
							// URLs are downloaded one after another; the first exception ends the
							// whole walk.
							saveFileOfUrlToCache(url);
						}
					}
				}

				if(val instanceof Map<?,?>){
					Map<String,Object> tmpvals = DataUtil.toMap(val);
					fetchFilesToCache(tmpvals);
				}
				if(val instanceof List<?>){
					List<Map<String,Object>> tmplist = DataUtil.toMapList(val);
					for (Map<String,Object> tmpvas : tmplist) {
						fetchFilesToCache(tmpvas);
					}
				}
			}
		}
	}

	/**
	 * Checks cache size and free space, consults the URL's record to decide between skipping,
	 * resuming or starting fresh, streams the body to disk, verifies an optional md5, and finally
	 * marks the record complete.
	 */
	public void saveFileOfUrlToCache(String url){
		if(url==null)
			return;
		String fileurl = NetUtil.resolveUrl(url, theCtx);
		if(!fileurl.startsWith("http://") && !fileurl.startsWith("https://")){
			return; //只支持http, https请求
		}


		//开始文件下载之前必须先刷新缓存目录的最后下载时间
		updateLastDownloadTime();

		File fcacheFile = null;
		long fileSizeSum = 0;//缓存文件中所有的文件数据的大小
		String rootDir = CtWebFileLoader.cacheFilePath;
		String tmpPath = rootDir;
		fcacheFile = new File(tmpPath);
		// The size and free-space checks run only when the cache directory already exists.
		if(fcacheFile.exists()){
			File[] alllist = fcacheFile.listFiles();
			if (alllist!=null) {//文件存在才处理
				for (File iobj : alllist) {
					fileSizeSum = fileSizeSum + iobj.length();
				}
				// The recount reuses the same File array; File.length() returns 0 for files the
				// cleanup deleted, so they drop out of the sum.
				if(fileSizeSum >= CtWebFileLoader.maxCacheFileSize){//缓存总大小溢出时先清理缓存
					CtWebFileLoader.cleanWebFileCache();

					//清理完毕，重新计算大小
					fileSizeSum = 0;
					for (File iobj : alllist) {
						fileSizeSum = fileSizeSum + iobj.length();
					}
				}

				// Returning here throws nothing, so downloadInBackground still reports "OK" for a
				// file that was not downloaded.
				if(fileSizeSum >= CtWebFileLoader.maxCacheFileSize){
					//after clean, the cacheFileSize is still over the limit, then can't going download
					UserApp.logDebug("web file cache: size=: " + Long.toString(fileSizeSum) +" over flow size=: " + CtWebFileLoader.maxCacheFileSize + " can't going download");
					return;
				}

				//检查本地手机上是否有SDCard，SDCard上可用文件存储的剩余空间是否超过了100M，如果是则允许进行下载
				if (android.os.Environment.getExternalStorageState().equals(
						android.os.Environment.MEDIA_MOUNTED)) {
					File sdcardDir = android.os.Environment.getExternalStorageDirectory();
					StatFs sf = new StatFs(sdcardDir.getPath());
					long blockSize = sf.getBlockSize();
					long availCount = sf.getAvailableBlocks();
					// blockSize is widened to long before multiplying, so large cards don't
					// overflow; e.g. 4096 * 30000 = 122880000 bytes passes the 104857600-byte
					// limit below.
					long SDCardSizeAvailSum = blockSize * availCount;
					Log.e("手机可用空间",SDCardSizeAvailSum+"");

					long limitSize = (long)100 *  1024 * 1024;//100M
					// Free space is measured on external storage regardless of where cacheFilePath
					// points.
					if(SDCardSizeAvailSum <= limitSize){
						UserApp.logDebug("remain sdcard storage size:= " + Long.toString(SDCardSizeAvailSum) +" less then limit size:= "+Long.toString(limitSize) + ", can't going download" );
						return;
					}
				} else {// 如果没有SDcard,不能进行下载文件
					UserApp.logDebug("can't find sdcard, so can't going download");
					return;
				}
			}
		}

		//使用HttpURLConnection进行下载
		UserApp.logDebug("loading web file: " + fileurl);
		HttpURLConnection conn = null;
		String localFilePath = null;
		// Starts as the current time; with no record yet, this becomes the stored start time of
		// the new download.
		Long tmStartDown = System.currentTimeMillis();
		try {
			String sql = "sqldb://" + cacheTableName + "/getobj?id=" + NetUtil.urlEncode(fileurl);
			Object obj = UserApp.getInstance().loadDataByKey(sql);
			if (obj instanceof Map<?, ?>) {
				Map<String, Object> fileobj = DataUtil.toMap(obj);
				localFilePath = (String) fileobj.get("cache_file");
				if (fileobj.get("download_time") != null)
					tmStartDown = Long.parseLong((String)fileobj.get("download_time"));
				File localFile = new File(localFilePath);
				if (localFile.exists()) {
					// Touching the file keeps it recent, so cleanWebFileCache deletes it last.
					localFile.setLastModified(System.currentTimeMillis());
				}else{
					// A record whose file is gone is treated as absent and downloaded again into a
					// new file.
					tmStartDown = -1L;
					localFilePath = null;
				}
			}
			// A finished download needs no work.
			if (0L == tmStartDown) {
				return;			// 已下载完成
			}
			// Integer division floors the minutes, so a restart needs at least 120000 ms: 90 s
			// elapsed gives 1 and the request is skipped as a duplicate, while 125 s gives 2 and
			// the download restarts.
			if (1L < (System.currentTimeMillis()-tmStartDown)/60000 || localFilePath == null){
				// Restamps the record with the current time so other requests see this download as
				// active again.
				if (localFilePath!=null) {	// 超过1分钟，重新开始
					UserApp.logDebug("duplicated web file request: last req timeout, restart - " + fileurl);
					sql = "sqldb://" + cacheTableName + "/put";
					Map<String, Object> dmap = new HashMap<String, Object>();
					dmap.put("id", fileurl);
					dmap.put("cache_file", localFilePath);
					tmStartDown = System.currentTimeMillis();
					dmap.put("download_time", tmStartDown);
					UserApp.getInstance().loadData(sql, dmap);
				}
				Map<String, Object> httpHeaders = new HashMap<String, Object>();
				if (this.headerInfo!=null){
					httpHeaders.putAll(this.headerInfo);
				}
				// Whatever requestDataWithBody returns is cast to HttpURLConnection and read
				// directly below.
				httpHeaders.put("RESPONSE.NEED_HTTP_CONN", "1");
				if (localFilePath != null) {
					File existedFile = new File(localFilePath);
					long pos = existedFile.length();
					// Resuming a stalled download asks the server for the bytes after the current
					// local file length, for example "bytes=4096-" when 4096 bytes are on disk.
					httpHeaders.put("RANGE", "bytes="+pos+"-");
					UserApp.logDebug("web file restart from: " + pos);
				}
				conn = (HttpURLConnection) NetUtil.requestDataWithBody(fileurl, null, httpHeaders, UserApp.getInstance(), true);
				if (conn == null) {
					throw new CtRuntimeException(UserApp.getResStringOrDefault("ba_ctdata_file_download_failed", "下载文件内容失败"));
				}
				if (localFilePath == null) {
					// 从响应头取得下载文件的扩展名
					String respExt = conn.getHeaderField("Content-Disposition");
					if (respExt == null)
						respExt = "";
					else {
						int st = respExt.indexOf("filename=");
						if (st >= 0)
							respExt = respExt.substring(st + 9);
						int end = respExt.indexOf(";");
						if (end >= 0)
							respExt = respExt.substring(0, end);
						if (respExt.startsWith("\"") && respExt.endsWith("\""))
							respExt = respExt.substring(1, respExt.length() - 1);
						end = respExt.lastIndexOf(".");
						if (end > 0)
							respExt = respExt.substring(end);
					}
					rootDir = CtWebFileLoader.cacheFilePath;
					File tmpFile = new File(rootDir);
					if (!tmpFile.exists())
						tmpFile.mkdirs();
					// 生成一个尚不存在的随机文件名
					do {
						tmpPath = rootDir.concat("/").concat(CtWebFileLoader.cacheFileName);
						tmpPath += "_" + CryptUtil.randomString(8) +"_" + respExt ;
					} while (new File(tmpPath).exists());
					//如果是新文件，首先保存本地链接
					sql = "sqldb://" + cacheTableName + "/put";
					Map<String, Object> dmap = new HashMap<String, Object>();
					dmap.put("id", fileurl);
					dmap.put("cache_file", tmpPath);
					dmap.put("download_time", tmStartDown);
					UserApp.getInstance().loadData(sql, dmap);
					localFilePath = tmpPath;
				}
				FileOutputStream os = null;
				try {
					// A partial-content response is appended to the local file; any other
					// response body replaces the local file from its first byte.
					os = new FileOutputStream(localFilePath, conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL);
					InputStream is = conn.getInputStream();
					byte[] buf = new byte[8192];
					int len = 0;
					int totalSize = 0;
					while ((len = is.read(buf)) != -1) {
						os.write(buf, 0, len);
						totalSize += len;
						// After a minute has passed, every chunk restamps the record; other
						// requests restart only after two minutes, so an active download is never
						// taken over.
						if (1L <= (System.currentTimeMillis()-tmStartDown)/60000) {
							//更新下载时间，以免其它请求认为下载已超时
							UserApp.logDebug("web file download timeout: update download time");
							sql = "sqldb://" + cacheTableName + "/put";
							Map<String, Object> dmap = new HashMap<String, Object>();
							dmap.put("id", fileurl);
							dmap.put("cache_file", localFilePath);
							tmStartDown = System.currentTimeMillis();
							dmap.put("download_time", tmStartDown);
							UserApp.getInstance().loadData(sql, dmap);

							CtWebFileLoader.updateLastDownloadTime();
						}
					}
					os.flush();
					os.close();
					// 通过md5值检测完整性
					String md5ValDesc = NetUtil.getUrlParam(fileurl, "md5");
					if (md5ValDesc != null && md5ValDesc.length() > 0) {
						// md5值需要转换为小写
						md5ValDesc = md5ValDesc.toLowerCase();
						String realMd5Val = CryptUtil.md5File(localFilePath);
						// A null hash becomes "", which never equals the non-empty expected value,
						// so the check fails.
						if (realMd5Val == null) {
							realMd5Val = "";
						}
						realMd5Val = realMd5Val.toLowerCase();
						if(!md5ValDesc.equals(realMd5Val)){
							UserApp.logDebug("load web file failed: size=" + Integer.toString(totalSize)
									+ " md5 mismatch - " + realMd5Val + " " + localFilePath + " url: " + fileurl);
							if (!keepFailedCacheFile) {
								UserApp.logDebug("delete failed web file cache: " + localFilePath);
								File localFile = new File(localFilePath);
								localFile.delete();
							}else{
								UserApp.logDebug("keep failed web file cache: " + localFilePath);
							}
							//清理掉缓存链接
							sql = "sqldb://" + cacheTableName + "/remove?id=" + NetUtil.urlEncode(fileurl);
							UserApp.getInstance().loadDataByKey(sql);
							return;
						}
						UserApp.logDebug("load web file check ok: size=" + Integer.toString(totalSize) 
								+ " md5 ok - " + realMd5Val + " " + localFilePath + " url: " + fileurl);
					}
					sql = "sqldb://" + cacheTableName + "/put";
					Map<String, Object> dmap = new HashMap<String, Object>();
					dmap.put("id", fileurl);
					dmap.put("cache_file", localFilePath);
					// A download_time of 0 is the only state in which loadFileOfUrlFromCache
					// returns the file.
					dmap.put("download_time", 0);
					UserApp.getInstance().loadData(sql, dmap);

					CtWebFileLoader.updateLastDownloadTime();
					UserApp.logDebug("loaded web file: " + localFilePath + " url: " + fileurl);
				} catch (Throwable ex) {
					UserApp.logDebug("load web file error: " + localFilePath + " url: " + fileurl + " errorMsg:" + ex.getMessage());
					try {
						if (localFilePath != null) {
							File localFile = new File(localFilePath);
							if (localFile.exists()){
								UserApp.logDebug("going to reload error web file cache: " + localFilePath);
							}
						}
					}catch (Throwable te) {
						te.printStackTrace();
					}
					finally{
						// Whatever wrapError returns is rethrown as-is if it is a
						// CtRuntimeException; otherwise only its message is carried into a new
						// one.
						ex = UserApp.getInstance().wrapError(ex, "NETWORK");
						if (ex instanceof CtRuntimeException)
							throw (CtRuntimeException)ex;
						CtRuntimeException rte = new CtRuntimeException(ex.getMessage());
						throw rte;
					}
				}
			}else {
				UserApp.logDebug("duplicated web file request: skipped - " + fileurl);
			}
		} finally {
			// Runs on every exit once a connection exists, including the md5 failure return.
			if (conn != null) {
				conn.disconnect();
				NetUtil.unregisterConnection(conn);
			}
		}
	}

	/**
	 * Never throws: returns "OK" on success or the caught Throwable; in async mode afterFetchData
	 * runs on the worker thread before onPostExecute.
	 */
	private Object downloadInBackground(){
		Object rslt="";
		try {
			// The download runs on a new loader that takes this instance's headers and cache table.
			CtWebFileLoader cacheCleaner = new CtWebFileLoader();
			cacheCleaner.headerInfo = this.headerInfo;
			cacheCleaner.cacheTableName = this.cacheTableName;
			Map<String, Object> fileLinks = new HashMap<String, Object>();
			fileLinks.put("FILEURL", this.fileUrl);
			cacheCleaner.downloadFilesToCache(fileLinks);
			if (theEvt != null){
				theEvt.afterFetchData();
			}
			rslt="OK";
		}catch(Throwable ex){
			rslt=ex;
			ex.printStackTrace();
		}
		return rslt;
	}

	/**
	 * Only when the total reaches maxCacheFileSize, deletes files oldest-modified first until the
	 * total falls below the limit minus 10 MiB; with the 1 GiB default, it stops below 1063256064
	 * bytes.
	 */
	public static void cleanWebFileCache(){
		File fcacheFile;
		String rootDir = CtWebFileLoader.cacheFilePath;
		String tmpPath = rootDir;
		fcacheFile = new File(tmpPath);
		if(!fcacheFile.exists())
			return;   //nothing to do....
		File[] alllist = fcacheFile.listFiles();
		if (alllist==null)
			return;
		long fileSizeSum = 0;//缓存文件中所有的文件数据的大小
		for (File iobj : alllist) {
			fileSizeSum = fileSizeSum + iobj.length();
		}
		if (fileSizeSum < CtWebFileLoader.maxCacheFileSize)
			return;   //nothing to do....
		final List<File> sortFiles = new ArrayList<File>();
		UserApp.logDebug("clean web file cache: size="+Long.toString(fileSizeSum));
		for (File file : alllist) {
			sortFiles.add(file);
		}
		// Newer files sort first, so walking from the end of the list visits the oldest first.
		Collections.sort(sortFiles, new Comparator<File>() {
			@Override
			public int compare(File lhs, File rhs) {
				if (lhs.lastModified() < rhs.lastModified())
					return 1;
				if (lhs.lastModified() == rhs.lastModified())
					return 0;
				return -1;	// reverse order
			}
		});
		for (int idx=sortFiles.size()-1;idx>=0;idx--) {
			File file = sortFiles.get(idx);
			long fileSize = file.length();
			fileSizeSum -= fileSize;
			UserApp.logDebug("delete web file cache: "+ file.getName() +" tm: "+ Long.toString(file.lastModified()));
			// Only the file is deleted; its table record stays, and later lookups treat the
			// missing file as not cached.
			file.delete();
			if (fileSizeSum < CtWebFileLoader.maxCacheFileSize-10*1024*1024)
				break;
		}
	}

	/**
	 * Empties the app storage directory, which is also cacheFilePath's initial value; table
	 * records are left untouched.
	 */
	public static void clearAppTempFilePath(){
		String tmpPath = UserApp.getAppStorageDir();
		UserApp.logDebug("clearAppTempFilePath: " + tmpPath);
		DataUtil.clearDir(tmpPath);
	}

	//如果文件本地缓存下载了，返回本地文件名（全路径），否则返回null值（包括用户主动删除的情况）
	public static String loadFileOfUrlFromCache(String fileUrl, String cacheTableName) {
		String rslt = NetUtil.resolveUrl(fileUrl, (Context)null);
		if (rslt.startsWith("file://"))
			rslt = rslt.substring(7);
		else if (rslt.startsWith("android.resource://")){
			// 资源文件直接返回原地址
		}else{
			try {
                String sql = "sqldb://" + cacheTableName + "/getobj?id=" + NetUtil.urlEncode(rslt);
                Object obj = UserApp.getInstance().loadDataByKey(sql);
                if (obj instanceof Map<?,?>) {
                    Map<String,Object> fileobj = DataUtil.toMap(obj);
                    rslt = (String)fileobj.get("cache_file");
					// A record with no download_time counts as unfinished.
					Long tmStartDown = -1L;
					if (fileobj.get("download_time") != null)
						tmStartDown = Long.parseLong((String)fileobj.get("download_time"));
                    File localFile = new File(rslt);
                    if (localFile.exists() && 0L == tmStartDown) {
                        // Refreshing the modified time protects a file in use from cleanup.
                        localFile.setLastModified(System.currentTimeMillis());
                        return rslt;
                    }
                }
            }catch(Exception ex){
                ex.printStackTrace();
            }
            // Reached when there is no record, the file is unfinished or missing, or the lookup
            // threw.
            rslt = null;
        }
        return rslt;
	}

}
