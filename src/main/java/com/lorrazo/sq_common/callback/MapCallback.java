/*
 * Callback contract that passes a single string-keyed map of values to its handler.
 */
package com.lorrazo.sq_common.callback;

import java.util.Map;

public interface MapCallback {
    void handle(Map<String, Object> data);
}
