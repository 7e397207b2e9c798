/*
 * Plans walking, driving and transit routes between two points of interest on a map view and draws
 * the first plan found as an overlay. init must be called first to store the hosting activity and
 * map view that every search and result callback uses. Each search converts both items'
 * coordinates to points, builds a fresh manager and searcher, then issues the request. The answer
 * arrives later in a listener derived from SearchListenerAdapter, which hands it to a show method
 * and refreshes the map. The walking callback replaces existing overlays, while the driving and
 * transit callbacks add to them.
 */
package com.lorrazo.sq_business;

import android.app.Activity;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;
import com.baidu.mapapi.map.RouteOverlay;
import com.baidu.mapapi.map.TransitOverlay;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPlanNode;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKShareUrlResult;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.maps.nmap.NmapGeoPoint;
import com.lorrazo.maps.nmap.NmapMapView;
import com.lorrazo.maps.objmap.PoiItem;

public class RouteMapHelper {

    /**
     * Both fields are public and set only by init; the overlays are built with mapActivity as
     * their context.
     */
    public BusinessMapActivity mapActivity;
    public NmapMapView mapView;
    public void init(Activity activity, NmapMapView mapView)
    {
        // The cast throws ClassCastException unless the activity is a BusinessMapActivity.
        this.mapActivity = (BusinessMapActivity) activity;
        this.mapView = mapView;

    }
    /**
     * 步行路线规划
     */
    public void searchWalkingRoute(PoiItem start, PoiItem end)
    {
        // A null start clears the map and skips the search entirely.
        if(start == null) {
            mapView.clearOverlays();
            return;
        }

        double lat_1 = 180.0D ;
        double lon_1 = 90.0D ;
        lat_1 = -180.0D;
        lat_1 = DataUtil.toDouble(start.getCoordX());
        lon_1 = DataUtil.toDouble(start.getCoordY());
        double clampedLon = -90.0D < lon_1 ? lon_1 : -90.0D;
        NmapGeoPoint pt_1 = new NmapGeoPoint(lat_1, lon_1);

        double lat_2 = DataUtil.toDouble(end.getCoordX());
        double lon_2 = DataUtil.toDouble(end.getCoordY());
        NmapGeoPoint pt_2 = new NmapGeoPoint(lat_2, lon_2);

        MKSearch searcher = new MKSearch();
        // A new manager is created and initialised on every call; its listener shows a message
        // only for permission code 300 and network code 2 and ignores other codes.
        BMapManager bMapManager = new BMapManager(UserApp.getInstance().getApplicationContext());
        bMapManager.init(new MKGeneralListener() {
            // 授权错误
            @Override
            public void onGetPermissionState(int iError) {
                if (iError == 300)
                    UserApp.showMessage("授权失败");
            }
            // 网络错误
            @Override
            public void onGetNetworkState(int iError) {
                if (iError == 2)
                    UserApp.showMessage("网络出错");
            }
        });
        // Only the walking callback is overridden; every other result falls to the adapter's empty
        // methods.
        searcher.init(bMapManager,new SearchListenerAdapter(){
            /**
             * 步行路线结果
             */
            @Override
            public void onGetWalkingRouteResult(MKWalkingRouteResult res, int error) {
                // A failed or empty walking search returns quietly, leaving the previous overlays
                // on the map.
                if (error != 0 || res == null){
                    return;
                }
                RouteOverlay routeOverlay = new RouteOverlay(mapActivity,mapView);
                //此处仅展示一个方案作为示例
                showWalkingRoute(routeOverlay,res);
                // Clearing before adding means only the newest walking route is drawn.
                mapView.getOverlays().clear();
                mapView.getOverlays().add(routeOverlay);
                mapView.refresh();
            }

        });

        MKPlanNode stNode = new MKPlanNode();
        // The origin node takes the end item's point and the destination takes the start item's,
        // so the route is searched from end to start.
        stNode.pt = pt_2;
        MKPlanNode endNode = new MKPlanNode();
        endNode.pt = pt_1;
        // The two string arguments are left empty; the nodes carry only points.
        searcher.walkingSearch("", stNode, "", endNode);
    }

    /**
     * 驾车路线规划
     */

    public void searchDrivingRoute(PoiItem start, PoiItem end)
    {
        // As with walking, a null start clears overlays and returns before any search.
        if(start == null) {
            mapView.clearOverlays();
            return;
        }

        double lat_1 = 180.0D ;
        double lon_1 = 90.0D ;
        lat_1 = -180.0D;
        lat_1 = DataUtil.toDouble(start.getCoordX());
        lon_1 = DataUtil.toDouble(start.getCoordY());
        double clampedLon = -90.0D < lon_1 ? lon_1 : -90.0D;
        NmapGeoPoint pt_1 = new NmapGeoPoint(lat_1, lon_1);

        double lat_2 = DataUtil.toDouble(end.getCoordX());
        double lon_2 = DataUtil.toDouble(end.getCoordY());
        NmapGeoPoint pt_2 = new NmapGeoPoint(lat_2, lon_2);

        MKSearch searcher = new MKSearch();
        BMapManager bMapManager = new BMapManager(UserApp.getInstance().getApplicationContext());
        bMapManager.init(new MKGeneralListener() {
            // 授权错误
            @Override
            public void onGetPermissionState(int iError) {
                if (iError == 300)
                    UserApp.showMessage("授权失败");
            }
            // 网络错误
            @Override
            public void onGetNetworkState(int iError) {
                if (iError == 2)
                    UserApp.showMessage("网络出错");
            }
        });
        searcher.init(bMapManager,new SearchListenerAdapter(){
                /**
             * 驾车路线结果
             */
            @Override
            public void onGetDrivingRouteResult(MKDrivingRouteResult res, int error) {
                // A non-zero error code shows a no-result message; a null result with code 0
                // returns silently.
                if (error != 0) {
                    UserApp.showMessage("未查询到结果");
                    return;
                }
                if (res == null) {
                    return;
                }
                else {
                    //创建驾车路线规划叠加层
                    RouteOverlay routeOverlay = new RouteOverlay(mapActivity,mapView);
                    //此处仅展示一个方案作为示例
                    showDrivingRoute(routeOverlay,res);

                    // Added without clearing, so overlays from earlier searches remain alongside
                    // this one.
                    mapView.getOverlays().add(routeOverlay);
                    mapView.refresh();
                    super.onGetDrivingRouteResult(res, error);
                }
            }

        });

        MKPlanNode stNode = new MKPlanNode();
        // Same swap as walking: the search runs from the end item to the start item.
        stNode.pt = pt_2;
        MKPlanNode endNode = new MKPlanNode();
        endNode.pt = pt_1;


        searcher.setDrivingPolicy(2);
        searcher.drivingSearch("", stNode, "", endNode);
    }

