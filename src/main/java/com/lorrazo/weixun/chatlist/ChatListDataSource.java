/*
 * Supplies chat list data that is cached under a fixed table name, and after each JSON parse
 * exposes the parsed rows through a static list.
 */
package com.lorrazo.weixun.chatlist;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.lorrazo.fragment.list.ListFragmentBase;

public class ChatListDataSource extends ListFragmentBase {

    public static List<Map<String, Object>> chatItems = new ArrayList<Map<String,Object>>();
    public ChatListDataSource() {
        cacheTableName = "ctsys_wx_chatlistmsglist";
    }

    @Override
    public void parseJsonData(JSONObject dv) throws JSONException {
        super.parseJsonData(dv);
        // This assigns the reference, so chatItems and items are the same list object until the
        // next parse replaces it.
        chatItems = items;
    }
}
