/*
 * Builds the banner's page views from the subclass's createViews and, in ADD_CHILD_VIEW mode,
 * wraps the list with copies of the last and first views for looping. buildViews stores the list,
 * and both counts read it, so they report zero until buildViews has run.
 */
package com.lorrazo.sq_life.ad;

import android.view.View;

import java.util.List;

public abstract class BannerViewBuilder {

    //视图创建模式，NORMAL：正常创建模式，创建几个视图就显示几个，
    //             ADD_CHILD_VIEW：添加子视图模式，实现无缝滚动，例如ABCD，会显示DABCDA，但只有ABCD见形成圆环轮播
    public enum BuildMode{ NORMAL, ADD_CHILD_VIEW }
    protected BuildMode buildMode = BuildMode.NORMAL;

    protected List<View> views;

    //设置视图创建模式，BuildMode.ADD_CHILD_VIEW 可实现无缝轮播
    public void setBuildMode(BuildMode buildMode){
        this.buildMode = buildMode;
    }

    //根据创建的视图模式，返回实际轮播的视图个数
    public int getCount(){
        if(buildMode == BuildMode.ADD_CHILD_VIEW && getViewCount() > 1){
           // Removes the two wrap-around copies from the count, so six built views give four real
           // items.
           return getViewCount()-2;
        }else{
            return getViewCount();
        }
    }

    //当前可用View个数
    public int getViewCount(){
       return views == null ? 0 : views.size();
    }

    //创建View对象，ADD_CHILD_VIEW 模式下会额外将首尾View各添加一个
    public List<View> buildViews(){
        views = createViews();

        if(buildMode == BuildMode.ADD_CHILD_VIEW && views.size() > 1){
            // A second createViews call gives separate View instances for the copies, because one
            // View cannot be added to the pager twice.
            List<View> temps = createViews();
            //将最后一个View加到第一位，第一个View加到最后一位
            views.add(temps.get(0));
            views.add(0, temps.get(temps.size() - 1));
            temps.clear();
        }

        return views;
    }

    protected abstract List<View> createViews();
}
