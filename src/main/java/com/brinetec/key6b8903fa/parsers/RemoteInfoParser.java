/*
 * Fills a caller-supplied RemoteInfo from the server's XML reply with a SAX handler. Each end
 * tag's trimmed text goes to the field whose lower-case name matches the tag. Between the
 * featuredapp tags, inFeaturedApp sends id, title, msg, iconurl and userurl to
 * remoteInfo.featuredApp instead. The object is changed in place, so after a parse error it holds
 * the fields read so far.
 */
package com.brinetec.key6b8903fa.parsers;

import android.util.Log;

import com.brinetec.key6b8903fa.model.RemoteInfo;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the server information (getinfos reply) into RemoteInfo: one element per field,
 * named after the field in lower case, the featured app's fields inside <featuredapp>.
 * Booleans are 1 or 0.
 */
public class RemoteInfoParser extends DefaultHandler {

	private RemoteInfo remoteInfo;
	private StringBuffer buffer;
	private boolean inFeaturedApp = false;

	/**
	 * The featured app's fields are written through remoteInfo.featuredApp, so that object must
	 * already exist in the RemoteInfo passed here.
	 */
	public RemoteInfoParser(RemoteInfo inRemoteInfo) {
		super();
		remoteInfo = inRemoteInfo;
		buffer = new StringBuffer();
	}

	public void readInfos(InputStream is) {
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
	}

	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		// The flag stays set until the closing featuredapp tag, so every id or title before it is
		// taken as the featured app's.
		if (name.equals("featuredapp"))
			inFeaturedApp = true;
		buffer.setLength(0);
	}

	/**
	 * Booleans are true only for the exact text 1, so true or an empty element reads as false. A
	 * number that doesn't parse, an empty element included, is logged and leaves that field as it
	 * was. appcost reads as a double and the other numbers as int. A tag that matches no field,
	 * such as title outside featuredapp, is ignored.
	 */
	public void endElement(String uri, String localName, String name) throws SAXException {
		String value = buffer.toString().trim();
		try {
			if (name.equals("featuredapp"))
				inFeaturedApp = false;
			else if (inFeaturedApp) {
				if (name.equals("id")) remoteInfo.featuredApp.id = Integer.parseInt(value);
				else if (name.equals("title")) remoteInfo.featuredApp.title = value;
				else if (name.equals("msg")) remoteInfo.featuredApp.msg = value;
				else if (name.equals("iconurl")) remoteInfo.featuredApp.iconURL = value;
				else if (name.equals("userurl")) remoteInfo.featuredApp.userURL = value;
			}
			else if (name.equals("stat")) remoteInfo.stat = Integer.parseInt(value);
			else if (name.equals("showdonate")) remoteInfo.showDonate = value.equals("1");
			else if (name.equals("useradsid")) remoteInfo.userAdsID = value;
			else if (name.equals("blockapplication")) remoteInfo.blockApplication = value.equals("1");
			else if (name.equals("pushservicecheckdelay")) remoteInfo.pushServiceCheckDelay = Integer.parseInt(value);
			else if (name.equals("payscreenduration")) remoteInfo.payscreenduration = Integer.parseInt(value);
			else if (name.equals("payscreenshowratio")) remoteInfo.payscreenshowratio = Integer.parseInt(value);
			else if (name.equals("appcost")) remoteInfo.appcost = Double.parseDouble(value);
			else if (name.equals("paypalpaymentreceiver")) remoteInfo.paypalpaymentreceiver = value;
			else if (name.equals("paypalappid")) remoteInfo.paypalappid = value;
			else if (name.equals("showuserads")) remoteInfo.showUserAds = value.equals("1");
			else if (name.equals("showmmdads")) remoteInfo.showMMDAds = value.equals("1");
			else if (name.equals("adsid")) remoteInfo.adsID = value;
			else if (name.equals("useradratio")) remoteInfo.userAdRatio = Integer.parseInt(value);
			else if (name.equals("adsdisplaytime")) remoteInfo.adsDisplayTime = Integer.parseInt(value);
		}
		catch (NumberFormatException nfe) {
			Log.w("BrineTec", "RemoteInfoParser: invalid number for " + name + ": " + value);
		}
		buffer.setLength(0);
	}

	public void characters(char[] ch, int start, int length) throws SAXException {
		buffer.append(ch, start, length);
	}
}
