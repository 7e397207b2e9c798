/*
 * Sends chat messages through the PublishTask flow and adds the target chatId to the posted
 * fields. After a successful post it bumps a chat update counter, runs the base callback and fires
 * a command through urlExecEvent. Voice messages take their own path: uploadVoice sends the
 * recording into the current attachment session, and when submitAfterUpload is set, submitVoice
 * posts the message with its recording time. Both paths clear the draft on success before
 * onPublished runs.
 */
package com.lorrazo.weixun.wxpub.publish;

import android.app.Activity;
import android.net.Uri;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.ba.ctact.CtWebUploader;

import java.util.HashMap;
import java.util.Map;

public class ChatPublisher extends PublishTask {
    public ChatPublisher(Activity act) {
        super(act);
    }

    /**
     * Posted as a string, and left at 0 unless a caller sets it.
     */
    public int chatId;

    @Override
    public String buildUrl() {
        return UserApp.getServerBaseUrl() + "ctweixun.nx?action=newChatMsg";
    };

    @Override
    protected void addPostParams(Map<String, Object> params) {
        super.addPostParams(params);
        params.put("chatId", DataUtil.valueToString(chatId));
    }

    @Override
    protected void onPublished() {
        UserApp.getInstance().incrementUpdateCounter("WXCHAT");
        super.onPublished();
        // Runs after the base callback, and only when urlExecEvent was supplied.
        if (urlExecEvent != null)
            urlExecEvent.doExecUrl(activity, null, "cmd://doChatMsgPubbed/");
    }

    public void uploadVoice(Object imgFn, final int recTime) {
        final CtWebUploader uploader = new CtWebUploader();
        CtDataLoader.OnCtDataEvent uploadLsn = new CtDataLoader.OnCtDataEvent() {
            @Override
            public void afterFetchData() {
                if (uploadListener != null)
                    uploadListener.afterFetchData();
            }
            @Override
            public void onDataCanceled() {
                if (uploadListener != null)
                    uploadListener.onDataCanceled();
                else UserApp.showMessage("上传语音操作中止");
            }
            @Override
            public void onDataError(String dataError) {
                if (uploadListener != null)
                    uploadListener.onDataError(dataError);
                else UserApp.showMessage("上传语音出错："+dataError);
            }
            @Override
            public void onDataLoaded(CtDataLoader dataLoader) {
                // The upload is counted before the listener is told, so a listener reading
                // uploadedCount already sees it. Unlike the base upload, no success message
                // appears when no listener is set.
                uploadedCount ++;
                if (uploadListener != null)
                    uploadListener.onDataLoaded(dataLoader);
                if (submitAfterUpload) {
                    // Only contentType 4 gets placeholder content. submitVoice then posts with the
                    // recTime passed to uploadVoice.
                    if (contentType == 4) content = "[语音]";
                    submitVoice(recTime);
                }
            }
        };

        // Uploads are grouped under attachSessionId, which reset replaces after each successful
        // post. An imgFn that is neither a String nor a Uri starts no upload.
        String url = UserApp.getServerBaseUrl() + "attachManager.nx?action=upload&command=init_upload&sessionId="+attachSessionId+"&useInAjax=1";
        if (imgFn instanceof String)
            uploader.init(activity, uploadLsn, url, null,(String) imgFn);
        else if (imgFn instanceof Uri)
            uploader.initUri(activity, uploadLsn, url, null,(Uri) imgFn);
    }

    public void submitVoice(final int recTime) {
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void afterFetchData() {
                if (submitListener != null)
                    submitListener.afterFetchData();
            }
            @Override
            public void onDataCanceled() {
                if (submitListener != null)
                    submitListener.onDataCanceled();
                else UserApp.showMessage("发布操作中止");
            }
            @Override
            public void onDataError(String dataError) {
                // One exact server error text is replaced by a fixed message. Any other error text
                // is shown as given, and submitListener is not told of errors.
                if ("请求执行失败：错误代码-1".equals(dataError) ){
                    UserApp.showMessage("对不起，您被禁言了！");
                }else UserApp.showMessage(dataError);
            }
            @Override
            public void onDataLoaded(CtDataLoader dataLoader) {
                if (submitListener != null)
                    submitListener.onDataLoaded(dataLoader);
                // The draft is cleared before onPublished runs, so the counter update, callback
                // and command all see an empty task.
                reset();
                onPublished();
            }
        });
        loader.custDataUrl = buildUrl();
        Map<String, Object> postParams = new HashMap<String, Object>();
        addPostParams(postParams);
        // Sends the same fields as PublishTask.submit, except that recordTime is added and
        // clicklink and imgurl are left out.
        postParams.put("recordTime", recTime);
        postParams.put("tk", Long.toString(System.currentTimeMillis()));
        postParams.put("type", "101");
        postParams.put("apptype", com.lorrazo.ba.app.UserApp.getInstance().getAppType());
        loader.postParams = postParams;
        loader.init(activity, 1);
        loader.loadData();
    }

    /**
     * PublishTask.reset is private and cannot be reached from here, so this copy resets the same
     * fields, including a fresh attachSessionId.
     */
    private void reset() {
        title = null;
        content = null;
        contentType = 0;
        uploadedCount = 0;
        attachSessionId = DataUtil.newSessionId();
        attachments.clear();
        address = null;
        longitude = latitude = 0;
    }
}
