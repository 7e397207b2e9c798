/*
 * Extends the Baidu map view with helpers that trade in NmapGeoPoint, built from the view's
 * micro-degree GeoPoints, and MapBounds. It also keeps its own list of child views placed at map
 * positions, treats the my-location overlay as permanent when clearing or backing up overlays, and
 * records the last touch position.
 */
package com.lorrazo.maps.nmap;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.Overlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class NmapMapView extends MapView {
	private Point lastTouch = new Point();
	
	public NmapMapView(Context context) {
		super(context);
	}

	public NmapMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NmapGeoPoint getGeoPointAt(int x,int y){
		GeoPoint gp = getProjection().fromPixels(x, y);
		return new NmapGeoPoint(gp.getLongitudeE6(),gp.getLatitudeE6());
	}
	
	public int getNmapMinZoomLevel() {
		return getMinZoomLevel();
	}

	public int getNmapMaxZoomLevel(){
		return getMaxZoomLevel();
	}
	
	public void setNmapZoomLevel(int lvl){
		getController().setZoom(lvl);
	}

	public int getNmapZoomLevel(){
		// Rounds the view's fractional zoom, so 15.6 reports 16 and 15.4 reports 15.
		return (int)Math.round(getZoomLevel());
	}
	
	public void setNmapCenter(NmapGeoPoint pt){
		getController().setCenter(pt);
	}
	
	public NmapGeoPoint getNmapCenter(){
		GeoPoint gp = getMapCenter();
		return new NmapGeoPoint(gp.getLongitudeE6(),gp.getLatitudeE6());
	}
	
	public MapBounds getNmapMapBound(){
		GeoPoint gp = getMapCenter();
		NmapGeoPoint ngp = new NmapGeoPoint(gp.getLongitudeE6(),gp.getLatitudeE6());
		int lonSpan = getLongitudeSpan();
		int latSpan = getLatitudeSpan();
		// The spans come in micro-degrees and are passed on in degrees; MapBounds then sets each
		// corner one full span from the centre.
		return new MapBounds(ngp,lonSpan/1e6,latSpan/1e6);
	}
	
	public void setNmapTrafficVisible(boolean show){
		setTraffic(show);
	}

	public void animateToPoint(NmapGeoPoint pt){
		getController().animateTo(pt);
	}
	
	public void release() {
		//释放地图，百度没有
	}
	
	/*
	 * 处理生命周期
	 */
	@Override
	public void onResume(){
		super.onResume();
	}
	protected List<Overlay> overlaysBackup = new ArrayList<Overlay>();//暂停时缓存下来的图层
	@Override
	public void onPause(){
		// Each pause refills the backup with every overlay except MyLocationOverlay, taken before
		// the superclass pauses.
		overlaysBackup.clear();
		for(Overlay o : getOverlays()){
			if(o instanceof MyLocationOverlay){
			}
			else {
				overlaysBackup.add(o);
			}
		}
		super.onPause();
	}
	
	/*
	 * 处理图层部分
	 */
	public void clearOverlays() {
		// Targets are gathered first and removed in a second loop, so the list being walked is not
		// changed during the walk.
		List<Overlay> olc = new ArrayList<Overlay>();
		for(Overlay o : getOverlays()){
			if(o instanceof MyLocationOverlay){
			}
			else {
				olc.add(o);
			}
		}
		for(Overlay o : olc){
			// PoiSelectable overlays remove themselves through removeFromMap; only the others are
			// taken out here directly.
			if(o instanceof PoiSelectable){
				((PoiSelectable)o).removeFromMap(this);
				continue;
			}
			getOverlays().remove(o);
		}
		
	}

	public void addOverlay(PoiSelectable overlay) {
		// Objects that implement PoiSelectable without being an Overlay are ignored, and
		// onMapAttached runs only after the add.
		if (overlay instanceof Overlay) {
			getOverlays().add((Overlay) overlay);
			overlay.onMapAttached(this);
		}
	}

	public void removeOverlay(PoiSelectable overlay) {
		getOverlays().remove(overlay);
	}

	/**
	 * Unlike addOverlay, this does not call onMapAttached.
	 */
	public void addOverlayIfAbsent(PoiSelectable overlay) {
		if (overlay instanceof Overlay) {
			List<Overlay> ols = getOverlays();
			if (ols.indexOf(overlay) == -1)
				ols.add((Overlay) overlay);
		}
	}

	/**
	 * Only views added through addChildView are tracked, so clearChildViews leaves any other
	 * children alone.
	 */
	protected List<View> childViews = new ArrayList<View>();

	public void removeChildView(View view) {
		childViews.remove(view);
		removeView(view);
	}
	
	public void addChildView(String label, View view, NmapGeoPoint geoPt) {
		// 81：底部居中
		addView(view, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,MapView.LayoutParams.WRAP_CONTENT, geoPt, 81));
		childViews.add(view);
	}

	public void clearChildViews() {
		for (View v : childViews) {
			removeView(v);
		}
		childViews.clear();
	}

	public static int getDefaultZoomLevel() {
		return 16;
	}
	
	/*
	 * 记录最后一次触摸的位置
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event){
		lastTouch.x = (int)event.getX();
		lastTouch.y = (int)event.getY();
		return super.onTouchEvent(event);
	}
	
	public Point getLastTouchPoint(){
		// Returns the same Point each time, overwritten by every touch event, so callers wanting
		// to keep a value must copy it.
		return lastTouch;
	}
}
