/*
 * Holds one mutable static request code, 10041, for the change-password screen.
 */
package com.lorrazo.account;

/**
 * 账户界面使用的请求编号
 */
public class AccountRequestCodes {
	public static int changePasswordCode = 10041;
}
