/*
 * Callback for a tapped banner page, given its view and adapter position.
 */
package com.lorrazo.sq_common.ad;

import android.view.View;

public interface BannerItemClickListener {

    /**
     * item的点击事件
     */
    void onItemClick(View v, int position);

}
