/*
 * Registers the shop screens (addresses, products, cart, orders and payment) with AppUrlManager at
 * startup. Each route name is paired with the fully qualified class name of its activity. This
 * loader does not override URL handling, so URL calls are left to AppLibLoader's own onAppURLCall.
 */
package com.lorrazo.ba.lib_loader;

import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.sq_address.AddAddressActivity;
import com.lorrazo.sq_address.MyAddressActivity;
import com.lorrazo.sq_business_order.SqBusinessOrderManagerActivity;
import com.lorrazo.sq_order.MyOrderActivity;
import com.lorrazo.sq_order.MyOrderDetailActivity;
import com.lorrazo.sq_pay.PayDetailActivity;
import com.lorrazo.sq_pay.PaySuccessActivity;
import com.lorrazo.sq_pay.SqPaymentOrderActivity;
import com.lorrazo.sq_products.SqProductInfoActivity;
import com.lorrazo.sq_products.SqProductsManagerActivity;
import com.lorrazo.sq_products.SqPublishGoodsActivity;
import com.lorrazo.sq_shopcart.SqShopCartActivity;

/**
 * 和社区商品相关lib加载器
 */
public class SqProductLibLoader extends AppLibLoader {
    /**
     * Every route name here is distinct. The value passed is the class name string from getName(),
     * not the class itself.
     */
    @Override
    public void onAppInit() {
        AppUrlManager.registerActParser("addAddress", AddAddressActivity.class.getName());
        AppUrlManager.registerActParser("myAddress", MyAddressActivity.class.getName());
        AppUrlManager.registerActParser("sq_productinfo", SqProductInfoActivity.class.getName());
        AppUrlManager.registerUrlReplacer("app://sq_productinfo/", "act://sq_productinfo/");
        AppUrlManager.registerActParser("sq_shopcart",SqShopCartActivity.class.getName());
        AppUrlManager.registerActParser("sq_publish_goods",SqPublishGoodsActivity.class.getName());
        AppUrlManager.registerActParser("sq_myorder",MyOrderActivity.class.getName());
        AppUrlManager.registerActParser("product_manager",SqProductsManagerActivity.class.getName());
        AppUrlManager.registerActParser("sq_payment_order",SqPaymentOrderActivity.class.getName());
        AppUrlManager.registerActParser("sq_business_ordermanager",SqBusinessOrderManagerActivity.class.getName());
        AppUrlManager.registerActParser("pay_success", PaySuccessActivity.class.getName());
        AppUrlManager.registerActParser("sq_myorder_detail",MyOrderDetailActivity.class.getName());
        AppUrlManager.registerActParser("pay_detail", PayDetailActivity.class.getName());
    }
}
