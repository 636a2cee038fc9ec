/*
 * Application object that sets up the global image loader with its default configuration before
 * any screen runs. It also registers a push handler that writes each incoming message text into
 * preferences. Besides that it keeps a list of activities that callers add and remove, and an
 * update-available flag that lives only as long as the process.
 */
package com.torrorix.kd.application;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.torrorix.kd.storage.SettingsStore;
import com.umeng.message.PushAgent;

/**
 * 应用对象：初始化图片加载器和推送处理，记录打开的 Activity 和数据更新标志。
 */
public class MApplication extends Application {
	/**
	 * Changed only through addActivity and removeActivity; adding the same activity twice stores
	 * it twice.
	 */
	private List<Activity> activities = new ArrayList<Activity>();
	private boolean updateAvailable = false;	// 服务器有新数据

	@Override
	public void onCreate() {
		super.onCreate();
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		// 推送消息先存起来，MainActivity 的 NoticeTask 再显示
		PushAgent.getInstance(this).setMessageHandler(new PushAgent.MessageHandler() {
			@Override
			public void onMessage(Context context, String text) {
				// Each message overwrites the PushMsg key, so only the latest one survives until
				// it is read. The preferences name must match the one the reader opens.
				new SettingsStore(context, "torrorix_kdcn_saveUser").setPushMsg(text);
			}
		});
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	public void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	public boolean isUpdateAvailable() {
		return updateAvailable;
	}

	public void setUpdateAvailable(boolean updateAvailable) {
		this.updateAvailable = updateAvailable;
	}
}
