/*
 * Draws a row of outlined circles, one per visible banner page, and places a filled dot over them
 * at a fractional position that BannerViewPager updates while scrolling. Size and spacing come
 * from radius and spacing in pixels, converted from dp at construction. Every setter calls
 * requestLayout, because the dot's position is set in onLayout and not while drawing.
 */
package com.lorrazo.sq_common.ad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.lorrazo.ba.app.DataUtil;

/**
 * viewPager下标
 *
 */
public class ViewPagerIndicator extends LinearLayout {
    private Paint paint;
    private View dot;
    private int position = 0; // 在第几位
    /**
     * Replaced by setItemCount once the banner's adapter is set. BannerViewPager first sets it to
     * 0.
     */
    private int itemCount = 5; // 一共有几个圆圈
    private int spacing = 5;
    private int radius = 3;
    /**
     * The distance between the left edges of neighbouring circles. initView recomputes it after
     * converting from dp, so this initial value is replaced.
     */
    private int step = radius * 2 + spacing;
    private float offset;
    private Context context;

    public ViewPagerIndicator(Context context) {
        this(context, null);
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initView();
    }

    private void initView() {
        setOrientation(HORIZONTAL);
        // LinearLayout skips onDraw by default, and this call lets the outlined circles be drawn.
        setWillNotDraw(false);

        this.spacing = DataUtil.dip2px(context,5f);
        this.radius = DataUtil.dip2px(context,3f);

        step = radius * 2 + spacing; // 移动一下要增加几个单位
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(Color.argb(255, 255, 255, 255));
        dot = new IndicatorDot(context);
        addView(dot);  // 表示当前位置的白点
    }

    public void setItemCount(int length) {
        itemCount = length;
        requestLayout();
    }

    public void setRadius(int radius) {
        this.radius = radius;
        step = this.radius * 2 + spacing;
        requestLayout();
    }

    /**
     * Overloads the one-argument name only: it changes the gap between circles, not the view's
     * padding.
     */
    public void setPadding(int spacing){
        this.spacing = spacing;
        step = radius * 2 + this.spacing;
        requestLayout();
    }

    public void updateOffset(int position, float offset) {
        this.position = position;
        this.offset = offset;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Example: radius 6, spacing 10 and 3 items give a width of 10 + 22*3 = 76 and a height of
        // 12 + 20 = 32.
        setMeasuredDimension(spacing + (radius * 2 + spacing) * itemCount, radius * 2 + spacing * 2);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Example: step 22, spacing 10, position 1 and offset 0.5 give l1 = 10 + 33 = 43 and r1 =
        // 22*2.5 = 55. The width is always step − spacing, which equals one diameter, and at
        // offset 0 the dot covers circle i exactly.
        int l1 = (int) (spacing + step * (position + offset));
        int t1 = spacing;
        int r1 = (int) (step * (position + 1 + offset));
        int b1 = spacing + radius * 2;
        dot.layout(l1, t1, r1, b1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < itemCount; i++) {
            // The center x is radius + spacing + i*step; for i = 1 that is 6 + 10 + 22 = 38.
            int cx = radius + spacing + i * radius * 2 + i * spacing;
            int cy = radius + spacing;
            canvas.drawCircle(cx, cy, radius, paint);
        }
    }

    /**
     * An inner class, so it reads the outer radius and follows any setRadius change on its next
     * measure and draw.
     */
    private class IndicatorDot extends View {
        private Paint paint = new Paint();

        public IndicatorDot(Context context) {
            super(context);
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(255, 255, 255, 255));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            setMeasuredDimension(radius * 2, radius * 2);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawCircle(radius, radius, radius, paint);
        }
    }

}
