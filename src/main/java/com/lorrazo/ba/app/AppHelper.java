package com.lorrazo.ba.app;

/**
 * 应用辅助对象（UserApp.appHelper），由具体应用按需设置
 */
public class AppHelper {
}
