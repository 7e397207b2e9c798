/*
 * Sets the cache table name that the base list loader uses for the reply list.
 */
package com.lorrazo.weixun.reply.msgs;

import com.lorrazo.fragment.list.ListFragmentBase;

public class ReplyListData extends ListFragmentBase {
	public ReplyListData() {
		cacheTableName = "ctsys_wx_replylist";
	}
}
