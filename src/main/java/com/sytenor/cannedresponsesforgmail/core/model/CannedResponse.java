/*
 * Maps one saved email response to a row of the cannedResponses table through ORMLite annotations.
 * Each row holds the subject, the plain and HTML bodies, a snippet, an optional draft id, hidden
 * and canned flags, and a use count. Most accessors are synchronized on the instance, and only
 * setHidden also notifies the observers registered on the change tracker.
 */
package com.sytenor.cannedresponsesforgmail.core.model;

import com.sytenor.common.observer.Observable;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.UUID;

// defines the table name for the database
@DatabaseTable(tableName = "cannedResponses")
public class CannedResponse {
	/**
	 * Not annotated, so it is never stored; this object is passed to the tracker when the tracker
	 * is built.
	 */
	private Observable<CannedResponse> changeTracker = new Observable<CannedResponse>(this);
	
	// generated id guid
	@DatabaseField(columnName = "_id", id = true)
	private String id = UUID.randomUUID().toString();
	
	// the optional google draft id.
	@DatabaseField(columnName = "draftId")
	private String draftId = null;
	
	// is the response hidden
	@DatabaseField(columnName = "isHidden")
	private boolean isHidden = false;
	
	// is the response a canned response
	@DatabaseField(columnName = "isCanned")
	private boolean isCanned = false;
	
	// the subject for the email.
	@DatabaseField(columnName = "subject")
	private String subject = "";
	
	// the gmail generated snippet for the email.
	@DatabaseField(columnName = "snippet")
	private String snippet = "";
	
	// the plain text for the message.
	@DatabaseField(columnName = "messagePlainText")
	private String messagePlainText = "";
	
	// the html representation for the message.
	@DatabaseField(columnName = "messageHtml")
	private String messageHtml = "";
	
	// the number of times this canned response has been used.
	@DatabaseField(columnName = "timesUsed")
	private long timesUsed = 0;
	
	// get the id for the response.
	public synchronized String getId() {
		return id;
	}
	
	// set the number of times the response has been used.
	public synchronized void setTimesUsed(long value) {
		timesUsed = value;
	}
	
	// set the draft id from a gmail response.
	public synchronized void setDraftId(String value) {
		draftId = value;
	}
	
	// set the hidden state for the object
	public void setHidden(boolean value) {
		isHidden = value;
		// No other setter notifies observers; changes made through setCanned or setSubject, for
		// example, go unannounced.
		changeTracker.notifyObservers();
	}
	
	// get the hidden state for the object
	public boolean isHidden() {
		return isHidden;
	}
	
	// get the draft id from a gmail response.
	public synchronized String getDraftId() {
		return draftId;
	}
	
	// set the message subject
	public synchronized void setSubject(String value) {
		subject = value;
	}
	
	// get the message subject
	public synchronized String getSubject() {
		return subject;
	}
	
	// set the canned state for the response
	public void setCanned(boolean value) {
		isCanned = value;
	}
	
	// get the canned state for the response
	public boolean isCanned() {
		return isCanned;
	}
	
	// set the gmail-generated server snippet for the object
	public synchronized void setSnippet(String value) {
		snippet = value;
	}
	
	// set the message plain text body
	public synchronized void setMessagePlainText(String value) {
		messagePlainText = value;
	}

	// get the message plain text body
	public synchronized String getMessagePlainText() {
		return messagePlainText;
	}
	
	// set the message html body
	public void setMessageHtml(String value) {
		messageHtml = value;
	}
	
	// get the message html body
	public String getMessageHtml() {
		return messageHtml;
	}
	
	// get the snippet
	public synchronized String getSnippet() {
		return snippet;
	}
	
	public synchronized boolean isDraft() {
		// Returns true exactly when draftId is null, so setting any draft id makes this false.
		return draftId == null;
	}
	
	public synchronized long getTimesUsed() {
		return timesUsed;
	}
	
	public synchronized void incrementTimesUsed() {
		// Changes only the in-memory count; nothing here writes it to the database.
		timesUsed++;
	}
	
	public synchronized boolean isIncomplete() {
		// Uses isEmpty, so a subject of only spaces counts as filled. A null passed to setSubject
		// or setMessagePlainText makes this throw NullPointerException.
		return subject.isEmpty() || messagePlainText.isEmpty();
	}
	
	public Observable<CannedResponse> getChangeTracker() {
		return changeTracker;
	}
	
	// the default tostring behavior for the object
	@Override
	public synchronized String toString() {
		// Returns only the subject, so anything that displays the object through toString shows
		// just its subject.
		return subject;
	}
}
