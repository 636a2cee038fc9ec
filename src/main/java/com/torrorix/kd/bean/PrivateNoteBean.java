/*
 * Serializable holder for one user's text about a remote control, so the whole object can travel
 * through Java serialization. Every string field starts as an empty string rather than null, so
 * readers need no null check unless a setter was given null. The one int field, userStatus, starts
 * at 0. Some fields are reachable here only through setters.
 */
package com.torrorix.kd.bean;

import java.io.Serializable;

/**
 * 用户对某个遥控器的个性化内容（笔记、评论、定制号码和零售价）。
 */
public class PrivateNoteBean implements Serializable {
	private String noteTitle = "";
	private String noteAuthor = "";
	private String noteSubject = "";
	private String personalNote = "";
	/**
	 * Has no explicit initializer, unlike the strings, so it defaults to 0.
	 */
	private int userStatus;
	private String noteTag = "";
	private String feedbackNote = "";
	private String noteContent = "";
	private String customizePartNo = "";
	/**
	 * The price is kept as text, so no number format or currency is enforced here.
	 */
	private String price = "";

	public String getNoteTitle() {
		return noteTitle;
	}

	public void setNoteTitle(String noteTitle) {
		this.noteTitle = noteTitle;
	}

	public void setNoteAuthor(String noteAuthor) {
		this.noteAuthor = noteAuthor;
	}

	public void setNoteSubject(String noteSubject) {
		this.noteSubject = noteSubject;
	}

	public String getPersonalNote() {
		return personalNote;
	}

	public void setPersonalNote(String personalNote) {
		this.personalNote = personalNote;
	}

	public void setUserStatus(int userStatus) {
		this.userStatus = userStatus;
	}

	public void setNoteTag(String noteTag) {
		this.noteTag = noteTag;
	}

	public String getFeedbackNote() {
		return feedbackNote;
	}

	public void setFeedbackNote(String feedbackNote) {
		this.feedbackNote = feedbackNote;
	}

	public String getNoteContent() {
		return noteContent;
	}

	public void setNoteContent(String noteContent) {
		this.noteContent = noteContent;
	}

	public String getCustomizePartNo() {
		return customizePartNo;
	}

	public void setCustomizePartNo(String customizePartNo) {
		this.customizePartNo = customizePartNo;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}
}
