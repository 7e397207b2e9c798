/*
 * Utility methods for the recording screen: choosing a video frame size that the preview also
 * supports, creating time-stamped output files in the public Pictures or Movies folders,
 * registering a finished video with the media store, finding a back camera and computing the
 * preview rotation. The static contentValues field links two calls: getOutputFile for a video
 * fills it, and insertVideoToMediaStore later adds the size, inserts it and clears it, so these
 * must be called in that order for each video.
 */
package com.lorrazo.sq_find.culture.publish;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CameraHelper {
    /**
     * Holds metadata for the last video file created by getOutputFile; it is null until then and
     * again after each insertVideoToMediaStore call.
     */
    static ContentValues contentValues = null;

    /**
     * 在宽高比与屏幕相差不超过0.1的尺寸中，选高度最接近maxSize且预览支持的视频尺寸
     * maxSize 期望的视频高度，例如720p 对应值720
     * @param cameraSizes
     * @param previewSizes
     * @param w 屏幕宽度
     * @param h 屏幕高度
     * @return
     */
    public static Camera.Size chooseVideoSize(List<Camera.Size> cameraSizes, List<Camera.Size> previewSizes, int w, int h, int maxSize ) {
        // Example: w=1920 and h=1080 give radio 1.778. 1280x720 (1.778) and 854x480 (1.779) pass
        // the 0.1 ratio check, while 640x480 (1.333) is skipped. With maxSize 480, 854x480 wins
        // with a height difference of 0, provided previewSizes contains it.
        double radio = (double) w /h;
        List<Camera.Size> selSize =  cameraSizes == null ? previewSizes : cameraSizes;
        Camera.Size optionSize = null;
        double minDiff = Double.MAX_VALUE;

        for (Camera.Size size : selSize) {
            if(Math.abs((double) size.width/ size.height - radio) > 0.1){
                continue;
            }
            // The strict less-than keeps the first of several sizes with the same height
            // difference. contains relies on Camera.Size equality, which compares width and
            // height, so previewSizes must be non-null.
            if(Math.abs(size.height - maxSize) < minDiff && previewSizes.contains(size)){
                optionSize = size;
                minDiff = Math.abs(size.height - maxSize);
            }
        }

        //没有符合宽高比的尺寸时，只按高度重新匹配
        if(optionSize == null){
            // Runs only when no size passed both the ratio and preview checks. The result stays
            // null if selSize is empty or none of its sizes is in previewSizes.
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : selSize) {
                if(Math.abs(size.height - maxSize) < minDiff && previewSizes.contains(size)){
                    optionSize = size;
                    minDiff = Math.abs(size.height - maxSize);
                }
            }
        }

        return optionSize;
    }

    /*
    * 创建用来保存图片或者视频的文件
    * */
    public static File getOutputFile(int type) {
        // Returns null when external storage is not mounted, when type is neither constant, or
        // when the folder cannot be created.
        File mediaStorageDir = null;
        File file = null;
        if (Environment.getExternalStorageState().equalsIgnoreCase(
                Environment.MEDIA_MOUNTED)) {
            if (type == MEDIA_TYPE_IMAGE) {
                mediaStorageDir = new File(
                        Environment
                                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                        "Photos");
            } else if (type == MEDIA_TYPE_VIDEO) {
                mediaStorageDir = new File(
                        Environment
                                .getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                        "RecordedMovies");// 这里定义的是一个文件夹的名字
            } else
                return null;
            // 先判断是否已经存在此文件夹，如果不存在就直接创建此文件夹
            if (!mediaStorageDir.exists()) {
                if (!mediaStorageDir.mkdirs()) {
                    // 如果创建文件夹失败，就直接返回null
                    Log.d("StorageState", "failed to create directory");
                    return null;
                }
            }
            // 以时间作为文件名
            long time = System.currentTimeMillis();
            // Names have one-second resolution, so two calls within the same second produce the
            // same path.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
                    .format(new Date(time));
            File mediaFile;
            if (type == MEDIA_TYPE_IMAGE) {
                mediaFile = new File(mediaStorageDir.getPath()
                        + File.separator + "IMG_" + timeStamp + ".jpg");
            } else if (type == MEDIA_TYPE_VIDEO) {
                mediaFile = new File(mediaStorageDir.getPath()
                        + File.separator + "VID_" + timeStamp + ".mp4");
                // Only the video branch refreshes the static metadata; creating an image file
                // leaves earlier values in place.
                contentValues = new ContentValues(7);
                String title = "VID_" + timeStamp;
                String displayName = title + ".mp4";
                contentValues.put(MediaStore.Video.Media.TITLE,
                        title);
                contentValues.put(MediaStore.Video.Media.DISPLAY_NAME,
                        displayName);
                contentValues.put(MediaStore.Video.Media.DATE_TAKEN,
                        time);
                contentValues.put(MediaStore.Video.Media.MIME_TYPE,
                        "video/mp4");
                contentValues.put(MediaStore.Video.Media.DATA,
                        mediaFile.getAbsolutePath());
            } else {
                return null;
            }
            file = mediaFile;
        }
        return file;
    }

    public static Uri insertVideoToMediaStore(Context context, File videoFile){
        Uri uri = null ;
        try {
            uri = Uri.parse("content://media/external/video/media");
            // The size is read at this moment, so this should run after recording has stopped. If
            // contentValues is null, the exception is caught and null is returned.
            contentValues.put( MediaStore.Video.Media.SIZE,videoFile.length());
            return context.getContentResolver().insert(uri, contentValues);
        }catch (Throwable e){
            e.printStackTrace();
        }finally {
            // Cleared even on failure, so inserting again needs a new getOutputFile call.
            contentValues = null;
        }
        return null ;
    }

    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;

    /*
* 根据当前系统条件，获取后置Camera
* */
    public static int findBackCameraId() {
        int cameraCount = Camera.getNumberOfCameras();

        int cameraId = -1;
        final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

        // The loop does not break, so with several back cameras the highest index wins. The result
        // is -1 only when the device reports no cameras.
        for (int j = 0; j < cameraCount; j++) {
            Camera.getCameraInfo(j, cameraInfo);
            if (Camera.CameraInfo.CAMERA_FACING_BACK == cameraInfo.facing) {
                cameraId = j;
            }
        }
        // 如果没有后置，就直接获取第一个作为后置
        if (-1 == cameraId && cameraCount > 0) {
            cameraId = 0;
        }
        return cameraId;
    }

    public static int getDisplayOrientation(Activity activity, int cameraId) {
        int result = 0;
        // Below this API level the result stays 0.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            int degrees = getDisplayRotation(activity);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // Front cameras are mirrored, so the sum is inverted: sensor 270 with rotation 90
                // gives (270+90)%360=0, then (360-0)%360=0.
                result = (info.orientation + degrees) % 360;
                result = (360 - result) % 360;
            } else { // back-facing.
                // Back example: sensor 90 with rotation 0 gives (90-0+360)%360=90. Adding 360
                // keeps the value non-negative when degrees exceed the sensor angle.
                result = (info.orientation - degrees + 360) % 360;
            }
        }
        return result;

    }

    public static int getDisplayRotation(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay()
                .getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                return 0;
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
        }
        // Any rotation outside the four Surface constants is treated as 0 degrees.
        return 0;

    }
}
