/*
 * Lists the phone's contacts for picking one to add under a house, whose id arrives as the
 * "dortador_house_id" extra and is passed on. Each resume reloads contacts on a worker thread into
 * contactList, then the UI thread re-applies whatever is typed in the search box. Typing filters
 * contacts by number plus name into searchList, or shows a hint row holding the typed text when
 * nothing matches. Tapping a contact or the hint row opens ChildAccountAddActivity with
 * REQUEST_CODE, and an OK result from it ends this screen with RESULT_OK.
 */
package com.dortador.sdk.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dortador.sdk.adapter.ContactsAdapter;
import com.dortador.sdk.utils.ToolsUtil;

import java.util.ArrayList;
import java.util.List;

import org.linphone.Contact;
import org.linphone.compatibility.Compatibility;
import org.linphone.tools.StringUtil;

public class ContactsActivity extends BaseActivity{

	private String house_id;
	private LinearLayout ll_top_left;
	private EditText et_search;
	private TextView tv_name;
	private ListView ls_contacts;
	private LinearLayout rl_hint;
	
	/**
	 * Holds the full loaded list; this same instance is given to the adapter and is refilled in
	 * place on each load.
	 */
	private List<Contact> contactList;
	private ContactsAdapter adapter;
	/**
	 * Created on the first non-empty search; while the search box has text the adapter shows this
	 * list, so list positions index into it.
	 */
	private List<Contact> searchList;
	public final static int REQUEST_CODE = 0x102;
	private TextView tv_hint;
	/**
	 * Set from the child screen's result; decides whether leaving by the top-left button reports
	 * RESULT_OK.
	 */
	boolean isfresh = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If any layout or view lookup throws, onCreate returns with no adapter or listeners; the
		// later null checks on adapter and views cover that case.
		try {
			setContentView(ToolsUtil.getIdByName(getApplication(), "layout", "dortador_activity_contacts"));
			ll_top_left = (LinearLayout)findViewById(ToolsUtil.getIdByName(getApplication(), "id", "ll_top_left"));
			tv_hint = (TextView)findViewById(ToolsUtil.getIdByName(getApplication(), "id", "tv_hint"));
			tv_name = (TextView)findViewById(ToolsUtil.getIdByName(getApplication(), "id", "tv_name"));
			et_search = (EditText)findViewById(ToolsUtil.getIdByName(getApplication(), "id", "et_search"));
			ls_contacts = (ListView)findViewById(ToolsUtil.getIdByName(getApplication(), "id", "ls_contacts"));
			rl_hint = (LinearLayout)findViewById(ToolsUtil.getIdByName(getApplication(), "id", "rl_hint"));
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		if(getIntent() != null){
			house_id = getIntent().getStringExtra("dortador_house_id");
		}
		
		// An empty list and adapter are attached first so the view is ready before the load
		// started from onResume fills them.
		contactList = new ArrayList<Contact>();
		adapter = new ContactsAdapter(this, contactList);
		ls_contacts.setAdapter(adapter);
		
		ll_top_left.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(isfresh){
					setResult(RESULT_OK);
				}
				finish();
			}
		});
		
		et_search.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Every edit re-filters, and clearing the text brings back the full list.
				searchNumber(s.toString());
			}
		});
		
		ls_contacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				Intent intent = new Intent(ContactsActivity.this, ChildAccountAddActivity.class);
				intent.putExtra("dortador_house_id", house_id);
				
				// The source list must match what searchNumber last gave the adapter: with text
				// present, position 0 is the first match, not the first contact.
				if(et_search != null && (!TextUtils.isEmpty(et_search.getText())) && searchList != null){
					if(searchList.get(position)!= null){
						// The number is passed through StringUtil.getNormalNumber, and the
						// contact's name goes along as the nick name.
						intent.putExtra("dortador_number_key", StringUtil.getNormalNumber(searchList.get(position).getNumber()));
						intent.putExtra("dortador_nick_name_key", searchList.get(position).getName());
					}
				}else {
					if(contactList.get(position)!= null){
						intent.putExtra("dortador_number_key", StringUtil.getNormalNumber(contactList.get(position).getNumber()));
						intent.putExtra("dortador_nick_name_key", contactList.get(position).getName());
					}
				}
				
				startActivityForResult(intent, REQUEST_CODE);
			}
		});
		
		rl_hint.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// tv_name holds the search text written when nothing matched, so this path adds a
				// number that is not among the contacts.
				if(tv_name == null || TextUtils.isEmpty(tv_name.getText())){
					return;
				}
				
				// Text failing ToolsUtil.checkPhone only shows a toast; accepted text is sent
				// unnormalized and without a nick name.
				if(!ToolsUtil.checkPhone(tv_name.getText().toString())){
					ToolsUtil.toast(ContactsActivity.this, "请输入正确的手机号码");
					return;
				}
				
				Intent intent = new Intent(ContactsActivity.this, ChildAccountAddActivity.class);
				intent.putExtra("dortador_house_id", house_id);
				intent.putExtra("dortador_number_key", tv_name.getText().toString());
				
				startActivityForResult(intent, REQUEST_CODE);
			}
		});
		
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume picks up contacts changed while the screen was hidden.
        prepareContactsInBackground();
    }
	
	/** Creates contact cursor and fetch all contacts */
    public void prepareContactsInBackground() {
        new Thread(new Runnable() {
            public void run() {
                // The cursor and a new list are filled off the UI thread; contactList itself is
                // only changed on the UI thread, where searchNumber reads it.
                final Cursor cursor = Compatibility.getContactsCursor(getContentResolver());

                // With no cursor the list is left as it is and the UI is not refreshed.
                if (cursor == null)
                    return;
                final List<Contact> loaded = new ArrayList<Contact>();
                for (int i = 0; i < cursor.getCount(); i++) {
                    // Rows are read by index, and null results are dropped, so the loaded list may
                    // be shorter than the cursor count.
                    Contact contact = Compatibility.getContact(getContentResolver(), cursor, i);
                    if (contact != null)
                        loaded.add(contact);
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (contactList == null) {
                            contactList = new ArrayList<Contact>();
                        } else {
                            contactList.clear();
                        }
                        contactList.addAll(loaded);
						if (adapter != null) {
							adapter.updateListView(contactList);
						} else {
							adapter = new ContactsAdapter(ContactsActivity.this, contactList);
							if(ls_contacts != null){
								ls_contacts.setAdapter(adapter);
							}
						}
                    	// Re-running the current search rebuilds searchList from the fresh
                    	// objects, so the filtered view and item taps do not use stale contacts.
                    	if(et_search != null){
                    		String number = et_search.getText().toString();
                    		searchNumber(number);
                    	}
                    }
                });

                // The cursor is closed after the UI work is posted; that work only reads the
                // already filled loaded list, not the cursor.
                try {
                	cursor.close();
                } catch (Exception e) {}
            }
        }).start();
    }

	/**
	 * Filters contactList into searchList and switches between the result list and the not-found
	 * hint row; it does nothing until an adapter exists.
	 */
	private void searchNumber(String searchText) {
		if (adapter == null) {
			return;
		}
		
		if (TextUtils.isEmpty(searchText)) {
			if (rl_hint != null && rl_hint.getVisibility() == View.VISIBLE) {
				rl_hint.setVisibility(View.GONE);
			}
			if (ls_contacts != null && ls_contacts.getVisibility() == View.GONE) {
				ls_contacts.setVisibility(View.VISIBLE);
			}
			if(contactList != null){
				adapter.updateListView(contactList);
			}
		} else {
			if (searchList == null) {
				searchList = new ArrayList<Contact>();
			}

			// Only a null contactList can stop here, since searchList was just created if missing.
			if(contactList == null || searchList == null){
				return;
			}
			
			searchList.clear();
			for (Contact contact : contactList) {
				if ((contact != null)
						&& ((StringUtil.getNoNull(contact.getNumber())+ StringUtil.getNoNull(contact.getName())).contains(searchText.toString()))) {
					searchList.add(contact);
				}
			}

			if (searchList.size() > 0) {
				if (rl_hint != null && rl_hint.getVisibility() == View.VISIBLE) {
					rl_hint.setVisibility(View.GONE);
				}
				if (ls_contacts != null && ls_contacts.getVisibility() == View.GONE) {
					ls_contacts.setVisibility(View.VISIBLE);
				}
				if(tv_hint != null){
					tv_hint.setText("手机通讯录");
				}
				adapter.updateListView(searchList);
				if(ls_contacts != null){
					// Scrolls back to the top so the first match is visible after the list
					// shrinks.
					ls_contacts.setSelection(0);
				}
			}else {
				// With no match the list is hidden and the hint row shows the typed text, which
				// the hint row's click handler then offers to add.
				if (rl_hint != null && rl_hint.getVisibility() == View.GONE) {
					rl_hint.setVisibility(View.VISIBLE);
				}
				if (ls_contacts != null && ls_contacts.getVisibility() == View.VISIBLE) {
					ls_contacts.setVisibility(View.GONE);
				}
				if(tv_hint != null){
					tv_hint.setText("不在手机通讯录");
				}
				if(tv_name != null){
					tv_name.setText(searchText);
				}
				return;
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// An OK result with data closes this screen as well, passing RESULT_OK back; a missing
		// isFresh extra counts as true.
		if (requestCode == REQUEST_CODE && resultCode == RESULT_OK  && data != null) {
			isfresh = data.getBooleanExtra("isFresh", true);
			setResult(RESULT_OK);
			finish();
		}
	}
}
