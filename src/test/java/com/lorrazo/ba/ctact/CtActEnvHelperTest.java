/*
 * Checks CtActEnvHelper's filling of ${...} tokens. Tokens draw on user info, app city objects,
 * the activity's intent extras, view text looked up by id name, a loader's data and params, and a
 * row map. The file also checks that tagged views become click handlers that send their URLs
 * through AppUrlManager, and that cv_execwhen gates a URL on its filled condition. openActivity
 * gives every test an activity whose intent carries orderId 88.
 */
package com.lorrazo.ba.ctact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrazo.ba.app.UserApp;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = UserApp.class)
public class CtActEnvHelperTest {

    /**
     * Builds a full-lifecycle activity first, then swaps in the given content, so VIEW lookups and
     * tagged views resolve against that content.
     */
    private Activity openActivity(View content) {
        Intent intent = new Intent().putExtra("orderId", "88");
        Activity act = Robolectric.buildActivity(Activity.class, intent).setup().get();
        act.setContentView(content);
        return act;
    }

    @Test
    public void checkSpecValueExFillsTokensFromAppIntentViewsAndData() {
        UserApp app = UserApp.getInstance();
        app.getUserInfoMap().put("USERID", 42);
        app.putCityObject("CUR_CITYCODE", "1101");
        EditText name = new EditText(app);
        name.setId(cn.selritro.guanjia.R.id.message);
        LinearLayout root = new LinearLayout(app);
        root.addView(name);
        Activity act = openActivity(root);
        // The text is set after the activity exists; the filled value reflects the view's text at
        // fill time.
        name.setText("Li");
        CtDataLoader ldr = new CtDataLoader();
        ldr.dataMap.put("TITLE", "Notice");
        ldr.paraMap.put("PARAM_P_ID", "7");
        Map<String, Object> row = new HashMap<String, Object>();
        row.put("ID", 5);
        row.put("商家", new HashMap<String, Object>(java.util.Collections.singletonMap("名称", "Shop")));

        // USERID comes from the user info map, GPARAM[k] from city objects, INTENT[k] from intent
        // extras, and VIEW[name] from the text of the view whose id resource name is name.
        assertEquals("u=42&t=" + UserApp.getAppType() + "&c=1101&o=88&v=Li",
                CtActEnvHelper.checkSpecValueEx(act, "u=${USERID}&t=${APPTYPE}&c=${GPARAM[CUR_CITYCODE]}&o=${INTENT[orderId]}&v=${VIEW[message]}", null, null, true));
        // ID is read from the row, TITLE from the loader's dataMap, and PARAM_P_ID from its
        // paraMap. A dotted name walks into a nested map in the row.
        assertEquals("5 Notice 7 Shop", CtActEnvHelper.checkSpecValueEx(act, "${ID} ${TITLE} ${PARAM_P_ID} ${商家.名称}", ldr, row, true));
        assertEquals(UserApp.getServerRoot() + "/x", CtActEnvHelper.checkSpecValueEx(act, "${WEBURL}/x", null, null, true));
        // nested tokens are filled first; unknown ones vanish in brief mode and stay otherwise
        assertEquals("88", CtActEnvHelper.checkSpecValueEx(act, "${INTENT[${KEY}]}", null, new HashMap<String, Object>(java.util.Collections.singletonMap("KEY", "orderId")), true));
        assertEquals("a=", CtActEnvHelper.checkSpecValueEx(act, "a=${NOPE}", null, null, true));
        assertEquals("a=${NOPE}", CtActEnvHelper.checkSpecValue(act, "a=${NOPE}", null, null));
        // Null input text gives null back.
        assertNull(CtActEnvHelper.checkSpecValueEx(act, null, null, null, true));
    }

    @Test
    public void clickOnTaggedViewRunsItsActUrlThroughAppUrlManager() {
        LinearLayout root = new LinearLayout(UserApp.getInstance());
        Button btn = new Button(UserApp.getInstance());
        // The tag is split on newlines. The imgurl= line is an attribute, and each following line
        // is a URL that both run on click.
        btn.setTag("imgurl=http://img/x.png\nact://cv/?cvId=${CVID}&itemId=${ID}\ncmd://mine/?n=${ID}");
        TextView title = new TextView(UserApp.getInstance());
        // Filling also reaches TextView text, so "No.${ID}" turns into "No.3" with the row's ID.
        title.setText("No.${ID}");
        root.addView(btn);
        root.addView(title);
        Activity act = openActivity(root);
        Map<String, Object> row = new HashMap<String, Object>();
        row.put("CVID", 10105);
        row.put("ID", 3);
        final String[] handled = {null};
        // The callback sees each filled URL first. Returning false passes it on to AppUrlManager,
        // where the act URL starts CvActivity; returning true claims it.
        CtActEnvHelper.createCtTagUIEx(act, root, row, new CtActEnvHelper.OnCtViewUrlExecEvent() {
            @Override
            public boolean doExecUrl(Activity a, View v, String url) {
                if (!url.startsWith("cmd://mine/"))
                    return false;
                handled[0] = url;
                return true;
            }
        });
        assertEquals("No.3", title.getText().toString());

        btn.performClick();
        Intent started = shadowOf(act).getNextStartedActivity();
        // The act URL's query parameters arrive as string extras.
        assertEquals(CvActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("10105", started.getStringExtra("cvId"));
        assertEquals("3", started.getStringExtra("itemId"));
        assertEquals("cmd://mine/?n=3", handled[0]);
    }

    @Test
    public void cvExecWhenGatesTheUrlOnTheFilledCondition() {
        Activity act = openActivity(new LinearLayout(UserApp.getInstance()));
        UserApp.getInstance().putCityObject("DEMO_MODE", "0");
        // With DEMO_MODE "0" the filled condition '0'=='1' is false, so no toast appears. The
        // second URL writes && as %26%26 so the query split does not read & as a separator. Its
        // condition, '1'=='1' && !(2>10), is true.
        UserApp.gotoUrl(act, null, "cmd://toast/?msg=demo&cv_execwhen='${GPARAM[DEMO_MODE]}'=='1'");
        assertNull(ShadowToast.getTextOfLatestToast());
        UserApp.getInstance().putCityObject("DEMO_MODE", "1");
        UserApp.gotoUrl(act, null, "cmd://toast/?msg=demo&cv_execwhen='${GPARAM[DEMO_MODE]}'=='1' %26%26 !(2>10)");
        assertEquals("demo", ShadowToast.getTextOfLatestToast());
    }
}
