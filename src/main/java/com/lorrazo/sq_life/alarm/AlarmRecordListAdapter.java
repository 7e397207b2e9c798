/*
 * Binds alarm record rows on top of a base list adapter: each row gets a status icon, an alert
 * mark for alarms found in local preferences, a map link, a picture grid and a voice attachment.
 * Tapping a picture opens a full-screen viewer. Tapping the voice attachment plays the local copy
 * through the shared VoicePlayer or, when no complete copy exists, starts a VoiceDownloadThread
 * that fetches the clip and then plays it on the UI thread. A ".txt" file beside each voice file
 * marks a download that is still running or was cut off, and holds the byte count written so far.
 */
package com.lorrazo.sq_life.alarm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.fragment.list.CtListAdapter;
import com.lorrazo.img.ImageActivity;
import com.lorrazo.sq_common.selectlist.ImageGridAdapter;
import com.lorrazo.sq_life.R;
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

public class AlarmRecordListAdapter extends CtListAdapter{

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The base adapter supplies the row view, which may be a reused one since convertView is
        // passed on, so every branch below sets the attachment views' visibility explicitly.
        View v = super.getView(position, convertView, parent);
        ImageView alarm_status = (ImageView) v.findViewById(R.id.alarm_status);
        ImageView alarm_alert = (ImageView) v.findViewById(R.id.alarm_alert);
        NoScrollGridView lv_org_member = (NoScrollGridView)v.findViewById(R.id.lv_org_member);
        LinearLayout record = (LinearLayout)v.findViewById(R.id.record);
        LinearLayout location = (LinearLayout)v.findViewById(R.id.location);
        ProgressBar voice_leftplay_pb = (ProgressBar)v.findViewById(R.id.voice_leftplay_pb);
        TextView tv_playvideo = (TextView)v.findViewById(R.id.tv_playvideo);
        v.findViewById(R.id.icon_notify);
        final Map<String,Object> item = this.getItemMap(position);
        // Status codes 0 to 4 pick status_00 to status_04; any other value, for example 7, falls
        // back to status_00.
        switch (DataUtil.toInt(item.get("警情状态"))){
          case 0:
              alarm_status.setImageResource(R.drawable.status_00);
              break;
          case 1:
              alarm_status.setImageResource(R.drawable.status_01);
              break;
          case 2:
              alarm_status.setImageResource(R.drawable.status_02);
              break;
          case 3:
              alarm_status.setImageResource(R.drawable.status_03);
                break;
          case 4:
              alarm_status.setImageResource(R.drawable.status_04);
              break;
          default:
              alarm_status.setImageResource(R.drawable.status_00);
           }
           location.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                   // Builds an in-app map URL: the address is URL-encoded for the title, while
                   // longitude and latitude go into POI_X and POI_Y in their raw string form.
                   String locationUrl = "act://showPoiMap/?title="+ NetUtil.urlEncode(DataUtil.toStr(item.get("报警地址"))) +"&POI_X="+item.get("经度")+"&POI_Y="+item.get("纬度")+"";
                   UserApp.gotoUrlCtx(theAct,locationUrl);
               }
           });
           //本地暂时推送特征
           String alarmIdStr = DataUtil.toStr(item.get("ID"));
           // The alert icon shows only when the alarm ID has an entry in this user's local
           // preferences; see hasLocalAlarm.
           if(hasLocalAlarm(theAct,alarmIdStr)){
               alarm_alert.setVisibility(View.VISIBLE);
           }else alarm_alert.setVisibility(View.GONE);
           // A literal "[]" means no attachments, so parsing is skipped and both attachment views
           // are hidden, keeping a reused row from showing the previous item's files.
           if(!DataUtil.toStr(item.get("附件信息")).equals("[]")){
               List<Map<String,Object>> fj = DataUtil.getMapList(item,null,"附件信息","附件信息");
              if(fj.size()>0) {
                  //图片展示
                  List<Map<String, Object>> nonAmrList = new ArrayList<>();
                  Map<String, Object> amrv = null;
                  // Splits attachments by file name: any name containing ".amr" is the voice clip
                  // and the rest are pictures. When several clips are present the last one wins,
                  // so [a.jpg, v1.amr, v2.amr] gives one picture and v2.amr.
                  for (int i = 0; i < fj.size(); i++) {
                      if (DataUtil.toStr(fj.get(i).get("FILENAME")).contains(".amr")) amrv = fj.get(i);
                      else nonAmrList.add(fj.get(i));
                  }
                  if (nonAmrList.size() > 0) {
                      lv_org_member.setVisibility(View.VISIBLE);
                      lv_org_member.setAdapter(new ImageGridAdapter(theAct, nonAmrList));
                      lv_org_member.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                          @Override
                          public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                              ArrayList<String> images = new ArrayList<String>();
                              ArrayList<String> images2 = new ArrayList<String>();
                              ArrayList<String> images3 = new ArrayList<String>();
                              // Builds three URLs per picture that differ only in sizeType; the
                              // viewer receives the sizeType 2 list as "images" and the sizeType 3
                              // list as "images2".
                              for (int i = 0; i < nonAmrList.size(); i++) {
                                  String url1 = UserApp.getServerBaseUrl() + "ctweixun.nx?action=getPic&picId=" + nonAmrList.get(i).get("ID") + "&sizeType=1" + "&loadingImgRes=pic_ico";

                                  String url2 = UserApp.getServerBaseUrl() + "ctweixun.nx?action=getPic&picId=" + nonAmrList.get(i).get("ID") + "&sizeType=2" + "&loadingImgRes=pic_ico";
                                  String url3 = UserApp.getServerBaseUrl() + "ctweixun.nx?action=getPic&picId=" + nonAmrList.get(i).get("ID") + "&sizeType=3" + "&loadingImgRes=pic_ico";
                                  images.add(url1);
                                  images2.add(url2);
                                  images3.add(url3);
                              }
                              Intent intent = new Intent(theAct, ImageActivity.class);
                              Bundle bundle = new Bundle();
                              bundle.putStringArrayList("images", images2);
                              bundle.putStringArrayList("images2", images3);
                              bundle.putString("type", "net");
                              // The tapped grid index is passed shifted by one, so tapping the
                              // first picture sends 1.
                              bundle.putInt("pos", pos + 1);
                              intent.putExtras(bundle);
                              theAct.startActivity(intent);
                          }
                      });
                  } else
                      lv_org_member.setVisibility(View.GONE);

                  if (amrv != null) {
                      record.setVisibility(View.VISIBLE);
                      // The clip's map travels in the view's tag, so the listener reads the
                      // attachment of whichever row this view is bound to at click time.
                      record.setTag(amrv);
                      record.setOnClickListener(new View.OnClickListener() {
                          @Override
                          public void onClick(View view) {
                              Map<String, Object> map = (Map<String, Object>) view.getTag();
                              String filename = DataUtil.toStr(map.get("FILENAME"));
                              String fileId = DataUtil.toStr(map.get("ID"));
                              String recordDir = UserApp.getAppStorageDir() + "/.record/";
                              // Refuses file names that would resolve outside the record
                              // directory, such as ones starting with "../", before any path is
                              // built from them.
                              if (!isInsideDir(recordDir, filename)) {
                                  UserApp.showMessage("无法播放！");
                                  return;
                              }

                              File amrFile = new File(recordDir, filename);
                              // Plays the local copy only when it exists and no ".txt" marker
                              // remains; a marker means the file may be incomplete, so the clip is
                              // downloaded again instead.
                              if (amrFile.exists() && !new File(recordDir, filename + ".txt").exists()) {
                                  try {
                                      // Stops any clip in progress first, because the player is
                                      // shared by all rows and needs to be reset before a new
                                      // source can be set.
                                      VoicePlayer.stop();
                                      VoicePlayer.play(null, recordDir + filename, tv_playvideo, voice_leftplay_pb);
                                  } catch (Exception e1) {
                                      e1.printStackTrace();
                                  }
                              } else {
                                  // The attachment ID is sent as the item ID; once the file is
                                  // complete, the thread starts playback itself.
                                  VoiceDownloadThread down = new VoiceDownloadThread(filename, UserApp.getServerBaseUrl() + "ct/utf8cv.nx?cvId=12146&itemId=" + fileId, tv_playvideo, voice_leftplay_pb);
                                  down.start();
                              }
                          }
                      });
                  } else record.setVisibility(View.GONE);
              }else {
                  lv_org_member.setVisibility(View.GONE);
                  record.setVisibility(View.GONE);
              }
           }else {
               lv_org_member.setVisibility(View.GONE);
               record.setVisibility(View.GONE);
           }
        return v;
    }
    /**
     * 获取录音文件的本地存储目录
     */
    private String getRecordDir() {
        // Creates the directory on first use so that the download's file writes have a parent
        // directory.
        String recordDir = UserApp.getAppStorageDir()+"/.record/";
        File recordFile = new File(recordDir);
        if (!recordFile.exists()) {
            recordFile.mkdirs();
        }
        return recordDir;
    }

    /**
     * Downloads a voice file into the record directory, then plays it from the finally block
     * if the download completed.
     */
    private class VoiceDownloadThread extends Thread{
        /**
         * 语音文件的在远程服务器的下载路径
         */
        private String url;
        /**
         * 语音文件下载到本地的文件名
         */
        private String fileName;
        /**
         * 在播放语音文件的时候，该进度条表示一个加载中的状态
         */
        private ProgressBar progressBar;


        private TextView textView;

        public VoiceDownloadThread(String fileName, String url, TextView textView,ProgressBar progressBar) {
            this.url = url;
            this.fileName = fileName;
            this.progressBar = progressBar;
            this.textView = textView;
        }

        @Override
        public void run() {
            try {
                // The marker is created by the first write in the loop below; while it exists, the
                // click handler will not play the half-written file.
                File tempFile = new File(getRecordDir(), fileName+".txt");
                // 获取URL对象
                URL url1 = new URL(url);
                // 获取链接对象
                HttpURLConnection con = (HttpURLConnection) url1
                        .openConnection();
                // 设置参数
                con.setRequestMethod("GET");
                // Five-second connect timeout; failing to connect lands in the catch block, which
                // cleans up.
                con.setConnectTimeout(5 * 1000);
                con.getResponseCode();
                InputStream is = con.getInputStream();
                File file = new File(getRecordDir(), fileName);
                RandomAccessFile raf = new RandomAccessFile(file, "rw");
                // Writing starts at offset zero, so an older file with the same name is
                // overwritten from its start.
                raf.seek(0L);
                int len = 0;
                byte[] buf = new byte[1024];
                int progress = 0;
                // 临时文件记录已下载的字节数
                while ((len = is.read(buf)) != -1) {
                    // Each chunk reopens the marker in "rwd" mode and rewrites the running total
                    // at offset zero, so after chunks of 1024 and 512 bytes it holds "1536".
                    RandomAccessFile tempRaf = new RandomAccessFile(tempFile, "rwd");
                    raf.write(buf, 0, len);
                    progress += len;
                    tempRaf.write(String.valueOf(progress).getBytes());
                    tempRaf.close();
                }
                is.close();
                raf.close();
            } catch (Exception e) {
                e.printStackTrace();
                // Removes any partial file after a failure, so the finally block sees no file and
                // reports that the clip cannot be played.
                new File(getRecordDir(), fileName).delete();
            }finally {
                // Synchronizing on VoiceMsgBinder.class keeps this cleanup and check from
                // interleaving with any other block locked on that class.
                synchronized(VoiceMsgBinder.class){
                    File tempFile = new File(getRecordDir(), fileName+".txt");
                    // The marker is removed whether the download succeeded or failed.
                    tempFile.delete();
                    File file = new File(getRecordDir(), fileName);
                    // A partly written file is removed after a failure, so only a complete one is played.
                    if(file.exists()){
                        // Posted to the view: the player shows its state on the row's views,
                        // which only the UI thread may touch.
                        progressBar.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    VoicePlayer.stop();
                                    VoicePlayer.play(null, getRecordDir() + fileName, textView, progressBar);
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        });
                    }else{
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

    /**
     * Compares canonical paths, which resolve "..". With dir "/s/.record/", the name "a.amr"
     * becomes "/s/.record/a.amr" and passes, while "../a.amr" becomes "/s/a.amr" and fails. The
     * separator is appended because the canonical base drops its trailing slash, and an I/O error
     * counts as outside.
     */
    private static boolean isInsideDir(String dir, String name) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(dir, name).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Looks the alarm ID up in a private preferences file named per user; any stored value counts
     * as a local alarm, and only a missing key returns false.
     */
    private boolean hasLocalAlarm(Context context,String alarmId){
        String dataKey = "netted_jupsh_alarm"+UserApp.getInstance().getUserId();
        SharedPreferences pref = context.getSharedPreferences(dataKey, 0);
        String rtnStr = pref.getString(alarmId,null);
        return rtnStr!=null;
    }
}
