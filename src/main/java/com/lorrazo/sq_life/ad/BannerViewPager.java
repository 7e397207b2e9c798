/*
 * Shows a swipeable banner: a ViewPager with a page indicator laid over it, which can also advance
 * pages on a timer. setViewBuilder builds the adapter and passes it to setAdapter, which registers
 * this view as the page listener, sizes the indicator and, if enabled, starts the timer. A delayed
 * tick on the handler advances one page only while the pager is idle, then schedules the next
 * tick. The page callbacks store currentPosition and scrollState, which the tick and the
 * wrap-around jump read. Dragging, visibility changes and window attachment stop or restart the
 * tick.
 */
package com.lorrazo.sq_life.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lorrazo.ba.app.DataUtil;

public class BannerViewPager extends FrameLayout implements ViewPager.OnPageChangeListener {
    private Context context;

    public ViewPager viewPager;
    private BannerPagerAdapter adapter;
    private BannerViewBuilder viewBuilder;

    // 和 ViewPager 绑定的 ViewPager 指示器
    private ViewPagerIndicator indicator;

    private boolean autoRolling = true; //是否自动滚动轮播
    /**
     * Delay between scheduling a tick and acting on it, so each page stays visible for about this
     * long once the pager is idle.
     */
    private int autoRollingTime = 4000; //自动滚动时间(毫秒)
    private int currentPosition; //当前 ViewPager 处于第几页
    private int scrollState; //ViewPager 的滚动状态
    /**
     * Guards the visibility and attach hooks so they never start the tick before an adapter
     * exists, because startAutoRoll reads adapter.
     */
    private boolean adapterSet = false;

