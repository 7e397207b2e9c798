/*
 * Draws an AR overlay for a list of points of interest whose first entry is the viewer's position.
 * The constructor computes each later entry's distance, bearing and clamped offsets from that
 * entry. onDraw then paints a compass radar with the offsets as dots, a grid, and a callout for
 * each point within 45 degrees of the heading. The orientation array is kept, not copied, so the
 * owner's later writes show on the next draw.
 */
package com.lorrazo.maps.ar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import java.util.List;

public class PoiView extends View {

	private Paint paint = new Paint();
	private Path markerPath = new Path();
	private RectF arcBounds = new RectF(-60, -60, 60, 60);
	private List<PoiData> pois;// 被显示的Poi集合
	private float[] orientation; //用来记录手机方向
	protected boolean attached;//是否被添加到界面上

	public PoiView(Context context, List<PoiData> pois, float[] orientation) {
		super(context);

		markerPath.moveTo(0, -25);
		markerPath.lineTo(-10, 30);
		markerPath.lineTo(0, 25);
		markerPath.lineTo(10, 30);
		markerPath.close();

		this.pois = pois;
		this.orientation = orientation;
		// 计算位置补偿
		this.computeOffsets();

	}

	// 计算两个坐标点的方位角
	public double computeBearing(double x1, double y1, double x2, double y2) {
		// Treats the first point as origin and returns the second point's direction in degrees,
		// above 0 and up to 360, rising clockwise. Traced through, due north gives 90, due east
		// 180, due south 270 and due west 360. Longitude differences under 5e-12 skip the division
		// and count as straight up or down.
		double deg = 0;
		double det = x2 - x1;
		double diff = y2 - y1;
		// 已知两个点的坐标，计算角度，第二点到第一点的角度，转东南西北右手坐标系

		if (det > 0.000000000005 || det < -0.000000000005) {// 计算两点横坐标之差

			deg = Math.atan(Math.abs(diff / det)) * 180 / Math.PI;
			if (diff > 0 && det < 0) {
				// 1
				deg = 180 - deg;
			} else if (diff <= 0 && det < 0) {
				// 2
				deg = 180 + deg;
			} else if (diff < 0 && det > 0) {
				// 4
				deg = 360 - deg;
			}
		} else {
			// x不变，y向下为270度，其余情况按90度处理
			if (diff < 0) {
				deg = 270;
			} else {
				deg = 90;
			}
		}
		// 右手坐标系转南北东西坐标系
		// 得到方位角
		deg = deg - 180;
		// 值如果大于360进行转换
		if (deg > 360) {
			deg = deg - 360;
		}
		// 结果大于180，换成负数
		if (deg > 180) {
			deg = deg - 360;
		}
		// 直到正负180，结果取反，顺时针
		if (deg < 0) {
			deg = deg + 360;
		}
		deg = 360 - deg;
		return deg;

	}

	public void computeOffsets() {
		// 计算各个位置与第一个位置的距离、方位角和偏移
		if (pois == null || pois.size() == 0)
			return;
		// Starts at 1 because entry 0 is the reference, so it keeps zero distance, bearing and
		// offsets. Distance uses the haversine formula with a 6378137 m radius.
		for (int i = 1; i < pois.size(); i++) {
			PoiData poi = pois.get(i);
			// 纬度
			double lat1 = pois.get(i).getLatitude();
			// 经度
			double lng1 = pois.get(i).getLongitude();

			double lat2 = pois.get(0).getLatitude();
			double lng2 = pois.get(0).getLongitude();
			double rad = Math.PI / 180;
			lat1 *= rad;
			lng1 *= rad;
			lat2 *= rad;
			lng2 *= rad;
			// 地球半径（米）
			double EARTH_RADIUS = 6378137.0;
			double a = Math.pow(Math.sin((lat1 - lat2) / 2), 2);
			double b = Math.cos(lat1) * Math.cos(lat2)
					* Math.pow(Math.sin((lng1 - lng2) / 2), 2);
			double s = 2 * Math.asin(Math.sqrt(a + b)) * EARTH_RADIUS;

			s = Math.round(s * 10000) / 10000;
			poi.setDistance(s);

			double relativeBearing = computeBearing(pois.get(0).getLongitude(),
					pois.get(0).getLatitude(), pois.get(i).getLongitude(), pois
							.get(i).getLatitude());
			pois.get(i).setRelativeBearing(relativeBearing);

			// A longitude or latitude difference of 0.0004 degrees gives 20. Beyond 0.0008 it pins
			// at ±40, so even a corner dot at (40, 40), about 56.6 from centre, stays inside the
			// 60-pixel radar.
			double x = (pois.get(i).getLongitude() - pois.get(0).getLongitude()) * 100000 / 2;
			if (x > 40)
				x = 40;
			if (x < -40)
				x = -40;
			pois.get(i).setOffsetX(x);

			double y = (pois.get(i).getLatitude() - pois.get(0).getLatitude()) * 100000 / 2;
			if (y > 40)
				y = 40;
			if (y < -40)
				y = -40;
			pois.get(i).setOffsetY(y);
		}
	}

