/*
 * Screen that lists local convenience-service contacts by category, pairing a horizontal tab strip
 * with a SqConvenienceListFragment taken from the layout. onCreate sets the layout and title, then
 * initViews finds the list fragment and wires tab taps, and initTabs fills four fixed tabs and
 * selects the first one. A tap highlights the chosen tab, hands its name to the fragment, and
 * reloads the list from the first page. The URL hook passes every URL to onUrlExec, which returns
 * false.
 */
package com.lorrazo.sq_life.convenience;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.common.helpers.TitleBarHelper;
import com.lorrazo.common.HorizontalListView;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.sq_life.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SqConvenienceActivity extends CtFragmentActivity {

    private HorizontalListView categoryList;
    private SqConvenienceListFragment listFragment;
    private ConvenienceTabAdapter tabAdapter;
    private List<Map<String, Object>> tabItems = new ArrayList<Map<String,Object>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_sq_convenience);
        CtActEnvHelper.createCtTagUI(this, null, urlExecListener);
        // The default title is set first and then replaced when the launching intent supplies
        // "title".
        CtActEnvHelper.setViewValue(this, "middle_title", "便民电话");
        if (getIntent().hasExtra("title")) {
            CtActEnvHelper.setViewValue(this, "middle_title", getIntent().getStringExtra("title"));
        }

        // initViews must run first, because initTabs calls setCategory on the list fragment that
        // initViews looks up.
        initViews();
        initTabs();
    }

    private void initViews() {
        categoryList = (HorizontalListView) this.findViewById(R.id.hlistview);
        listFragment = (SqConvenienceListFragment) getPageFragmentById(R.id.frg_wxlist);
        // "type=1" is passed to the fragment as query information before any tab is chosen.
        listFragment.putQueryInfo("type=1");

        listFragment.urlExecEvent = urlExecListener;
        categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(android.widget.AdapterView<?> arg0, View arg1, int position, long id)
            {
                tabAdapter.setSelectedIndex(position);
                // Without this redraw the previous tab would keep its red text and underline.
                tabAdapter.notifyDataSetChanged();
                // The label keeps its padding spaces; the fragment trims it before comparing or
                // sending it.
                listFragment.setCategory(tabAdapter.getNameAt(position));
                // Passing true clears the old rows, so the new category starts from an empty list.
                listFragment.loadData(true);
            }
        });
    }

    private void initTabs() {
        tabItems.clear();
        Map<String, Object> item = new HashMap<String, Object>();
        // Labels are padded with spaces for display; "物业" here is the category that
        // SqConvenienceListFragment sends to a different endpoint.
        item.put("NAME", " 物业 ");
        tabItems.add(item);
        item = new HashMap<String, Object>();
        item.put("NAME", " 医疗 ");
        tabItems.add(item);
        item = new HashMap<String, Object>();
        item.put("NAME", " 美食 ");
        tabItems.add(item);
        item = new HashMap<String, Object>();
        item.put("NAME", " 家政 ");
        tabItems.add(item);

        tabAdapter = new ConvenienceTabAdapter(this, tabItems);
        tabAdapter.setSelectedIndex(0);
        // The first tab's category is given to the fragment before the adapter is attached, so the
        // first load uses it.
        listFragment.setCategory(tabAdapter.getNameAt(0));
        categoryList.setAdapter(tabAdapter);
    }

    /**
     * Routes URL events from the tag-built UI to onUrlExec.
     */
    CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity theCtx, View theView, String url)
        {
            return onUrlExec(theView, url);
        }
    };

    /**
     * Returning false marks no URL as handled by this screen.
     */
    public boolean onUrlExec(View theView, String url) {
        return false;
    }

    @Override
    protected void onResume() {
        // The title-bar helper is resumed before the base class and paused before the base class
        // in onPause.
        TitleBarHelper.resumeActivity(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        TitleBarHelper.pauseActivity(this);
        super.onPause();
    }

}