    //用于控制 ViewPager无缝轮播及下一项轮播
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                // Advances one page with animation, and wraps from the last pager index back to 0;
                // with 5 pager items and currentPosition 4 it goes to 0.
                case 0x1001:
                    if(currentPosition == adapter.getCount() - 1){
                        viewPager.setCurrentItem(0, true);
                    }else{
                        viewPager.setCurrentItem(currentPosition+1,true);
                    }
                    break;
                // A tick that arrives while the user is dragging or the pager is settling is
                // dropped without rescheduling; the idle callback restarts the timer later.
                case 0x1002:
                    if(scrollState == ViewPager.SCROLL_STATE_IDLE){
                        handler.sendEmptyMessage(0x1001);
                        startAutoRoll();
                    }
                    break;
            }
        }
    };

    public BannerViewPager(Context context) {
        this(context, null);
    }

    public BannerViewPager(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BannerViewPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initViews();
    }

    private void initViews() {
        //实例化一个ViewPager，并设置它的宽高（与ViewPagerIndicator重叠在一起，所以指示器可以显示在ViewPager的顶部）
        if (viewPager == null) {
            viewPager = new ViewPager(context);
            ViewPager.LayoutParams params = new ViewPager.LayoutParams();
            params.width = ViewPager.LayoutParams.MATCH_PARENT;
            params.height = ViewPager.LayoutParams.MATCH_PARENT;
            viewPager.setLayoutParams(params);
            addView(viewPager);
        }
        //实例化一个ViewPagerIndicator，并设置它的一些属性，主要是用于指定指示点的个数和动态变化
        if (indicator == null) {
            indicator = new ViewPagerIndicator(context);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            params.bottomMargin = DataUtil.dip2px(context,13);
            indicator.setLayoutParams(params);
            indicator.setItemCount(0);
            addView(indicator);
        }
    }

    //设置是否自动滚动
    public void setAutoRolling(boolean autoRolling){
        this.autoRolling = autoRolling;
    }

    //设置自动滚动时间，单位：毫秒
    public void setAutoRollingTime(int time){
        // Only takes effect on the next startAutoRoll, because a tick that is already queued keeps
        // its old delay.
        this.autoRollingTime = time;
    }

    public void setViewBuilder(BannerViewBuilder viewBuilder, ItemClickListener clickListener) {
        this.viewBuilder = viewBuilder;
        adapter = new BannerPagerAdapter(viewBuilder, clickListener);
        setAdapter(adapter);
    }

    public void setAdapter(BannerPagerAdapter adapter) {
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(this);
        this.adapter = adapter;
        indicator.setItemCount(viewBuilder.getCount());//把原始页数传递给指示器

        // Starts on pager item 1 so that it matches the position-1 shift the indicator gets in
        // onPageScrolled, and so there is an item to the left to swipe back to.
        if(viewBuilder.buildMode == BannerViewBuilder.BuildMode.ADD_CHILD_VIEW && viewBuilder.getCount() > 1){
            viewPager.setCurrentItem(1,false);//开始时选中的是第二页
        }

        adapterSet = true;
        if(autoRolling){
            startAutoRoll();
        }

        invalidate();
    }

    //参数传递给指示器更新图标
    private void updateIndicator(int position, float offset) {
        indicator.setPosition(position, offset);
    }

    //参数实时传递给指示器更新图标
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // In ADD_CHILD_VIEW mode with more than one real page, pager positions run one ahead of
        // real pages, so pager position 2 lights indicator dot 1.
        if(viewBuilder.buildMode == BannerViewBuilder.BuildMode.ADD_CHILD_VIEW && adapter.getRealCount() > 1){
            updateIndicator(position-1, positionOffset);
        }else{
            updateIndicator(position, positionOffset);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Read by the tick and by the idle wrap-around, so it must reflect the latest selection
        // before either runs.
        currentPosition = position;//保存当前页，在首页或末页时可以将它更改至目标页
    }

    @Override
    public void onPageScrollStateChanged(int state) {//记录滚动状态，在空闲时恢复自动滚动
        if (state == ViewPager.SCROLL_STATE_DRAGGING) {
            scrollState = ViewPager.SCROLL_STATE_DRAGGING;
            // Cancels the pending tick so that an automatic advance cannot fight a user drag.
            stopAutoRoll();
        } else if (state == ViewPager.SCROLL_STATE_IDLE) {
            scrollState = ViewPager.SCROLL_STATE_IDLE;
            if(viewBuilder.buildMode == BannerViewBuilder.BuildMode.ADD_CHILD_VIEW && adapter.getRealCount() > 1){
                //无缝轮播处理
                if (currentPosition == 0){ //滑动到页首时
                    // Once the pager is idle on an edge item, it jumps without animation to the
                    // matching inner item and sets the indicator explicitly. With 3 real pages and
                    // 5 items, index 0 goes to 3 with dot 2, and index 4 goes to 1 with dot 0.
                    viewPager.setCurrentItem(adapter.getCount()-2,false);
                    updateIndicator(adapter.getRealCount()-1,0);
                }else if(currentPosition == adapter.getCount()-1){// 滑动到页尾时
                    viewPager.setCurrentItem(1,false);
                    updateIndicator(0,0);
                }
            }
            // Restarting here gives every manual swipe a full new delay before the next automatic
            // advance.
            startAutoRoll();
        }
    }

    public void startAutoRoll() {
        // Clearing first keeps at most one tick pending, even though setAdapter, idle, visibility
        // and attach can all call this method.
        stopAutoRoll();
        if (adapter.getRealCount() > 1) {
            handler.sendEmptyMessageDelayed(0x1002, autoRollingTime);
        }
    }

    public void stopAutoRoll() {
        handler.removeMessages(0x1002);
    }

    float downX = 0,moveX = 0,downY = 0,moveY = 0;
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downX=ev.getX();
            downY=ev.getY();
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            moveX = ev.getX();
            moveY = ev.getY();

            //上下滑动距离小于左右滑动距离的5倍,请求父控件不拦截事件
            if(Math.abs(moveX - downX)*5 > Math.abs(moveY - downY)) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 测量后将测得的高度写回布局参数
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measuredHeight = getMeasuredHeight();

        if (measuredHeight > 0) {
            //把测得的高度设置到布局参数中
            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            if(layoutParams != null){
                // Writing the measured height back into the layout params means later layout
                // passes use that fixed height.
                layoutParams.height = measuredHeight;
                setLayoutParams(layoutParams);
            }
            setMeasuredDimension(getMeasuredWidth(), measuredHeight);
        }
    }

    /**
     * 监听本控件的可视化状态，并在其可见或不可见时处理自动滚动
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if(autoRolling && adapterSet){ //仅在自动滚动且已设置适配器时处理
            if (visibility == View.VISIBLE) {//可见时开始滚动
                startAutoRoll();
            } else if(visibility == View.INVISIBLE || visibility == View.GONE){ //不可见时停止滚动
                stopAutoRoll();
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(autoRolling && adapterSet){
            startAutoRoll();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes every pending message, including any queued page advance, so the handler does
        // not move the pager after detach; onAttachedToWindow restarts the tick.
        handler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

}
