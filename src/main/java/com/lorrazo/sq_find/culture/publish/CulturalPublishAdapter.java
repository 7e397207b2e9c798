/*
 * Extends the media list adapter so it can also hold attachments already saved on the server. A
 * row with a "type" key is new media and keeps the base behaviour. A row without one is an
 * existing attachment: its note is kept in 文件备注, an edit marks it with update "1", its image is
 * loaded from the server by 内容ATTID, and its deletion is reported to the listener.
 */
package com.lorrazo.sq_find.culture.publish;

import android.content.Context;
import android.widget.ImageView;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtWebImageLoader;

import java.util.List;
import java.util.Map;

/**
 * 修改课程的附件列表：已有附件（REL_ATT：文件类型、内容ATTID、文件备注）与新加的媒体（有type）同列；
 * 改了备注的已有附件记为update，删除时告知监听者。
 */
public class CulturalPublishAdapter extends CulturalPublishSimpleAdapter {
	public interface OnDeleteListener {
		void onDelete(int position);
	}

	private OnDeleteListener onDeleteListener;

	public CulturalPublishAdapter(Context context, List<Map<String, Object>> items) {
		super(context, items);
	}

	public void setOnDeleteListener(OnDeleteListener l) {
		onDeleteListener = l;
	}

	@Override
	protected String describeKey(Map<String, Object> item) {
		// The "type" key alone tells new media, which uses describe, from existing attachments,
		// which use 文件备注.
		return item.containsKey("type") ? "describe" : "文件备注";
	}

	@Override
	protected void onDescribeChanged(Map<String, Object> item, String text) {
		if (item.containsKey("type")) {
			item.put("describe", text);
		} else if (!text.equals(DataUtil.toStr(item.get("文件备注")))) {
			item.put("文件备注", text);
			item.put("update", "1");
		}
	}

	@Override
	protected void onDelete(int position) {
		// Only existing attachments are reported. The base class calls this before removing the
		// row, so position still points at the deleted item.
		if (onDeleteListener != null && !items.get(position).containsKey("type"))
			onDeleteListener.onDelete(position);
	}

	@Override
	protected void showImage(ImageView img, Map<String, Object> item) {
		// An existing attachment whose 文件类型 is "2" gets no image loaded.
		if (item.containsKey("type"))
			super.showImage(img, item);
		else if (!"2".equals(DataUtil.toStr(item.get("文件类型"))))
			CtWebImageLoader.loadImageUrlToView(context, img, UserApp.getServerBaseUrl()
					+ "ct/utf8cv.nx?cvId=10662&sizeType=3&addparam_P_IMGDN=1&itemId=" + item.get("内容ATTID"));
	}
}
