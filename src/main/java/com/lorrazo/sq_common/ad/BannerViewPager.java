/*
 * Combines a ViewPager and a dot indicator into a banner that advances on a timer and loops.
 * setData builds the adapter, and setAdapter then sizes the indicator, picks the start page and
 * starts the timer. adapterReady marks that point, so lifecycle callbacks can restart rolling.
 * Page callbacks move the indicator, pause rolling while the user drags, and in ADD_CHILD_VIEW
 * mode jump from a padding copy to its real page once scrolling stops.
 */
package com.lorrazo.sq_common.ad;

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

/**
 * 轮播图view
 */

public class BannerViewPager extends FrameLayout implements ViewPager.OnPageChangeListener{
    private ViewPager viewPager; // 轮播图viewpager
    private ViewPagerIndicator indicator; // 轮播图下面的指示器
    private BannerPagerAdapter adapter; // viewpager的adapter
    private BannerViewBuilder viewBuilder; // view生成器
    /**
     * Last index reported by onPageSelected. The handler and the idle-state jump both read it.
     */
    private int currentPosition;
    /**
     * Holds only DRAGGING or IDLE, as set in onPageScrollStateChanged. While dragging, the timer
     * message does not advance the page.
     */
    private int scrollState;
    private boolean autoRolling = true; // 是否自动滚动
    private int autoRollingTime = 4000; // 自动滚动间隔时间，单位毫秒
    private Context context;
    private boolean adapterReady = false;

    /**
     * 0x1002 is the repeating timer message and 0x1001 moves one page. Only 0x1002 is removed by
     * stopAutoRolling; 0x1001 is also cleared on detach.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0x1001:
                    // At the last index, animate back to 0. In ADD_CHILD_VIEW mode the last index
                    // is the trailing copy, which the idle handler normally leaves at once, so
                    // this wrap matters mainly in NORMAL mode.
                    if(currentPosition == adapter.getCount()-1) {
                        viewPager.setCurrentItem(0,true);
                    }else {
                        viewPager.setCurrentItem(currentPosition + 1,true);
                    }
                    break;
                case 0x1002:
                    // While the user is dragging, the tick is dropped and not rescheduled.
                    // onPageScrollStateChanged restarts the timer on IDLE.
                    if (scrollState == ViewPager.SCROLL_STATE_IDLE) { // 列表没有滚动并且停止点击时候才进行自动滚动
                        handler.sendEmptyMessage(0x1001);
                        startAutoRolling();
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
        if (viewPager == null) {
            viewPager = new ViewPager(context);
            ViewPager.LayoutParams layoutParams = new ViewPager.LayoutParams();
            layoutParams.width = LayoutParams.MATCH_PARENT;
            layoutParams.height = LayoutParams.MATCH_PARENT;
            viewPager.setLayoutParams(layoutParams);
            addView(viewPager);  // 添加一个viewpager
        }
        if (indicator == null) {
            indicator = new ViewPagerIndicator(context);
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL; // index节点置于view底部中央
            // Keeps the dots a fixed distance above the banner's bottom edge, converted from dp.
            params.bottomMargin = DataUtil.dip2px(context,13f);
            indicator.setLayoutParams(params);
            indicator.setItemCount(0);
            addView(indicator); // 添加一个指示器
        }
    }

    public void setAutoRolling(boolean autoRolling) {
        this.autoRolling = autoRolling;
    }

    public void setAutoRollingTime(int autoRollingTime) {
        this.autoRollingTime = autoRollingTime;
    }

    // 设置数据,点击事件
    public void setData(BannerViewBuilder builder, BannerItemClickListener listener) {
        this.viewBuilder = builder;
        // Builds all page views right away, through the builder's buildViews.
        adapter = new BannerPagerAdapter(viewBuilder, listener);
        setAdapter(adapter);
    }

    /**
     * 设置adapter
     */
    public void setAdapter(BannerPagerAdapter adapter) {
        // Reads viewBuilder below, so a builder must already be set, as setData does before
        // calling this.
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(this);
        this.adapter = adapter;
        // 设置小圆点个数
        indicator.setItemCount(viewBuilder.getVisibleCount());
        // Index 1 is the first real page, because index 0 is the copy of the last page.
        if (viewBuilder.buildMode == BannerViewBuilder.BuildMode.ADD_CHILD_VIEW && viewBuilder.getVisibleCount() > 1) {
            viewPager.setCurrentItem(1, false); // 设置初始位置
        }
        // From here on, adapter is non-null, and the visibility and attach callbacks rely on this
        // flag before calling startAutoRolling.
        this.adapterReady = true;
        if (autoRolling) {
            startAutoRolling();
        } else {
            stopAutoRolling();
        }
        invalidate();
    }

