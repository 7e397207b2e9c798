package cn.selritro.guanjia.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import cn.selritro.guanjia.R;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.common.helpers.TitleBarHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.weixun.chatlist.WxChatListFragment;
import com.uuzuche.lib_zxing.activity.CodeUtils;

/**
 * The main screen: the notice bar, the top-level entries (views whose tags hold the act:// URLs the
 * lib loaders register), and below them the chat list.
 */
public class MainActivity extends CtFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_main);
		CtActEnvHelper.createCtTagUI(this, null, null);
		UserApp.gotoUrlCtx(this, "app://init_notify_bar/");
		// After recreation the fragment manager restores the fragment already in
		// R.id.main_chat_list, so adding it unconditionally would stack a second chat list over
		// it.
		if (getSupportFragmentManager().findFragmentById(R.id.main_chat_list) == null)
			getSupportFragmentManager().beginTransaction().add(R.id.main_chat_list, new WxChatListFragment()).commit();
	}

	/**
	 * The scanner's reply (扫一扫, request 1): an app URL is opened once the user confirms, other text is shown.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && data != null) {
			final String text = data.getStringExtra(CodeUtils.RESULT_STRING);
			// A missing result type reads as 0 and is treated like any other non-success type, so
			// the user sees the failure message.
			if (data.getIntExtra(CodeUtils.RESULT_TYPE, 0) != CodeUtils.RESULT_SUCCESS)
				UserApp.showMessage("解析二维码失败");
			else if (text.startsWith("app://") || text.startsWith("cmd://") || text.startsWith("act://"))
				new AlertDialog.Builder(this).setTitle("扫描结果").setMessage(text)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The URL runs only after OK. Cancel just closes the dialog, and
								// text with any other scheme is never opened.
								UserApp.gotoUrlNoView(MainActivity.this, text);
							}
						}).setNegativeButton(android.R.string.cancel, null).show();
			else
				UserApp.showAlert(this, "扫描结果", text);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the pause call below so TitleBarHelper sees each resume matched by a pause.
		TitleBarHelper.resumeActivity(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		TitleBarHelper.pauseActivity(this);
	}
}