	// 绘制每个位置
	public void drawPoi(Canvas canvas, PoiData poi) {
		Path path = new Path();
		// stepX is the width minus the x of onDraw's first grid line. With a 1000-pixel width and
		// the third orientation value at 0, that line is at -550, so stepX is 1550.
		int width = canvas.getWidth();
		int halfWidth = width / 2;
		// 网格移动的步长
		int stepX = width - (int) ((double) (Math.abs(orientation[2]) / 90 * width * 2
				/ 3) - halfWidth - 50);

		double pi = poi.getRelativeBearing() - orientation[0];
		// Wraps bearing minus heading into [-180, 180). The +540 keeps the operand positive, since
		// Java's % keeps a negative sign. Bearing 350 with heading 10 gives (340 + 540) % 360 -
		// 180 = -20, so the point is 20 degrees off, gets drawn, and shifts 100 pixels sideways.
		pi = ((pi % 360) + 540) % 360 - 180;
		double difference = Math.abs(pi);

		// Only POIs whose bearing is within 45 degrees of the heading get a label. The difference
		// is wrapped to ±180, so bearings near 0 and 360 compare as close.
		if (!(difference > 45)) {
			paint.setTextSize(24);
			paint.setStrokeWidth(1);
			// 左右位置偏移
			float hml = (int) (pi * 5);

			// 前后位置偏移

			float tml = -(int) (100 + stepX * poi.getDistance() / 2000);
			// Depth is 100 plus stepX times distance over 2000, e.g. 100 + 1550 * 1000 / 2000 =
			// 875 for 1000 m. It is then scaled by tilt: 4.5 when the third orientation value is
			// 0, with magnitudes under 1 raised to 1.
			float ry = (90 - Math.abs(orientation[2])) / 20;
			if (Math.abs(ry) < 1)
				ry = 1;
			tml *= ry;
			float textWidth = paint.measureText(poi.getName()) / 2 + 20;
			path.moveTo(hml, tml);
			path.lineTo(hml - 10, tml - 10);
			path.lineTo(hml - textWidth, tml - 10);
			path.lineTo(hml - textWidth, tml - 10);
			path.lineTo(hml - textWidth, tml - 80);
			path.lineTo(hml + textWidth, tml - 80);
			path.lineTo(hml + textWidth, tml - 10);
			path.lineTo(hml + 10, tml - 10);
			path.close();
			paint.setColor(0xff000000);
			paint.setStyle(Style.FILL);
			canvas.drawPath(path, paint);

			// .0.圆点
			paint.setColor(0xffff0000);

			canvas.drawCircle(hml - textWidth + 15, tml - 80 + 21, 8, paint);
			// 1.框线
			paint.setColor(0xffffffff);
			paint.setStyle(Style.STROKE);
			canvas.drawPath(path, paint);
			// 2.店名
			paint.setStyle(Style.FILL);
			canvas.drawText(poi.getName(), hml - textWidth + 30, tml - 80 + 30,
					paint);
			// 3.距离//
			paint.setTextSize(16);// 设置字号
			paint.setColor(0xffCCCCCC);// 设置颜色
			canvas.drawText((int) poi.getDistance() + "m", hml - textWidth + 30,
					tml - 80 + 56, paint);

		}
	}