    /**
     * 公交换乘路线规划
     */

    public void searchTransitRoute(PoiItem start, PoiItem end)
    {
        if(start==null){
            mapView.clearOverlays();
            return;
        }

        double lat_1 = 180.0D ;
        double lon_1 = 90.0D ;
        lat_1 = -180.0D;
        lat_1 = DataUtil.toDouble(start.getCoordX());
        lon_1 = DataUtil.toDouble(start.getCoordY());
        double clampedLon = -90.0D < lon_1 ? lon_1 : -90.0D;
        NmapGeoPoint pt_1 = new NmapGeoPoint(lat_1, lon_1);

        double lat_2 = DataUtil.toDouble(end.getCoordX());
        double lon_2 = DataUtil.toDouble(end.getCoordY());
        NmapGeoPoint pt_2 = new NmapGeoPoint(lat_2, lon_2);

        MKSearch searcher = new MKSearch();
        BMapManager bMapManager = new BMapManager(UserApp.getInstance().getApplicationContext());
        bMapManager.init(new MKGeneralListener() {
            // 授权错误
            @Override
            public void onGetPermissionState(int iError) {
                if (iError == 300)
                    UserApp.showMessage("授权失败");
            }
            // 网络错误
            @Override
            public void onGetNetworkState(int iError) {
                if (iError == 2)
                    UserApp.showMessage("网络出错");
            }
        });
        searcher.init(bMapManager,new SearchListenerAdapter(){

        /**
         * 公交换乘路线结果
         */
        @Override
        public void onGetTransitRouteResult(MKTransitRouteResult res, int error) {
            // Transit reports both a non-zero error and a null result to the user, each with its
            // own message.
            if (error != 0) {
                UserApp.showMessage("未查询到结果");
                return;
            }
            if (res == null) {
                UserApp.showMessage("没有公交");
                return;
            }
            else {
                //创建公交路线规划叠加层
                TransitOverlay routeOverlay = new TransitOverlay(mapActivity,mapView);
                //此处仅展示一个方案作为示例
                showTransitRoute(routeOverlay,res);
                // Added to the existing overlays without clearing them.
                mapView.getOverlays().add(routeOverlay);
                mapView.refresh();
            }
        }

    });

        MKPlanNode stNode = new MKPlanNode();
        // Origin and destination are swapped here too, as in the walking and driving searches.
        stNode.pt = pt_2;
        MKPlanNode endNode = new MKPlanNode();
        endNode.pt = pt_1;
        searcher.transitSearch("", stNode, endNode);
    }
    //步行
    private void showWalkingRoute(RouteOverlay routeOverlay,
                                    MKWalkingRouteResult res) {
        // Only plan 0's first route is drawn; with zero plans the overlay gets no data, yet the
        // caller still adds it and refreshes the map.
        if (res.getNumPlan() > 0) {
            routeOverlay.setData(res.getPlan(0).getRoute(0));
        }
    }

    //公交
    protected void showTransitRoute(TransitOverlay routeOverlay, MKTransitRouteResult res) {

        // Transit passes the whole first plan to its overlay, whereas walking and driving pass
        // that plan's first route.
        if (res.getNumPlan() > 0) {
            routeOverlay.setData(res.getPlan(0));
        }
    }
    //驾车
    private void showDrivingRoute(RouteOverlay routeOverlay,
                                  MKDrivingRouteResult res) {
        if (res.getNumPlan() > 0) {
            routeOverlay.setData(res.getPlan(0).getRoute(0));
        }
    }

    /**
     * Gives every search callback an empty body so each search can subclass it and override only
     * the result it waits for.
     */
    protected class SearchListenerAdapter implements MKSearchListener{
        @Override
        public void onGetAddrResult(MKAddrInfo arg0, int arg1) {

        }

        @Override
        public void onGetBusDetailResult(MKBusLineResult arg0, int arg1) {

        }

        @Override
        public void onGetDrivingRouteResult(MKDrivingRouteResult arg0, int arg1) {

        }

        @Override
        public void onGetPoiDetailSearchResult(int arg0, int arg1) {

        }

        @Override
        public void onGetPoiResult(MKPoiResult arg0, int arg1, int arg2) {

        }

        @Override
        public void onGetShareUrlResult(MKShareUrlResult arg0, int arg1, int arg2) {

        }

        @Override
        public void onGetSuggestionResult(MKSuggestionResult arg0, int arg1) {

        }

        @Override
        public void onGetTransitRouteResult(MKTransitRouteResult arg0, int arg1) {

        }

        @Override
        public void onGetWalkingRouteResult(MKWalkingRouteResult arg0, int arg1) {

        }
    }
}
