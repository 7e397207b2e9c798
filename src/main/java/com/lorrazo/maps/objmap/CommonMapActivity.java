/*
 * Map screen that shows a point, or a list of points of interest, passed in by other screens.
 * onCreate builds an NmapController and the toolbar buttons. Each onResume reads the intent's
 * extras to move the map to a given coordinate, set the title and draw the POI list, converting
 * coordinates first according to coordType. Lifecycle calls are forwarded to the controller, and
 * onNewIntent swaps the intent so the next onResume works from the new extras.
 */
package com.lorrazo.maps.objmap;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SlidingDrawer;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.maps.R;
import com.lorrazo.maps.nmap.CoordinateLocator;
import com.lorrazo.maps.nmap.NmapGeoPoint;
import com.lorrazo.maps.nmap.NmapMapActivity;

import java.util.List;

public class CommonMapActivity extends NmapMapActivity {
    public Intent intent;
    protected NmapController mapController;
    protected ImageButton layerButton;
    protected ImageButton positionButton;
    protected ImageButton listButton;
    protected List<PoiItem> poiList;
    private SlidingDrawer drawer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_road_map);
        // The controller is attached and loaded before initViews, because initViews and its click
        // handlers use the controller's layerPanel, toolPanel and topBar.
        mapController = new NmapController();
        mapController.attach(this);
        mapController.load();
        initViews();
        intent = this.getIntent();
    }

    protected void initViews() {
        layerButton = (ImageButton) findViewById(R.id.layer);
        layerButton.setVisibility(View.VISIBLE);
        layerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapController.layerPanel.toggle();
            }
        });

        positionButton = (ImageButton) findViewById(R.id.position);
        positionButton.setVisibility(View.VISIBLE);
        positionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapController.locate(true);
            }
        });

        listButton = (ImageButton) findViewById(R.id.list);
        listButton.setVisibility(View.GONE);
        listButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        drawer = (SlidingDrawer) findViewById(R.id.slidingdrawer);
        // The drawer starts hidden, and focusPoi hides it again when a POI is focused.
        drawer.setVisibility(View.GONE);

        mapController.toolPanel.setVisibility(View.GONE);
        mapController.topBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Bundle extras = getIntent().getExtras();
        if (extras!=null) {
            String mapX = extras.getString("mapX");
            String mapY = extras.getString("mapY");
            // mapX and mapY are parsed with Double.parseDouble, so a non-numeric value throws
            // NumberFormatException.
            if (mapX!=null && mapY!=null) {
                // coordType defaults to 1 when absent. A value of 0 moves the map to the point
                // directly, 1 converts it as a GCJ coordinate first, and any other value converts
                // it as WGS-84.
                int coordType = 1;
                if (extras.containsKey("coordType")) {
                    coordType = DataUtil.toInt(extras.get("coordType"));
                }
                NmapGeoPoint locPoint = new NmapGeoPoint(Double.parseDouble(mapX),Double.parseDouble(mapY));
                if (coordType!=0) {
                    CoordinateLocator loc = new CoordinateLocator(this, new CoordinateLocator.OnLocatedListener() {
                        @Override
                        public void onLocated(NmapGeoPoint p) {
                            if (p!=null) {
                                // The map zooms to one level below its maximum, for example 18
                                // when the maximum is 19.
                                mapController.moveTo(p, mapController.mapView.getNmapMaxZoomLevel() - 1);
                            } else {
                                UserApp.showMessage("出现错误: 处理坐标失败");
                            }
                        }
                    }, null);
                    if (coordType==1) {
                        // The result of either conversion arrives later in onLocated, which
                        // reports a null point as an error instead of moving the map.
                        loc.locateGcj(locPoint, 1500);
                    } else {
                        loc.locateWgs84(locPoint, 1500);
                    }
                } else {
                    mapController.moveTo(locPoint, mapController.mapView.getNmapMaxZoomLevel() - 1);
                }
            }
        }

        // The extras are read from getIntent, which onNewIntent replaces.
        extras = getIntent().getExtras();
        if (extras!=null) {
            String title = extras.getString("title");
            if (title!=null) {
                mapController.titleView.setText(title);
            }
        }
        mapController.resume();
        // focusPoi runs on every resume, after the position and title have been applied.
        focusPoi();
    }



    @Override
    protected void onPause() {
        mapController.pause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        mapController.stop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The map view is destroyed here, after onStop has already stopped the controller.
        mapController.mapView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.intent = intent;
        // setIntent is needed because onResume and focusPoi read getIntent, not the intent field.
        setIntent(intent);
    }

    public void focusPoi() {

        // The shared POI_INFO_DATA_LIST is read once and then removed, so later resumes redraw the
        // list already held in poiList instead of reading it again.
        if(UserApp.getInstance().getCityObject("POI_INFO_DATA_LIST")!=null){
            poiList = (List<PoiItem> )UserApp.getInstance().getCityObject("POI_INFO_DATA_LIST");
            UserApp.getInstance().removeCityInfo("POI_INFO_DATA_LIST");

        }

        Bundle extras = getIntent().getExtras();
        if (extras == null)
            extras = new Bundle();
        String focusPoiId = extras.getString("focusPoiId");
        int defaultPoiIcon = DataUtil.toInt(extras.get("defaultPoiIcon"));
        String showPoiLinkLine = extras.getString("showPoiLinkLine");
        String showStartEndMark = extras.getString("showStartEndMark");
        int coordType = 1;
        if (extras.containsKey("coordType")) {
            coordType = DataUtil.toInt(extras.get("coordType"));
        }
        // Only the exact string YES turns on the link line or the start and end marks; any other
        // value, including null, leaves them off.
        mapController.showPois(poiList,true, defaultPoiIcon, "YES".equals(showPoiLinkLine), "YES".equals(showStartEndMark), coordType);
        // With a non-empty focusPoiId, the controller focuses that POI and the drawer is hidden.
        if (focusPoiId!=null && focusPoiId.length() > 0) {
            mapController.focusPoi(focusPoiId);
            drawer.setVisibility(View.GONE);
        }
    }

}
