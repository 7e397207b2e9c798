/*
 * A list fragment base whose cache table is named lr_plaza_list.
 */
package com.lorrazo.sq_find.multi;

import com.lorrazo.fragment.list.ListFragmentBase;

public class PlazaListDataSource extends ListFragmentBase{
	public PlazaListDataSource() {
		 cacheTableName = "lr_plaza_list";   
	}
}
