/*
 * Reads an RSS 2.0 feed into an RSSStream with a SAX handler, and holds the link and date helpers
 * the Atom parser shares. readStream resets the stream, lets the parser call startElement,
 * characters and endElement, then sets linkRootUrl and runs parsePictures. _item is set only
 * between item tags and inImage only inside image. Together they decide whether a title or link
 * belongs to an item, to the channel or to neither.
 */
package com.brinetec.key6b8903fa.parsers;

import com.brinetec.key6b8903fa.model.RSSStream;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an RSS 2.0 feed: the channel's title and link, and its items (title, link, description,
 * content:encoded, pubDate or dc:date, category, and an image enclosure or media:thumbnail as picture).
 */
public class RSSStreamParser extends DefaultHandler {

	private RSSStream stream;
	private RSSStream.Item _item;
	private boolean inImage = false;
	private StringBuffer buffer;

	public RSSStreamParser() {
		super();
		buffer = new StringBuffer();
	}

	public RSSStream readStream(InputStream is) {
		stream = new RSSStream();
		stream.items = new ArrayList<RSSStream.Item>();
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			sp.parse(is, this);
		}
		catch (ParserConfigurationException pce) {
			System.out.println(pce);
			pce.printStackTrace();
		}
		catch (SAXException se) {
			System.out.println(se);
			se.printStackTrace();
		}
		catch (IOException ioe) {
			System.out.println(ioe);
			ioe.printStackTrace();
		}
		stream.linkRootUrl = getRootUrl(stream.link);
		stream.parsePictures();
		return stream;
	}

	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		if (name.equals("item")) {
			_item = new RSSStream.Item();
		} else if (name.equals("image")) {
			inImage = true;
		} else if (_item != null && _item.picture.equals("")) {
			String type = attributes.getValue("type");
			String url = attributes.getValue("url");
			if (url != null && ((name.equals("enclosure") && type != null && type.startsWith("image/"))
					|| name.equals("media:thumbnail")
					|| (name.equals("media:content") && (type == null || type.startsWith("image/")))))
				_item.picture = url;
		}
		buffer.setLength(0);
	}

	public void endElement(String uri, String localName, String name) throws SAXException {
		String value = buffer.toString().trim();
		if (name.equals("item")) {
			stream.items.add(_item);
			_item = null;
		} else if (name.equals("image")) {
			inImage = false;
		} else if (_item != null) {
			if (name.equals("title")) _item.title = value;
			else if (name.equals("link")) _item.link = value;
			else if (name.equals("description")) _item.description = value;
			else if (name.equals("content:encoded")) _item.content_encoded = value;
			else if (name.equals("pubDate") || name.equals("dc:date")) _item.date = parseDate(value);
			else if (name.equals("category")) _item.categories.add(value);
		} else if (!inImage) {
			if (name.equals("title")) stream.title = value;
			else if (name.equals("link")) stream.link = value;
		}
		buffer.setLength(0);
	}

	public void characters(char[] ch, int start, int length) throws SAXException {
		buffer.append(ch, start, length);
	}

	/** The scheme and host of a link (https://server), or null. */
	static String getRootUrl(String link) {
		// Only protocol and authority are kept, so a port stays while path and query go. A null or
		// malformed link gives null.
		try {
			URL url = new URL(link);
			return url.getProtocol() + "://" + url.getAuthority();
		} catch (Exception e) {
			return null;
		}
	}

	/** Reads an RFC 822 date (RSS) or an ISO 8601 date (dc:date, Atom); null if neither. */
	static Date parseDate(String s) {
		// Each RFC 822 pattern is tried in turn with US month and day names, and the first that
		// parses wins.
		String[] rfc822 = { "EEE, dd MMM yyyy HH:mm:ss Z", "EEE, dd MMM yyyy HH:mm:ss zzz", "dd MMM yyyy HH:mm:ss Z", "EEE, dd MMM yyyy HH:mm Z" };
		for (int i = 0; i < rfc822.length; i++) {
			try {
				return new SimpleDateFormat(rfc822[i], Locale.US).parse(s);
			} catch (ParseException e) {
			}
		}

		// ISO 8601: 2013-05-21T10:30:00Z, 2013-05-21T10:30:00.000+02:00, 2013-05-21
		String iso = s.replaceFirst("\\.\\d+", "").replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
		// The string has already been normalized for SimpleDateFormat's Z: fractional seconds are
		// dropped, a final Z becomes +0000 and the colon in the offset is removed. So
		// 2013-05-21T10:30:00.000+02:00 becomes 2013-05-21T10:30:00+0200 and matches the first
		// pattern.
		String[] isoFormats = { "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mmZ", "yyyy-MM-dd" };
		for (int i = 0; i < isoFormats.length; i++) {
			try {
				return new SimpleDateFormat(isoFormats[i], Locale.US).parse(iso);
			} catch (ParseException e) {
			}
		}
		System.out.println("Unreadable stream date: " + s);
		return null;
	}
}
