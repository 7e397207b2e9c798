/*
 * Configures the inherited list fragment only by assigning its cache table name at construction.
 */
package com.lorrazo.sq_find.service;

import com.lorrazo.fragment.list.ListFragmentBase;

/**
 * 广场列表，使用 lr_plaza_list 缓存表
 */
public class PlazaListCacheConfig extends ListFragmentBase {

  public PlazaListCacheConfig() {
    this.cacheTableName = "lr_plaza_list";
  }

}
