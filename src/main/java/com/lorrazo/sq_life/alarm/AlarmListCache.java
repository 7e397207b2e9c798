/*
 * List cache whose data is kept in table lr_plaza_list.
 */
package com.lorrazo.sq_life.alarm;

import com.lorrazo.fragment.list.CtListCache;

public class AlarmListCache extends CtListCache{
    public AlarmListCache() {
        super();
        cacheTableName = "lr_plaza_list";
    }
}
