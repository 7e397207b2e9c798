/*
 * Supplies a four-column grid of picture cells from a list of maps. Each cell's image is fetched
 * either from the server by the map's ID or from a local path, depending on the mode passed to the
 * constructor. The cell height is computed once from the screen width. getView builds a new cell
 * layout on each call and sets that height before it starts the image load.
 */
package com.lorrazo.sq_business;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.sq_common.util.ImageLoaderHelper;
import com.lorrazo.sq_common.util.ViewHolder;
import com.lorrazo.sq_common.views.RectangleImageView;
import com.lorrazo.sq_events.R;

import java.util.List;
import java.util.Map;

public class PicGridAdapter extends BaseAdapter {

	private Context context;
	private List<Map<String, Object>> items = null;
    private int itemWidth;
    /**
     * Chooses the image source in getView: 1 loads every item from the server, 2 loads every item
     * from its path entry, 3 decides per item, and any other value starts no image load.
     */
    private int picType; //1:WEB  2:LOCAL  3:ContainsType

	public PicGridAdapter(Context context, List<Map<String, Object>> itemList,
                          int picType) {
		this.context = context;
		this.items = itemList;
        this.picType = picType;
        // A quarter of the screen width after subtracting 4 dp; for example, if 4 dp converts to
        // 12 px on a 1080 px screen, (1080 - 12) / 4 = 267 px, with integer division dropping any
        // remainder.
        itemWidth = (context.getResources().getDisplayMetrics().widthPixels-DataUtil.dipToPx(context, 4.0F))/4;
	}

	@Override
	public int getCount() {
		// A null list counts as zero items, so the grid shows nothing.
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is not reused; each call inflates the item layout anew.
        ViewHolder vh = new ViewHolder(context,R.layout.act_sq_business_pic_item);
        View v = vh.getRootView();
		Map<String, Object> item = items.get(position);
        RectangleImageView ivImage = (RectangleImageView)vh.findView(R.id.image);
        // Height is set to the computed column width, overriding whatever the layout declares.
        ivImage.getLayoutParams().height = itemWidth;
        if(picType==1){
            String sizeType = "3";
            // The server URL is built from the base URL, the item's ID entry and fixed view and
            // size parameters.
            String pic_url = UserApp.getServerBaseUrl() + "ct/cv.nx?cvId=12901&itemId=" + DataUtil.toStr(item.get("ID"))
                    + "&sizeType=" + sizeType+ "&addparam_P_IMGDN=1";
            CtWebImageLoader.loadImageUrlToView(context, ivImage, pic_url);
        } else if(picType==2){
            ImageLoaderHelper.getInstance().displayImage(context, ""+item.get("path"), ivImage);
        } else if(picType==3){
            // In mixed mode an item holding a customField key is treated as local and shown from
            // its path; all others are loaded by ID exactly as in mode 1.
            if(item.containsKey("customField")){
                ImageLoaderHelper.getInstance().displayImage(context, ""+item.get("path"), ivImage);
            }else{
                String sizeType = "3";
                String pic_url = UserApp.getServerBaseUrl() + "ct/cv.nx?cvId=12901&itemId=" + DataUtil.toStr(item.get("ID"))
                        + "&sizeType=" + sizeType+ "&addparam_P_IMGDN=1";
                CtWebImageLoader.loadImageUrlToView(context, ivImage, pic_url);
            }
        }
        return v;
	}

}
