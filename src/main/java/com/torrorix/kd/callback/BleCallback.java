/*
 * Listener for BleManager: it receives connection state codes, generate progress, NFC and response
 * codes, and tagged data frames.
 */
package com.torrorix.kd.callback;

import java.util.ArrayList;

/**
 * BleManager 回调：连接状态和 KD 返回的数据。
 */
public interface BleCallback {
	void onConnectState(int state);

	void onDataBlock(byte[] buffer);

	void onProgress(int progress);

	void onResponseCode(byte code);

	void onNfcState(int state);

	void onDataReceived(byte[] data, byte tag);

	void onListReceived(ArrayList<String> list, int listType);
}
