/*
 * Builds the bubble view for a map point. It inflates a layout, looks up optional title, subtitle
 * and left and right button views by id, and lets callers fill the text and wire click handlers.
 * Each setter stores the value and updates the matching view when that view exists. getRoot hands
 * the inflated tree to whoever places it on the map.
 */
package com.lorrazo.maps.nmap;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.lorrazo.maps.R;

public class PoiPopup {
	protected Context context;
	protected String title;
	protected String subtitle;
	protected View titleView;
	protected View subtitleView;
	protected View root;
	protected View leftButton;
	protected View rightButton;
	public Object tag;
	protected OnClickListener clickListener;
	
	public PoiPopup(Context ctx) {
		context = ctx;
		initViews(R.layout.poi_popup);
	}
	public PoiPopup(Context ctx, int layoutId) {
		context = ctx;
		initViews(layoutId);
	}
	protected void initViews(int layoutId) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is inflated with no parent, so the root has no layout params until it is
		// added somewhere; an id missing from the layout leaves its field null, which the setters
		// check before use.
		root = inflater.inflate(layoutId, null);
		titleView = root.findViewById(R.id.tv_poi_title);
		subtitleView = root.findViewById(R.id.tv_poi_subtitle);
		leftButton = root.findViewById(R.id.imgbtn_left);
		rightButton = root.findViewById(R.id.imgbtn_right);
		// The dispatcher reads clickListener at click time, so a listener set later through
		// setClickListener still reaches both buttons.
		OnClickListener clickDispatcher = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (clickListener!=null)
					clickListener.onClick(v);
			}
		};
		if (leftButton!=null)
			leftButton.setOnClickListener(clickDispatcher);
		if (rightButton!=null)
			rightButton.setOnClickListener(clickDispatcher);
	}
	
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
		if (titleView!=null) {
			titleView.setVisibility(View.VISIBLE);
			// The cast requires the tv_poi_title view to be a TextView; the subtitle view below
			// has the same requirement.
			TextView tv = (TextView)titleView;
			tv.setText(title);
		}
	}
	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
		if (subtitleView!=null) {
			subtitleView.setVisibility(View.VISIBLE);
			TextView tv = (TextView)subtitleView;
			tv.setText(subtitle);
		}
	}
	public void setClickListener(OnClickListener listener) {
		clickListener = listener;
		if (root!=null) {
			// When the layout has the whole-popup container, that container takes the listener;
			// otherwise only the title becomes clickable.
			View view = root.findViewById(R.id.layout_poi_popup);
			if (view!=null) {
				view.setOnClickListener(listener);
			} else if (titleView!=null) {
				titleView.setOnClickListener(listener);
			}
		}
	}

	public View getRoot() {
		return root;
	}
	public void setLeftButton(boolean visible, int iconId, OnClickListener clickListner) {
		if (leftButton!=null) {
			// The img_div1 divider is shown and hidden together with the button, so a layout with
			// this button must also contain it. An iconId of 0 or less keeps the current
			// background, and a non-null listener replaces the shared dispatcher for this button
			// only.
			leftButton.setVisibility(visible?View.VISIBLE:View.GONE);
			root.findViewById(R.id.img_div1).setVisibility(visible?View.VISIBLE:View.GONE);
			if (iconId>0)
				leftButton.setBackgroundResource(iconId);
			if (clickListner!=null)
				leftButton.setOnClickListener(clickListner);
		}
	}
	public void setRightButton(boolean visible, int iconId, OnClickListener clickListner) {
		if (rightButton!=null) {
			rightButton.setVisibility(visible?View.VISIBLE:View.GONE);
			root.findViewById(R.id.img_div2).setVisibility(visible?View.VISIBLE:View.GONE);
			if (iconId>0)
				rightButton.setBackgroundResource(iconId);
			if (clickListner!=null)
				rightButton.setOnClickListener(clickListner);
		}
	}

}
