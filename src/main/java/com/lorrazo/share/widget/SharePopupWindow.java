/*
 * Shows a share board as a popup window, with a grid of the platforms listed in a ShareContent.
 * Opening it dims the host activity window, and dismissing it restores full opacity. Tapping a
 * cell either lets an ActionShareTarget share by itself or asks the ShareHelper to share by
 * platform, then closes the popup. refresh redraws the grid after platforms have been added to the
 * content.
 */
package com.lorrazo.share.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorrazo.app_share.R;
import com.lorrazo.share.model.ActionShareTarget;
import com.lorrazo.share.model.ShareContent;
import com.lorrazo.share.model.SharePlatform;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class SharePopupWindow extends PopupWindow {
    private ShareHelper listener;
    ShareContent content;
    private Activity activity;
    PlatformAdapter adapter;
    private View contentView;

    public SharePopupWindow(Activity activity, ShareHelper listener, ShareContent content) {
        super(activity);
        this.listener = listener;
        this.activity = activity;
        this.content = content;
        setupView(activity);
        // The view is fully built before the window is handed to the helper, so the helper
        // receives a ready popup.
        listener.shareToSelected(this);
    }

    private void setupView(Context context) {
        contentView = LayoutInflater.from(context).inflate(R.layout.custom_board, null);
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        // Dims the whole activity window to 60% opacity while the popup is up. dismiss sets it
        // back to 1.
        params.alpha = 0.6f;
        activity.getWindow().setAttributes(params);
        setupGrid(context);
        setContentView(contentView);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the board spans the full width and takes
        // only the height of its content.
        setWidth(-1);
        setHeight(-2);
        setFocusable(true);
        // A non-null, fully transparent background lets a focusable PopupWindow close on outside
        // touches and on the back key.
        setBackgroundDrawable(new ColorDrawable(0x00000000));
        setTouchable(true);
    }

    private void setupGrid(Context context) {
        GridView grid = (GridView) contentView.findViewById(R.id.platform_grid);
        LayoutAnimationController anim = AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation);
        grid.setLayoutAnimation(anim);
        adapter = new PlatformAdapter(context, content.getPlatforms());
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Reads the same live list the adapter shows, so the tapped position maps to the
                // platform drawn in that cell.
                SharePlatform platform = content.getPlatforms().get(position);
                if (platform instanceof ActionShareTarget) {
                    ((ActionShareTarget) platform).share(activity, content, listener);
                } else {
                    listener.shareByType(platform);
                }

                // Runs after either share path, so a tap always closes the popup and undoes the
                // window dim.
                SharePopupWindow.this.dismiss();
            }
        });
    }

    public void refresh() {
        if (adapter != null) {
            adapter.setPlatforms(content.getPlatforms());
            // The adapter already holds the content's live list, and notifying it makes the grid
            // redraw with platforms added after the popup was built.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Binds each platform to a grid cell that shows its icon and label. A null list counts as
     * empty.
     */
    private class PlatformAdapter extends BaseAdapter {
        Context context;
        ArrayList<SharePlatform> platforms;

        public void setPlatforms(ArrayList<SharePlatform> platforms) {
            this.platforms = platforms;
        }

        PlatformAdapter(Context context, ArrayList<SharePlatform> platforms) {
            this.platforms = platforms;
            this.context = context;
        }

        @Override
        public int getCount() {
            return platforms == null ? 0 : platforms.size();
        }

        @Override
        public Object getItem(int position) {
            return platforms == null ? null : platforms.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the cell view the grid passes in and inflates a new one only when none is
            // given.
            if (convertView == null)
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.custom_board_item, null);
            TextView name = (TextView) convertView
                    .findViewById(R.id.platform_name);
            ImageView icon = (ImageView) convertView
                    .findViewById(R.id.platform_icon);
            SharePlatform platform = platforms.get(position);
            icon.setImageResource(platform.getIconRes());
            name.setText(platform.getLabel());
            return convertView;
        }
    }

    @Override
    public void dismiss() {
        // Restores full window opacity after dismissing, undoing the dim set in setupView.
        super.dismiss();
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.alpha = 1;
        activity.getWindow().setAttributes(params);
    }
}
