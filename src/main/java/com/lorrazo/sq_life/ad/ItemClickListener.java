/*
 * Callback for a banner page click, receiving the clicked view and its pager position.
 */
package com.lorrazo.sq_life.ad;

import android.view.View;

public interface ItemClickListener {
    void onItemClick(View view, int position);
}
