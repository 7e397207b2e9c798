/*
 * Sets up the list fragment base with only the "lr_plaza_list" cache table name.
 */
package com.lorrazo.sq_find.culture;

import com.lorrazo.fragment.list.ListFragmentBase;

public class PlazaListFragment extends ListFragmentBase {
    public PlazaListFragment() {
        cacheTableName = "lr_plaza_list";
    }

}
