package com.lorrazo.ba.lib_loader;

import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.sq_find.business.SqBusinessListActivity;
import com.lorrazo.sq_find.culture.SqCulturalInfoActivity;
import com.lorrazo.sq_find.culture.publish.SqPublishCulturalActivity;
import com.lorrazo.sq_find.culture.publish.VideoRecoderActivity;
import com.lorrazo.sq_find.lifeservice.SqLifeServiceActvity;
import com.lorrazo.sq_find.multi.SqMultiGoverningActvity;
import com.lorrazo.sq_find.multi.SqMultiInfoActivity;
import com.lorrazo.sq_find.multi.SqPublishMultiActivity;
import com.lorrazo.sq_find.multi.SqPublishSafetyCourseActivity;
import com.lorrazo.sq_find.multi.SqSafetyCourseInfoActivity;
import com.lorrazo.sq_find.service.SqPublishServiceActivity;
import com.lorrazo.sq_find.service.SqServiceInfoActivity2;

public class SqFindLibLoader extends AppLibLoader {
    @Override
    public void onAppInit()
    {
        AppUrlManager.registerActParser("culturalinfo", SqCulturalInfoActivity.class.getName());
        // sq_serviceinfo opens SqServiceInfoActivity2, the service detail class imported from the
        // service package.
        AppUrlManager.registerActParser("sq_serviceinfo", SqServiceInfoActivity2.class.getName());
        AppUrlManager.registerActParser("multiinfo", SqMultiInfoActivity.class.getName());
        AppUrlManager.registerActParser("safetycourseinfo", SqSafetyCourseInfoActivity.class.getName());
        AppUrlManager.registerActParser("sqmultigover", SqMultiGoverningActvity.class.getName());
        AppUrlManager.registerUrlReplacer("app://sqmultigover/","act://sqmultigover/");
        // This is the same sq_eventinfo rewrite that SqEventLibLoader registers. This loader has
        // no parser for that name, so the rewritten URL depends on the parser the event loader
        // adds.
        AppUrlManager.registerUrlReplacer("app://sq_eventinfo/","act://sq_eventinfo/");
        AppUrlManager.registerActParser("sq_businesslist", SqBusinessListActivity.class.getName());
        AppUrlManager.registerActParser("video_recorder", VideoRecoderActivity.class.getName());
        // The public_* names open the publishing activities for services, cultural items, multi
        // items and safety courses.
        AppUrlManager.registerActParser("public_service", SqPublishServiceActivity.class.getName());
        AppUrlManager.registerActParser("public_cultural", SqPublishCulturalActivity.class.getName());
        AppUrlManager.registerActParser("public_multi", SqPublishMultiActivity.class.getName());
        AppUrlManager.registerActParser("public_course", SqPublishSafetyCourseActivity.class.getName());
        AppUrlManager.registerActParser("sixLifeService", SqLifeServiceActvity.class.getName());
        AppUrlManager.registerUrlReplacer("app://sixLifeService/","act://sixLifeService/");
    }
}
