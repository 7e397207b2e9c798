/*
 * Draws a row of outlined circles, one per item, and moves a filled IndicatorDot child over them
 * to mark the selected page. setPosition stores the page and a fractional offset and requests
 * layout; onLayout then places the dot, so it slides as the pager scrolls. The view's size comes
 * from item count, radius and spacing, which init converts from dp to pixels.
 */
package com.lorrazo.sq_life.ad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.lorrazo.ba.app.DataUtil;

/*
 *
 * ViewPager 指示器(可以任意指定指示点个数)
 * */

public class ViewPagerIndicator extends LinearLayout {
    private Paint paint;
    private View dot;
    private Context context;

    private int position = 0; //指定要绘制的指示点的位置
    private int itemCount = 5; //指定要画多少个指示点
    private int spacing = 5; //指定每个指示点之间的距离
    private int radius = 3; //指定指示点的半径

    /**
     * This initializer uses the raw defaults; init recomputes itemStep after converting spacing
     * and radius to pixels.
     */
    private int itemStep = radius*2 + spacing; //记录每个指示点的间隔距离（为了动态更新选中的点和调整指示点的总宽度）
    private float offset; //用于动态更新画圆的参数

    public ViewPagerIndicator(Context context) {
        this(context, null);
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    private void init() {
        //实例化画圆用的画笔，可在此处初始化指示点圆圈的属性，比如它的空心、颜色
        setOrientation(LinearLayout.HORIZONTAL);
        // LinearLayout skips onDraw by default; without this call the outline circles are never
        // drawn.
        setWillNotDraw(false);
        spacing = DataUtil.dip2px(context,5);
        radius = DataUtil.dip2px(context,3);
        itemStep = radius*2 + spacing;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(Color.argb(255,255,255,255));

        //添加一个选择圆用的子View
        dot = new IndicatorDot(context);
        addView(dot);
    }

    //设置指示圆点的个数
    public void setItemCount(int count){
        this.itemCount = count;
        requestLayout();
    }

    //设置指示圆点的半径
    public void setRadius(int radius){
        this.radius = radius;
        itemStep = this.radius*2 + spacing;
        requestLayout();
    }

    //设置指示圆点的间距（左右）
    public void setPadding(int padding){
        // Sets the gap between circles, not the layout's padding; it is an overload and does not
        // change View padding.
        this.spacing = padding;
        itemStep = this.radius*2 + spacing;
        requestLayout();
    }

    //设置选中的指示点位置
    public void setPosition(int position, float offset){
        this.position = position;
        this.offset = offset;//由于ViewPager 在滑动变化时有动画效果，所以还要多传递一个 offset（偏移度，0-1）过来
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        //根据“个数*(半径*2+间隔距离)+一个间隔距离”计算出 ViewPagerIndicator的宽度
        //高度：直径+上下间距*2
        setMeasuredDimension(spacing+ (radius*2 + spacing)*itemCount, radius*2 + spacing*2);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        //根据选择的指示点位置和动画的偏移度（0-1）重新定位要画圆的位置
        dot.layout((int)(spacing+itemStep*(position+offset)), spacing, (int)(itemStep*(position+1+offset)), spacing+radius*2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //定位到当前要画的圆的坐标位置，原点在View的左上角。
        for (int i = 0; i < itemCount; i++) {
            // The centre x of circle i is radius + spacing + i*itemStep, so i = 2 with radius 3
            // and spacing 5 gives 30, the same point the dot's left edge 27 plus radius reaches.
            canvas.drawCircle(radius+spacing+radius*i*2+spacing*i, radius+spacing, radius, paint);
        }
    }

    //用于画选中点的View
    private class IndicatorDot extends View {
        private Paint paint;

        public IndicatorDot(Context context) {
            super(context);
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(255,255,255,255));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // Sized to the diameter, reading the outer view's current radius.
            setMeasuredDimension(radius*2, radius*2);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawCircle(radius,radius,radius,paint);
        }
    }
}
