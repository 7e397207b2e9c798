/*
 * Shows reply rows, binding generic fields through CtActEnvHelper. Each reply's attachment list is
 * split into pictures and a voice recording. Pictures go into a nested grid that opens an image
 * viewer when tapped. Tapping the recording plays the local copy from the record directory. If
 * there is no local copy, a RecordDownloadThread fetches it first and then plays it. The file name
 * is checked to stay inside that directory before any path is built from it.
 */
package com.lorrazo.sq_life.mailbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.img.ImageActivity;
import com.lorrazo.sq_common.util.ViewHolder;
import com.lorrazo.sq_life.R;
import com.lorrazo.sq_life.alarm.VoicePlayer;
import com.lorrazo.weixun.msgview.bbs.NoScrollGridView;
import com.lorrazo.weixun.msgview.voice.VoiceMsgBinder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ReplyListAdapter extends BaseAdapter {
	private List<Map<String,Object>> items;
	private Context context;
	private CtActEnvHelper.OnCtViewUrlExecEvent execEvent;
	public ReplyListAdapter(Context context, List<Map<String,Object>> items, CtActEnvHelper.OnCtViewUrlExecEvent execEvent){
		this.context = context;
		this.items = items;
		this.execEvent = execEvent;
	}
	@Override
	public int getCount() {
		return items != null?items.size():0;
	}

	@Override
	public Object getItem(int position) {
		return items != null?items.get(position):null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if(convertView == null){
			holder = new ViewHolder(context, R.layout.act_sqgj_mailbox_replylist_item);
			convertView = holder.getRootView();
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		Map<String,Object> item = items.get(position);
		CtActEnvHelper.createCtTagUIEx((Activity)context, convertView, item,execEvent);
		final LinearLayout recordLayout = (LinearLayout) holder.findView(R.id.record);
		final ProgressBar progressBar = (ProgressBar) holder.findView(R.id.voice_leftplay_pb);
		final TextView playTextView = (TextView) holder.findView(R.id.tv_playvideo);
		NoScrollGridView picGrid = (NoScrollGridView)holder.findView(R.id.gv_pic);
		String replyAtt = DataUtil.getStr(item.get("回复附件列表"));
		// A missing attachment list, or one serialized as "[]", hides both the picture grid and
		// the recording row.
		if(replyAtt != null && !replyAtt.equals("[]")){
			Map<String,Object> replyRecord = null;
			List<Map<String, Object>> attachDatas = DataUtil.getSubList(item, null, "回复附件列表", "回复附件列表");
			if(attachDatas.size() > 0){
				final List<Map<String, Object>> picList = new ArrayList<Map<String,Object>>();
				for(int i=0; i<attachDatas.size(); i++){
					// A file name containing ".amr" marks the voice recording. If several match,
					// the last one wins. Every other attachment is treated as a picture.
					if(DataUtil.getStr(attachDatas.get(i).get("FILENAME")).contains(".amr")){
						replyRecord = attachDatas.get(i);
					}else{
						picList.add(attachDatas.get(i));
					}
				}
				//pic
				if(picList.size() > 0){
					picGrid.setVisibility(View.VISIBLE);
					// A new grid adapter is made on every bind, because a recycled row may hold a
					// different reply's pictures.
					picGrid.setAdapter(new PicGridAdapter(context, picList));
					picGrid.setOnItemClickListener( new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								// Builds URLs for every picture at sizeType 1, 2 and 3. The size-2
								// and size-3 lists are passed to the viewer as "images" and
								// "images2".
								ArrayList<String> urls = new ArrayList<String>();
								ArrayList<String> bigUrl = new ArrayList<String>();
								ArrayList<String> bigUrl2 = new ArrayList<String>();
								for (int i = 0; i < picList.size(); i++) {
									String thumbnailUrl = UserApp.getServerBaseUrl() + "ctweixun.nx?action=getPic&picId="
											+ picList.get(i).get("ID") + "&sizeType=1&loadingImgRes=pic_ico";
									String middleUrl = UserApp.getServerBaseUrl() + "ctweixun.nx?action=getPic&picId="
											+ picList.get(i).get("ID") + "&sizeType=2&loadingImgRes=pic_ico";
									String bigUrlString = UserApp.getServerBaseUrl() + "ctweixun.nx?action=getPic&picId="
											+ picList.get(i).get("ID") + "&sizeType=3&loadingImgRes=pic_ico";
									urls.add(thumbnailUrl);
									bigUrl.add(middleUrl);
									bigUrl2.add(bigUrlString);
								}
								
								Intent intent = new Intent(context, ImageActivity.class);
								Bundle b = new Bundle();
								b.putStringArrayList("images", bigUrl);
								b.putStringArrayList("images2", bigUrl2);
								b.putString("type", "net");
								// The tapped position is passed as one higher: tapping the third
								// picture (position 2) sends 3.
								b.putInt("pos", position + 1);
								intent.putExtras(b);
								context.startActivity(intent);
							}
						});
				}else{
					picGrid.setVisibility(View.GONE);
				}
				//record
				if(replyRecord != null){
					recordLayout.setVisibility(View.VISIBLE);
					// The attachment map is stored on the view, so the click handler reads the
					// recording that was bound to that row.
					recordLayout.setTag(replyRecord);
					recordLayout.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								final Map<String, Object> item = (Map<String, Object>) v.getTag();
								String fname = DataUtil.getStr(item.get("FILENAME"));
								String id = DataUtil.getStr(item.get("ID"));
								// Rejects a name that would resolve outside the record directory
								// before it is joined into a file path.
								if (!isInRecordDirectory(fname)) {
									UserApp.showMessage("无法播放！");
									return;
								}
								String path = UserApp.getAppStorageDir()+ "/.record/";
								String filepath = path+fname;
								// A local copy is played at once. Otherwise the download thread
								// fetches it by attachment ID and plays it when done.
								if ( new File(filepath).exists()) {
									try {
										VoicePlayer.stop();
										VoicePlayer.play(null, filepath,
												playTextView, progressBar);
									} catch (Exception e) {
										e.printStackTrace();
									}
								} else {
									// 文件不存在需要下载
									new RecordDownloadThread(fname,UserApp.getServerBaseUrl() + "ct/utf8cv.nx?cvId=12146&itemId="+id,playTextView,progressBar).start();
								}
							
							}
						});
				}else{
					recordLayout.setVisibility(View.GONE);
				}
			}else{
				picGrid.setVisibility(View.GONE);
				recordLayout.setVisibility(View.GONE);
			}
		}else{
			picGrid.setVisibility(View.GONE);
			recordLayout.setVisibility(View.GONE);
		}

		return convertView;
	}
	/**
	 * Creates the record directory when it is missing. The returned path ends with "/", so callers
	 * can append a file name directly.
	 */
	private String getRecordDirectory(){
		String path = UserApp.getAppStorageDir()+ "/.record/";
		/* 使用File类创建目录 */
		File f = new File(path);
		if (!f.exists()) {// 若此目录不存在，则创建之 
			f.mkdirs();
		}
		return path;
	}
	/**
	 * Canonicalizes both paths and requires the target to lie strictly below the base directory.
	 * For example, "a.amr" passes, while "../a.amr" resolves outside and fails. A name that
	 * resolves to the directory itself also fails, because of the required separator. A null name,
	 * an empty name or an I/O error returns false.
	 */
	private boolean isInRecordDirectory(String fname){
		if (fname == null || fname.length() == 0) {
			return false;
		}
		try {
			File base = new File(getRecordDirectory()).getCanonicalFile();
			File target = new File(base, fname).getCanonicalFile();
			return target.getPath().startsWith(base.getPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	/**
	 * Downloads one recording on a background thread into the record directory, keeps a progress
	 * file beside it while running, and then plays the result or reports failure.
	 */
	private class RecordDownloadThread extends Thread{
		private String url;
		private String fileName;
		private ProgressBar progressBar;
		private TextView playTextView;
		public RecordDownloadThread(String fname, String url,TextView playTextView,ProgressBar progressBar){
			this.url = url;
			this.fileName = fname;
			this.progressBar = progressBar;
			this.playTextView = playTextView;
		}
		public void run(){
			RandomAccessFile threadfile = null;
			File record = null;
			try{
				// The progress file is the recording's name plus ".txt"; the finally block always
				// deletes it.
				record = new File(getRecordDirectory(), fileName + ".txt");
				int downloadSize = 0;
				URL _url = new URL(url);
				HttpURLConnection conn = (HttpURLConnection) _url.openConnection();
				conn.setRequestMethod("GET");
				conn.setConnectTimeout(5 * 1000);
				conn.getResponseCode();
				byte[] buffer = new byte[1024];
				InputStream is = conn.getInputStream();
				int len = 0;
				// Writing starts at offset 0, so an existing file with the same name is
				// overwritten from the start.
				threadfile = new RandomAccessFile(new File(getRecordDirectory(), fileName), "rw");
				threadfile.seek(0);
				while(true){
					len = is.read(buffer);
					if(len == -1){
						break;
					}
					// the progress file holds the number of bytes downloaded so far
					RandomAccessFile logFile = new RandomAccessFile(record,"rwd");
					threadfile.write(buffer,0,len);
					downloadSize += len;
					logFile.write(String.valueOf(downloadSize).getBytes());
					logFile.close();
				}
				is.close();
				threadfile.close();
			}catch( Exception e){
				e.printStackTrace();
				// A failed download deletes the partial recording, so the finally block does not
				// try to play it.
				if (threadfile != null) {
					try {
						threadfile.close();
					} catch (IOException ignored) {
					}
					new File(getRecordDirectory(), fileName).delete();
				}
			}finally{
				// The block runs whether the download succeeded or not, and holds the
				// VoiceMsgBinder class lock while it runs.
				synchronized (VoiceMsgBinder.class) {
					new File(getRecordDirectory(), fileName + ".txt").delete();
					//播放
					if (new File(getRecordDirectory(), fileName).exists()) {
						try {
							VoicePlayer.stop();
							// The path is built by concatenation, which relies on
							// getRecordDirectory's trailing "/".
							VoicePlayer.play(null, getRecordDirectory()+ fileName, playTextView, progressBar);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						// The failure message is posted through a view, so it is shown on the UI
						// thread rather than on this background thread.
						progressBar.post(new Runnable() {
								@Override
								public void run() {
									UserApp.showMessage("无法播放！");
								}
							});
					}
				}
			}
			
		}
	}

}
