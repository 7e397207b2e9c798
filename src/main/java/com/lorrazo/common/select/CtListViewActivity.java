/*
 * Shows a list of maps as an expandable list grouped by the value of the "groupfield" extra; the
 * list is handed over through UserApp's city info map under the "listname" extra. onCreate reads
 * the field names and options from the intent extras and builds one GroupedListAdapter.GroupItem
 * per distinct group key. It then attaches the adapter and the click, collapse and expand
 * listeners, and expands every group when "expandall" is "1". The field names and groupExpanded
 * are static so that GroupedListAdapter and the listeners read them directly, and each onCreate
 * rewrites them.
 */
package com.lorrazo.common.select;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.common.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CtListViewActivity extends Activity {
  
    public static String groupField ;
    public static String textField ;
    public static String valueField ;
    /**
     * Expanded state per group position, sized to the group count in onCreate. The expand and
     * collapse listeners set its entries, and GroupedListAdapter reads them to pick the indicator
     * drawable.
     */
    public static boolean []groupExpanded;
    private String expandAll ;
    /**
     * Group row height and indicator size in pixels, read by GroupedListAdapter.
     */
    public static int groupHeight = 60;
    public static int indicatorWidth = 41;
    public static int indicatorHeight = 41;
    private ExpandableListView listView;
    GroupedListAdapter adapter;
    /**
     * Key under which ChildClickListener stores the chosen value. It is trimmed here, and when it
     * is null or empty nothing is stored.
     */
    String resultName ;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.act_comm_ct_treeview);
        Bundle extras = getIntent().getExtras();
        groupField = extras.getString("groupfield");
        textField = extras.getString("textfield");
        valueField = extras.getString("valuefield");
        expandAll = extras.getString("expandall");
        resultName = extras.getString("gResultName");
        if(resultName != null) resultName = resultName.trim();
        String listname = extras.getString("listname");
        String needTrim = extras.getString("needtrim");
        // Group keys are trimmed only when "needtrim" is exactly "1".
        boolean trimText = needTrim != null && needTrim.equals("1");
        List<Map<String, Object>> infoList = (List<Map<String, Object>>) UserApp.getInstance().getCityInfoMap().get(listname);
        String title = extras.getString("title");
        TextView mt = (TextView)findViewById(R.id.middle_title);
        if(mt != null){
        	if(title != null && !title.equals("")){
        		mt.setText(title);
        	}else{
        		mt.setText(UserApp.getResStringOrDefault("ba_ctact_selector_title", "请选择"));
        	}
        	
        }
        View bt = findViewById(R.id.left_layout);
        if(bt != null)bt.setOnClickListener(new CloseClickListener(this));
        
        adapter = new GroupedListAdapter(this);
        listView = (ExpandableListView)this.findViewById(R.id.expandableListView);

        
        // getGroups returns the adapter's own list, so the groups below are added directly to it
        // after it is emptied, and setGroups later assigns the same list back.
        adapter.clearGroups();
        adapter.notifyDataSetChanged();
        
        List<GroupedListAdapter.GroupItem> tempGroups = adapter.getGroups();
        int infoCount = infoList.size();

        List<String> groupKeys = new ArrayList<String>();
        // Items whose group key is missing or empty are gathered into one trailing group keyed by
        // a single space.
        boolean bHasNullKey = false;
        // Keys are collected in first-appearance order with duplicates dropped. For example, keys
        // "A", " B ", null, "A" with trimming give the groups "A", "B", " ".
        for(Map<String, Object> item : infoList){
        	String key = (String)item.get(groupField);
        	if(key != null && trimText){
        		key = key.trim();
        	}
        	if(key == null || key.equals("")){
        		bHasNullKey = true;
        		continue;
        	}
        	if(groupKeys.size()==0){
        		groupKeys.add(key);
        		continue;
        	}
        	if(!groupKeys.contains(key)){
        		groupKeys.add(key);
        	}
        }
        // 加入空的记录
        if(bHasNullKey){
        	groupKeys.add(" ");
        }
        int count = groupKeys.size();
        
        groupExpanded = new boolean[count];
        
        // For each group, every item is scanned again, so building takes groups times items
        // comparisons. Blank keys are mapped to " " here so they match the trailing group.
        for(int i=0;i<count;i++){
        	GroupedListAdapter.GroupItem g = new GroupedListAdapter.GroupItem();
        	g.groupKey = groupKeys.get(i);
        	for(int j=0;j<infoCount;j++){
        		Map<String, Object> item = infoList.get(j);
        		String key = (String)item.get(groupField);
        		if(key != null && trimText){
        			key = key.trim();
        		}
        		if(key==null || key.equals("")) key = " ";
        		if(key.equals(groupKeys.get(i))){
        			g.children.add(infoList.get(j));
        		}
        	}
        	tempGroups.add(g);
        }
        
        adapter.setGroups(tempGroups);
        
        listView.setAdapter(adapter);
        
        ExpandableListView.OnGroupCollapseListener groupCollapseListener = new GroupCollapseListener(this);
        ExpandableListView.OnGroupExpandListener groupExpandListener = new GroupExpandListener(this);
        listView.setOnGroupCollapseListener(groupCollapseListener);
        listView.setOnGroupExpandListener(groupExpandListener);
        // The built-in indicator is removed because GroupedListAdapter draws its own from
        // groupExpanded.
        listView.setGroupIndicator(null);
        listView.setOnChildClickListener(new ChildClickListener(this));
        if(expandAll.equals("1")){
	        // 缺省全部展开
	        for(int i=0;i<count;i++){
	        	listView.expandGroup(i);
	        }
        }
  
      
    }
  
}
