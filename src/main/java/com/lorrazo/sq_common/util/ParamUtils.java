/*
 * Builds a query string of the user token plus each key's UserApp update counter, so comparing two
 * builds shows whether any watched key was bumped by clearUserFields.
 */
package com.lorrazo.sq_common.util;

import com.lorrazo.ba.app.UserApp;

/**
 * 参数拼接工具
 */
public class ParamUtils {

    /**
     * 构造查询字符串: UID=xxx&key1=val1&key2=val2...
     */
    public static String buildQueryString(String... keys) {
        StringBuffer sb = new StringBuffer();
        sb.append("UID=" + UserApp.getInstance().getUserToken());
        // E.g. keys "a" and "b" give UID=<token>&a=<counter a>&b=<counter b>, in argument order.
        for (String key : keys) {
            sb.append("&" + key + "=" + UserApp.getInstance().getUpdateCounter(key));
        }
        return sb.toString();
    }

    /**
     * 更新各参数的变更标识
     */
    public static void clearUserFields(String... keys) {
        for (String key : keys) {
            UserApp.getInstance().incrementUpdateCounter(key);
        }
    }

    /**
     * 判断关注的参数是否发生变化
     */
    public static boolean isParamChanged(String lastParams, String... keys) {
        String params = buildQueryString(keys);
        // A null lastParams always counts as changed.
        return lastParams == null || !lastParams.equals(params);
    }
}
