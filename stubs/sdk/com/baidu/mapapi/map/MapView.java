// Stand-in for MapView of the Baidu map SDK 2.x, which no registry serves: it draws no map. It keeps
// its centre, zoom and overlays, projects points linearly around the centre (256 pixels span 360
// degrees at zoom 0), lays out child views at their points, pans when dragged and passes a tap to
// its itemized overlays and touch listener.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.baidu.mapapi.BMapManager;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Centre and zoom, changed through MapController or by dragging, feed the projection that both
 * touch handling and child layout use, so children follow the map once it lays out again, which
 * refresh forces.
 */
public class MapView extends ViewGroup {
	GeoPoint center = new GeoPoint(0, 0);
	float zoom = 12;
	boolean clickEnabled = true;
	MKMapViewListener viewListener;
	private MKMapTouchListener touchListener;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private float downX, downY;
	private boolean dragging;

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public float getZoomLevel() {
		return zoom;
	}

	public int getMinZoomLevel() {
		return 3;
	}

	public int getMaxZoomLevel() {
		return 19;
	}

	private double degreesPerPixel() {
		return 360.0 / (256 * Math.pow(2, zoom));
	}

	public int getLongitudeSpan() {
		return (int) (getWidth() * degreesPerPixel() * 1e6);
	}

	public int getLatitudeSpan() {
		return (int) (getHeight() * degreesPerPixel() * 1e6);
	}

	public Projection getProjection() {
		return new Projection() {
			@Override
			public GeoPoint fromPixels(int x, int y) {
				double d = degreesPerPixel() * 1e6;
				return new GeoPoint((int) (center.getLatitudeE6() - (y - getHeight() / 2) * d),
						(int) (center.getLongitudeE6() + (x - getWidth() / 2) * d));
			}

			@Override
			public Point toPixels(GeoPoint p, Point out) {
				double d = degreesPerPixel() * 1e6;
				if (out == null)
					out = new Point();
				out.x = getWidth() / 2 + (int) Math.round((p.getLongitudeE6() - center.getLongitudeE6()) / d);
				out.y = getHeight() / 2 - (int) Math.round((p.getLatitudeE6() - center.getLatitudeE6()) / d);
				return out;
			}
		};
	}

	/**
	 * Ignored here; the SDK turns its traffic layer on or off.
	 */
	public void setTraffic(boolean traffic) {
	}

	/**
	 * Ignored here; the SDK shows or hides its built-in zoom buttons.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	public void refresh() {
		requestLayout();
		invalidate();
	}

	/**
	 * These three lifecycle calls are empty here, while the SDK pauses, resumes and releases its
	 * map rendering through them.
	 */
	public void onResume() {
	}

	public void onPause() {
	}

	public void destroy() {
	}

	public void regMapTouchListner(MKMapTouchListener listener) {
		touchListener = listener;
	}

	/**
	 * The manager argument is ignored here.
	 */
	public void regMapViewListener(BMapManager manager, MKMapViewListener listener) {
		viewListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
			dragging = false;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if (dragging || Math.abs(event.getX() - downX) > slop || Math.abs(event.getY() - downY) > slop) {
				dragging = true;
				controller.setCenter(getProjection().fromPixels(getWidth() / 2 - (int) (event.getX() - downX),
						getHeight() / 2 - (int) (event.getY() - downY)));
				downX = event.getX();
				downY = event.getY();
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			if (dragging) {
				if (viewListener != null)
					viewListener.onMapMoveFinish();
			} else if (clickEnabled) {
				GeoPoint p = getProjection().fromPixels((int) event.getX(), (int) event.getY());
				for (int i = overlays.size() - 1; i >= 0; i--) {
					Overlay o = overlays.get(i);
					if (o instanceof ItemizedOverlay && ((ItemizedOverlay<?>) o).onTap(p, this))
						break;
				}
				if (touchListener != null)
					touchListener.onMapClick(p);
			}
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			Point p = new Point(0, 0);
			if (child.getLayoutParams() instanceof LayoutParams) {
				LayoutParams lp = (LayoutParams) child.getLayoutParams();
				if (lp.point != null)
					getProjection().toPixels(lp.point, p);
				if (lp.align == LayoutParams.BOTTOM_CENTER) {
					p.x -= w / 2;
					p.y -= h;
				}
			}
			child.layout(p.x, p.y, p.x + w, p.y + h);
		}
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int BOTTOM_CENTER = 81;
		public GeoPoint point;
		public int align;

		public LayoutParams(int width, int height, GeoPoint point, int align) {
			super(width, height);
			this.point = point;
			this.align = align;
		}
	}
}
