package com.lorrazo.ba.lib_loader;

import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.sq_business.SqBusinessHomepageActivity;
import com.lorrazo.sq_business.SqBusinessSettledActivity;
import com.lorrazo.sq_business.SqPublishBusinessActivity;
import com.lorrazo.sq_common.util.AppPackageChecker;
import com.lorrazo.sq_coupon.CouponEventsActivity;
import com.lorrazo.sq_coupon.MyCouponActivity;
import com.lorrazo.sq_coupon.MyGroupCouponActivity;
import com.lorrazo.sq_coupon.SqCreateCouponActivity;
import com.lorrazo.sq_coupon.SqPublishGroupConponActivity;
import com.lorrazo.sq_events.SqEventInfoActivity;
import com.lorrazo.sq_events.SqWisqEventInfoActivity;
import com.lorrazo.sq_events.publish.SqPublishEventActivity;

public class SqEventLibLoader extends AppLibLoader {
    @Override
    public void onAppInit()
    {
        // Both branches register the same name, so the app variant decides which event detail
        // activity opens.
        if (AppPackageChecker.isGuanjiaApp()) {
            AppUrlManager.registerActParser("sq_eventinfo", SqEventInfoActivity.class.getName());
        } else {
            AppUrlManager.registerActParser("sq_eventinfo", SqWisqEventInfoActivity.class.getName());
        }
        // The rewrite is registered after the parser for the same name, and SqFindLibLoader
        // registers this same pair again.
        AppUrlManager.registerUrlReplacer("app://sq_eventinfo/","act://sq_eventinfo/");
        AppUrlManager.registerActParser("sq_publish_business", SqPublishBusinessActivity.class.getName());
        AppUrlManager.registerActParser("sq_shopInfo", SqBusinessHomepageActivity.class.getName());
        AppUrlManager.registerUrlReplacer("app://sq_shopInfo/","act://sq_shopInfo/");
        AppUrlManager.registerActParser("sq_myshopList", SqBusinessSettledActivity.class.getName());
        AppUrlManager.registerUrlReplacer("app://sq_myshopList/","act://sq_myshopList/");
        AppUrlManager.registerActParser("sq_myCouponList", MyCouponActivity.class.getName());
        AppUrlManager.registerUrlReplacer("app://sq_myCouponList/","act://sq_myCouponList/");
        AppUrlManager.registerActParser("sq_mygroupCouponList", MyGroupCouponActivity.class.getName());
        AppUrlManager.registerUrlReplacer("app://sq_mygroupCouponList/","act://sq_mygroupCouponList/");
        AppUrlManager.registerActParser("sq_activitysAggregate", CouponEventsActivity.class.getName());
        AppUrlManager.registerUrlReplacer("app://sq_activitysAggregate/","act://sq_activitysAggregate/");
        AppUrlManager.registerActParser("sq_publish_events", SqPublishEventActivity.class.getName());
        AppUrlManager.registerActParser("sq_publish_groupcoupon", SqPublishGroupConponActivity.class.getName());
        AppUrlManager.registerActParser("create_coupon", SqCreateCouponActivity.class.getName());
    }
}
