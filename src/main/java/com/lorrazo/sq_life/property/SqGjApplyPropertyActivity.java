/*
 * Configures the shared seek/submit screen for property repair reports: the title, a visible
 * mailbox icon, the community picker prompt and the submission URL. handleCmdUrl takes the mailbox
 * command itself and passes every other URL to SqCommonSeekActivity.
 */
package com.lorrazo.sq_life.property;

import android.view.View;
import android.widget.ImageView;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.sq_life.R;
import com.lorrazo.sq_life.common.SqCommonSeekActivity;

public class SqGjApplyPropertyActivity extends SqCommonSeekActivity {

    private ImageView mailboxIcon;

    @Override
    public void initExtra() {
        CtActEnvHelper.setViewValue(this,"middle_title","报事报修");
        mailboxIcon= (ImageView) findViewById(R.id.mailbox);
        mailboxIcon.setVisibility(View.VISIBLE);
        communityDialogTitle = "请选择所在小区";
        // communityText comes from the base class and may be null; the hint and visibility are set
        // only when it exists.
        if(communityText!=null) {
            communityText.setHint(communityDialogTitle);
            communityText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public String getCustomDataUrl() {
        return UserApp.getServerUrl() + "ct/utf8cv.nx?dataType=json&ctAction=NewAndSave&isWM=1&cvId=13282";
    }

    @Override
    protected boolean handleCmdUrl(View v, String url) {
        boolean ret = false;
        if(url.startsWith("cmd://mailbox/")) {
            UserApp.gotoUrlNoView(this, "act://mailbox/?mailboxType=2");
            ret = true;
        }else {
            ret = super.handleCmdUrl(v, url);
        }
        return ret;
    }
}
