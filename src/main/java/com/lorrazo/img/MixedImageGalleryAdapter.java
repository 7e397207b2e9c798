/*
 * Supplies a Gallery with one image view per position, choosing the source from a per-position
 * type list: type 1 decodes a local file path, and any other type looks the picture up in
 * CtWebImageLoader's cache, first by URL and then by path. Both routes fall back to the
 * bg_btn_choose_locat_pic drawable when nothing is found, turning a BitmapDrawable or
 * NinePatchDrawable into a Bitmap before wrapping it in MyImageView. The three lists are read at
 * the same position, so urls and sourceTypes must be at least as long as paths.
 */
package com.lorrazo.img;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import com.lorrazo.ba.ctact.CtWebImageLoader;

import java.util.ArrayList;
import java.util.List;

public class MixedImageGalleryAdapter extends BaseAdapter {
    private List<String> paths = new ArrayList<String>();
    private List<String> urls = new ArrayList<String>();
    private List<Integer> sourceTypes = new ArrayList<Integer>();
    private Context context;
    /**
     * Holds the drawable for the position being built; it is reset to null before each cache
     * lookup, so an earlier position's result never carries over.
     */
    private Drawable cachedDrawable;

    public MixedImageGalleryAdapter(Context context, List<String> paths, List<String> urls, List<Integer> sourceTypes) {
        this.paths = paths;
        this.urls = urls;
        // All three lists are kept by reference, and only paths decides the count.
        this.sourceTypes = sourceTypes;
        this.context = context;
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Bitmap bitmap = null;
        MyImageView cover = null;

        // With a null or empty type list no branch runs, cover stays null and getView returns null
        // for every position.
        if(sourceTypes != null && sourceTypes.size() != 0) {
            // The Integer entry is unboxed for this comparison; 1 marks a local file.
            if (sourceTypes.get(position) == 1) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inSampleSize = 1;
                bitmap = BitmapFactory.decodeFile(paths.get(position), opts);
                if (bitmap == null) {
                    // file could not be decoded: show the placeholder picture
                    Drawable placeholder = context.getResources().getDrawable(R.drawable.bg_btn_choose_locat_pic);
                    // The placeholder is drawn at its intrinsic size onto a new ARGB_8888 bitmap,
                    // so the code below can size and show it like a decoded file.
                    bitmap = Bitmap.createBitmap(placeholder.getIntrinsicWidth(),
                            placeholder.getIntrinsicHeight(), Config.ARGB_8888);
                    placeholder.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    placeholder.draw(new Canvas(bitmap));
                }

                cover = new MyImageView(context, bitmap.getWidth(), bitmap.getHeight());
                cover.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT, Gallery.LayoutParams.FILL_PARENT));
                cover.setImageBitmap(bitmap);

            } else {

                cachedDrawable = null;
                // A null list or an empty URL string skips the URL lookup, and the path alone is
                // used as the cache key.
                if(urls != null && !urls.get(position).equals("")){
                    cachedDrawable  = CtWebImageLoader.loadImageOfUrlFromCache(urls.get(position),null);
                }
                if(cachedDrawable == null){
                    cachedDrawable = CtWebImageLoader.loadImageOfUrlFromCache(paths.get(position),null);
                    if (cachedDrawable == null) {
                        // nothing cached: show the placeholder picture
                        cachedDrawable = context.getResources().getDrawable(R.drawable.bg_btn_choose_locat_pic);
                        if (cachedDrawable instanceof BitmapDrawable) {
                            bitmap = ((BitmapDrawable) cachedDrawable).getBitmap();
                        } else if (cachedDrawable instanceof NinePatchDrawable) {
                            // A translucent nine-patch needs alpha, so it gets ARGB_8888; an
                            // opaque one gets RGB_565 at 2 bytes per pixel, e.g. 8000 bytes
                            // instead of 16000 for 100x40.
                            Config config = cachedDrawable.getOpacity() != PixelFormat.OPAQUE ? Config.ARGB_8888
                                    : Config.RGB_565;
                            bitmap = Bitmap.createBitmap(cachedDrawable.getIntrinsicWidth(),
                                    cachedDrawable.getIntrinsicHeight(), config);
                            Canvas canvas = new Canvas(bitmap);
                            // The bounds match the intrinsic size, so the drawable fills the new
                            // bitmap exactly.
                            cachedDrawable.setBounds(0, 0, cachedDrawable.getIntrinsicWidth(),
                                    cachedDrawable.getIntrinsicHeight());
                            cachedDrawable.draw(canvas);
                        }
                        cover = new MyImageView(context, bitmap.getWidth(), bitmap.getHeight());
                        cover.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT, Gallery.LayoutParams.FILL_PARENT));
                        cover.setImageBitmap(bitmap);
                        // The placeholder view is complete, so the method returns here and skips
                        // the cache-hit conversion below.
                        return cover;
                    }
                }
                // A cache hit, from the URL or the path, is turned into a bitmap in the same way
                // as the placeholder.
                if (cachedDrawable instanceof BitmapDrawable) {
                    bitmap = ((BitmapDrawable) cachedDrawable).getBitmap();
                } else if (cachedDrawable instanceof NinePatchDrawable) {
                    Config config = cachedDrawable.getOpacity() != PixelFormat.OPAQUE ? Config.ARGB_8888
                            : Config.RGB_565;
                    bitmap = Bitmap.createBitmap(cachedDrawable.getIntrinsicWidth(),
                            cachedDrawable.getIntrinsicHeight(), config);
                    Canvas canvas = new Canvas(bitmap);
                    cachedDrawable.setBounds(0, 0, cachedDrawable.getIntrinsicWidth(),
                            cachedDrawable.getIntrinsicHeight());
                    cachedDrawable.draw(canvas);
                }

                cover = new MyImageView(context, bitmap.getWidth(), bitmap.getHeight());
                cover.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT, Gallery.LayoutParams.FILL_PARENT));
                cover.setImageBitmap(bitmap);
            }
        }
        // cover is null only when sourceTypes was null or empty.
        return cover;
    }

}
