/*
 * Uploads local videos with the Polyv upload SDK. After each success, it records the returned
 * video id in two marker files named after it: one in a local folder holding a path, and one in a
 * network folder holding the id. uploadAll handles a list and, once every entry has succeeded,
 * walks netList to pass network marker files or plain paths to the hosting BPublishActivity's
 * uploadFile. uploadOne does the same for one entry and hands its marker file over at once. The
 * activity given to the constructor must be a BPublishActivity for these casts.
 */
package com.lorrazo.sq_find.culture.publish;

import android.app.Activity;
import android.os.Environment;

import com.easefun.polyvsdk.upload.PolyvMTUploadVideo;
import com.easefun.polyvsdk.upload.PolyvMThreadUploadManager;
import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.sq_events.publish.BPublishActivity;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class VideoUploader {
    /**
     * Counts successful uploads; it is only incremented, never reset, and uploadAll compares it
     * with the local list size.
     */
    public int uploadedCount = 0;
    private Activity activity;
    public VideoUploader(Activity activity) {
        this.activity = activity;
    }
    /**
     * localList and netList are matched by index, so netList needs at least as many entries as
     * localList. An entry whose uploader is null is skipped and never counted.
     */
    public void uploadAll(final List<Map<String, Object>> localList,final List<Map<String, Object>> netList){
        for (int i = 0; i < localList.size(); i++) {
            final int index = i;
            PolyvMTUploadVideo polyvUploader =PolyvMThreadUploadManager.getPolyvUploader(DataUtil.toStr(localList.get(i).get("path")), DataUtil.toStr(localList.get(i).get("title")),DataUtil.toStr(localList.get(i).get("path")));
            if(polyvUploader!=null){
                polyvUploader.setUploadListener(new PolyvMTUploadVideo.UploadListener() {
                    @Override
                    public void start(boolean restStatus) {
                    }
                    @Override
                    public void upCount(long fileSize,long uploadCount) {
                    }
                    @Override
                    public void fail(int errorCode) {

                    }
                    @Override
                    public void pause(boolean flag) {
                    }
                    @Override
                    public void success(final long fileSize, final String vid) {
                        // Posted to the app's handler, so the file writes, the counter and the
                        // list updates run one at a time on that handler's thread.
                        UserApp.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    File f = new File(getLocalDir(), vid+".vidno");
                                    if (!f.exists()) {
                                        f.createNewFile();
                                    }
                                    FileWriter writer = new FileWriter(f.getAbsoluteFile());
                                    BufferedWriter w = new BufferedWriter(writer);
                                    // The local marker stores the path of the netList entry at the
                                    // same index, not the local entry's path.
                                    w.write(DataUtil.toStr(netList.get(index).get("path")));
                                    w.close();
                                    writer.close();

                                    File cf = new File(getNetDir(), vid+".vidno");
                                    if (!cf.exists()) {
                                        cf.createNewFile();
                                    }
                                    FileWriter writer2 = new FileWriter(cf.getAbsoluteFile());
                                    BufferedWriter w2 = new BufferedWriter(writer2);
                                    w2.write(vid);
                                    w2.close();
                                    writer2.close();
                                    // Set only when both marker files were written; the final pass
                                    // reads this vid.
                                    localList.get(index).put("vid", vid);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                // Counted even when writing the marker files failed.
                                uploadedCount++;
                                // Runs when the last success arrives. fail does not increment the
                                // counter, so any failed upload keeps this pass from running.
                                if(uploadedCount==localList.size()){
                                    for (int i = 0; i < netList.size(); i++) {
                                        // Type "2" entries are matched to local entries by
                                        // filename: each match uploads its network marker file and
                                        // renames the entry's filename to the vid plus ".vidno".
                                        // Type "1" entries upload their own path directly.
                                        if ("2".equals(DataUtil.toStr(netList.get(i).get("type")))) {
                                            for (int j = 0; j < localList.size(); j++) {
                                                if(DataUtil.toStr(netList.get(i).get("filename")).equals(DataUtil.toStr(localList.get(j).get("filename")))){
                                                    ((BPublishActivity)activity).uploadFile(getNetDir() + DataUtil.toStr(localList.get(j).get("vid"))+".vidno");
                                                    netList.get(i).put("filename",DataUtil.toStr(localList.get(j).get("vid"))+".vidno");
                                                }
                                            }
                                        } else if ("1".equals(DataUtil.toStr(netList.get(i).get("type")))) {
                                            ((BPublishActivity)activity).uploadFile(DataUtil.toStr(netList.get(i).get("path")));
                                        }
                                    }
                                }
                            }
                        });
                    }
                });
                polyvUploader.start();
            }
        }
    }
    /**
     * Same flow for a single map, but its network marker file goes to uploadFile right after the
     * success, without waiting for other uploads.
     */
    public void uploadOne(final Map<String, Object> localList){
        PolyvMTUploadVideo polyvUploader =PolyvMThreadUploadManager.getPolyvUploader(DataUtil.toStr(localList.get("path")), DataUtil.toStr(localList.get("title")),DataUtil.toStr(localList.get("path")));
        if(polyvUploader!=null){
            polyvUploader.setUploadListener(new PolyvMTUploadVideo.UploadListener() {
                @Override
                public void start(boolean restStatus) {
                }
                @Override
                public void upCount(long fileSize,long uploadCount) {
                }
                @Override
                public void fail(int errorCode) {

                }
                @Override
                public void pause(boolean flag) {
                }
                @Override
                public void success(final long fileSize, final String vid) {
                    UserApp.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                File f = new File(getLocalDir(), vid+".vidno");
                                if (!f.exists()) {
                                    f.createNewFile();
                                }
                                FileWriter writer = new FileWriter(f.getAbsoluteFile());
                                BufferedWriter w = new BufferedWriter(writer);
                                w.write(DataUtil.toStr(localList.get("path")));
                                w.close();
                                writer.close();

                                File cf = new File(getNetDir(), vid+".vidno");
                                if (!cf.exists()) {
                                    cf.createNewFile();
                                }
                                FileWriter writer2 = new FileWriter(cf.getAbsoluteFile());
                                BufferedWriter w2 = new BufferedWriter(writer2);
                                w2.write(vid);
                                w2.close();
                                writer2.close();
                                localList.put("vid", vid);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            ((BPublishActivity)activity).uploadFile(getNetDir() + DataUtil.toStr(localList.get("vid"))+".vidno");
                        }
                    });
                }
            });
            polyvUploader.start();
        }
    }
    /**
     * Both folder getters create the folder if missing and return a path ending in a slash, so
     * callers can append a file name directly.
     */
    private String getLocalDir() {
        //本地视频列表文件保存目录
        String dir = Environment.getExternalStorageDirectory()
                .getPath() + "/qmld/.locvideo/";
        File df = new File(dir);
        if (!df.exists()) df.mkdirs();
        return dir;
    }

    private String getNetDir() {
        //网络视频列表文件保存目录
        String dir = Environment.getExternalStorageDirectory()
                .getPath() + "/qmld/.netvideo/";
        File df = new File(dir);
        if (!df.exists()) df.mkdirs();
        return dir;
    }
}
