/*
 * List cache whose only setting is the "ctsys_wx_bbsmsglist" table name.
 */
package com.lorrazo.sq_find.culture.pinlun;

import com.lorrazo.fragment.list.ListFragmentBase;

/**
 * 列表数据缓存
 */
public class BbsMsgListCache extends ListFragmentBase {
    public BbsMsgListCache() {
        cacheTableName = "ctsys_wx_bbsmsglist";
    }

}
