/*
 * Reads an Atom feed into an RSSStream with a SAX handler. readStream resets the stream, lets the
 * parser drive startElement, characters and endElement, then derives linkRootUrl from the feed
 * link and calls parsePictures. Text is gathered in a shared buffer that is cleared at every start
 * and end tag. _item is non-null only between entry tags, and it decides whether a title or link
 * belongs to the entry or to the feed.
 */
package com.brinetec.key6b8903fa.parsers;

import com.brinetec.key6b8903fa.model.RSSStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an Atom feed: the feed's title and link, and its entries (title, alternate link,
 * summary as description, content, published or updated as date, category terms).
 */
public class ATOMStreamParser extends DefaultHandler {

	private RSSStream stream;
	private RSSStream.Item _item;
	private StringBuffer buffer;

	public ATOMStreamParser() {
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
		stream.linkRootUrl = RSSStreamParser.getRootUrl(stream.link);
		stream.parsePictures();
		return stream;
	}

	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		if (name.equals("entry")) {
			_item = new RSSStream.Item();
		} else if (name.equals("link")) {
			// The alternate link (rel missing or "alternate") is the page of the feed or entry.
			String rel = attributes.getValue("rel");
			String href = attributes.getValue("href");
			// Only links with no rel or with rel alternate count, so an entry's self, edit or
			// enclosure links never replace its page link.
			if (href != null && (rel == null || rel.equals("alternate"))) {
				if (_item != null)
					_item.link = href;
				else
					stream.link = href;
			}
		} else if (name.equals("category") && _item != null) {
			// When both are set, the human-readable label wins over the term.
			String term = attributes.getValue("label") != null ? attributes.getValue("label") : attributes.getValue("term");
			if (term != null)
				_item.categories.add(term);
		}
		buffer.setLength(0);
	}

	public void endElement(String uri, String localName, String name) throws SAXException {
		String value = buffer.toString().trim();
		if (name.equals("entry")) {
			stream.items.add(_item);
			_item = null;
		} else if (_item != null) {
			// updated is a fallback: it sets the date only when no published date came first, and
			// a published that comes after updated overwrites it.
			if (name.equals("title")) _item.title = value;
			else if (name.equals("summary")) _item.description = value;
			else if (name.equals("content")) _item.content_encoded = value;
			else if (name.equals("published")) _item.date = RSSStreamParser.parseDate(value);
			else if (name.equals("updated") && _item.date == null) _item.date = RSSStreamParser.parseDate(value);
		} else if (name.equals("title")) {
			stream.title = value;
		}
		buffer.setLength(0);
	}

	public void characters(char[] ch, int start, int length) throws SAXException {
		buffer.append(ch, start, length);
	}
}
