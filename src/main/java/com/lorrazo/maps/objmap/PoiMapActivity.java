/*
 * Shows one or more points of interest on the map, with a title bar whose left area closes the
 * page and whose position button recenters on the device. onCreate builds an NmapController bound
 * to this activity, and the lifecycle callbacks forward to it. onResume calls loadPoiData, which
 * fills poiList from the first source that has data: a list held by UserApp under
 * "POI_INFO_DATA_LIST", a serialized list of maps in "POI_INFO_LIST", or a single point from the
 * POI_X/POI_Y extras. The list is then drawn through mapHelper.showPois.
 */
package com.lorrazo.maps.objmap;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.maps.R;
import com.lorrazo.maps.nmap.NmapMapActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 地图上显示一个或多个poi点的页面
 * 
 */
public class PoiMapActivity extends NmapMapActivity {
	public NmapController mapHelper;
    
	public List<PoiItem> poiList = null;
	protected boolean dataLoaded = false;
    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	this.setLoading(true);
        super.onCreate(savedInstanceState);
		setContentView(R.layout.act_poi_map);
		mapHelper = new NmapController();
		mapHelper.attach(this);
	    mapHelper.load();
	    initViews();
    }
    private TextView 		titleView;
    protected SlidingDrawer slidingDrawer;
    protected void initViews() {
		titleView = (TextView)findViewById(R.id.middle_title);
		titleView.setText("查询结果");
		ImageView img = (ImageView) findViewById(R.id.more_city);
    	if (img != null) img.setVisibility(View.GONE);
    	View leftView = (View)findViewById(R.id.left_layout);
    	if (leftView != null) {
    		leftView.setVisibility(View.VISIBLE);
    		final PoiMapActivity activity = this;
    		leftView.setOnClickListener(new View.OnClickListener(){
    			public void onClick(View v) {activity.finish();}
    		});
    	}
        View rightView = (View)findViewById(R.id.right_layout);
        if (rightView != null) rightView.setVisibility(View.GONE);
        ImageButton ib = (ImageButton)findViewById(R.id.position);
        if (ib != null) {
        	ib.setVisibility(View.VISIBLE);
        	final PoiMapActivity activity = this;
        	ib.setOnClickListener(new View.OnClickListener(){
    			public void onClick(View v) {activity.mapHelper.locate(true);}
    		});
        }
        slidingDrawer = (SlidingDrawer)findViewById(R.id.slidingdrawer);
    }
    @Override
    protected void onDestroy() {
	    onDetachedFromWindow();
	    mapHelper.mapView.destroy();
    	super.onDestroy();
    	
    }

  
    @Override
    protected void onResume() {
    	// The controller is resumed before loadPoiData draws points through it.
    	mapHelper.resume();
    	loadPoiData();
    	super.onResume();
    }
    public void loadPoiData() {
        // The flag is set before any data is read, so onResume calls after the first (for example
        // after returning from another page) never add the points again.
        if (dataLoaded) return;
        dataLoaded = true;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	String title = extras.getString("title");
        	if (UserApp.getInstance().getCityObject("POI_INFO_DATA_LIST")!= null) {
        		poiList = (List<PoiItem>)UserApp.getInstance().getCityObject("POI_INFO_DATA_LIST");
        		// The shared list is removed once read, so only one load consumes it; a later
        		// opening of this page falls back to the intent extras.
        		UserApp.getInstance().removeCityInfo("POI_INFO_DATA_LIST");
        	}else {
	        	List<Map<String, Object>> items = (List<Map<String, Object>>)getIntent().getSerializableExtra("POI_INFO_LIST");
	        	if (items != null)
	        		poiList = PoiItem.parseList(items);
		        	else {
		        		//简单坐标模式
		        		String xs = getIntent().getStringExtra("POI_X");
		        		String px = getIntent().getStringExtra("POI_Y");
		        		String poiName = getIntent().getStringExtra("POI_NAME");
		        		String clickUrl = getIntent().getStringExtra("POI_CLICK_URL");
		        		// Both coordinates must be non-empty strings; otherwise poiList stays null
		        		// and neither the title nor the map is updated.
		        		if (xs != null && xs.length() > 0 && px != null && px.length() > 0) {
		        			// A missing or empty name falls back to the "title" extra, which may
		        			// itself be null.
		        			if (poiName == null || poiName.length() == 0) poiName = title;
			        		poiList = new ArrayList<PoiItem>();
			        		PoiItem item = new PoiItem();
			        		item.setName(poiName);
			        		item.setCoordX(xs);
			        		item.setCoordY(px);
			        		// Points built from bare coordinates are tagged with the type code
			        		// "SIMPLE", which separates them from parsed list items.
			        		item.setTypeCode("SIMPLE");
			        		item.clickUrl = clickUrl;
			        		poiList.add(item);
			        	}
		        	}
        	}
	        if (poiList != null) {
	        	String  focusPoiId = extras.getString("focusPoiId");
	        	if (title != null)
	        		titleView.setText(title);
	        	int defaultPoiIcon = DataUtil.toInt((extras.get("defaultPoiIcon")));
	        	String showPoiLinkLine = extras.getString("showPoiLinkLine");
	        	String showStartEndMark = extras.getString("showStartEndMark");
	        	// Without a "coordType" extra the points are treated as type 1.
	        	int coordType = 1;
	        	if (extras.containsKey("coordType"))
	        		coordType = DataUtil.toInt(extras.get("coordType"));
	            // The two flags are true only for the exact string "YES"; null, "yes" or any other
	            // value counts as false.
	            mapHelper.showPois(poiList, true,
	                    defaultPoiIcon,
	                    "YES".equals(showPoiLinkLine),
	                    "YES".equals(showStartEndMark), coordType
	            );
	            if (focusPoiId != null && focusPoiId.length() > 0) {
	            	mapHelper.focusPoi(focusPoiId);
	            	// When a point is focused, the sliding drawer is hidden.
	            	slidingDrawer.setVisibility(View.GONE);
	            }
	        }
        }

    }
    
    @Override
    protected void onPause() {
	    mapHelper.pause();
    	super.onPause();
    }

    @Override
    protected void onStop() {
	    mapHelper.stop();
    	super.onStop();
    }

    
}
