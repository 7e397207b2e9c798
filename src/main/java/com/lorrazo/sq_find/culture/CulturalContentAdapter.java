/*
 * Binds a list of content rows, each a map, to list items that show a picture or video thumbnail
 * with a caption. getView branches on the "文件类型" value. Rows equal to "2" read a local text file
 * under getLocalVideoDir, take its last line as a URI and resolve it to a path through
 * getFilePathFromUri; they then show a sized thumbnail and set a click view that opens the video.
 * Other rows load a server image keyed by the row's "内容ATTID". The screen width, read once in the
 * constructor, drives all image sizing.
 */
package com.lorrazo.sq_find.culture;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.sq_find.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;

public class CulturalContentAdapter extends BaseAdapter {
    private ContentViewHolder holder = null;
    private List<Map<String, Object>> items = null;
    private Context context;
    /**
     * Display width in pixels, read once at construction and used as the target width for
     * thumbnails and server images.
     */
    private int screenWidth;
    private Bitmap previewBitmap;

    public CulturalContentAdapter(Context context, List<Map<String, Object>> lstItems) {
        this.context = context;
        this.items = lstItems;
        if (previewBitmap != null) {
            previewBitmap.recycle();
        }

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        screenWidth = outMetrics.widthPixels;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items != null ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint({"ViewHolder", "InflateParams"})
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // With an empty list no row is bound, and the recycled view is handed back as it is.
        if (items.size() == 0) {
            return convertView;
        }

        // A fresh row inflates the layout and stores a holder in its tag, while a recycled row
        // reuses that holder. The setImageResource call below therefore resets any picture left
        // over from the previous row.
        if (convertView == null) {
            holder = new ContentViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.act_sq_culturalinfocontent_item, null);
            holder.photo = (ImageView) convertView.findViewById(
                    R.id.photo_content);
            holder.text = (TextView) convertView.findViewById(R.id.tv_content);
            convertView.setTag(holder);
        } else {
            holder = (ContentViewHolder) convertView.getTag();
        }
        ImageView iv = (ImageView) convertView.findViewById(R.id.image_vp);

        holder.photo.setImageResource(R.drawable.otherbg);

