package com.lorrazo.ba.util;

/**
 * 名称转换：把数据名称转成可用作资源名的英文名
 */
public class CtNameUtil {
    /**
     * Letters and digits are kept, every other run of characters becomes one '_'. A name with
     * no letters or digits (e.g. all Chinese) gives null, so no layout is derived from it.
     */
    public static String getEnName(String name) {
        if (name == null)
            return null;
        String ret = name.trim().replaceAll("[^A-Za-z0-9]+", "_").replaceAll("^_+|_+$", "");
        return ret.length() > 0 ? ret : null;
    }
}
