/*
 * Base for every screen: onCreate creates a status-bar helper and keeps the application object,
 * cast to MApplication, for subclasses to use.
 */
package com.torrorix.kd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.torrorix.kd.application.MApplication;

/**
 * 所有界面的基类：状态栏、应用对象和共用的 Intent。
 */
public class BaseActivity extends FragmentActivity {
	protected StatusBarHelper statusBarHelper;
	protected MApplication helper;
	/**
	 * Shared Intent that subclasses fill with extras and pass to setResult when they return a
	 * value.
	 */
	protected Intent intent = new Intent();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		statusBarHelper = new StatusBarHelper(this);
		helper = (MApplication) getApplication();
	}
}
