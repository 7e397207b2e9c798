package com.lorrazo.sq_life.mailbox;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RatingBar;

import com.lorrazo.ba.app.DataUtil;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.common.helpers.TitleBarHelper;
import com.lorrazo.sq_life.R;

import java.util.Map;

public class SqCommentActivity extends Activity{
    private RatingBar ratingBar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sq_comment);
        CtActEnvHelper.createCtTagUI(this, null, urlExecEvent);
        CtActEnvHelper.setViewValue(this,"middle_title","评价");
        initViews();
    }

    private void initViews() {
        ratingBar=(RatingBar)findViewById(R.id.ratingbar);
    }

    /**
     * Set at construction, so it exists when onCreate passes it to createCtTagUI.
     */
    CtActEnvHelper.OnCtViewUrlExecEvent urlExecEvent = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        public boolean doExecUrl(Activity act, View et, String sUrl) {
            return handleViewUrl(et, sUrl);
        }
    };

    protected boolean handleViewUrl(View et, String sUrl) {
        // Prefix match: any text after the slash still triggers a submit.
        if(sUrl.startsWith("cmd://submit_comment/")) {
            submitComment();
            return true;
        }
        return false;
    }

    /**
     * 执行提交评论动作
     */
    private void submitComment() {
        // The rating is truncated: 3.5 stars sends 3, and 0.5 becomes 0, which is refused with a
        // prompt before any request.
        int numStars=(int) ratingBar.getRating();
        if(numStars==0){
            UserApp.showMessage("请选择满意度");
            return;
        }
        // Comment text comes from the et_context view.
        String content= CtActEnvHelper.getCtViewValue(this,"et_context");
        CtUrlDataLoader dl = new CtUrlDataLoader();
        dl.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader dt) {
                Map<String, Object> dataMap = dt.dataMap;
                // Only a non-null map with STATE equal to OK closes the screen; any other reply
                // leaves it open with no message.
                if (dataMap != null) {
                    String code = DataUtil.asText(dataMap.get("STATE"));
                    if("OK".equals(code)){
                        UserApp.showShortToast(SqCommentActivity.this, "评价成功！");
                        SqCommentActivity.this.setResult(Activity.RESULT_OK);
                        SqCommentActivity.this.finish();
                    }
                }
            }

            @Override
            public void onDataError(String sError) {
                UserApp.showAlert(SqCommentActivity.this, "错误", sError);
            }
            @Override
            public void onDataCanceled() {
                UserApp.showMessage("\u83b7\u53d6\u6570\u636e\u64cd\u4f5c\u4e2d\u6b62");
                if (!isFinishing())
                    finish();
            }
            @Override
            public void afterFetchData() {
            }
        });
        dl.showProgress = true;
        // Only content is URL-encoded; PID and replyId go in as they are, and a missing extra
        // becomes the text null in the URL.
        dl.custDataUrl = UserApp.getServerBaseUrl() + "ct/utf8cv.nx?dataType=json&cvId=12402&itemId=1&isWM=1&tbId=" + getIntent().getStringExtra("PID")
                + "&objectId=" + getIntent().getStringExtra("replyId") + "&starValue=" + numStars
                + "&content=" + NetUtil.urlEncode(content)
                + "&optionId=-1";
        // init must come before loadData on this loader.
        dl.init(this, 1);
        dl.loadData();
    }

    @Override
    protected void onResume() {
        TitleBarHelper.resumeActivity(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        TitleBarHelper.pauseActivity(this);
        super.onPause();
    }
}
