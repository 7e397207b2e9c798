/*
 * Binds a voice message into a list item and plays it on tap, downloading it first when it is not
 * yet on external storage. fillView shows the right-hand bubble for the current user's own
 * messages and the left-hand one otherwise. It derives a local file name by encrypting the
 * message's file name together with the user id, and it sets the duration text and the dian view's
 * state. A tap either plays the local file through VoicePlayer, or stores the item's views in
 * pendingViews, records the VoiceInfo in the voiceInfo field and starts a VoiceDownloadTask
 * thread. That thread writes the file and posts result codes to handler, which removes the pending
 * views and starts playback.
 */
package com.lorrazo.weixun.msgview.voice;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.util.CryptUtil;
import com.lorrazo.chatvoice.VoiceInfo;
import com.lorrazo.chatvoice.VoiceNoticeHelper;
import com.lorrazo.chatvoice.VoicePlayer;
import com.lorrazo.weixun.msgview.MsgViewPlugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class VoiceMsgBinder extends MsgViewPlugin {

    /**
     * Read by handler when a download finishes; each tap that starts a download overwrites it with
     * that message's VoiceInfo.
     */
    private VoiceInfo voiceInfo;
    private String voiceDir ="";
    /**
     * Reassigned to the left or right duration view on each bind, depending on the side chosen for
     * the message.
     */
    private TextView durationView;
    /**
     * Keyed by local file name. Entries are added on the main thread before a download thread
     * starts, and removed by handler when the completion message for that name arrives.
     */
    private Map<String, View> pendingViews = new HashMap<String, View>();// 正在下载语音用到的view
    @Override
    public void fillView(Map<String, Object> data, View view) {
        if (data != null){
            LinearLayout leftplay_ly = (LinearLayout) CtActEnvHelper.findSubviewOfCtName(view,"voice_leftplay_ly");
            LinearLayout rightplay_ly = (LinearLayout) CtActEnvHelper.findSubviewOfCtName(view,"voice_rightplay_ly");
            if (leftplay_ly != null && rightplay_ly != null) {
                // Type 4 marks a voice message; every other type hides both bubbles so a reused
                // item does not show them.
                int msgType = DataUtil.toInt(data.get("内容类型"));
                switch (msgType){
                    case 4:
                        //左右判断
                        int sendflag = DataUtil.toInt(data.get("作者类型"));
                        int senderId = DataUtil.toInt(data.get("作者编号"));
                        // The right side is used only when the author type is 1 and the author id
                        // equals the logged-in user's id. For example, author type 1 with another
                        // user's id falls to the left side.
                        if(1 == sendflag && senderId == UserApp.getInstance().getUserId()){//右边
                            leftplay_ly.setVisibility(View.GONE);
                            rightplay_ly.setVisibility(View.VISIBLE);
                                durationView = (TextView) CtActEnvHelper.findSubviewOfCtName(view,"voice_righttime");

                        }else {
                            rightplay_ly.setVisibility(View.GONE);
                            leftplay_ly.setVisibility(View.VISIBLE);
                              durationView = (TextView) CtActEnvHelper.findSubviewOfCtName(view,"voice_lefttime");
                        }

                        // The extra-info value is the server-side file name: it is appended to the
                        // download URL and, joined with the user id, encrypted into the local file
                        // name.
                        final String voiceFile = DataUtil.toStr(data.get("额外信息"));

                        final int userId = UserApp.getInstance().getUserId();
                        //转换
                        String key = "";
                        // If encryption throws, the stack trace is printed and key keeps its
                        // initial value, which is then used as the local name.
                        try {
                            key = CryptUtil.encryptWithKey(voiceFile+userId, "");
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        //时间

                        durationView.setText(VoiceNoticeHelper.formatDuration(DataUtil.toInt(data.get("recordTime"))));
                        // A fresh VoiceInfo per bind carries the recorded length and local name;
                        // both click listeners and their play-state checks share this one object.
                        final VoiceInfo voiceInfo = new VoiceInfo(new HashMap<String,Object>());
                        voiceInfo.setTime(DataUtil.toInt(data.get("recordTime")));
                        voiceInfo.setNewName(key+"");// 设置文件在sd卡中.chatvoice的相对路径
                       final  String finalKey = key;
                        final ImageView dian = (ImageView) CtActEnvHelper.findSubviewOfCtName(view,"dian");
                        final ImageView play_imgbtn_rt = (ImageView) CtActEnvHelper.findSubviewOfCtName(view,"voice_righticon_ib");
                        final ProgressBar play_pb_rt = (ProgressBar) CtActEnvHelper.findSubviewOfCtName(view,"voice_rightplay_pb");
                        final ImageView play_imgbtn = (ImageView) CtActEnvHelper.findSubviewOfCtName(view,"voice_lefticon_ib");
                        final ProgressBar play_pb = (ProgressBar) CtActEnvHelper.findSubviewOfCtName(view,"voice_leftplay_pb");
                        // The dian view is shown while the local file is absent and hidden once it
                        // exists, re-evaluated on every bind.
                        if(dian != null) {
                            // 判断语音是否下载过
                            boolean exists = voiceFileExists(key + "");
                            if (exists) {
                                dian.setVisibility(View.GONE);

                            } else {
                                dian.setVisibility(View.VISIBLE);
                            }
                        }
                        leftplay_ly.setOnClickListener( new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // VoicePlayer.stop() is called in both branches: a tap on a
                                // playing message only stops it, while any other tap stops current
                                // playback before starting this one.
                                if(voiceInfo.isPlay()){
                                    VoicePlayer.stop();
                                }else {
                                    VoicePlayer.stop();
                                    try {
                                        // A null file name shows a toast instead of playing or
                                        // downloading.
                                        if(voiceFile != null) {
                                            boolean exists = voiceFileExists(finalKey + "");
                                            // The existence check is repeated at tap time because
                                            // the file may have been downloaded after this item
                                            // was bound.
                                            if(exists) {
                                                VoicePlayer.play( voiceInfo, getVoiceDir()+finalKey + "", play_imgbtn,play_pb);
                                            }else {
                                                // 先保存View再启动下载线程
                                                pendingViews.put( finalKey + "",dian);
                                                pendingViews.put( finalKey + "", play_imgbtn);
                                                pendingViews.put( finalKey + "", play_pb);
                                                // The outer field is set here so handler can pass
                                                // this message's VoiceInfo to VoicePlayer once the
                                                // download completes.
                                                VoiceMsgBinder.this.voiceInfo = voiceInfo;
                                                // The download URL is the server URL, the chatvoice
                                                // upload path and the remote file name; the thread
                                                // writes into the same directory that
                                                // voiceFileExists checks.
                                                new VoiceDownloadTask(finalKey + "", UserApp.getServerUrl() + "jsp/uploadRes/chatvoice/" + voiceFile + "")
                                                        .start();
                                            }
                                        }else {
                                            UserApp.showToast("");
                                        }
                                    } catch (IllegalArgumentException e) {
                                        e.printStackTrace();
                                    } catch (SecurityException e) {
                                        e.printStackTrace();
                                    } catch (IllegalStateException e) {
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                        }
                        });
                        // Same flow as the left bubble, but using the right-hand icon and progress
                        // bar for playback.
                        rightplay_ly.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(voiceInfo.isPlay()){
                                    VoicePlayer.stop();
                                }else {
                                        VoicePlayer.stop();
                                        try {
                                            if(voiceFile != null) {
                                                boolean exists = voiceFileExists(finalKey + "");
                                                if(exists) {
                                                    VoicePlayer.play( voiceInfo, getVoiceDir() + finalKey + "", play_imgbtn_rt,play_pb_rt);
                                                }else {
                                                    // 先保存View再启动下载线程
                                                    pendingViews.put( finalKey + "",null);
                                                    pendingViews.put( finalKey + "", play_imgbtn_rt);
                                                    pendingViews.put( finalKey + "", play_pb_rt);
                                                    VoiceMsgBinder.this.voiceInfo = voiceInfo;
                                                    new VoiceDownloadTask(finalKey + "", UserApp.getServerUrl() + "jsp/uploadRes/chatvoice/" + voiceFile + "")
                                                            .start();
                                                }
                                            }else {
                                                UserApp.showToast("");
                                            }
                                        } catch (IllegalArgumentException e) {
                                            e.printStackTrace();
                                        } catch (SecurityException e) {
                                            e.printStackTrace();
                                        } catch (IllegalStateException e) {
                                            e.printStackTrace();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                }
                            }
                        });
                        break;
                    default:
                        leftplay_ly.setVisibility(View.GONE);
                        rightplay_ly.setVisibility(View.GONE);
                        break;
                }
            }
        }

    }
    // sd卡是否可以用
    private boolean isSdCardMounted() {
        // Only the MEDIA_MOUNTED state counts, so read-only or removed storage report false.
        return Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
    }
    /**
     * Called on every download and playback; the returned path ends with a slash so callers can
     * append a file name directly.
     */
    private String getVoiceDir() {
        // 得到存放语音的目录，并创建目录
        String voiceDir = Environment.getExternalStorageDirectory().
                getPath()+ "/zyvt/"+".chatvoice/";
        File file = new File(voiceDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        return voiceDir;
    }
    /**
     * Builds the same path as getVoiceDir but without creating the directory, so a check only
     * looks the file up.
     */
    private boolean voiceFileExists(String fileName) {
        // 根据语音文件名去.chatvoice目录下查找
        String voicepath = Environment.getExternalStorageDirectory().
                getPath()+ "/zyvt/"+".chatvoice/" + fileName;

        File file = new File(voicepath);
        return file.exists();
    }

    /**
     * Runs on its own thread and reports only through handler messages: code 2 on any exception,
     * and code 3 with the file name once the whole body has been written.
     */
    private class VoiceDownloadTask extends Thread {
        private String fileName, url;// fileName是本地语音文件名

        public VoiceDownloadTask(String fileName, String url) {
            this.url = url;
            this.fileName = fileName;
        }

        @Override
        public void run() {
            InputStream is = null;
            RandomAccessFile voicefAccessFile = null, fileAccessFile = null;
            File imgFile = null, fileName_txt = null;
            boolean downloaded = false;
            try {
                // The .txt sidecar next to the voice file holds the byte count written so far; the
                // finally block deletes it.
                fileName_txt = new File(getVoiceDir(), fileName + ".txt");
                URL location = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) location
                        .openConnection();
                connection.setRequestMethod("GET");
                // The connect timeout is 5 * 1000 = 5000 ms; reads use the connection's default.
                connection.setConnectTimeout(5 * 1000);
                int responseCode = connection.getResponseCode();
                is = connection.getInputStream();

                imgFile = new File(getVoiceDir(), fileName);
                voicefAccessFile = new RandomAccessFile(imgFile, "");
                voicefAccessFile.seek(0);
                byte[] buffer = new byte[1024];
                int len, total = 0;
                // Copies in 1024-byte chunks. After each chunk, the running total is written as
                // decimal text at the start of the sidecar file, so after chunks of 1024 and 500
                // bytes it holds 1524.
                while ((len = is.read(buffer)) != -1) {
                    fileAccessFile = new RandomAccessFile(fileName_txt, "");

                    voicefAccessFile.write(buffer, 0, len);
                    total += len;
                    fileAccessFile.write(String.valueOf(total).getBytes());
                    fileAccessFile.close();
                }
                is.close();
                voicefAccessFile.close();
                // Set only after the stream is fully copied and both are closed; any exception
                // before this leaves it false, and code 2 is sent instead.
                downloaded = true;

            } catch (Exception e) {
                e.printStackTrace();
                Message message = Message.obtain();
                message.what = 2;// 下载语音失败
                handler.sendMessage(message);

            } finally {
                // Locking on the class object serialises sidecar deletion and the completion
                // message across all download threads.
                synchronized (VoiceMsgBinder.class) {
                    fileName_txt = new File(getVoiceDir(), fileName + ".txt");
                    fileName_txt.delete();// 删除缓存文件
                    // Code 3 carries the local file name under the key name, which handler uses
                    // both to find the pending views and to build the playback path.
                    if (downloaded) {
                        Message message = Message.obtain();
                        message.what = 3;// 下载语音完成
                        Bundle data = new Bundle();
                        data.putString("name", fileName);
                        message.setData(data);
                        handler.sendMessage(message);
                    }
                }
            }
        }
    }

    /**
     * 消息处理
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            // The Handler was created with the no-argument constructor, so these cases run on the
            // Looper of the thread that constructed the binder.
            switch (msg.what) {
                case 1:
                    if (!isSdCardMounted()) {
                        UserApp.showToast("");
                    }else {
                        UserApp.showToast("");
                    }
                    break;
                case 2:
                    UserApp.showToast("");
                    break;
                case 3:
                    // 语音下载完成后
                    Bundle data = new Bundle();
                    // The file name put into the bundle by the download thread selects which
                    // pending views to use.
                    data = msg.getData();
                    String name = data.getString("name");
                    final ImageView imgdian = (ImageView) pendingViews
                            .get(name + "_dian");
                    final ImageView imgBtn = (ImageView) pendingViews
                            .get(name + "");
                    final ProgressBar msgPb = (ProgressBar) pendingViews
                            .get(name + "");

                    // Entries for this name are removed before playback so the map stops
                    // referencing the item's views.
                    pendingViews.remove(name + "_dian");
                    pendingViews.remove(name + "");
                    pendingViews.remove(name + "");

                    if (imgdian != null) {
                        imgdian.setVisibility(View.GONE);
                    }
                    // 语音下载完后，便开始播放
                    try {
                        // Playback uses the voiceInfo field, which holds the VoiceInfo recorded by
                        // the most recent tap that started a download.
                        VoicePlayer.play(
                                voiceInfo, getVoiceDir() + name,// 获取播放文件的路径
                                imgBtn, msgPb);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;

                default:
                    break;
            }
        };
    };
}
