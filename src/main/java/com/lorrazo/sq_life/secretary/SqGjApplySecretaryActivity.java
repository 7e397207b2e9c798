/*
 * Sets up the shared seek screen for finding a secretary. It sets the title, shows the mailbox
 * icon, sets the community picker hint and names form 13281 as the data source. It also handles
 * the mailbox command before passing any other command to the parent.
 */
package com.lorrazo.sq_life.secretary;

import android.view.View;
import android.widget.ImageView;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.sq_life.R;
import com.lorrazo.sq_life.common.SqCommonSeekActivity;

/**
 * 找书记
 */
public class SqGjApplySecretaryActivity extends SqCommonSeekActivity {
    private ImageView mailboxView;

    @Override
    public void initExtra(){
        // The fixed title is the default, and an intent "title" extra replaces it.
        CtActEnvHelper.setViewValue(this,  "middle_title", "找书记");
        if(getIntent().hasExtra("title"))
            CtActEnvHelper.setViewValue(this,  "middle_title", getIntent().getStringExtra("title"));
        mailboxView = (ImageView) findViewById(R.id.mailbox);
        mailboxView.setVisibility(View.VISIBLE);
        communityDialogTitle = "请选择小区";
        // The parent's community text view may not exist in this layout, so its hint and
        // visibility are set only when it is present.
        if (communityText != null) {
            communityText.setHint(communityDialogTitle);
            communityText.setVisibility(View.VISIBLE);
        }
    }
    @Override
    public String getCustomDataUrl() {
        return  UserApp.getServerBaseUrl() + "ct/utf8cv.nx?dataType=json&ctAction=NewAndSave&isWM=1&cvId=13281";
    }

    @Override
    protected boolean handleCmdUrl(View clickView, String url) {
        boolean rtn = false;
        // Mailbox commands open the mailbox with mailboxType=1 and are reported as handled.
        if (!rtn && url.startsWith("cmd://mailbox/")) {
            // 打开信箱
            rtn = true;
            UserApp.gotoUrlNoView(this, "act://mailbox/?mailboxType=1");
        }
        // Any command that was not handled here falls through to the parent, so its shared
        // commands still work.
        if (!rtn)
            rtn = super.handleCmdUrl(clickView, url);
        return rtn;
    }
}
