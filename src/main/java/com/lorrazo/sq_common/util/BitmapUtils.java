/*
 * Decodes image files at a reduced sample size, re-encodes bitmaps as JPEG until they fit a size
 * limit, and writes bitmaps to disk as JPEG; each static method stands alone and shares no state.
 */
package com.lorrazo.sq_common.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * 位图处理工具
 */
public class BitmapUtils {

    /**
     * 加载并缩放图片(降低内存占用)
     */
    public static Bitmap decodeSampledFile(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode only fills outWidth and outHeight without allocating pixels; the same
        // options object then drives the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        int width = options.outWidth;
        int height = options.outHeight;
        int inSampleSize = 1;

        // Integer division picks the larger ratio: 3200x2400 gives 4 and 3, so inSampleSize is 4;
        // when both sides are under 1600 it stays 1.
        int sampleWidth = width / 800;
        int sampleHeight = height / 800;
        if (sampleHeight >= sampleWidth && sampleHeight > 1) {
            inSampleSize = sampleHeight;
        } else if (sampleWidth > sampleHeight && sampleWidth > 1) {
            inSampleSize = sampleWidth;
        }

        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filePath, options);
    }

    /**
     * 压缩到100KB以内
     */
    public static Bitmap compressToLimit(Bitmap bgimage) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bgimage.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        int quality = 90;
        // Size is checked in whole kilobytes; quality steps 90, 80 down to 0, and the last attempt
        // is kept even if it is still over the limit.
        while (baos.toByteArray().length / 1024 > 100 && quality >= 0) {
            baos.reset();
            bgimage.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            quality -= 10;
        }
        return BitmapFactory.decodeStream(new ByteArrayInputStream(baos.toByteArray()), null, null);
    }

    /**
     * 保存图片为JPEG
     */
    public static void saveJpeg(Bitmap bm, String path) throws Exception {
        File myCaptureFile = new File(path);
        FileOutputStream bos = new FileOutputStream(myCaptureFile);
        bm.compress(Bitmap.CompressFormat.JPEG, 90, bos);
        bos.flush();
        bos.close();
    }
}
