/*
 * Configures the common seek activity: initExtra sets the title, and getCustomDataUrl returns a
 * JSON data URL using the NewAndSave action.
 */
package com.lorrazo.sq_life.alarm;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.sq_life.common.SqCommonSeekActivity;

public class SqApplyAlarmActivity extends SqCommonSeekActivity {

    @Override
    public void initExtra() {
        CtActEnvHelper.setViewValue(this,"middle_title", "一键上报");
    }

    @Override
    public String getCustomDataUrl() {
        return UserApp.getServerBaseUrl()+"ct/utf8cv.nx?dataType=json&ctAction=NewAndSave&isWM=1&cvId=12083";
    }
}
