/*
 * Downloads a voice file on its own thread into the .record folder of the app storage directory,
 * then hands it to VoicePlayer on the UI thread. While bytes arrive, a companion file named
 * fileName plus ".txt" holds the running byte count. The finally block deletes that file whatever
 * happened. Holding the VoiceMsgBinder.class lock, it then posts either playback of the saved file
 * or a "无法播放！" message when no file exists.
 */
package com.lorrazo.sq_life.alarm;

import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.util.CtRuntimeException;
import com.lorrazo.weixun.msgview.voice.VoiceMsgBinder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

public class RecordDownloadThread extends Thread {

    private String url;
    private ProgressBar progressBar;
    private TextView statusView;
    private String fileName;

    public RecordDownloadThread(String fileName, String url, TextView statusView, ProgressBar pb) {
        this.url = url;
        this.fileName = fileName;
        progressBar = pb;
        this.statusView = statusView;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            Map<String, Object> map = new HashMap<String, Object>();
            // With this flag set, the cast below expects NetUtil to return the open
            // HttpURLConnection, whose body is then read directly.
            map.put("RESPONSE.NEED_HTTP_CONN", "1");
            // 连接服务端，获取服务端声音内容的输入流
            connection = (HttpURLConnection) NetUtil.requestDataWithBody(url,null, map, UserApp.getInstance(), true);
            if (connection != null) {
                // 记录下载进度的文件
                final File txtFile = new File(getRecordDir(), fileName + ".txt");
                InputStream is = connection.getInputStream();
                // 创建存放声音的文件
                File audioFile = new File(getRecordDir(), fileName);
                final RandomAccessFile raf = new RandomAccessFile(audioFile, "rw");
                // Writes begin at offset 0, so a rerun overwrites an earlier file from its start.
                raf.seek(0);
                int hasRead = 0;
                int totalRead = 0;
                byte[] buffer = new byte[1024];
                while((hasRead=is.read(buffer)) != -1){
                    // The progress file is reopened for each chunk in rwd mode, so every count
                    // goes straight to storage, and the count is written from offset 0. After
                    // three full 1024-byte reads it holds "3072". Totals only grow, so each new
                    // string is at least as long as the last and no stale digits remain.
                    RandomAccessFile rafTxt = new RandomAccessFile(txtFile,"rwd");
                    raf.write(buffer, 0, hasRead);
                    totalRead += hasRead;
                    rafTxt.write(String.valueOf(totalRead).getBytes());
                    rafTxt.close();
                }
                is.close();
                raf.close();
            } else
                throw new CtRuntimeException("下载文件内容失败");
        }catch(final MalformedURLException e) {
            e.printStackTrace();
        }catch(IOException e) {
            e.printStackTrace();
            // A failed transfer removes the partial audio, so the finally block reports the file
            // as unplayable instead of playing it.
            File audioFile = new File(getRecordDir(), fileName);
            if (audioFile.exists())
                audioFile.delete();
        }catch(final CtRuntimeException e) {
            e.printStackTrace();
        }finally{
            if(connection != null) {
                connection.disconnect();
                NetUtil.unregisterConnection(connection);
            }
            // 下载结束，删除记录文件
            synchronized (VoiceMsgBinder.class){
                new File(getRecordDir(),fileName+".txt").delete();
                if (new File(getRecordDir(),fileName).exists()) {
                    // Posted through the progress bar: the player shows its state on the views,
                    // which only the UI thread may touch.
                    progressBar.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                VoicePlayer.stop();
                                VoicePlayer.play(null, (getRecordDir() + fileName), statusView, progressBar);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }else {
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

    /**
     * 获取文件存储目录
     */
    private String getRecordDir() {
        // The returned path ends with a slash, which the playback call relies on when it appends
        // fileName directly.
        String dir = UserApp.getAppStorageDir()+"/.record/";
        File di = new File(dir);
        if (!di.exists())
            di.mkdirs();
        return dir;
    }

}
