/*
 * Holds a menu entry's title and icon. The icon resource is resolved once in the constructor, so a
 * bad id throws Resources.NotFoundException there.
 */
package com.torrorix.kd.view;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * 弹出菜单的一项：标题和图标。
 */
public class MenuItem {
	private String title;
	private Drawable icon;

	public MenuItem(Context context, String title, int iconRes) {
		this.title = title;
		this.icon = context.getResources().getDrawable(iconRes);
	}

	public String getTitle() {
		return title;
	}

	public Drawable getIcon() {
		return icon;
	}
}
