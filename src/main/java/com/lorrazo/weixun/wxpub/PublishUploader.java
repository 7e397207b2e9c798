/*
 * Uploads image files to the server's attachment endpoint one at a time, under a session id given
 * through setSessionId. A caller must call attach and setSessionId before uploadAll, because each
 * request reads the activity and sessionId when it is built. uploadAll walks imagePaths in list
 * order and passes each entry to uploadFile. The other listener callbacks do nothing in this
 * class.
 */
package com.lorrazo.weixun.wxpub;

import android.app.Activity;
import android.net.Uri;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtWebUploader;
import com.lorrazo.ba.util.CtRuntimeException;

import java.util.ArrayList;
import java.util.Map;

public class PublishUploader implements PublishListener
{
    private Activity activity;
    public String sessionId;

    /**
     * Local file paths that uploadAll sends in list order; callers fill it, and nothing in this
     * class ever clears it, not even clear().
     */
    public ArrayList<String> imagePaths = new ArrayList<String>();

    @Override
    public void attach(Activity act)
    {
        this.activity = act;
    }

    @Override
    public void onInit(Map<String, Object> context)
    {
    }

    @Override
    public void uploadAll(Map<String, Object> context)
    {
        for (String path : imagePaths)
        {
            uploadFile(path);
        }
    }

    @Override
    public void onFinish(Map<String, Object> context)
    {
    }

    @Override
    public void onFailed(String errorMessage)
    {

    }

    @Override
    public void onDataReady(CtDataLoader cdl)
    {

    }

    @Override
    public void clear()
    {

    }

    @Override
    public void setSessionId(String sessionId)
    {
        this.sessionId = sessionId;
    }

    /**
     * Accepts either a String path (init) or a Uri (initUri); for any other type, including null,
     * the uploader and URL are built but neither init method is called.
     */
    protected void uploadFile(Object uriOrPath)
    {
        CtWebUploader uploader = new CtWebUploader();
        // The cancel and error callbacks each throw a CtRuntimeException with a fixed message, so
        // a failed upload becomes an unchecked exception wherever the loader fires them; the
        // success callbacks do nothing.
        CtDataLoader.OnCtDataEvent ev = new CtDataLoader.OnCtDataEvent()
        {
            @Override
            public void onDataCanceled()
            {
                throw new CtRuntimeException("上传文件操作中止");
            }

            @Override
            public void onDataError(String errorInfo)
            {
                throw new CtRuntimeException("上传图片操作出错");
            }

            @Override
            public void afterFetchData()
            {

            }

            @Override
            public void onDataLoaded(CtDataLoader cdl)
            {

            }
        };
        // The URL is rebuilt on every call, so a change to sessionId between two files applies to
        // the next upload.
        String uploadURL = UserApp.getServerBaseUrl()
                + "attachManager.nx?action=upload&command=init_upload&sessionId="
                + this.sessionId + "&useInAjax=1";
        // The flag is set before init or initUri is called, so it is already in place when the
        // upload starts.
        uploader.dontUseAsyncTask = true;
        if (uriOrPath instanceof String)
        {
            uploader.init(this.activity, ev, uploadURL, null,
                    (String) uriOrPath);
        } else
        {
            if (uriOrPath instanceof Uri)
            {
                uploader.initUri(this.activity, ev, uploadURL, null,
                        (Uri) uriOrPath);
            }
        }
    }

}
