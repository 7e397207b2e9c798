package cn.selritro.guanjia.main;

import android.os.Bundle;

import cn.selritro.guanjia.R;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.common.helpers.TitleBarHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.weixun.chatlist.WxChatListFragment;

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
		if (getSupportFragmentManager().findFragmentById(R.id.main_chat_list) == null)
			getSupportFragmentManager().beginTransaction().add(R.id.main_chat_list, new WxChatListFragment()).commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		TitleBarHelper.resumeActivity(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		TitleBarHelper.pauseActivity(this);
	}
}
