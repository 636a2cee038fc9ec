/**
 * Stand-in for the Umeng push service: deliver(text) is how a test or the start pushes a text; it
 * reaches the registered MessageHandler on the main looper.
 */
package com.umeng.message;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class PushAgent {
	private static PushAgent instance = null;
	private Context context;
	private MessageHandler messageHandler = null;

	public interface MessageHandler {
		void onMessage(Context context, String text);
	}

	public static synchronized PushAgent getInstance(Context context) {
		if (null == instance) {
			instance = new PushAgent();
		}
		// 每次取最新的 Application（测试中每个用例都会新建一个）
		instance.context = context.getApplicationContext();
		return instance;
	}

	public void onAppStart() {
	}

	public void enable() {
	}

	public void setMessageHandler(MessageHandler messageHandler) {
		this.messageHandler = messageHandler;
	}

	/** Test/run hook: pushes a text to the registered handler, on the main looper. */
	public void deliver(final String text) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				messageHandler.onMessage(context, text);
			}
		});
	}
}
