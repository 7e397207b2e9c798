/*
 * Filters each page of parsed contact data down to rows whose contact-type field is "1". It
 * expects the base parser to have filled newItems and allItems first, then rewrites both with the
 * filtered rows.
 */
package com.lorrazo.sq_message.contacts;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.lorrazo.fragment.list.ListFragmentBase;

public class ContactsListData extends ListFragmentBase {

    public ContactsListData(){
        super();
        cacheTableName = "ctsys_mycontactslist";
    }


    @Override
    public void parseJsonData(JSONObject jData) throws JSONException {
        super.parseJsonData(jData);
        //只保留联系人类型为1的项
        List newList = new ArrayList();
        for(Map item : newItems){
            // Prefixing "" turns the value into text, so the number 1 and the string "1" both
            // match, while null becomes "null" and is dropped.
            if("1".equals("" + item.get("联系人类型"))){
                newList.add(item);
            }
        }
        // Page 1 rebuilds the accumulated list; later pages first remove this page's unfiltered
        // rows before the filtered ones are added back.
        if(curPage==1)allItems.clear();
        else
            allItems.removeAll(newItems);
        newItems.clear();
        newItems.addAll(newList);
        allItems.addAll(newList);
    }


}
