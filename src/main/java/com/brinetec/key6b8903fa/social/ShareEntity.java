package com.brinetec.key6b8903fa.social;

import java.io.Serializable;

/**
 * What is shared: passed to the share providers' activities as the "shareEntity" intent extra.
 */
public class ShareEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	public String title;
	public String url;
	public String comment;

	public ShareEntity(String title, String url, String comment) {
		this.title = (title == null) ? "" : title;
		this.url = (url == null) ? "" : url;
		this.comment = (comment == null) ? "" : comment;
	}
}
