/*
 * Serializable record for one remote control as returned by the server. keyId is the only int;
 * every other attribute, including frequency and times, stays a string, so no parsing or
 * validation happens here. RemoteControlAdapter reads keyId to build the image URL, and partNo and
 * frequency for the row text.
 */
package com.torrorix.kd.bean;

import java.io.Serializable;

/**
 * 遥控器：服务器返回的一条记录，13 个字段按顺序对应。
 */
public class RemoteControl implements Serializable {
	/**
	 * Used as the file name of the key image on the server, so it must match an image id there for
	 * the picture to load.
	 */
	private int keyId;
	private String partNo;
	private String kdVersionType;
	private String fccId;
	/**
	 * Plain text such as "315"; the list row appends MHz when it shows the value.
	 */
	private String frequency;
	private String codeHelp;
	/**
	 * Times stay as strings in whatever format the server sent; nothing here parses them.
	 */
	private String keyUpTime;
	private String customizePartNo;
	private String kdRcType2;
	private String displayFlag;
	private String select;
	private String sharedUserId;
	private String registerTime;

	public int getKeyId() {
		return keyId;
	}

	public void setKeyId(int keyId) {
		this.keyId = keyId;
	}

	public String getPartNo() {
		return partNo;
	}

	public void setPartNo(String partNo) {
		this.partNo = partNo;
	}

	public String getKdVersionType() {
		return kdVersionType;
	}

	public void setKdVersionType(String kdVersionType) {
		this.kdVersionType = kdVersionType;
	}

	public String getFccId() {
		return fccId;
	}

	public void setFccId(String fccId) {
		this.fccId = fccId;
	}

	public String getFrequency() {
		return frequency;
	}

	public void setFrequency(String frequency) {
		this.frequency = frequency;
	}

	public String getCodeHelp() {
		return codeHelp;
	}

	public void setCodeHelp(String codeHelp) {
		this.codeHelp = codeHelp;
	}

	public String getKeyUpTime() {
		return keyUpTime;
	}

	public void setKeyUpTime(String keyUpTime) {
		this.keyUpTime = keyUpTime;
	}

	public String getCustomizePartNo() {
		return customizePartNo;
	}

	public void setCustomizePartNo(String customizePartNo) {
		this.customizePartNo = customizePartNo;
	}

	public String getKdRcType2() {
		return kdRcType2;
	}

	public void setKdRcType2(String kdRcType2) {
		this.kdRcType2 = kdRcType2;
	}

	public String getDisplayFlag() {
		return displayFlag;
	}

	public void setDisplayFlag(String displayFlag) {
		this.displayFlag = displayFlag;
	}

	public String getSelect() {
		return select;
	}

	public void setSelect(String select) {
		this.select = select;
	}

	public void setSharedUserId(String sharedUserId) {
		this.sharedUserId = sharedUserId;
	}

	public String getRegisterTime() {
		return registerTime;
	}

	public void setRegisterTime(String registerTime) {
		this.registerTime = registerTime;
	}
}
