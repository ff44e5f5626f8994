/*
 * Holds one contact message in public mutable fields that callers read and write directly, with no
 * checks.
 */
package com.brinetec.key6b8903fa.model;

import java.util.Date;

public class ContactMessageItem {
	public Date   date;
	public String title;
	public String message;
	public String from;
	public String pseudo = "";
	public int    avatar = 1;
	
	public ContactMessageItem() {
	}
	
	/**
	 * Sets all fields but avatar, which stays 1; pseudo takes whatever is passed, null included,
	 * replacing its empty default.
	 */
	public ContactMessageItem(Date date, String title, String message, String from, String pseudo) {
		this.date    = date;
		this.title   = title;
		this.message = message;
		this.from    = from;
		this.pseudo  = pseudo;
	}
}
