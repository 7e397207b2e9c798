/*
 * Backs a ListView with a caller-owned list of media maps. getView builds a fresh row for each
 * call and binds a text watcher and a delete button to that row's item. Edits and deletes go
 * through the protected hooks describeKey, onDescribeChanged, onDelete and showImage, so a
 * subclass can change how a row reads, saves and shows its data. The adapter writes straight into
 * the caller's maps and list.
 */
package com.lorrazo.sq_find.culture.publish;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.sq_common.util.BitmapUtils;
import com.lorrazo.sq_find.R;

import java.util.List;
import java.util.Map;

/**
 * 发布课程的媒体列表：每行一个图片/视频（type 1/2，path），可填写描述（describe），可删除。
 */
public class CulturalPublishSimpleAdapter extends BaseAdapter {
	protected Context context;
	protected List<Map<String, Object>> items;

	public CulturalPublishSimpleAdapter(Context context, List<Map<String, Object>> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// convertView is never reused, so each row gets its own watcher and listeners tied to
		// exactly one item.
		View v = LayoutInflater.from(context).inflate(R.layout.act_sq_cultural_publish_item, parent, false);
		final Map<String, Object> item = items.get(position);
		showImage((ImageView) v.findViewById(R.id.iv_media), item);
		EditText describe = (EditText) v.findViewById(R.id.et_describe);
		// The text is set before the watcher is added, so filling the row does not call
		// onDescribeChanged.
		describe.setText(DataUtil.toStr(item.get(describeKey(item))));
		describe.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) {
				onDescribeChanged(item, s.toString());
			}
		});
		v.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The onDelete hook runs before removal, so it still sees the item. The list is
				// then shortened and rows rebuilt, and every later row's position drops by one.
				onDelete(position);
				items.remove(position);
				notifyDataSetChanged();
			}
		});
		return v;
	}

	protected String describeKey(Map<String, Object> item) {
		return "describe";
	}

	protected void onDescribeChanged(Map<String, Object> item, String text) {
		item.put("describe", text);
	}

	protected void onDelete(int position) {
	}

	protected void showImage(ImageView img, Map<String, Object> item) {
		// Only type "1" is decoded from its file path; any other type leaves the image view as
		// inflated.
		if ("1".equals(DataUtil.toStr(item.get("type"))))
			img.setImageBitmap(BitmapUtils.decodeSampledFile(DataUtil.toStr(item.get("path"))));
	}
}
