/*
 * Shows one folder's media as a grid of thumbnails, each with a check button, and keeps the picked
 * file paths in a list owned by the caller. Taps add or remove a path in that shared list, cap it
 * at 9 entries, then call the SelectionListener so the caller can refresh counts or buttons.
 * setFolder swaps the folder and needs notifyDataSetChanged afterwards.
 */
package com.lorrazo.sq_common.selectlist;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.sq_common.R;
import com.lorrazo.sq_common.util.ImageLoaderHelper;
import com.lorrazo.sq_common.util.ViewHolder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

public class MediaSelectAdapter extends BaseAdapter {

    private Context context;
    private int mediaType;
    private MediaFolder folder;
    /**
     * Shared with the caller and changed in place; because it holds paths rather than positions,
     * picks carry across folders.
     */
    private ArrayList<String> selectedPaths;
    private DisplayImageOptions displayOptions;
    private SelectionListener selectionListener;

    public MediaSelectAdapter(Context context, int mediaType, ArrayList<String> selectedPaths, MediaFolder folder) {
        this.mediaType = mediaType;
        this.context = context;
        this.selectedPaths = selectedPaths;
        this.folder = folder;
		// The placeholder covers loading, empty and failed paths; resetting before load clears a
		// recycled cell's old picture, and RGB_565 halves memory per pixel compared with ARGB_8888
		// at the cost of alpha.
		this.displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_picture_loading)
				.showImageForEmptyUri(R.drawable.ic_picture_loading)
				.showImageOnFail(R.drawable.ic_picture_loading).resetViewBeforeLoading(true).cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(true).imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
	}

    public void setFolder(MediaFolder folder) {
        this.folder = folder;
    }

    @Override
    public int getCount() {
        // folder must be set before the grid first asks for its count.
        return folder.media.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if(convertView==null){
            holder = new ViewHolder(context,R.layout.act_selete_media_item);
            convertView = holder.getRootView();
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }

        ImageView iv_media_thumb = (ImageView)holder.findView(R.id.iv_media_thumb);
        Button check = (Button) holder.findView(R.id.check);
        ImageView iv_video_sign = (ImageView) holder.findView(R.id.iv_video_sign);
        // 2 matches the value MediaItem.isVideo treats as video; the badge shows on every cell
        // when the grid lists video.
        if(mediaType == 2){
            iv_video_sign.setVisibility(View.VISIBLE);
        }else {
            iv_video_sign.setVisibility(View.GONE);
        }
        final  MediaItem item = folder.media.get(position);
        if(item.isVideo()){
            iv_media_thumb.setImageResource(R.drawable.ic_picture_loading);
            VideoThumbnailLoader.getInstance(3, VideoThumbnailLoader.Type.LIFO).loadThumbnail(item.getPath(),
                    iv_media_thumb);
        }else {
			ImageLoaderHelper.getInstance().displayImageWithOptions(this.context, item.getPath(),
					iv_media_thumb, this.displayOptions);
        }

        boolean hasSelected = selectedPaths.contains(item.getPath());
        // A new listener is set on each bind because recycled rows move to other items; it
        // captures this row's item.
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(selectedPaths.contains(item.getPath())){
                    selectedPaths.remove(item.getPath());
                }else {
                    // At 9 paths an extra pick is refused with a message and the list stays at 9;
                    // removing still works at the cap.
                    if(selectedPaths.size()==9){
                        UserApp.showMessage("最多只能选9张图片");
                    }else {
                        selectedPaths.add(item.getPath());
                    }
                }
                // Read back from the list, so a refused pick leaves the button unselected.
                boolean selected = selectedPaths.contains(item.getPath());
                view.setSelected(selected);
                if(selectionListener!=null){
                    selectionListener.onSelectionChanged();
                }
            }
        });
        check.setSelected(hasSelected);

        return convertView;
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public interface SelectionListener {
        void onSelectionChanged();
    }
}
