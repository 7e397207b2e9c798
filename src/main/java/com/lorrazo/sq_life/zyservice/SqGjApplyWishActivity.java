/*
 * Submission form built on SqCommonSeekActivity, with page type "1" giving the micro-action
 * variant and any other value the wish variant. The page type picks the title, the submit cvId and
 * the list that the mailbox command opens. A successful submit bumps both the wish and the
 * micro-action update counters for the current user, so those lists reload when they next resume.
 */
package com.lorrazo.sq_life.zyservice;

import android.view.View;
import android.widget.ImageView;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.sq_life.R;
import com.lorrazo.sq_life.common.SqCommonSeekActivity;
import com.lorrazo.sq_life.microaction.SqMicroActionListActivity;

public class SqGjApplyWishActivity extends SqCommonSeekActivity {

    private ImageView mailboxIcon;
    /**
     * Read once in initExtra; getCustomDataUrl and handleCmdUrl depend on it being set there
     * first.
     */
    private String pageType = "0";

    @Override
    public void initExtra() {
        if (getIntent().hasExtra("pageType")) {
            pageType = getIntent().getStringExtra("pageType");
        }

        if (pageType.equals("1")) {
            CtActEnvHelper.setViewValue(this, "middle_title", "微行动");
        } else {
            CtActEnvHelper.setViewValue(this, "middle_title", "微心愿");
        }

        mailboxIcon = (ImageView) findViewById(R.id.mailbox);
        mailboxIcon.setImageResource(R.drawable.my_wish);
        mailboxIcon.setVisibility(View.VISIBLE);
    }

    @Override
    public String getCustomDataUrl() {
        // "1" posts to cvId 711058, and anything else posts to 711039.
        if (pageType.equals("1")) {
            return UserApp.getServerBaseUrl() + "ct/utf8cv.nx?dataType=json&ctAction=NewAndSave&isWM=1&cvId=711058";
        }
        return UserApp.getServerBaseUrl() + "ct/utf8cv.nx?dataType=json&ctAction=NewAndSave&isWM=1&cvId=711039";
    }

    @Override
    protected boolean handleCmdUrl(View v, String url) {
        boolean ret = true;
        if (url.startsWith("cmd://mailbox/")) {
            if (pageType.equals("1")) {
                // Both targets receive pageType=1, which HumbleWishListActivity treats as the
                // user's own list: add button hidden and title set to its own wording.
                UserApp.gotoUrlNoView(this, "act://" + SqMicroActionListActivity.class.getName() + "/?pageType=1");
            } else {
                UserApp.gotoUrlNoView(this, "act://" + HumbleWishListActivity.class.getName() + "/?pageType=1");
            }
        } else {
            // Every other command goes to the base class, and its result is returned unchanged.
            ret = super.handleCmdUrl(v, url);
        }
        return ret;
    }

    @Override
    public void onSubmitSuccess() {
        // 通知心愿列表和微行动列表更新数据
        UserApp.getInstance().incrementUpdateCounter("WISHLIST_" + UserApp.getInstance().getUserId());
        // Both counters are bumped whatever the page type, so both kinds of list recheck on
        // resume.
        UserApp.getInstance().incrementUpdateCounter("MICROACTIONLIST_" + UserApp.getInstance().getUserId());
    }

}
