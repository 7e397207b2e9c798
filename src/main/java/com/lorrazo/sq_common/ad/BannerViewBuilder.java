/*
 * Builds the banner's page views from the subclass's createViews and, in ADD_CHILD_VIEW mode, pads
 * the list so the pager can loop. buildViews fills the views list, and getItemCount and
 * getVisibleCount read it afterwards. Both counts return 0 until buildViews has run.
 */
package com.lorrazo.sq_common.ad;

import android.view.View;

import java.util.List;

/**
 * 轮播图view生成器
 *
 */

public abstract class BannerViewBuilder {

    protected BuildMode buildMode = BuildMode.NORMAL;

    public void setBuildMode(BuildMode buildMode) {
        this.buildMode = buildMode;
    }

    public int getVisibleCount() {
        // Example: 3 real pages are padded to 5 items, so this returns 3. A single page is never
        // padded, and the item count of 1 is returned as is.
        if (buildMode == BuildMode.ADD_CHILD_VIEW && getItemCount() > 1) {
            return getItemCount() - 2;
        }
        return getItemCount();
    }

    protected List<View> views;

    public int getItemCount() {
        return views == null ? 0 : views.size();
    }

    public List<View> buildViews() {
        views = createViews();
        // createViews runs a second time here. It must return new views each call, because one
        // view cannot sit in two places in the pager, and it must return a mutable list. With
        // A,B,C and copies A',B',C', the result is [C',A,B,C,A'], and the rest of the copies are
        // dropped.
        if (buildMode == BuildMode.ADD_CHILD_VIEW && views.size() > 1) { // 在首尾添加子view
            List<View> toAdd = createViews();
            views.add(toAdd.get(0));
            views.add(0, toAdd.get(toAdd.size() - 1));
            toAdd.clear();
        }
        return views;
    }

    /**
     * 加载view
     */
    protected abstract List<View> createViews();

    /**
     * viewpager的生成模式
     */
    public enum BuildMode {
        /**
         * 普通模式
         */
        NORMAL,
        /**
         * 添加子view模式
         */
        ADD_CHILD_VIEW,
    }

}
