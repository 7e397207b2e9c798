/*
 * Feeds a ViewPager with the views a BannerViewBuilder builds once in the constructor, adding a
 * view to the container when its page is instantiated and removing it when the page is destroyed.
 * Page clicks go to the optional ItemClickListener with the pager position, which in
 * ADD_CHILD_VIEW mode counts the extra copies at both ends.
 */
package com.lorrazo.sq_life.ad;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class BannerPagerAdapter extends PagerAdapter {

    private List<? extends View> views;
    private ItemClickListener clickListener;
    private BannerViewBuilder viewBuilder;

    public BannerPagerAdapter(BannerViewBuilder viewBuilder, ItemClickListener listener) {
        this.viewBuilder = viewBuilder;
        this.clickListener = listener;
        views = viewBuilder.buildViews();
    }

    /**
     * Counts every built page, including the two wrap-around copies in ADD_CHILD_VIEW mode;
     * getRealCount gives the count without them.
     */
    public int getCount() {
        return viewBuilder.getViewCount();//返回的是View列表的长度，即为 adapter 中视图的个数
    }

    public int getRealCount(){
        return viewBuilder.getCount();
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        // Each page object is the view itself, so identity comparison is enough.
        return arg0 == arg1;
    }

    @Override//实例化页面并设置其监听器，最后将它添加进容器中
    public Object instantiateItem(ViewGroup container, final int position) {
        return instantiateView(container, position);
    }

    public View instantiateView(ViewGroup container, final int position){
        View item = views.get(position);
        // With no listener set, pages get no click handler.
        if(clickListener != null){
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onItemClick(v, position);
                }
            });
        }
        container.addView(item);
        return item;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }

}
