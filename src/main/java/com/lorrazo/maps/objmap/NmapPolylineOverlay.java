/*
 * Draws one semi-transparent red polyline through a list of map points as a Baidu graphics
 * overlay. The constructor copies the points and builds the single Graphic at once, so later
 * changes to the passed list do not alter the drawn line. addToMap puts the overlay on a map view.
 * The attach callback refreshes the map, and the detach callback clears the graphic and takes the
 * overlay off the view.
 */
package com.lorrazo.maps.objmap;

import android.content.Context;

import com.baidu.mapapi.map.Geometry;
import com.baidu.mapapi.map.Graphic;
import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.Symbol;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.lorrazo.maps.nmap.NmapGeoPoint;
import com.lorrazo.maps.nmap.NmapMapView;
import com.lorrazo.maps.nmap.PoiSelectable;

import java.util.List;

public class NmapPolylineOverlay extends GraphicsOverlay implements PoiSelectable {
    protected Context context;
    protected NmapMapView mapView;
    protected List<NmapGeoPoint> geoPoints;

    public NmapPolylineOverlay(Context aContext,NmapMapView mv,List<NmapGeoPoint> geoPts) {
        super(mv);
        context = aContext;
        mapView = mv;
        geoPoints = geoPts;
        buildPolyline();
    }

    /**
     * 根据点集绘制线条(GraphicsOverlay子类)
     */
    private void buildPolyline() {
        Geometry lineGeometry = new Geometry();
        // 设置坐标点
        GeoPoint[] points = new GeoPoint[geoPoints.size()];
        // Each NmapGeoPoint goes straight into the GeoPoint array, so the list order is the
        // drawing order of the line.
        for(int i=0;i<geoPoints.size();i++){
            points[i] = geoPoints.get(i);
        }

        lineGeometry.setPolyLine(points);
        // 设定样式
        Symbol lineSymbol = new Symbol();
        // Color is an inner class of Symbol, so it has to be created through the symbol instance.
        Symbol.Color lineColor = lineSymbol.new Color();
        lineColor.red = 255;
        lineColor.green = 0;
        lineColor.blue = 0;
        lineColor.alpha=126;
        // Alpha 126 of 255 makes the line roughly half transparent, and 10 is the line width.
        lineSymbol.setLineSymbol(lineColor, 10);
        // 生成Graphic对象
        Graphic lineGraphic = new Graphic(lineGeometry, lineSymbol);
        // 添加
        this.setData(lineGraphic);
    }

    public void addToMap(NmapMapView mv) {
        mv.addOverlay(this);
    }

    @Override
    public void onMapAttached(NmapMapView mv) {
    	mv.refresh();
    }
    @Override
    public void onMapDetached(NmapMapView mv) {
        // The graphic is cleared before the overlay is unregistered. buildPolyline runs only in
        // the constructor, so a detached instance stays empty if it is added again.
        this.removeAll();
        mv.removeOverlay(this);
    }
}