	@Override
	protected void onDraw(Canvas canvas) {
		if (orientation == null) {
			return;
		}
		Paint paint = this.paint;
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(1.5f);
		int width = canvas.getWidth();
		int height = canvas.getHeight();
		int halfWidth = width / 2;
		int halfHeight = height / 2;

		// 左下角部分：四个方向盘
		canvas.save();
		canvas.translate(80, height - 80);
		paint.setColor(Color.rgb(35, 35, 35));
		canvas.drawCircle(0, 0, 60, paint);
		paint.setColor(Color.rgb(39, 65, 126));
		canvas.drawArc(arcBounds, 135, 90, true, paint);
		// Until restore, everything turns by minus the first orientation value, so rings, labels
		// and dots rotate against it.
		canvas.rotate(-orientation[0]);
		paint.setColor(Color.argb(50, 200, 200, 200));
		paint.setStyle(Style.STROKE);
		for (int i = 1; i <= 4; i++) {
			canvas.drawCircle(0, 0, i * 15, paint);
		}
		// 指北针
		paint.setColor(0xffff0000);
		paint.setTextSize(18);

		canvas.drawText("北", -9, -40, paint);
		paint.setColor(0xff888888);
		canvas.drawText("南", -9, +52, paint);
		canvas.drawText("西", -8 - 48, 5, paint);
		canvas.drawText("东", 36, 5, paint);
		paint.setStyle(Style.FILL);
		canvas.drawCircle(0, -32, 3, paint);
		canvas.drawCircle(0, 32, 3, paint);
		canvas.drawCircle(-32, 0, 3, paint);
		canvas.drawCircle(32, 0, 3, paint);
		// After this further -90 turn, drawing at (offsetY, offsetX) lands at (offsetX, -offsetY)
		// in the previous frame. A positive longitude offset goes right and a positive latitude
		// offset goes up.
		canvas.rotate(-90);
		paint.setColor(Color.rgb(220, 100, 99));
		for (int i = 1; i < pois.size(); i++) { // 绘制小点
			canvas.drawCircle((float) pois.get(i).getOffsetY(),
					(float) pois.get(i).getOffsetX(), 4, paint);

		}
		canvas.restore();

		/*-------------------------------网格地图画布------------------------------------*/
		paint.setColor(Color.WHITE);
		paint.setStyle(Style.FILL);
		paint.setStrokeWidth(2.5f);
		canvas.save();
		canvas.translate(halfWidth, halfHeight);// 网格起始中心点
		canvas.rotate(-orientation[1]);
		// 绘制竖线
		double stepX = (double) (Math.abs(orientation[2]) / 90 * width * 2
				/ 3) - halfWidth - 50;

		// Fourteen lines start at the same x that drawPoi uses for stepX, spaced 3, 6, 12 and so
		// on, doubling each time.
		for (int i = 1; i < 15; i++) {
			canvas.drawLine((float) stepX, -height, (float) stepX, height * 2, paint);
			stepX += Math.pow(2, i) * 1.5;
		}

		// 根据重力感应的不同位置，显示不同角度的斜线
		double dsX = (double) (Math.abs(orientation[2]) / 90 * width * 2
				/ 3) - halfWidth - 50;
		double sj = (Math.abs(orientation[2]));
		String testLog = "";
		double p = Math.abs(90 - (sj));
		testLog += p + " , ";
		// 上下各画28条线
		double h = p;
		for (int i = 2; i < 30; i++) {
			canvas.drawLine((float) dsX, (float) h, (float) (height * 2) + (float) dsX, 20 * (float) h, paint);
			canvas.drawLine((float) dsX, -(float) h, (float) (height * 2) + (float) dsX, 20 * -(float) h, paint);
			h += p + 10;
			testLog += h + " , ";
		}
		// This restore undoes the grid transform, so the translate and rotate below start from
		// the view origin.
		canvas.restore();
		// Callouts start from the middle of the right edge with the canvas turned -90. So in
		// drawPoi a negative depth moves a callout left, and the sideways shift moves it up or
		// down.
		canvas.translate(width, halfHeight);
		canvas.rotate(-90);

		// Position (and draw) all the POIs
		for (int i = 1; i < pois.size(); i++) {
			drawPoi(canvas, pois.get(i));
		}

	}

	@Override
	protected void onAttachedToWindow() {
		attached = true;
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		attached = false;
		super.onDetachedFromWindow();
	}

}