        // Only the exact string "2" selects the video branch; any other value takes the image
        // branch.
        if ("2".equals(DataUtil.toStr(items.get(position).get("文件类型")))) {
            iv.setVisibility(View.VISIBLE);
            String path = DataUtil.toStr(items.get(position).get("文件名称"));

            // The row's file name is appended to the directory path, which ends in a slash, to
            // locate a text file. Without that file the row keeps the placeholder picture.
            File logUrlFile = new File(getLocalVideoDir() + path);
            if (logUrlFile.exists()) {
                String readPath = null;
                InputStreamReader isReader = null;
                try {
                    isReader = new InputStreamReader(new FileInputStream(logUrlFile));
                    BufferedReader bufReader = new BufferedReader(isReader);
                    String line = bufReader.readLine();
                    // Each line overwrites the previous one, so readPath ends as the file's last
                    // line, or null for an empty file.
                    while (line != null) {
                        readPath = line;
                            line = bufReader.readLine();
                        }
                    } catch(IOException e){
                        e.printStackTrace();
                    }
                // The reader is closed apart from the read, so it is released even when readLine
                // threw.
                try {
                    if (isReader != null) {
                        isReader.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // This runs after the read; a failed read leaves this row's path null and no
                // thumbnail is shown.
                final String rowVideoPath = readPath;
                Uri uri = rowVideoPath == null ? null : Uri.parse(rowVideoPath);
                String videoPath1 = getFilePathFromUri(context, uri);
                // The thumbnail is requested at 800 by 800 pixels. A null URI or an unresolved
                // path skips it, and the placeholder stays.
                Bitmap videoThumb = videoPath1 == null ? null : extractVideoThumb(videoPath1, 800, 800, MediaStore.Images.Thumbnails.MINI_KIND);

                if (videoThumb != null) {
                    int imageWidth = videoThumb.getWidth();
                    int imageHeight = videoThumb.getHeight();

                    // Both branches give imageHeight * screenWidth / imageWidth, scaling the
                    // picture to the screen width. Example: an 800×600 image on a 1080-pixel
                    // screen takes the second branch with ratio 1.35, giving height 810. A
                    // 1200×600 image takes the first branch with ratio about 1.111, giving height
                    // 540.
                    int height = 0;
                    if (imageWidth > screenWidth) {
                        double compressionRatio = (double) imageWidth / screenWidth;
                        height = (int) (imageHeight / compressionRatio);
                    } else {
                        double compressionRatio = (double) screenWidth / imageWidth;
                        height = (int) (imageHeight * compressionRatio);
                    }
                    holder.photo.setLayoutParams(new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            height));
                    holder.photo.setImageBitmap(videoThumb);
                }
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String videoPath1 = rowVideoPath == null ? null : getFilePathFromUri(context, Uri.parse(rowVideoPath));
                        if (videoPath1 == null) {
                            return;
                        }
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(new File(videoPath1)), "video/*");
                        context.startActivity(intent);
                    }
                });
            }

        } else {
            iv.setVisibility(View.GONE);
            // Image rows fetch from the server base URL with the row's "内容ATTID" value as itemId;
            // the other query parameters are fixed.
            String imgUrl = UserApp.getServerBaseUrl() + "ct/utf8cv.nx?cvId=10662&sizeType=3&addparam_P_IMGDN=1&itemId=" +
                    DataUtil.toStr(items.get(position).get("内容ATTID"));

            ViewGroup.LayoutParams ivParams = holder.photo.getLayoutParams();
            // Width is the screen width minus 24 dp. With height WRAP_CONTENT and
            // adjustViewBounds, the height follows the image, capped at five screen widths.
            ivParams.width = screenWidth - dpToPx(context, 24);
            ivParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            holder.photo.setAdjustViewBounds(true);
            holder.photo.setScaleType(ImageView.ScaleType.FIT_XY);
            holder.photo.setLayoutParams(ivParams);
            holder.photo.setMaxWidth(screenWidth - dpToPx(context, 24));
            holder.photo.setMaxHeight(screenWidth * 5);

            CtWebImageLoader.loadImageUrlToView(context, holder.photo, imgUrl);
        }

        // The caption comes from the "文件备注" value and is set for both branches.
        holder.text.setText(DataUtil.toStr(items.get(position).get("文件备注")));
        return convertView;
    }

    /**
     * Turns a URI into a filesystem path. A URI with no scheme or the file scheme returns the URI
     * path. The content scheme queries the resolver for the MediaStore DATA column of the first
     * row. Any other scheme, a null URI, an empty cursor or a missing column returns null.
     */
    public static String getFilePathFromUri(Context context, Uri uri) {
        String filePath = null;
        if (uri != null) {
            String scheme = uri.getScheme();
            if (scheme == null)
                filePath = uri.getPath();
            else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                filePath = uri.getPath();
            } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                Cursor cursor =
                        context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
                if (null != cursor) {
                    if (cursor.moveToFirst()) {
                        int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                        if (index > -1) {
                            filePath = cursor.getString(index);
                        }
                    }
                    cursor.close();
                }
            }
        }
        return filePath;
    }

    /**
     * Creates a video frame of the given kind, then crops it to width by height pixels.
     * OPTIONS_RECYCLE_INPUT lets the intermediate frame be recycled.
     */
    private Bitmap extractVideoThumb(String uri, int width, int height, int kind) {
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(uri, kind);
        bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        return bitmap;
    }

    private String getLocalVideoDir() {
        // Creates the directory on first use. The trailing slash lets callers append a bare file
        // name.
        String path = Environment.getExternalStorageDirectory().getPath() + "/qmld/.locvideo/";
        File mFile = new File(path);
        if (!mFile.exists()) {
            mFile.mkdirs();
        }
        return path;
    }

    public static int dpToPx(Context context, float dp) {
        // Adds 0.5 before truncating to round to the nearest pixel: 1 dp at density 2.625 gives
        // 3.125, which becomes 3 rather than 2.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    class ContentViewHolder {
        public ImageView photo;
        public TextView text;
    }

}
