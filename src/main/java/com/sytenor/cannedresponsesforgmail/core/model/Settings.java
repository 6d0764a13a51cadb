/*
 * Maps the app's display preferences to the settings table as a single row. By default snippets
 * are shown and closing on selection is on, while hidden responses and the notification are off.
 */
package com.sytenor.cannedresponsesforgmail.core.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Every instance starts with id 1 and there is no setter for it, so all instances share one
 * primary key and the table holds at most one row.
 */
@DatabaseTable(tableName = "settings")
public class Settings {
	// the id of the single settings row
	@DatabaseField(columnName = "_id", id = true)
	private int id = 1;
	
	// whether hidden responses are shown
	@DatabaseField(columnName = "isShowHiddenResponses")
	private boolean isShowHiddenResponses = false;
	
	// whether snippets are shown
	@DatabaseField(columnName = "isShowSnippets")
	private boolean isShowSnippets = true;
	
	// whether to close when a response is selected
	@DatabaseField(columnName = "isCloseWhenResponseIsSelected")
	private boolean isCloseWhenResponseIsSelected = true;
	
	// whether to show the notification
	@DatabaseField(columnName = "isShowNotification")
	private boolean isShowNotification = false;
	
	/**
	 * Setters change only the in-memory object; nothing here saves them.
	 */
	public void setShowHiddenResponses(boolean value) {
		isShowHiddenResponses = value;
	}
	
	public boolean isShowHiddenResponses() {
		return isShowHiddenResponses;
	}
	
	public void setShowSnippets(boolean value) {
		isShowSnippets = value;
	}
	
	public boolean isShowSnippets() {
		return isShowSnippets;
	}
	
	public void setCloseWhenResponseIsSelected(boolean value) {
		isCloseWhenResponseIsSelected = value;
	}
	
	public boolean isCloseWhenResponseIsSelected() {
		return isCloseWhenResponseIsSelected;
	}
	
	public void setShowNotification(boolean value) {
		isShowNotification = value;
	}
	
	public boolean isShowNotification() {
		return isShowNotification;
	}
}
