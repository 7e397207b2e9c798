/*
 * Holds a draft post and carries it to the server. Uploads go into an attachment session named by
 * attachSessionId, locate fills in an address and coordinates, and submit posts the draft's fields
 * to the URL from buildUrl. Subclasses change the target through buildUrl, the fields through
 * addPostParams and the success step through onPublished. When submitAfterUpload is set, a
 * finished upload or location fix calls submit right away. A successful submit tells
 * submitListener, clears the draft and then calls onPublished, which runs the Callback if one was
 * set.
 */
package com.lorrazo.weixun.wxpub.publish;

import android.app.Activity;
import android.net.Uri;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.ba.ctact.CtWebFileLoader;
import com.lorrazo.ba.ctact.CtWebUploader;
import com.lorrazo.ba.util.helpers.PagedLoader;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PublishTask {
    public static String uploadCacheDir = CtWebFileLoader.cacheFilePath + "/img_upload_cache/";
    public String title;
    public String content;
    public int contentType = 0;
    public int groupId = 0;
    public int parentId = 0;
    public String bbsType;
    public Activity activity;
    /**
     * Raised by each successful upload and reset to zero after a successful post. isEmpty treats
     * any positive value as content.
     */
    public int uploadedCount = 0;
    public boolean submitAfterUpload = false; // if upload then submit or not
    public CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent;
    public String clickLink,imageUrl;
    /**
     * When uploadListener is null, upload results and cancels show a built-in message.
     * submitListener is never told of submit errors, which are always shown directly.
     */
    public CtDataLoader.OnCtDataEvent uploadListener, submitListener;
    public String address;
    public double longitude, latitude;
    /**
     * Names the server-side group that uploads join. A new one is made in the constructor and
     * after each successful post.
     */
    public String attachSessionId;
    public List<Map<String, Object>> attachments = new ArrayList<Map<String,Object>>();
    public int replyLinkId = 0;
    public PublishTask(Activity act) {
        activity = act;
        attachSessionId = DataUtil.newSessionId();
    }

    public void setCallback(Callback clb) {
        this.callback = clb;
    }

    public interface Callback {
        public void onDone();
    }
    public Callback callback;

    /**
     * groupId, parentId, bbsType, replyLinkId, clickLink and imageUrl are kept, so a follow-up
     * post goes to the same place.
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

    public boolean isEmpty() {
        // The attachments list and contentType are not checked. For example, title "", content
        // null, address null and uploadedCount 0 give true, while one finished upload gives false.
        if ((title != null && title.length() > 0) ||
                (content != null && content.length() > 0) ||
                (address != null && address.length() > 0) ||
                (uploadedCount > 0)
                )
            return false;
        return true;
    }

    public void uploadUri(Uri uri) {
        uploadAttachment(uri);
    }

    protected void uploadAttachment(Object imgFn) {
        final CtWebUploader uploader = new CtWebUploader();
        CtDataLoader.OnCtDataEvent uploadLsn = new CtDataLoader.OnCtDataEvent() {
            @Override
            public void afterFetchData() {
                if (uploadListener != null) uploadListener.afterFetchData();
            }
            @Override
            public void onDataCanceled() {
                if (uploadListener != null )uploadListener.onDataCanceled();
                else UserApp.showMessage("上传文件操作中止");
            }
            @Override
            public void onDataError(String dataError) {
                if (uploadListener != null)uploadListener.onDataError(dataError);
                else UserApp.showMessage("上传文件出错："+dataError);
            }
            @Override
            public void onDataLoaded(CtDataLoader dataLoader) {
                uploadedCount ++;
                if (uploadListener != null)
                    uploadListener.onDataLoaded(dataLoader);
                else UserApp.showMessage("上传文件成功");
                // For contentType 2 or 4, content is overwritten with fixed placeholder text. Any
                // other type keeps the typed content.
                if (submitAfterUpload){
                    if(contentType == 2 ) content = "[图片]";
                    if(contentType == 4 ) content = "[语音]";
                    submit();
                }
            }
        };
        String url = UserApp.getServerBaseUrl() + "attachManager.nx?action=upload&command=init_upload&sessionId="+attachSessionId+"&useInAjax=1";
        // An imgFn that is neither a String nor a Uri starts no upload.
        if (imgFn instanceof String)
            uploader.init(activity, uploadLsn, url, null, (String) imgFn);
        else if (imgFn instanceof Uri)
            uploader.initUri(activity, uploadLsn, url, null, (Uri) imgFn);
    }

    public void locate() {
        PagedLoader locator = UserApp.getInstance().createHelper();
        locator.itemCount = 1;
        locator.pageNo = 1;
        PagedLoader.LocationCallback cb = new PagedLoader.LocationCallback() {
            public void onLocation(double longitude, double latitude,
                                   String address, String nearBy) {
                // A fix with either coordinate below 1, for example longitude 0 and latitude 0, is
                // dropped, and the stored location stays as it was.
                if (longitude < 1 || latitude < 1) {
                    return;
                }
                PublishTask.this.address = address;
                PublishTask.this.longitude = longitude;
                PublishTask.this.latitude = latitude;
                // The address is also written to the view named tvMyPos in the activity.
                CtActEnvHelper.setViewValue(activity, "tvMyPos", address);
                if (submitAfterUpload){
                    content = "[位置]"+address;
                    submit();
                }
            }

            public void onError(String message) {
                UserApp.showAlert(activity, "定位出错", message);
            }

            public void onComplete() {
                UserApp.showMessage("定位操作取消");
            }
        };
        boolean showList = true;
        locator.requestLocation(activity, cb, showList);
    }


    public void submit() {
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
                // One exact server error text is replaced by a fixed message, any other text is
                // shown in an alert, and submitListener is not called.
                if ("请求执行失败：错误代码-1".equals(dataError) ){
                	UserApp.showMessage("对不起，您被禁言了！");
                }else  UserApp.showAlert(activity, "错误", dataError);
            }
            @Override
            public void onDataLoaded(CtDataLoader dataLoader) {
                if (submitListener != null)
                    submitListener.onDataLoaded(dataLoader);
                // This is PublishTask's own private reset, so it runs even for subclasses that
                // define a reset of their own.
                reset();
                onPublished();
            }
        });
        loader.custDataUrl = buildUrl();
        Map<String, Object> postParams = new HashMap<String, Object>();
        // Subclass fields go in first. tk is the current time in milliseconds, so each request
        // differs, and clicklink and imgurl are put in even when null.
        addPostParams(postParams);
        postParams.put("tk", Long.toString(System.currentTimeMillis()));
        postParams.put("type", "101");
        postParams.put("apptype", com.lorrazo.ba.app.UserApp.getInstance().getAppType());
        postParams.put("clicklink",clickLink);
        postParams.put("imgurl",imageUrl);
        loader.postParams = postParams;
        loader.init(activity, 1);
        loader.loadData();
    }

    protected void onPublished() {
        if (callback != null) {
            callback.onDone();
        }
    }

    public String buildUrl() {
        return UserApp.getServerBaseUrl() + "ctweixun.nx?action=post";
    }

    protected void addPostParams(Map<String, Object> params) {
        // userId, device info and app info are rebuilt from UserApp on every call instead of being
        // stored on the task.
        params.put("userId", DataUtil.valueToString(UserApp.getInstance().getUserId()));
        params.put("devInfo", UserApp.getInstance().getPlatformName() + "::" + UserApp.getInstance().getDeviceId2() + "::" + UserApp.getInstance().getDeviceModelInfo());
        params.put("appInfo", UserApp.getAppType() + "::" + UserApp.getPackageName2() + "::" + UserApp.getAppVersion());
        params.put("title", title);
        params.put("content", content);
        params.put("contentType", contentType);
        params.put("groupId", groupId);
        // Optional fields are added only when set: bbsType must be non-null, PID and RLID need a
        // value above 0, and the address goes with both coordinates only when it is non-empty.
        if(bbsType != null) params.put("bbsType", bbsType);
        params.put("attachSessionId", attachSessionId);
        if (parentId > 0)
            params.put("PID", parentId);
        if (replyLinkId > 0)
        	params.put("RLID", replyLinkId);
        if (address != null && address.length() > 0) {
            params.put("address", address);
            params.put("longitude", longitude);
            params.put("latitude", latitude);
        }
    }

    /**
     * Deletes one attachment by id in the given session, which need not be attachSessionId.
     * uploadedCount and attachments are left unchanged, and errors or cancels show no message.
     */
    public  void deleteAttachment(String sessionId,String id){
    	String tab = null;
        try {
            // table name sent as UTF-8 bytes read back as ISO-8859-1
        	tab =new String("消息附件".getBytes("utf-8"),"iso-8859-1");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void afterFetchData() {
            }
            @Override
            public void onDataCanceled() {
            }
            @Override
            public void onDataError(String dataError) {
            }
            @Override
            public void onDataLoaded(CtDataLoader dataLoader) {
                if (uploadListener != null)
                    uploadListener.onDataLoaded(dataLoader);
                else UserApp.showMessage("删除成功");
            }
        });
        loader.custDataUrl = UserApp.getServerBaseUrl()+
                "attachManager.nx?action=upload";
        Map<String, Object> postParams = new HashMap<String, Object>();
        postParams.put("owner","-1");
        postParams.put("viewStyle","vsDetail");
        postParams.put("noCreateDir","1");
        postParams.put("tab","WX_"+tab);
        postParams.put("command","deleteFile");
        postParams.put("viewStyle","vsDetail");
        postParams.put("sessionId",sessionId);
        postParams.put("id",id);
        postParams.put("t","1436258410432");
        loader.postParams = postParams;
        loader.init(activity, 1);
        loader.loadData();
    }

}
