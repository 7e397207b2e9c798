/*
 * Detail screen for one property-service business, filled from intent extras. Name, address and
 * contact person are shown as given, while the fee scale and the service list are URL-decoded and
 * rendered as HTML text. The extras match the query names used by ConvenienceItemAdapter when it
 * opens this screen.
 */
package com.lorrazo.sq_life.convenience;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.common.helpers.TitleBarHelper;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.sq_life.R;

public class SqConvenienceDetailActivity extends CtFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_sq_convenience_detial);
        CtActEnvHelper.createCtTagUI(this, null, urlExecListener);
        // The fixed title is set before fillDetails, which does not change it.
        CtActEnvHelper.setViewValue(this, "middle_title", "详情页");

        fillDetails();
    }

    private void fillDetails() {
        Intent intent = getIntent();
        // Each extra is optional; a missing one leaves that view with its layout default.
        if (intent.hasExtra("bizname")) {
            CtActEnvHelper.setViewValue(this, "name", intent.getStringExtra("bizname"));
        }
        if (intent.hasExtra("address")) {
            CtActEnvHelper.setViewValue(this, "address", intent.getStringExtra("address"));
        }
        if (intent.hasExtra("linker")) {
            CtActEnvHelper.setViewValue(this, "linker", intent.getStringExtra("linker"));
        }
        if (intent.hasExtra("fee_scale")) {
            TextView feeScale = (TextView) findViewById(R.id.fee_scale);
            // The fee text is URL-decoded before it is parsed as HTML, so tags in the decoded text
            // render as formatting.
            feeScale.setText(Html.fromHtml(NetUtil.urlDecode(intent.getStringExtra("fee_scale"))));
        }
        if (intent.hasExtra("service_items")) {
            TextView services = (TextView) findViewById(R.id.services);
            // The service list is decoded and rendered the same way as the fee text.
            services.setText(Html.fromHtml(NetUtil.urlDecode(intent.getStringExtra("service_items"))));
        }
    }

    /**
     * Routes URL events from the tag-built UI to onUrlExec.
     */
    CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity theCtx, View theView, String url)
        {
            return onUrlExec(theView, url);
        }
    };

    /**
     * Returning false marks no URL as handled by this screen.
     */
    public boolean onUrlExec(View theView, String url) {
        return false;
    }

    @Override
    protected void onResume() {
        // The title-bar helper is resumed before the base class and paused before the base class
        // in onPause.
        TitleBarHelper.resumeActivity(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        TitleBarHelper.pauseActivity(this);
        super.onPause();
    }
}