    private void updateIndicator(int position, float positionOffset) {
        indicator.updateOffset(position, positionOffset);
    }

    /**
     * viewpager 滚动事件
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // 非ADD_CHILD_VIEW模式不需要管position大小
        updateIndicator(viewBuilder.buildMode == BannerViewBuilder.BuildMode.ADD_CHILD_VIEW && adapter.getVisibleCount() > 1 ? position - 1 : position, positionOffset);
    }

    /**
     * 滚动选中
     */
    @Override
    public void onPageSelected(int position) {
        // Only records the index. The loop correction waits for IDLE so that an animation in
        // progress is not cut off.
        currentPosition = position;
    }

    /**
     * 滚动状态
     */
    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_DRAGGING) { // 手指触摸到viewpager时
            scrollState = ViewPager.SCROLL_STATE_DRAGGING;
            // Cancels the pending tick so the page cannot advance under the user's finger.
            stopAutoRolling();
        } else if (state == ViewPager.SCROLL_STATE_IDLE) { // 手指离开viewpager时
            scrollState = ViewPager.SCROLL_STATE_IDLE;
            // Example with 3 real pages (5 items): landing on 0 (copy of C) jumps to 3 (real C)
            // and the dot goes to 2. Landing on 4 (copy of A) jumps to 1 and the dot goes to 0.
            // The jump is not animated, so the loop looks seamless.
            if (viewBuilder.buildMode == BannerViewBuilder.BuildMode.ADD_CHILD_VIEW && adapter.getVisibleCount() > 1) {
                if (currentPosition == 0) {
                    viewPager.setCurrentItem(adapter.getCount()-2, false); // 瞬间滚到倒数第二页
                    updateIndicator(adapter.getVisibleCount() - 1, 0);
                } else if (currentPosition == adapter.getCount()-1) {
                    viewPager.setCurrentItem(1, false); // 瞬间滚到第二页
                    updateIndicator(0, 0);
                }
            }
            if (autoRolling) {
                startAutoRolling();
            } else {
                stopAutoRolling();
            }
        }
    }

    public void startAutoRolling() {
        // Clearing first means repeated calls leave one pending tick, not several.
        stopAutoRolling();
        // With one page or none nothing is scheduled, so a single banner never moves.
        if (adapter.getVisibleCount() > 1) {
            handler.sendEmptyMessageDelayed(0x1002, autoRollingTime);
        }
    }


    public void stopAutoRolling() {
        handler.removeMessages(0x1002);
    }

    /**
     * Touch coordinates kept between events, so a move can be compared with its down point.
     */
    float downX = 0f;
    float moveX = 0f;
    float downY = 0f;
    float moveY = 0f;

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            moveX = event.getX();
            moveY = event.getY();
            // The parent may not intercept unless the drag is more than five times as vertical as
            // horizontal. For example, dx 10 and dy 40 gives 50 > 40, so the banner keeps the
            // gesture.
            if (Math.abs(moveX - downX) * 5 > Math.abs(moveY - downY)) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int height = getMeasuredHeight();
        if (height > 0) {
            // The measured height is written back into the layout params, so later layout passes
            // keep this height instead of measuring it again.
            ViewGroup.LayoutParams lp = getLayoutParams();
            if (lp != null) {
                lp.height = height;
                setLayoutParams(lp);
            }
            setMeasuredDimension(getMeasuredWidth(), height);
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // adapter is null until setAdapter runs, and startAutoRolling dereferences it, so both
        // callbacks wait for adapterReady.
        if (autoRolling && adapterReady) {
            //在自动轮播条件下 根据visibility来调整轮播的开始和暂停
            if (visibility == View.VISIBLE) {
                startAutoRolling();
            } else if (visibility == View.INVISIBLE || visibility == View.GONE) {
                stopAutoRolling();
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (autoRolling && adapterReady) {
            startAutoRolling();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clears both message types so no tick runs against a detached pager.
        stopAutoRolling();
        handler.removeMessages(0x1001);
        super.onDetachedFromWindow();
    }

}
