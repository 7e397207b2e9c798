/*
 * Feeds banner pages to a ViewPager from a view list that the builder makes once, in the
 * constructor. getCount uses the builder's full count, padding copies included, while
 * getVisibleCount leaves them out for the indicator. Pages are prebuilt, so instantiateItem
 * attaches an existing view and destroyItem only detaches it.
 */
package com.lorrazo.sq_common.ad;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * viewPager的适配器
 *
 */

public class BannerPagerAdapter extends PagerAdapter {
    private BannerViewBuilder viewBuilder;
    private List<? extends View> views;
    private BannerItemClickListener listener;

    /**
     * 传入view构造器和点击监听
     */
    public BannerPagerAdapter(BannerViewBuilder builder, BannerItemClickListener listener) {
        this.viewBuilder = builder;
        this.listener = listener;
        // buildViews reads the builder's buildMode, so the mode must be set before this adapter is
        // created.
        this.views = viewBuilder.buildViews();
    }

    /**
     * 获得view个数
     */
    @Override
    public int getCount() {
        // In ADD_CHILD_VIEW mode with 3 real pages this returns 5, because the copies added at
        // each end are counted.
        return viewBuilder.getItemCount();
    }

    public int getVisibleCount() {
        return viewBuilder.getVisibleCount();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return createItemView(container, position);
    }

    public View createItemView(ViewGroup container, final int position) {

        // position is the padded index. In ADD_CHILD_VIEW mode the leading copy reports 0 to the
        // listener and the first real page reports 1.
        View view = views.get(position);

        if (listener != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(v, position);
                }
            });
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The view is only detached, not discarded, so the same instance is added again when the
        // pager revisits this position.
        container.removeView((View) object);
    }

}
