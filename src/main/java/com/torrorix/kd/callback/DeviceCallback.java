/*
 * Receives each learn-command frame from BleManager, with its payload and its error code byte.
 */
package com.torrorix.kd.callback;

/**
 * BleManager 回调：KD 对一条命令的应答。
 */
public interface DeviceCallback {
	void onCommandReceived(byte cmd, byte[] data, byte errCode);
}
