/*
 * Parses a contact thread's XML reply into a list of ContactMessageItem objects with a SAX
 * handler. readMessages starts an empty list, and the parser fills a fresh item at each message
 * start tag and appends it when its end tag closes. Text outside a message is ignored. On a parse
 * error the messages read so far are returned.
 */
package com.brinetec.key6b8903fa.parsers;

import android.util.Log;

import com.brinetec.key6b8903fa.model.ContactMessageItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the messages of a contact thread (listmsg_v2 reply):
 * <messages><message><date>unix time (GMT)</date><title/><msg/><from>sender's device id, empty for the manager</from>
 * <pseudo/><avatar>1 to 5</avatar></message>...</messages>
 */
public class ContactThreadParser extends DefaultHandler {

	private ArrayList<ContactMessageItem> messages;
	private ContactMessageItem _message;
	private StringBuffer buffer;

	public ContactThreadParser() {
		super();
		buffer = new StringBuffer();
	}

	public ArrayList<ContactMessageItem> readMessages(InputStream is) {
		messages = new ArrayList<ContactMessageItem>();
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
		return messages;
	}

	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		if (name.equals("message")) {
			_message = new ContactMessageItem(null, "", "", "", "");
		}
		// Clearing here means an element's value is only the text since its own start tag, so the
		// whitespace between child elements never reaches it.
		buffer.setLength(0);
	}

	public void endElement(String uri, String localName, String name) throws SAXException {
		if (_message != null) {
			String value = buffer.toString().trim();
			// The date is in seconds, so it is multiplied by 1000 for Date: 1369132200 becomes
			// 1369132200000 ms. A non-numeric date or avatar is logged and that field keeps its
			// initial value, while the rest of the message is still read.
			try {
				if (name.equals("message")) {
					messages.add(_message);
					_message = null;
				}
				else if (name.equals("date")) _message.date = new Date(Long.parseLong(value) * 1000);
				else if (name.equals("title")) _message.title = value;
				else if (name.equals("msg")) _message.message = value;
				else if (name.equals("from")) _message.from = value;
				else if (name.equals("pseudo")) _message.pseudo = value;
				else if (name.equals("avatar")) _message.avatar = Integer.parseInt(value);
			}
			catch (NumberFormatException nfe) {
				Log.w("BrineTec", "ContactThreadParser: invalid number for " + name + ": " + value);
			}
		}
		buffer.setLength(0);
	}

	public void characters(char[] ch, int start, int length) throws SAXException {
		buffer.append(ch, start, length);
	}
}
