/*
 * Shows the locally saved drafts of one table as a list, newest first, and lets the user reopen or
 * delete them. onCreate reads the table name and an optional eventType or productType from the
 * launching intent, wires the click and long-click handlers, then calls loadDrafts, which queries
 * the table through LocalDbHelper into draftList. DraftAdapter is backed by that same list object,
 * so deleting a row removes it from the list and refreshes the view without a new query. A tap
 * hands the draft's keyId to the matching editor route and closes this screen, and onDestroy
 * closes the database helper.
 */
package com.lorrazo.sq_common.draft;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.LocalDbHelper;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.sq_common.R;
import com.lorrazo.sq_common.util.ImageLoaderHelper;
import com.lorrazo.sq_common.util.ViewHolder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SqDraftsActivity extends Activity {
    private ListView listView;
    /**
     * Local table the drafts come from. The intent must supply it, because every branch calls
     * equals on it.
     */
    private String draftTableName;
    /**
     * Filter for sq_event1 rows. It stays 0 when the intent has no eventType extra, and the value
     * 2 sends taps to the group-coupon editor.
     */
    private int eventType;
    /**
     * Filter for sq_goods rows; it stays 0 when the intent does not supply one.
     */
    private int productType;
    private LocalDbHelper draftManager;
    /**
     * Rows from the last query, shared by reference with the adapter. When it is null or empty, no
     * adapter is set.
     */
    private List<Map<String, Object>> draftList;
    private DraftAdapter adapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_publish_drafts);
        TextView tvTitle = (TextView) findViewById(R.id.middle_title);
        tvTitle.setText("草稿箱");
        draftTableName = getIntent().getStringExtra("draftTableName");
        // The field is read only when the extra is present, so otherwise it stays 0, and
        // loadDrafts still writes that 0 into the WHERE clause as '0'.
        if(getIntent().hasExtra("eventType")){
             eventType = getIntent().getIntExtra("eventType", 0);
        }
        if(getIntent().hasExtra("productType")){
              productType = getIntent().getIntExtra("productType", 0);
        }
        draftManager = new LocalDbHelper(this);
        listView = (ListView) findViewById(R.id.lv_drafts);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignores taps on positions the list no longer holds, for example after a
                // deletion.
                if(draftList!=null&&position<draftList.size()){
                    Map<String, Object> draft = draftList.get(position);
                    // Chooses the editor route from the table name. The cultural and multi routes
                    // each serve several tables, so they also receive draftTable, and the goods
                    // route gets it too.
                    if(draftTableName.equals("sq_event1")) {
                        // eventType 2 opens the group-coupon editor; any other value opens the
                        // event editor.
                        if(eventType!=2) {
                            UserApp.gotoUrlCtx(SqDraftsActivity.this,"act://sq_publish_events/?draftKey="+ DataUtil.objToUrlParam(draft.get("keyId")));
                        }else{
                            UserApp.gotoUrlCtx(SqDraftsActivity.this,"act://sq_publish_groupcoupon/?draftKey="+ DataUtil.objToUrlParam(draft.get("keyId")));
                        }
                    }else if(draftTableName.equals("sq_service")){
                        UserApp.gotoUrlCtx(SqDraftsActivity.this,"act://public_service/?draftKey="+ DataUtil.objToUrlParam(draft.get("keyId")));
                    }
                    else if(draftTableName.equals("sq_cultural")||draftTableName.equals("sq_instruction")){
                        UserApp.gotoUrlCtx(SqDraftsActivity.this,"act://public_cultural/?draftKey="+ DataUtil.objToUrlParam(draft.get("keyId"))+"&draftTable="+draftTableName);
                    }
                    else if(draftTableName.equals("sq_alarm")||draftTableName.equals("sq_assist")||draftTableName.equals("sq_fire")){
                        UserApp.gotoUrlCtx(SqDraftsActivity.this,"act://public_multi/?draftKey="+ DataUtil.objToUrlParam(draft.get("keyId"))+"&draftTable="+draftTableName);
                    }
                    else if(draftTableName.equals("sq_course")){
                        UserApp.gotoUrlCtx(SqDraftsActivity.this,"act://public_course/?draftKey="+ DataUtil.objToUrlParam(draft.get("keyId")));
                    }
                    else if(draftTableName.equals("sq_business")){
                        UserApp.gotoUrlCtx(SqDraftsActivity.this,"act://sq_publish_business/?draftKey="+ DataUtil.objToUrlParam(draft.get("keyId")));
                    }else if(draftTableName.equals("sq_goods")){
                        UserApp.gotoUrlCtx(SqDraftsActivity.this,"act://sq_publish_goods/?draftKey="+ DataUtil.objToUrlParam(draft.get("keyId"))+"&draftTable="+draftTableName);
                    }
                    else if(draftTableName.equals("FireDraft")||draftTableName.equals("AlarmDraft")||draftTableName.equals("AssistDraft")){
                        UserApp.gotoUrlCtx(SqDraftsActivity.this,"act://public_multi/?draftKey="+ DataUtil.objToUrlParam(draft.get("keyId"))+"&draftTable="+draftTableName);
                    }
                    // Runs after every routing attempt, so a table name that matches no branch
                    // closes this screen without opening anything.
                    finish();
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long l) {
                // Uses the same bounds check as a tap. The position is captured as final, so the
                // confirm handler acts on the row that was pressed.
                if(draftList!=null&&position<draftList.size()){
                    UserApp.createAlertBuilder((Context) SqDraftsActivity.this).setTitle("提示").setMessage("请问是否删除该草稿")
                            .setPositiveButton("确定",new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Deletes every row in the table whose keyId matches, then
                                    // removes the same index from the shared list so the adapter
                                    // shows the change without a new query.
                                    String keyId=DataUtil.objToStr(draftList.get(position).get("keyId")) ;
                                    Map<String, Object> condition = new HashMap<String, Object>();
                                    condition.put("keyId",keyId);
                                    draftManager.deleteRecords(draftTableName,condition);
                                    draftList.remove(position);
                                    adapter.notifyDataSetChanged();
                                }
                            }).setNegativeButton("取消",null).show();
                }

                // Returning true consumes the long press, so the tap handler does not also reopen
                // the draft.
                return true;
            }
        });
        // Runs after the listeners are attached. It is called only from onCreate, so the list is
        // filled once per creation of this screen.
        loadDrafts();
        CtActEnvHelper.createCtTagUI(this,null,null);
    }
    private void loadDrafts(){
        Map<String, Object> condition = new HashMap<String, Object>();
        // Conditions go to LocalDbHelper as a map: OrderBy sorts newest first by updateTime, and
        // WhereClause narrows a shared table to one kind.
        condition.put("OrderBy", "updateTime desc");
        if(draftTableName.equals("sq_event1")){
            // For example, eventType 2 gives the clause eventType='2', which compares the column
            // with a quoted string.
            condition.put("WhereClause", "eventType='"+ String.valueOf(eventType)+"'");
        }
        else if(draftTableName.equals("sq_goods")){
            condition.put("WhereClause", "productType='"+ String.valueOf(productType)+"'");
        }
        draftList = draftManager.queryRecords(draftTableName, condition);
        // With no rows the adapter stays null and the list shows nothing; since there are no rows,
        // no long press can reach the adapter.
        if(draftList != null && draftList.size() > 0){
            adapter = new DraftAdapter(this, draftList);
            listView.setAdapter(adapter);
        }
    }

    private class DraftAdapter extends BaseAdapter{

        private Context context;
        /**
         * Same list object as draftList, so removals made there appear after notifyDataSetChanged.
         */
        private List<Map<String, Object>> items = null;

        public DraftAdapter(Context context, List<Map<String, Object>> items){
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return this.items != null ? this.items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return this.items != null ? this.items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, so they shift when a row above them is deleted.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A new row view gets a fresh ViewHolder. A recycled view must carry its ViewHolder as
            // its tag, because the tag is cast back here.
            if(convertView == null){
                viewHolder = new ViewHolder(this.context,R.layout.act_publish_drafts_item);
                convertView = viewHolder.getRootView();
            }else{
                viewHolder = (ViewHolder) convertView.getTag();
            }
            TextView title = (TextView) viewHolder.findView(R.id.tv_title);
            TextView date = (TextView) viewHolder.findView(R.id.tv_date);
            ImageView cover = (ImageView) viewHolder.findView(R.id.iv_cover);
            Map<String, Object> item = this.items.get(position);
            //标题
            String _title = DataUtil.objToStr(item.get("title"));
            title.setText(_title);
            //日期
            String _date = DataUtil.objToStr(item.get("updateTime"));
            date.setText(_date);
            //封面图片
            String _cover = DataUtil.objToStr(item.get("cover"));
            // An empty cover value falls back to the placeholder. Setting it explicitly also
            // replaces any image left on a recycled row.
            if(!_cover.equals("")){
                ImageLoaderHelper.getInstance().displayImage(this.context,_cover,cover);
            }
            else
            {
                cover.setImageDrawable(this.context.getResources().getDrawable(R.drawable.otherbg));
            }
            return convertView;
        }
    }
    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Releases the database helper created in onCreate.
        draftManager.close();
    }
}
