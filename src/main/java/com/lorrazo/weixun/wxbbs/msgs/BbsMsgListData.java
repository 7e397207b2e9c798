/*
 * Sets the cache table name that the base list loader uses for message board posts.
 */
package com.lorrazo.weixun.wxbbs.msgs;

import com.lorrazo.fragment.list.ListFragmentBase;

public class BbsMsgListData extends ListFragmentBase {
	public BbsMsgListData() {
		cacheTableName = "ctsys_wx_bbsmsglist";
	}
}
