/*
 * Plain Activity base for the SDK screens that adds a userName field for subclasses.
 */
package com.dortador.sdk.activity;

import android.app.Activity;

/**
 * SDK页面基类
 */
public class BaseActivity extends Activity {
	protected String userName;
}
