/*
 * Reuses the generic URL-data page for group info by putting a layout name and a data URL with a
 * groupId placeholder into the launching intent.
 */
package com.lorrazo.sq_message.contacts;

import android.content.Intent;
import android.os.Bundle;

import com.lorrazo.ba.ctact.CtUrlDataActivity;

/**
 * 群组资料页面（act://showGroupInfo/?groupId=..）：显示群组名称，可进入群聊
 */
public class GroupInfoActivity extends CtUrlDataActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The extras must be in the intent before super.onCreate runs.
		Intent i = getIntent();
		i.putExtra("layout", "act_group_info");
		i.putExtra("dataUrl", "${WEBURL}/ctweixun.nx?action=groupInfo&groupId=${INTENT[groupId]}");
		super.onCreate(savedInstanceState);
	}
}
