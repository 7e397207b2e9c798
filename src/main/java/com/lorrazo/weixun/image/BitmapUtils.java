/*
 * Loads, shrinks and saves bitmaps. loadBitmap opens the content URI twice: a bounds-only decode
 * feeds calcSampleSize, then a full decode with that sample size passes through scaleDown, which
 * calls scale to fit within 800x1280. scale recycles its input, so callers must not use the
 * original bitmap afterwards. Failures surface as CtRuntimeException.
 */
package com.lorrazo.weixun.image;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.util.CtRuntimeException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;

public class BitmapUtils {

    /**
     * Scale down the image to fit 800x1280 when both sides exceed it
     */
    public static Bitmap scaleDown(Bitmap b) {
        int origWidth = b.getWidth();
        int origHeight = b.getHeight();
        // The image is returned unchanged if either side already fits, so it is only scaled when
        // both sides exceed the limits; for example, 1000x1000 passes through because its height
        // is at most 1280.
        if ((origWidth <= 800) || (origHeight <= 1280)) {
            return b;
        }
        // The larger ratio is used so both sides end within the limits: 1600x2000 gives max(2.0,
        // 1.5625) = 2.0, so the output is 800x1000.
        float factor = Math.max(origWidth / 800.0f, origHeight / 1280.0f);
        return scale(b, (int) Math.ceil(origWidth / factor),
                (int) Math.ceil(origHeight / factor));
    }

    public static Bitmap scale(Bitmap b, int tWidth, int tHeight) {
        int width = b.getWidth();
        int height = b.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(tWidth / (float) width, tHeight / (float) height);
        // With the filter flag set to true, the matrix scale is applied with smoothing; the source
        // is recycled right after, so b is unusable once this returns.
        Bitmap result = Bitmap.createBitmap(b, 0, 0, width, height, matrix,
                true);
        b.recycle();
        return result;
    }

    public static Bitmap loadBitmap(ContentResolver resolver, Uri uri) {
        InputStream is;
        BitmapFactory.Options options;

        try {
            is = resolver.openInputStream(uri);

            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // A bounds-only decode fills outWidth and outHeight without allocating pixels, but it
            // consumes the stream, which is why the URI is opened again below.
            BitmapFactory.decodeStream(is, null, options);
            options.inSampleSize = calcSampleSize(options, is);

            UserApp.logDebug("getImage options inSampleSize:" + options.inSampleSize);

            is = resolver.openInputStream(uri);

            Bitmap bm = null;
            try {
                // This must be reset to false, otherwise the second decode would again return no
                // bitmap.
                options.inJustDecodeBounds = false;
                // If the decode fails with out-of-memory, a CtRuntimeException is thrown to the
                // caller.
                bm = scaleDown(BitmapFactory.decodeStream(is, null, options));
            } catch (OutOfMemoryError e) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("msg", "内存不足，请清理内存后再试");
                e.printStackTrace();
                throw new CtRuntimeException(new Exception("内存不足，请清理内存后再试", e));
            }
            return bm;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new CtRuntimeException(e);
        }
    }

    private static int calcSampleSize(BitmapFactory.Options options) {
        int sampleSize = 1;
        if ((options.outWidth <= 800) || (options.outHeight <= 1280)) {
            return 1;
        }
        float hr = options.outWidth / (float) 800;
        float vr = options.outHeight / (float) 1280;
        // Each axis ratio is rounded and the larger one wins: 2400x3000 gives 3.0 and 2.34, so the
        // sample size is 3. Ratios under 1.5 round to 1, leaving the shrinking to scaleDown.
        sampleSize = Math.round(hr);
        int vs = Math.round(vr);
        if (vs > sampleSize) {
            sampleSize = vs;
        }
        return sampleSize;
    }

    private static int calcSampleSize(BitmapFactory.Options options,
                                      InputStream is) {
        return  calcSampleSize(options);

    }

    public static File saveJpeg(Bitmap bitmap, String path) {
        try {
            File file = new File(path);
            FileOutputStream out = new FileOutputStream(file);

            // The bitmap is written as JPEG at quality 90 and flushed before the stream is closed.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();
            return file;
        } catch (CtRuntimeException re) {
            throw re;
        } catch (Exception e) {
            e.printStackTrace();
            throw new CtRuntimeException(e);
        }
    }

}
