/*
 * Keeps one shared instance, made lazily under the class lock, which holds whatever Application
 * was last passed to initalize.
 */
package com.dortador.sdk;

import android.app.Application;

/**
 * SDK入口：保存应用对象，供SDK内部使用
 */
public class DortadorManager {
	private static DortadorManager instance;
	private Application application;

	public static synchronized DortadorManager getInstance() {
		if (instance == null)
			instance = new DortadorManager();
		return instance;
	}

	public void initalize(Application app) {
		this.application = app;
	}

	/**
	 * Returns null until initalize has been called.
	 */
	public Application getApplication() {
		return application;
	}
}
