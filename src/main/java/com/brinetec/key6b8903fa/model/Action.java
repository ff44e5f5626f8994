/*
 * Parses an action string of the form type:param1|param2|... into a type and an ordered parameter
 * list. Strings that fail isValidAction leave the type null and the list empty.
 */
package com.brinetec.key6b8903fa.model;

import java.util.ArrayList;

public class Action {

	// Parses "type:param1|param2|..."
	public Action(String actionURL) {
		this.actionURL = actionURL;
		
		if(isValidAction()) {
			System.out.println("actionURL=" + actionURL);
			String remainder = actionURL;
			int pos = remainder.indexOf(":");
			// The split is at the first colon only. For example, "state:home|fade|slideright"
			// gives type "state" and params "home", "fade" and "slideright"; any later colons stay
			// inside the params.
			_type = remainder.substring(0, pos);
			remainder = remainder.substring(pos + 1);
			int i = 0;
			while(true) {
				// The last segment is always added, so "a:" yields one empty param and "a:x|"
				// yields "x" and "".
				if(remainder.indexOf("|") == -1) {
					_params.add(remainder);
					break;
				}
				pos = remainder.indexOf("|");
				_params.add(remainder.substring(0, pos));
				remainder = remainder.substring(pos + 1);
				i++;
			}
		}
	}	
	
	public boolean isValidAction() {
		return (actionURL != null && !actionURL.equals("") && !actionURL.equals("null") && !actionURL.equals("undefined") && actionURL.indexOf(":") != -1) ? true : false; 
	}
	
	public String type() {
		return this._type;
	}

	public String param(int i) {
		// An index past the end returns null rather than throwing, so callers can probe optional
		// params.
		if(i >= _params.size()) {
			return null;
		}
		
		return _params.get(i);
	}


	
	private String actionURL = "";
	private String _type = null;
	private ArrayList<String> _params = new ArrayList<String>();
}
