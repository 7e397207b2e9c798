/*
 * Sorts a list of maps by the value each map holds under one key. compare reads both values and
 * lowercases them if both are strings and case is ignored. It then passes each through
 * DataUtil.convert. String pairs go to a Chinese-locale Collator with blank strings first. Other
 * values go through Comparable with nulls first. Runtime errors make the pair equal, and
 * descending order negates the result.
 */
package com.lorrazo.ba.util;

import com.lorrazo.ba.app.DataUtil;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MapSortComparator implements Comparator {
    private String key;
    private boolean ignoreCase;
    private boolean ascending;
    public MapSortComparator(String key, boolean ignoreCase, boolean ascending) {
        this.key = key;
        this.ignoreCase = ignoreCase;
        this.ascending = ascending;
    }

    public int compare(Object o1, Object o2) {
        Object k1 = ((Map)o1).get(key);
        Object k2 = ((Map)o2).get(key);
        if (ignoreCase && k1 instanceof String && k2 instanceof String) {
            k1 = ((String)k1).toLowerCase();
            k2 = ((String)k2).toLowerCase();
        }
        // If converting k2 throws, k1 keeps its converted value while k2 stays as read, and the
        // exception is dropped.
        try { k1 = DataUtil.convert(k1); k2 = DataUtil.convert(k2); } catch (Exception e) {}
        int rv = 0;
        // Orders strings by the Chinese locale's collation rules instead of raw character codes.
        final Collator myCollator = Collator.getInstance(Locale.CHINA);
        try {
            if (k1 instanceof String && k2 instanceof String) {
                // blank strings sort before non-blank ones
                if (k1 == null || "".equals(((String)k1).trim()))
                    rv = (k2 == null || "".equals(((String)k2).trim())) ? 0 : -1;
                else if (k2 == null || "".equals(((String)k2).trim()))
                    rv = 1;
                else rv = myCollator.compare(k1,k2);
            } else {
                // Nulls precede non-null values: k1 null and k2 5 gives -1, which the final line
                // turns into 1 when descending.
                if (k1 == null) {
                    if (k2 == null)
                        rv = 0;
                    else
                        rv = -1;
                }else if (k2 == null)
                    rv = 1;
                else rv = ((Comparable)k1).compareTo(k2);
            }
        } catch (RuntimeException e) {
            // For example, an Integer compared with a String throws ClassCastException, which ends
            // here and makes the pair count as equal.
            System.out.println("排序错误 ["+k1+"] and ["+k2+"]:"+e.getMessage());
            rv = 0;
        }
        return ascending ? rv : -rv;
    }

    /**
     * Sorts in place, leaving the list untouched when it is null, empty or holds any element that
     * is not a Map.
     */
    public static void sortMaps(List dataList, String keyName, boolean ignoreSensitive, boolean ascending) {
        if (dataList==null || dataList.size()<=0)
            return;
        for (int i=0;i<dataList.size();i++)
            if (!(dataList.get(i) instanceof Map))
                return;
        Collections.sort(dataList, new MapSortComparator(keyName, ignoreSensitive, ascending));
    }
}
