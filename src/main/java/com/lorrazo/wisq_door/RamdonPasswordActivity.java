/*
 * Shows a door password taken from the launching intent and lets the user share it through links
 * in the tag-based UI. The WeChat and QQ commands copy a message containing the password to the
 * clipboard and offer a dialog that opens the app. The other command hands the same text to the
 * system share chooser. Every share command needs shareText, which is only built when an intent is
 * present.
 */
package com.lorrazo.wisq_door;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;

public class RamdonPasswordActivity extends Activity {

    private String randomPassword;
    private long deadline;
    private String shareText;
    private TextView passwordView;
    private TextView deadlineView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_ramdon_password);

        passwordView = (TextView)findViewById(R.id.tv_randompw);
        deadlineView = (TextView)findViewById(R.id.tv_deadline);

        if (getIntent() != null ) {
            randomPassword = getIntent().getStringExtra("dortador_random_password");
            deadline = getIntent().getLongExtra("dortador_random_password_deadline", 0);
            // The message includes the password and instructions for entering it at the keypad;
            // all share paths send this text, not the bare password.
            shareText = "开锁密码为 "+randomPassword+" 。开锁步骤：先按“F”键，输入对应密码后再按“#”号键。切记不要分享给不相关的人。";
        }
        passwordView.setText(randomPassword);

        // The helper passes each link URL to handleShareCommand, which returns true only for the
        // three share commands.
        CtActEnvHelper.createCtTagUI(this, null, new CtActEnvHelper.OnCtViewUrlExecEvent() {
            @Override
            public boolean doExecUrl(Activity activity, View view, String url) {
                return handleShareCommand(view,url);
            }
        });

    }

    private boolean handleShareCommand(View view, String url) {
        // Commands are matched by prefix, so anything after the trailing slash is ignored.
        if ( url.startsWith("cmd://share_weixin/") ) {
            if ( shareText!=null ) {
                // getLaunchIntentForPackage returns null when the package is not installed; the
                // null is passed on so the dialog can say so.
                Intent intent = this.getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                shareToApp("微信", intent);
            }
            // Returns true even when shareText is null, so the command counts as handled but does
            // nothing.
            return true;
        }
        else if (url.startsWith("cmd://share_qq/")) {
            if ( shareText!=null ) {
                Intent intent = this.getPackageManager().getLaunchIntentForPackage("com.tencent.mobileqq");
                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                shareToApp("QQ", intent);
            }
            return true;
        }
        else if (url.startsWith("cmd://share_other/") ) {
            if ( shareText!=null ) {
                // Plain-text ACTION_SEND through a chooser lets the user pick any app that accepts
                // shared text.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, "发送到");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(Intent.createChooser(intent, "请选择发送方式"));
            }
            return true;
        }
        return false;
    }

    private void shareToApp(String appName, Intent intent) {
        // The text is copied before the dialog appears, so it stays on the clipboard even if the
        // user picks Close.
        copyToClipboard(shareText);
        String msg = "暂不支持发送文字到"+appName+"，我们已经帮您复制了密码，您可以打开"+appName+"粘贴分享。";
        UserApp.getInstance().createAlertBuilderInst(this)
                .setTitle("发送").setMessage(msg)
                .setPositiveButton("打开"+appName, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if ( intent != null ) {
                            startActivity(intent);
                        } else {
                            UserApp.showShortToast(RamdonPasswordActivity.this, "该设备没有安装"+appName);
                        }
                    }
                })
                .setNegativeButton("关闭",null)
                .create().show();
    }

    private void copyToClipboard(String content) {
        ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setText(content);
    }
}
