/*
 * Holds a parsed feed and its items, and fills each item's picture from the first <img> tag found
 * in its HTML. parsePictures() walks the items and passes the stream in, so root-relative image
 * paths can be resolved against linkRootUrl.
 */
package com.brinetec.key6b8903fa.model;

import android.text.Html;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RSSStream {			
	public String 				title;
	public String 				link = "";
	public String 				linkRootUrl = null;
	public ArrayList<Item> 		items;
	
	/**
	 * items must be set before this is called.
	 */
	public void						parsePictures() {	//	Populates picture fields
		for (int i = 0; i < items.size(); i++) {
			items.get(i).parsePicture(this);
		}
	}
	
	public static class Item implements Serializable {
		private static final long serialVersionUID = -1124282535004948597L;
		public String 				title = "";
		public String 				link = "";
		public String 				description = "";
		public String 				content_encoded = "";
		public String				picture = "";
		public Date 				date;
		public ArrayList<String> 	categories = new ArrayList<String>();		

		public void parsePicture(RSSStream inStream) {	//	inStream: used to get root URL (https://server)
			// Because parsePictureForString returns false on every path, an empty picture leads to
			// scanning both description and content_encoded, and an image in content_encoded
			// replaces one found in description.
			if (picture.equals("") && ! parsePictureForString(description, inStream))
				parsePictureForString(content_encoded, inStream);
		}

		private boolean parsePictureForString(String inString, RSSStream inStream) {
			if (inString != null) {
				String imgRegex = "<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>";
				Pattern imgPattern = Pattern.compile(imgRegex);
				Matcher imgMatcher = imgPattern.matcher(inString);
	
				if (imgMatcher.find()) {
					picture = imgMatcher.group(1);
					if (picture != null && picture.startsWith("//"))
						picture = "http:" + picture;
					else if (picture.startsWith("/") && inStream.linkRootUrl != null)
						picture = inStream.linkRootUrl + picture;
						
					if (picture != null)
						picture = Html.fromHtml(picture).toString();
				}
			}
			
			return false;	//	false unless we want to stop parsing
		}

		public String categoriesString() {
			int				i;
			String 			cs = "";
			
			// Joins at most three categories with commas and adds ... when more exist: [a,b,c,d]
			// gives "a, b, c...", [a,b,c] gives "a, b, c", an empty list gives "".
			for (i = 0; i < categories.size() && i < 3; i++) {
				cs += categories.get(i);
				if ((i != categories.size() - 1) && (i != 2))
					cs += ", ";
			}
			
			if (i == 3 && categories.size() > 3)
				cs += "...";
			
			return cs;
		}
	}
}
