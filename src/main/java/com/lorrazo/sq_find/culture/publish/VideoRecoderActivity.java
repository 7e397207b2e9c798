/*
 * Video recording screen. onResume opens the back camera and builds a 480P profile sized by
 * CameraHelper, the surface callback starts the preview, and onPause releases recorder and camera.
 * The capture button or back key toggles recording. Starting runs RecordTask, which prepares and
 * starts a MediaRecorder off the UI thread. Stopping shows a dialog that either registers the file
 * with the media store and returns its URI as the result, or deletes it. The camera is unlocked
 * while the recorder holds it and locked again afterwards.
 */
package com.lorrazo.sq_find.culture.publish;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.sq_find.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VideoRecoderActivity extends Activity{

    private SurfaceView surfaceView;
    private Camera camera;
    private MediaRecorder mediaRecorder;

    /**
     * Set to true from the background thread once the recorder starts, and back to false on stop
     * or pause; it decides what the button and back key do.
     */
    private boolean recording = false;
    private File outputFile;
    private Button captureButton;
    /**
     * Pairs a back key down with its up, so an up arriving without a down seen here does nothing.
     */
    private boolean backPressed;//按下返回按钮
    /**
     * Built in openCamera and applied in prepareRecorder, so a camera must have been opened before
     * recording starts.
     */
    private CamcorderProfile camcorderProfile;
    private List<Camera.Size> videoSizes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_video_record);
        //在代码中添加下面这句，就不会锁屏了。
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        surfaceView = (SurfaceView) findViewById(R.id.surface_view);
        captureButton = (Button) findViewById(R.id.btn_capture);
        SurfaceHolder holder = surfaceView.getHolder();
        // The surface may appear after onResume has opened the camera, so the preview is attached
        // and started here; openCamera itself never calls startPreview.
        holder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                if(camera != null){//Surface销毁的时候，不能再使用Camera了
                    try{
                        camera.stopPreview();
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                if(camera != null){
                    try { //设置预览
                        camera.setPreviewDisplay(holder);
                        camera.startPreview();
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }
        });

        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recording) {//停止录制视频
                    stopRecording();
                    showConfirmDialog();
                } else {//初始化录制工作
                    // Stays disabled until RecordTask finishes, so repeated taps cannot start a
                    // second recorder.
                    captureButton.setEnabled(false);
                    new RecordTask().execute(null, null, null);
                }
            }
        });
        /*
    * 设置Surfaceholder的类型是SURFACE_TYPE_PUSH_BUFFERS·
    * 表明它本身不管理缓冲区.等待别人推送数据给它，
    * 它就显示，显示完了就通知别人，别人再给它推数据
    * */
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * MediaRecorder.stop throws a RuntimeException when no valid data was recorded, for example
     * when stop follows start too closely. The unusable file is then deleted, which makes
     * showConfirmDialog return without a dialog.
     */
    private void stopRecording() {
        try {
            mediaRecorder.stop();
        }catch (RuntimeException e) {
            e.printStackTrace();
            outputFile.delete();// 保存失败
        }
        releaseRecorder();//释放Recorder对象
        camera.lock();//从Recorder拿回Camera
        setButtonText("开始");
        recording = false;
    }

    private void setButtonText(String s) {
        captureButton.setText(s);
    }

    /**
     * The recorder is released before the camera because releaseRecorder calls camera.lock, which
     * needs the camera still open.
     */
    @Override
    protected void onPause() {
        super.onPause();
        recording = false;
        setButtonText("开始");
        releaseRecorder();
        releaseCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reopens the camera released in onPause.
        openCamera();
    }

    /**
     * Opens the back camera and builds a 480P profile using the chosen video size; the bitrate is
     * doubled. Any failure is logged, the camera is released and the activity is closed.
     */
    private void openCamera() {
        try{
            int findBackCameraId = CameraHelper.findBackCameraId();
            camera = Camera.open(findBackCameraId);
            Camera.Parameters parameters = camera.getParameters();
            List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
            List<Camera.Size> supportedVideoSizes = parameters.getSupportedVideoSizes();
            // 设置预览视屏与显示的尺寸关系
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;
            // 设置录制视频的尺寸
            Camera.Size videoSize = CameraHelper.chooseVideoSize(supportedVideoSizes, supportedPreviewSizes, width, height, 480);
            camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
            camcorderProfile.videoFrameWidth = videoSize.width;
            camcorderProfile.videoFrameHeight = videoSize.height;
            // 设置高码率，提高画质
            camcorderProfile.videoBitRate *= 2;
            parameters.setPreviewSize(videoSize.width, videoSize.height);//设置预览尺寸
            try {
                camera.setPreviewDisplay(surfaceView.getHolder());
            } catch (IOException e) {
                e.printStackTrace();
            }
            int orientation = CameraHelper.getDisplayOrientation(this, CameraHelper.findBackCameraId());
            camera.setDisplayOrientation(orientation);//按屏幕旋转设置预览方向
            // Applied after setPreviewSize so the chosen preview size takes effect.
            camera.setParameters(parameters);
            camera.lock();
            // 部分手机无法获取videoSize，需要从参数中手动解析
            videoSizes = parameters.getSupportedVideoSizes();
            // When the list is missing, the raw "video-size" parameter is parsed as width x
            // height. For "640x480", the split gives 640 and 480 and one size is added; a
            // malformed value leaves the list empty.
            if (videoSizes == null || videoSizes.isEmpty()) {
                String videoSizeString = parameters.get("video-size");
                videoSizes = new ArrayList<>();
                if (null != videoSizeString && videoSizeString.trim().length() > 0) {
                    String[] split = videoSizeString.split("x");
                    if (split.length > 1) {
                        try {
                            int videoWidth = Integer.parseInt(split[0]);
                            int videoHeight = Integer.parseInt(split[1]);
                            Camera.Size size = camera.new Size(videoWidth, videoHeight);
                            videoSizes.add(size);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            releaseCamera();
            finish();
        }
    }

    /*
* 这里释放Recorder
* */
    private void releaseRecorder() {
        if (null != mediaRecorder) {
            if (recording) {

            }
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
            camera.lock();// 锁定camera
        }
    }

    /**
     * Returning true consumes the event. The Home key is swallowed while recording. Back acts only
     * on key up after a down, stopping and confirming when recording or closing the screen
     * otherwise. Every other event goes to the default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean flag = true;
        if (recording && event.getKeyCode() == KeyEvent.KEYCODE_HOME) {
            // 录制中拦截Home键
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && (event.getAction() == KeyEvent.ACTION_DOWN || event.getAction() == KeyEvent.ACTION_UP)) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                backPressed = true;
            } else if(event.getAction() == KeyEvent.ACTION_UP){
                if (backPressed) {
                    backPressed = false;
                    if (recording) {
                        stopRecording();
                        showConfirmDialog();
                    } else {
                        finish();
                    }
                }
            }
        } else {
            flag = super.dispatchKeyEvent(event);
        }
        return flag;
    }

    private void releaseCamera() {
        if(camera != null){
            camera.release();
            camera = null;
        }
    }

    /**
     * The camera must be unlocked before setCamera, and both sources set before setProfile, which
     * also sets the output format and encoders. Without an output file, this returns false with
     * the recorder built and the camera unlocked, which RecordTask undoes through releaseRecorder.
     * A prepare failure is released here, so RecordTask's later call finds no recorder.
     */
    private boolean prepareRecorder() {
        boolean hasSuccess = false;
        mediaRecorder = new MediaRecorder();
        camera.unlock();
        mediaRecorder.setCamera(camera);
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC); //这两项需要放在setOutputFormat之前
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mediaRecorder.setProfile(camcorderProfile);
        // 输出文件
        outputFile = CameraHelper.getOutputFile(CameraHelper.MEDIA_TYPE_VIDEO);
        if(outputFile != null) {
            Log.d("test",outputFile.getAbsolutePath());
            mediaRecorder.setOutputFile(outputFile.getPath());
            mediaRecorder.setPreviewDisplay(surfaceView.getHolder().getSurface());
        }else {
            return hasSuccess;
        }
        try {
            mediaRecorder.prepare();
            hasSuccess = true;
        } catch (IllegalStateException e) {
            Log.d("Recorder", "IllegalStateException preparing MediaRecorder: " + e.getMessage());
            releaseRecorder();
        } catch (IOException e) {
            Log.d("Recorder", "IOException preparing MediaRecorder: " + e.getMessage());
            releaseRecorder();
        }
        return hasSuccess;
    }

    private void showConfirmDialog() {
        // Skips the dialog when no file was produced or a failed stop deleted it.
        if (outputFile == null || !outputFile.exists()) {
            return;
        }
        // The positive button returns the media store URI, which is null if the insert failed, and
        // closes the screen. The negative button deletes the file and keeps the screen open for
        // another take.
        UserApp.createDialogBuilder((Context) this).setTitle("提示")
                .setMessage("请问是否确定使用该录像")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent output = new Intent();
                        output.setData(CameraHelper.insertVideoToMediaStore(VideoRecoderActivity.this,outputFile));
                        setResult(RESULT_OK, output);
                        finish();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                outputFile.delete();
            }
        }).show();
    }

    /**
     * doInBackground prepares and starts the recorder off the UI thread. onPostExecute runs on the
     * UI thread, closing the screen on failure and otherwise switching the button to stop and
     * enabling it again.
     */
    class RecordTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean hasSucceed = false;
            if (prepareRecorder()) {
                try {
                    mediaRecorder.start();
                    recording = true;
                    hasSucceed = true;
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    releaseRecorder();
                }
            } else {
                // prepare 失败
                releaseRecorder();
            }
            return hasSucceed;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!result) {
                // 假如prepare失败，就关闭掉当前Activity
                finish();
            }
            setButtonText("停止");
            captureButton.setEnabled(true);
        }
    }
}
