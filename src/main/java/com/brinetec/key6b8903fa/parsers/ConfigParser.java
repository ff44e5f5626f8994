/*
 * Parses an XML app configuration with a SAX handler into a Configuration model, one pass per call
 * over a shared InputStream. In header mode it fills global data (servers, customization,
 * resources, dock, surveys, init) and stops at the states element by throwing a SAXException with
 * the message "endparsing". In state mode it parses from the stream's current position and stops
 * the same way when the first state element closes, handing back that state.
 * collectStatesLocationsInFile scans raw bytes to record each state id's byte offset, so a caller
 * can skip to an offset and then parse just that state. startElement and endElement share
 * currentState, the text buffer and the objects under construction; for control-based states they
 * build a control tree with arrayStack, where each item pushes a placeholder that its type element
 * later replaces with a concrete control.
 */
package com.brinetec.key6b8903fa.parsers;

import android.util.Log;

import com.brinetec.key6b8903fa.model.Configuration;
import com.brinetec.key6b8903fa.model.Configuration.FreeLayoutState;
import com.brinetec.key6b8903fa.model.Configuration.FreeLayoutState.Container;
import com.brinetec.key6b8903fa.model.Configuration.FreeLayoutState.Control;
import com.brinetec.key6b8903fa.model.Configuration.FreeLayoutState.SurveyControl;
import com.brinetec.key6b8903fa.model.Configuration.PhonebookState.PhonebookContact;
import com.brinetec.key6b8903fa.model.Configuration.Survey;
import com.brinetec.key6b8903fa.model.Configuration.Survey.SurveyPage;
import com.brinetec.key6b8903fa.model.Configuration.Survey.SurveyPage.SurveyChoices;
import com.brinetec.key6b8903fa.model.Configuration.Survey.SurveyPage.SurveyChoices.SurveyChoice;
import com.brinetec.key6b8903fa.model.Configuration.Survey.SurveyPage.SurveyPageAnswer;
import com.brinetec.key6b8903fa.model.Configuration.Survey.SurveyPage.SurveyPageAnswer.SurveyPageAnswerCheckSelection;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX callback handler; each public read method runs a full SAX parse with this object as the
 * handler, so all the per-element fields below persist between callbacks and also between
 * successive reads on the same instance.
 */
public class ConfigParser extends DefaultHandler {

	/**
	 * Selects where parsing is cut short: header mode ends at the states element, state mode ends
	 * at the first closing state element.
	 */
	enum ReadMode {ReadModeHeader, ReadModeState}
	/**
	 * Set at the start of readConfigHeader or readConfigState and checked in startElement (states)
	 * and endElement (state) to decide when to throw the "endparsing" exception.
	 */
	private ReadMode readMode;
	
	/**
	 * Target model: created empty by the constructor for header reads, replaced by the caller's
	 * configuration in readConfigState so a parsed state is appended to that configuration's
	 * states list.
	 */
	private Configuration config;
	/**
	 * Next value for uniqueInternalID; the type handler assigns it and then increments it, so the
	 * first control created gets 1, the next 2, and numbering keeps rising across all states
	 * parsed by this instance.
	 */
	private int currentUniqueControlID = 1;
	
	/**
	 * Holds the character data received since the last start or end tag; both tag handlers clear
	 * it on exit, so at an end tag it contains exactly the text of a leaf element, while for an
	 * element that has children it contains only the text after its last child.
	 */
	private StringBuffer buffer;      
	/**
	 * Stream consumed by every read method; each call continues from wherever the previous read or
	 * skip left it.
	 */
	private InputStream is;
		
	/**
	 * Objects under construction; the start tag creates or selects them and the matching end tags
	 * fill and commit them, so they are only meaningful between those events.
	 */
	private com.brinetec.key6b8903fa.model.Configuration.State _state;
	private com.brinetec.key6b8903fa.model.Configuration.SelectItemState.Item _item;
	private com.brinetec.key6b8903fa.model.Configuration.DisplayTextState.Page _page;
	private com.brinetec.key6b8903fa.model.Configuration.TableEntriesState.TableEntriesRow _row;
	private com.brinetec.key6b8903fa.model.Configuration.PhonebookState.PhonebookContact _contact;
	
	/**
	 * Coarse position inside the document; it decides which object text is written to when tags
	 * such as title, text or url are shared by several kinds of state.
	 */
	protected enum ParserState {
		IN_CONFIGURATION, IN_DOCK, IN_DOCK_ITEM, IN_PAYPAL,
		IN_SELECT_ITEM, IN_SELECT_ITEM_MENU, IN_SELECT_ITEM_MENU_ITEM, IN_DISPLAY_TEXT, IN_INPUT_TEXT, IN_CONTACT, IN_MAKE_CALL, IN_SEND_SMS, IN_OPEN_URL, IN_OPEN_EMAIL,IN_RSS_STREAM, IN_MEDIA_STREAM, IN_SHOW_HTML, IN_TABLE_ENTRIES, IN_FREE_LAYOUT, IN_FREE_LAYOUT_HBAR, IN_DYNAMIC_LIST, IN_PUSH_NEWS, IN_SLIDE_MENU, IN_INTERSTITIAL, IN_PHONEBOOK,
		UNDEFINED_STATE
	}
	/**
	 * Each frame records what a nested c, values, valuesactions, sortvalues, sortcriteria or
	 * array-typed unknown element holds; the frame's items stack has one entry per open item
	 * element.
	 */
	@SuppressWarnings("rawtypes")
	private Stack<ArrayItem> arrayStack;  // For each nested element, store an array item, describing the parent items.
	/**
	 * Stack frame for one nested list element: type names the element that opened it (empty for
	 * c), and items holds one entry per currently open item, first a plain Object placeholder and
	 * then the control that replaces it.
	 */
	private class ArrayItem {
		/**
		 * Compared against the closing tag name for unknown array elements and against "values",
		 * "valuesactions", "sortvalues" or "sortcriteria" when routing a plain value item.
		 */
		String type = "";
		Stack<Object> items;
		public ArrayItem() {
			items = new Stack<Object>();
		}
		public ArrayItem(String type) {
			this.type = type;
			items = new Stack<Object>();
		}
		/**
		 * Returns the control for the innermost open item, or the shared fakeControl while that
		 * item still holds its placeholder, so property tags arriving before type write into a
		 * throwaway object instead of failing; items must not be empty when this is called.
		 */
		public Configuration.FreeLayoutState.Control peekTopControl() {
			return items.peek() instanceof Configuration.FreeLayoutState.Control ? (Configuration.FreeLayoutState.Control)items.peek() : fakeControl;
		}
	}
	
	/**
	 * Starts undefined and is moved by the configuration, dock, payment, state and menu tags;
	 * endElement restores the enclosing value when those blocks close.
	 */
	private ParserState currentState = ParserState.UNDEFINED_STATE;
	
	/**
	 * Throwaway control returned for items whose type has not been read yet; its values are never
	 * attached to any state.
	 */
	private Configuration.FreeLayoutState.Control fakeControl = new Configuration.FreeLayoutState.Control();
	
	/**
	 * Only stores the stream and creates an empty configuration and buffer; no parsing happens
	 * until a read method is called.
	 */
	public ConfigParser(InputStream inIS) {
		super();
		config = new Configuration();
		buffer = new StringBuffer();
        is = inIS;
    }

	/**
	 * Advances the shared stream, typically to an offset recorded by collectStatesLocationsInFile,
	 * so the next readConfigState starts at that state's opening tag; an IOException is printed
	 * and otherwise ignored.
	 */
	public void skipInputStreamBytes(long bytesToSkip) {
		try { is.skip(bytesToSkip); } catch (IOException e) { e.printStackTrace(); }
	}
	
	/**
	 * Scans the rest of the stream byte by byte for "<state " and records, for each id not already
	 * present in existingConfig, the tag's offset relative to the stream position when this method
	 * was entered; it consumes the stream to its end.
	 */
	public void collectStatesLocationsInFile(Configuration existingConfig) {
		// Layout: the first 100 bytes carry the tail of the previous read, and each read fills the
		// remaining 924 bytes, so a tag split across two reads is still seen whole.
		byte[] buffer = new byte[1024];
		final int overlappingSize = 100;
		final int sizeToRead = buffer.length - overlappingSize;
		
		char[] searchedString = "<state ".toCharArray();
		int searchedStringLength = searchedString.length;
		
		int readBytes;
		int currentPosition = 0;
		
		long configOffset;
		Pattern pattern;
		Matcher matcher;
		
		// Zero-fill so the overlap region holds no match on the first pass, when nothing has been
		// read yet.
		Arrays.fill(buffer, (byte) 0);
		
		try {
			// Each read lands after the overlap region; the loop ends when read returns -1 at end
			// of stream.
			while ((readBytes = is.read(buffer, overlappingSize, sizeToRead)) != -1) {
				int count = 0;
				for (int c = 0; c < readBytes + overlappingSize; c++) {  // Read readBytes + 100 for not to miss last 100 bytes with new read
					// Matches the pattern against raw bytes, advancing count on each equal byte
					// and resetting it to zero on any mismatch, which works because the searched
					// text is plain ASCII.
					if (buffer[c] == searchedString[count])
						count++;
					else
						count = 0;
					if (count == searchedStringLength) {
						// Offset of the tag's '<' in stream coordinates; example: on the first
						// read (currentPosition 0) a tag at stream byte 10 occupies buffer bytes
						// 110 to 116, so at c = 116 with count 7 this gives 0 + 116 - 100 - 7 + 1
						// = 10.
						configOffset = currentPosition + c - overlappingSize - count + 1;
						// Copies everything from the matched space to the end of the buffer so the
						// id attribute can be searched in text that follows the tag.
						byte []remainingBuffer = new byte[buffer.length - c];
						System.arraycopy(buffer, c, remainingBuffer, 0, buffer.length - c);
						// Decoded with the platform default charset; ids are matched as strings
						// against those already known.
						String bufstr = new String(remainingBuffer);
						// Non-greedy capture of the first id="..." found after the tag; if the
						// tag's id lies beyond the end of the buffer, no match is found and the
						// tag is not recorded.
						pattern = Pattern.compile("id=\"(.*?)\"");
						matcher = pattern.matcher(bufstr);
						if (matcher.find())  {
							String id = matcher.group(1);
							boolean idFound = false;
							// Searches backwards for the id; a tag seen in the overlap region is
							// scanned twice, and after a full 924-byte read it yields the same
							// offset and id the second time, so this check keeps it to one entry.
							for (int i = existingConfig.availableConfigStates.size()-1; i >= 0; i--)
								if (existingConfig.availableConfigStates.get(i).id.equals(id)) {
									idFound = true;
									break;
								}
							if (idFound == false) {
								Configuration.AvailableConfigState acs = new Configuration.AvailableConfigState();
								acs.configOffset = configOffset;
								acs.id = id;
								existingConfig.availableConfigStates.add(acs);
							}
						}
						// Restart matching after a hit so the next occurrence is counted from
						// scratch.
						count = 0;
					}
				}
				// Advances the stream coordinate by the new bytes only; the 100 overlap bytes were
				// already counted by the previous iteration.
				currentPosition = currentPosition + readBytes;
				// Moves the last 100 buffer bytes to the front so the next pass can complete a tag
				// that straddles the read boundary.
				System.arraycopy(buffer, sizeToRead, buffer, 0, overlappingSize);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Log.v("BrineTec", "Collected " + existingConfig.availableConfigStates.size() + " states from configuration");
		
	}
	
	/**
	 * Parses from the current stream position in header mode and returns the filled configuration;
	 * the "endparsing" SAXException thrown at the states element is the normal stop and is not
	 * reported, and other failures are printed but the partly filled configuration is still
	 * returned.
	 */
	public Configuration readConfigHeader() {
		readMode = ReadMode.ReadModeHeader;
		try {
	        SAXParserFactory spf = SAXParserFactory.newInstance();
	        // Namespace awareness makes the parser pass element names in localName, which both tag
	        // handlers feed to ElementTag.valueOf.
	        spf.setNamespaceAware(true);
	        SAXParser sp = spf.newSAXParser();
	        sp.parse(is, this);
		}
		catch (ParserConfigurationException pce) {
			System.out.println(pce);
			pce.printStackTrace();
		}
		catch(SAXException se) {
			// Filters out the deliberate stop at the states element so only real parse errors are
			// printed.
			if (!se.getMessage().equals("endparsing")) {
				System.out.println(se);
				se.printStackTrace();
			}
		}
		catch(IOException ioe) {
			System.out.println(ioe);
			ioe.printStackTrace();
		}
		catch(Exception e) {
			System.out.println(e);
			e.printStackTrace();
		}
        return config;
	}
	
	/**
	 * Parses in state mode from wherever the stream currently is and returns the first state that
	 * closes; stateToRead appears only in log messages, so the caller must position the stream
	 * (for example with skipInputStreamBytes) at the wanted state first. The parsed state is also
	 * appended to inConfig.states by endElement.
	 */
	public com.brinetec.key6b8903fa.model.Configuration.State readConfigState(String stateToRead, Configuration inConfig) {
		System.out.println("Trying to parse state " + stateToRead);
		readMode = ReadMode.ReadModeState;
		// Replaces the parser's own configuration so survey lookups and state registration in the
		// tag handlers work on the caller's model.
		config = inConfig;
		try {
	        SAXParserFactory spf = SAXParserFactory.newInstance();
	        spf.setNamespaceAware(true);
	        SAXParser sp = spf.newSAXParser();
	        sp.parse(is, this);
	        // Reached only if the document ends without the stop exception; returns whatever
	        // _state holds at that point.
	        return _state;
		}
		catch (ParserConfigurationException pce) {
			System.out.println(pce);
			pce.printStackTrace();
		}
		catch(SAXException se) {
			// Normal stop thrown by endElement right after the state was added to the
			// configuration.
			if (se.getMessage().equals("endparsing"))
				return _state;
			else {
				System.out.println(se);
				se.printStackTrace();
			}
		}
		catch(IOException ioe) {
			System.out.println(ioe);
			ioe.printStackTrace();
		}
		catch(Exception e) {
			System.out.println(e);
			e.printStackTrace();
		}
		// Reached after any parse failure other than the deliberate stop.
		Log.w("BrineTec", "readConfigState() failed to find state " + stateToRead);
        return null;
	}

	/**
	 * Control-based modes are the five whose content is a nested control tree; in them property
	 * tags are applied to getCurrentControl and the list tags maintain arrayStack. The parameter
	 * is a ParserState and unrelated to the _state field.
	 */
	public boolean isControlBasedState(ParserState _state) {
		return (_state == ParserState.IN_FREE_LAYOUT || _state == ParserState.IN_DYNAMIC_LIST || _state == ParserState.IN_PUSH_NEWS || _state == ParserState.IN_SLIDE_MENU || _state == ParserState.IN_INTERSTITIAL);
	}

	/**
	 * Pass-through to the default handler, which does nothing with processing instructions.
	 */
	public void processingInstruction(String target, String data) throws SAXException {
		super.processingInstruction(target, data);
	}
	
	/**
	 * Pass-through; per-document setup is done by the constructor and the read methods instead.
	 */
	public void startDocument() throws SAXException {
		super.startDocument();
	}
	
	/**
	 * Control that property tags apply to: the innermost item's control (or fakeControl while that
	 * item has only a placeholder), or the state's mainControl when no list element is open; the
	 * fallback casts _state, so it requires a FreeLayoutState.
	 */
	public Configuration.FreeLayoutState.Control getCurrentControl() {
		return arrayStack.size() > 0 ? arrayStack.peek().peekTopControl() : ((Configuration.FreeLayoutState)_state).mainControl;
	}

	/**
	 * Every element name the handlers recognise; ElementTag.valueOf(localName) must match exactly
	 * and case-sensitively, and any other name throws IllegalArgumentException, which both
	 * handlers treat as an unknown tag.
	 */
	public enum ElementTag { myeappconfig, formatversion, server, modificationdate,
		welcome, serverlist, customization, custitem, dock, dockitem, resources, resource, item, caption,
		surveys, survey, surveyconfig, surveywelcome, surveywelcometext,
		surveypages, surveypage, surveypageheader, surveypagetext, surveypagepicture,
			surveychoices, surveychoice, surveypageanswer, surveypageanswerchecktext, surveypageanswercheckselection,
		surveyresult, surveyscore, surveyscoretext, surveygoodbye, surveygoodbyetext, 
			surveysendcollecteddata, surveysendcollecteddatasendtoemail,
		states, state, title, icon, menu, text, page, input, url, phonenumber, html, row, col, header, footer,
		paypal, init, values, valuesactions, sortvalues, sortcriteria, c, contact, liveappid, livepaymentaccount,
		testpaymentaccount, merchantname, headerimg, leftimg, rightimg, leftclick, rightclick, bgimg, bgpicture,
		textsize, textfont, textcolor, textalign, bold, italic, underline, texthidden, mandatory,
		inputformat, position, childrenposition, sizeaccurate, sizeunit, height, width, formname, id, visible,
		bordereffect, stretchmode, hideifempty, bordersize, bordercolor, roundcorners, bgtransparency, showsortbutton,
		showsearchbox, lines, sourcemode, youtubeid, multiline, type, mode, showprogress, showtime, autoplay,
		bgcolor, onselect, p, s, creationdate, description, dialog, dialogs, contact_firstname, contact_lastname,
		contact_company, contact_position, contact_main_phone, contact_secondary_phone, contact_email,
		contact_notes, picture, showlr, autoscroll, scrollpause, spacing, to, body, subject,
		destination, datasource, headervisible, footervisible, displaymode
	}

	/**
	 * Values of the state element's type attribute; each selects the model class created in
	 * startElement and is mapped to a StateType by getStateTypeFromString.
	 */
	private final String SELECTITEM = "select";
	private final String DISPLAYTEXT = "displaytext";
	private final String INPUTTEXT = "inputtext";
	private final String CONTACT = "contact";
	private final String MAKECALL = "makecall";
	private final String SENDSMS = "sendsms";
	private final String RSSSTREAM = "rssstream";
	private final String MEDIASTREAM = "mediastream";
	private final String OPENURL = "openurl";
	private final String OPENEMAIL = "openemail";
	private final String SHOWHTML = "showhtml";
	private final String TABLEENTRIES = "tableentries";
	private final String FREELAYOUT = "freelayout";
	private final String DYNAMICLIST = "dynamiclist";
	private final String PUSHNEWS = "pushnews";
	private final String PHONEBOOK = "phonebook";

	/**
	 * Reacts to an opening tag: creates model objects from its attributes, switches currentState,
	 * and in control-based states pushes arrayStack frames or item placeholders. A
	 * NumberFormatException from any parseInt here is an IllegalArgumentException subclass, so it
	 * lands in the unknown-tag handler below and the rest of that element's attributes are
	 * skipped.
	 */
	@SuppressWarnings("unchecked")
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		
		/**** MOBILE APP ****/
		try {
			switch (ElementTag.valueOf(localName)) {
			
			/**** CONFIGURATION ****/
				case myeappconfig:
					currentState = ParserState.IN_CONFIGURATION;
					break;
				case modificationdate:
					// The value attribute is in seconds; multiplying by 1000L after parseInt
					// avoids int overflow, and the Calendar round trip returns the same seconds,
					// for example "1000" gives 1000000 ms and stores 1000.
					long msTimestamp = Integer.parseInt(attributes.getValue("value")) * 1000L;
			        Calendar c = Calendar.getInstance();
			        c.setTimeInMillis(msTimestamp);
					config.modificationDate = c.getTimeInMillis() / 1000L;
					break;
				case welcome:
					config.welcome = new Configuration.Welcome();
					config.welcome.picture = attributes.getValue("background");
					config.welcome.text = attributes.getValue("text");
					config.welcome.bgcolor = attributes.getValue("bgcolor");
					config.welcome.textcolor = attributes.getValue("textcolor");
					// Stretch mode mapping: "0" gives FIT_INSIDE, "1" FILL, any other integer
					// MATCH_INSIDE, and non-numeric text falls back to FIT_INSIDE; without the
					// attribute the default of Welcome is kept.
					if (attributes.getValue("bgstretchmode") != null) {
						try {
							int stretchMode = Integer.parseInt(attributes.getValue("bgstretchmode"));
							if (stretchMode == 0)
								config.welcome.stretchMode = Configuration.FreeLayoutState.PictureControl.StretchMode.FIT_INSIDE;
							else if (stretchMode == 1)
								config.welcome.stretchMode = Configuration.FreeLayoutState.PictureControl.StretchMode.FILL;
							else
								config.welcome.stretchMode = Configuration.FreeLayoutState.PictureControl.StretchMode.MATCH_INSIDE;
						}
						catch (Exception e) {
							config.welcome.stretchMode = Configuration.FreeLayoutState.PictureControl.StretchMode.FIT_INSIDE;
						}
					}
					break;
				case serverlist:
					// The list must exist before server end tags append to it, so serverlist has
					// to enclose or precede the server elements.
					config.serverList = new ArrayList<Configuration.Server>();
					break;
				case customization:
					// custitem writes into this object's sub-objects, so customization must appear
					// before any custitem.
					config.customization = new Configuration.Customization();
					break;
				case custitem:
					// The name attribute picks which customization section the remaining
					// attributes fill; unrecognised names change nothing.
					String item = attributes.getValue("name");
					if (item.equals("welcome")) {
						if (attributes.getValue("screen1duration") != null)
							config.customization.welcome.screen1Duration = Integer.parseInt(attributes.getValue("screen1duration"));
						if (attributes.getValue("screen2duration") != null)
							config.customization.welcome.screen2Duration = Integer.parseInt(attributes.getValue("screen2duration"));
						if (attributes.getValue("sound") != null)
							config.customization.welcome.sound = attributes.getValue("sound");
					}
					else if (item.equals("topbar")) {
						config.customization.topBar.startColor = attributes.getValue("startcolor");
						if (attributes.getValue("startcolortransparency") != null)
							config.customization.topBar.startColorTransparency = Integer.parseInt(attributes.getValue("startcolortransparency"));
						config.customization.topBar.endColor = attributes.getValue("endcolor");
						if (attributes.getValue("endcolortransparency") != null)
							config.customization.topBar.endColorTransparency = Integer.parseInt(attributes.getValue("endcolortransparency"));
						config.customization.topBar.textColor = attributes.getValue("textcolor");
						if (attributes.getValue("shadowcolor") != null)
							config.customization.topBar.textShadowColor = attributes.getValue("shadowcolor");
						// Visibility flags default to shown: only an explicit value other than "1"
						// hides, so "0" gives false while a missing attribute gives true.
						if (attributes.getValue("shadowvisibility") != null && attributes.getValue("shadowvisibility").equals("1") == false)
							config.customization.topBar.showTextShadow = false;
						else
							config.customization.topBar.showTextShadow = true;
						if (attributes.getValue("height") != null)
							config.customization.topBar.height = Integer.parseInt(attributes.getValue("height"));
						if (attributes.getValue("bordercolor") != null)
							config.customization.topBar.bottomBorderColor = attributes.getValue("bordercolor");
						if (attributes.getValue("bordervisibility") != null && attributes.getValue("bordervisibility").equals("1") == false)
							config.customization.topBar.showBottomBorder = false;
						else
							config.customization.topBar.showBottomBorder = true;
					}
					else if (item.equals("bottombar")) {
						// Same pattern as the top bar, plus separator, halo and dock item gradient
						// settings; optional attributes keep the existing values when absent.
						config.customization.bottomBar.startColor = attributes.getValue("startcolor");
						if (attributes.getValue("startcolortransparency") != null)
							config.customization.bottomBar.startColorTransparency = Integer.parseInt(attributes.getValue("startcolortransparency"));
						config.customization.bottomBar.endColor = attributes.getValue("endcolor");
						if (attributes.getValue("endcolortransparency") != null)
							config.customization.bottomBar.endColorTransparency = Integer.parseInt(attributes.getValue("endcolortransparency"));
						config.customization.bottomBar.textColor = attributes.getValue("textcolor");
						if (attributes.getValue("height") != null)
							config.customization.bottomBar.height = Integer.parseInt(attributes.getValue("height"));
						if (attributes.getValue("separatorcolor") != null)
							config.customization.bottomBar.dockItemsSeparatorColor = attributes.getValue("separatorcolor");
						if (attributes.getValue("separatorvisibility") != null && attributes.getValue("separatorvisibility").equals("1") == false)
							config.customization.bottomBar.showDockItemsSeparator = false;
						else
							config.customization.bottomBar.showDockItemsSeparator = true;
						if (attributes.getValue("halovisibility") != null && attributes.getValue("halovisibility").equals("1") == false)
							config.customization.bottomBar.showWhiteEffect = false;
						else
							config.customization.bottomBar.showWhiteEffect = true;
						if (attributes.getValue("bordercolor") != null)
							config.customization.bottomBar.topBorderColor = attributes.getValue("bordercolor");
						if (attributes.getValue("bordervisibility") != null && attributes.getValue("bordervisibility").equals("1") == false)
							config.customization.bottomBar.showTopBorder = false;
						else
							config.customization.bottomBar.showTopBorder = true;
						if (attributes.getValue("dockitemstartcolor") != null)
							config.customization.bottomBar.dockItemStartColor = attributes.getValue("dockitemstartcolor");
						if (attributes.getValue("dockitemstartcolortransparency") != null)
							config.customization.bottomBar.dockItemStartColorTransparency = Integer.parseInt(attributes.getValue("dockitemstartcolortransparency"));
						if (attributes.getValue("dockitemendcolor") != null)
							config.customization.bottomBar.dockItemEndColor = attributes.getValue("dockitemendcolor");
						if (attributes.getValue("dockitemendcolortransparency") != null)
							config.customization.bottomBar.dockItemEndColorTransparency = Integer.parseInt(attributes.getValue("dockitemendcolortransparency"));
					}
					else if (item.equals("mainarea")) {
						// Colours and image are assigned unconditionally, so absent attributes
						// store null here.
						config.customization.mainArea.startColor = attributes.getValue("startcolor");
						config.customization.mainArea.endColor = attributes.getValue("endcolor");
						config.customization.mainArea.picture = attributes.getValue("bgimg");
						config.customization.mainArea.textColor = attributes.getValue("textcolor");
						if (attributes.getValue("bgimgtransparency") != null)
							config.customization.mainArea.pictureTransparency = Integer.parseInt(attributes.getValue("bgimgtransparency"));
					}
					else if (item.equals("selectitem")) {
						config.customization.selectItem.startColor = attributes.getValue("startcolor");
						if (attributes.getValue("startcolortransparency") != null)
							config.customization.selectItem.startColorTransparency = Integer.parseInt(attributes.getValue("startcolortransparency"));
						config.customization.selectItem.endColor = attributes.getValue("endcolor");
						if (attributes.getValue("endcolortransparency") != null)
							config.customization.selectItem.endColorTransparency = Integer.parseInt(attributes.getValue("endcolortransparency"));
						config.customization.selectItem.textColor = attributes.getValue("textcolor");
					}
					else if (item.equals("listitemseparator")) {
						// Each separator property is overwritten only when its attribute is
						// present, leaving the model's defaults otherwise.
						if (attributes.getValue("startcolor") != null)
							config.customization.listSeparator.startColor = attributes.getValue("startcolor");
						if (attributes.getValue("startcolortransparency") != null)
							config.customization.listSeparator.startColorTransparency = Integer.parseInt(attributes.getValue("startcolortransparency"));
						if (attributes.getValue("midcolor") != null)
							config.customization.listSeparator.midColor = attributes.getValue("midcolor");
						if (attributes.getValue("midcolortransparency") != null)
							config.customization.listSeparator.midColorTransparency = Integer.parseInt(attributes.getValue("midcolortransparency"));
						if (attributes.getValue("endcolor") != null)
							config.customization.listSeparator.endColor = attributes.getValue("endcolor");
						if (attributes.getValue("endcolortransparency") != null)
							config.customization.listSeparator.endColorTransparency = Integer.parseInt(attributes.getValue("endcolortransparency"));
						if (attributes.getValue("height") != null)
							config.customization.listSeparator.height = Integer.parseInt(attributes.getValue("height"));
					}
					else if (item.equals("button")) {
						config.customization.buttons.startColor = attributes.getValue("startcolor");
						config.customization.buttons.endColor = attributes.getValue("endcolor");
						config.customization.buttons.textColor = attributes.getValue("textcolor");
					}
					else if (item.equals("other")) {
						// Only the push notification sound is read from the other section.
						if (attributes.getValue("pushnotifsound") != null) {
							config.customization.other.pushNotifSound = attributes.getValue("pushnotifsound");
						}
					}
					break;
				case resources:
					// Resource elements append to this list, so resources must come before them.
					config.resources = new ArrayList<Configuration.Resource>();
					break;
				case resource:
					Configuration.Resource res = new Configuration.Resource();
					res.path = attributes.getValue("path");
					// updated is in seconds, converted the same way as modificationdate; a missing
					// or non-numeric value throws and this resource is not added.
					long msTimestampRes = Integer.parseInt(attributes.getValue("updated")) * 1000L;
			        Calendar cRes = Calendar.getInstance();
			        cRes.setTimeInMillis(msTimestampRes);
					res.updatedDate = cRes.getTimeInMillis() / 1000L;
					config.resources.add(res);
					break;
				case dock:
					// Dock items and the caption and icon tags rely on this object, and IN_DOCK
					// makes endElement route them to the dock.
					config.dock = new Configuration.Dock();
					currentState = ParserState.IN_DOCK;
					break;
				case dockitem:
					// Appended immediately; caption and icon end tags fill in the last item of the
					// list while IN_DOCK_ITEM.
					Configuration.Dock.DockItem dockItem = new Configuration.Dock.DockItem();
					dockItem.onselect = attributes.getValue("onselect");
					config.dock.items.add(dockItem);
					currentState = ParserState.IN_DOCK_ITEM;
					break;
				case paypal:
					// Entering the payment section enables the merchant and account end tags,
					// which are ignored in any other state.
					currentState = ParserState.IN_PAYPAL;
					break;
					
				case survey:
					// Inside a control the survey element only carries the attached survey id as
					// text, which endElement reads.
					if (isControlBasedState(currentState))  // Survey property of a survey control, read at its end
						break;
					Survey survey = new Survey();
					survey.name = attributes.getValue("name");
					try {
						// A missing or non-numeric id leaves the model's default id.
						survey.id = Integer.parseInt(attributes.getValue("id"));
					}
					catch (NumberFormatException nfe) {}
					config.surveys.add(survey);
					break;
				case surveyconfig:
					// All survey sub-elements act on the last survey added, so they require an
					// enclosing or preceding survey element.
					survey = config.surveys.get(config.surveys.size()-1);
					// "1".equals is null-safe, so a missing attribute gives false.
					survey.config.singleUsage = "1".equals(attributes.getValue("singleusage"));
					break;
				case surveywelcome:
					survey = config.surveys.get(config.surveys.size()-1);
					survey.config.welcome.active = "1".equals(attributes.getValue("active"));
					break;
				case surveypage:
					survey = config.surveys.get(config.surveys.size()-1);
					// Pages are appended to the last survey; choice and answer elements then act
					// on its last page.
					SurveyPage page = new SurveyPage();
					try {
						page.id = Integer.parseInt(attributes.getValue("id"));
					}
					catch (NumberFormatException nfe) {}
					survey.pages.add(page);
					break;
				case surveychoices:
					survey = config.surveys.get(config.surveys.size()-1);
					page = survey.pages.get(survey.pages.size()-1);
					// Layout and selection mode strings are converted by the model's own parse
					// helpers.
					page.choices.layout = SurveyChoices.parseLayout(attributes.getValue("layout"));
					page.choices.selectionMode = SurveyChoices.parseSelectionMode(attributes.getValue("selectionmode"));
					break;
				case surveychoice:
					survey = config.surveys.get(config.surveys.size()-1);
					page = survey.pages.get(survey.pages.size()-1);
					// Choices without a numeric id keep the default id but are still added.
					SurveyChoice choice = new SurveyChoice();
					try {
						choice.id = Integer.parseInt(attributes.getValue("id"));
					}
					catch (NumberFormatException nfe) {}
					choice.text = attributes.getValue("text");
					choice.picture = attributes.getValue("picture");
					page.choices.items.add(choice);
					break;
				case surveypageanswer:
					survey = config.surveys.get(config.surveys.size()-1);
					page = survey.pages.get(survey.pages.size()-1);
					// successscore that is absent or non-numeric keeps the default score; the
					// other answer fields accept null.
					page.answer.type = SurveyPageAnswer.parseType(attributes.getValue("type"));
					try {
						page.answer.successScore = Integer.parseInt(attributes.getValue("successscore"));
					}
					catch (NumberFormatException nfe) {}
					page.answer.retryUntilRight = "1".equals(attributes.getValue("retryuntilright"));
					page.answer.successText = attributes.getValue("successtext");
					page.answer.errorText = attributes.getValue("errortext");
					break;
				case surveypageanswerchecktext:
					survey = config.surveys.get(config.surveys.size()-1);
					page = survey.pages.get(survey.pages.size()-1);
					page.answer.checkText.rightText = attributes.getValue("righttext");
					break;
				case surveypageanswercheckselection:
					survey = config.surveys.get(config.surveys.size()-1);
					page = survey.pages.get(survey.pages.size()-1);
					page.answer.checkSelection.rightSelection = SurveyPageAnswerCheckSelection.parseRightSelection(attributes.getValue("rightselection"));
					break;
				case surveyscore:
					survey = config.surveys.get(config.surveys.size()-1);
					survey.result.score.active = "1".equals(attributes.getValue("active"));
					break;
				case surveygoodbye:
					survey = config.surveys.get(config.surveys.size()-1);
					survey.result.goodbye.active = "1".equals(attributes.getValue("active"));
					break;
				case surveysendcollecteddatasendtoemail:
					survey = config.surveys.get(config.surveys.size()-1);
					survey.result.sendCollectedData.sendToEmail.active = "1".equals(attributes.getValue("active"));
					break;

			/**** STATES ****/
				case init:
					// Records the id of the state to show first.
					config.init = new Configuration.Init();
					config.init.state = attributes.getValue("state");
					break;
				case states:
					// In header mode nothing after the states element is needed, so parsing stops
					// here; readConfigHeader recognises the message and returns normally.
					if (readMode == ReadMode.ReadModeHeader) {
						throw new SAXException("endparsing");
					}
					break;
				case state:
					
					// Attributes shared by all state types; onselect, visibility and displaymode
					// are applied only to the types that use them.
					String id = attributes.getValue("id");
					String type = attributes.getValue("type");
				
					String onselect = attributes.getValue("onselect");
					String oncancel = attributes.getValue("oncancel");
					String datasource = attributes.getValue("datasource");
					String showads = attributes.getValue("showads");
					
					Log.v("BrineTec", "Parsing _state " + id + " (type " + type + ")");
					
					// Create ArrayStack even if the state is not parse in this run, we may be inside config state.
					arrayStack = new Stack<ArrayItem>();
					
					// Each branch creates the matching state subclass, stores id, mapped type and
					// oncancel, and sets currentState so later tags know which fields to fill.
					if (type.equals(SELECTITEM)) {
						_state = new Configuration.SelectItemState();
						_state.id = id;
						_state.type = getStateTypeFromString(type);
						_state.oncancel = oncancel;
						currentState = ParserState.IN_SELECT_ITEM;
					}
					else if (type.equals(DISPLAYTEXT)) {
						_state = new Configuration.DisplayTextState();
						_state.id = id;
						_state.type = getStateTypeFromString(type);
						((Configuration.DisplayTextState)_state).onselect = onselect;
						_state.oncancel = oncancel;
						currentState = ParserState.IN_DISPLAY_TEXT;
					}
					else if (type.equals(INPUTTEXT)) {
						_state = new Configuration.InputTextState();
						_state.id = id;
						_state.type = getStateTypeFromString(type);
						((Configuration.InputTextState)_state).onselect = onselect;
						_state.oncancel = oncancel;
						currentState = ParserState.IN_INPUT_TEXT;
					}
					else if (type.equals(CONTACT)) {
						_state = new Configuration.ContactState();
						_state.id = id;
						_state.type = getStateTypeFromString(type);
						((Configuration.ContactState)_state).visibility = attributes.getValue("visibility");
						_state.oncancel = oncancel;
						currentState = ParserState.IN_CONTACT;
					}
					else if (type.equals(MAKECALL)) {
						_state = new Configuration.MakeCallState();
						_state.id = id;
						_state.type = getStateTypeFromString(type);
						_state.oncancel = oncancel;
						currentState = ParserState.IN_MAKE_CALL;
					}
					else if (type.equals(SENDSMS)) {
						_state = new Configuration.SendSMSState();
						_state.id = id;
						_state.type = getStateTypeFromString(type);
						_state.oncancel = oncancel;
						currentState = ParserState.IN_SEND_SMS;
					}
					else if (type.equals(OPENURL)) {
						_state = new Configuration.OpenUrlState();
						_state.id = id;
						_state.type = getStateTypeFromString(type);
						_state.oncancel = oncancel;
						currentState = ParserState.IN_OPEN_URL;
					}
					else if (type.equals(OPENEMAIL)) {
						_state = new Configuration.OpenEmailState();
						_state.id = id;
						_state.type = getStateTypeFromString(type);
						_state.oncancel = oncancel;
						currentState = ParserState.IN_OPEN_EMAIL;
					}
					else if (type.equals(RSSSTREAM)) {
						_state = new Configuration.RSSStreamState();
						_state.id = id;
						_state.type = getStateTypeFromString(type);
						_state.oncancel = oncancel;
						currentState = ParserState.IN_RSS_STREAM;
					}
					else if (type.equals(MEDIASTREAM)) {
						_state = new Configuration.MediaStreamState();
						_state.id = id;
						_state.type = getStateTypeFromString(type);
						_state.oncancel = oncancel;
						currentState = ParserState.IN_MEDIA_STREAM;
					}
					else if (type.equals(SHOWHTML)) {
						_state = new Configuration.ShowHTMLState();
						_state.id = id;
						_state.type = getStateTypeFromString(type);
						((Configuration.ShowHTMLState)_state).onselect = onselect;
						_state.oncancel = oncancel;
						currentState = ParserState.IN_SHOW_HTML;
					}
					else if (type.equals(TABLEENTRIES)) {
						_state = new Configuration.TableEntriesState();
						_state.id = id;
						_state.type = getStateTypeFromString(type);
						((Configuration.TableEntriesState)_state).onselect = onselect;
						((Configuration.TableEntriesState)_state).rows = new ArrayList<Configuration.TableEntriesState.TableEntriesRow>();
						_state.oncancel = oncancel;
						currentState = ParserState.IN_TABLE_ENTRIES;
					}
					else if (type.equals(FREELAYOUT)) {
						_state = new Configuration.FreeLayoutState();
						_state.id = id;
						_state.type = getStateTypeFromString(type);
						_state.oncancel = oncancel;
						currentState = ParserState.IN_FREE_LAYOUT;
					}
					else if (type.equals(DYNAMICLIST)) {
						_state = new Configuration.DynamicListState();
						_state.id = id;
						_state.type = getStateTypeFromString(type);
						_state.oncancel = oncancel;
						currentState = ParserState.IN_DYNAMIC_LIST;
					}
					else if (type.equals(PUSHNEWS)) {
						_state = new Configuration.PushNewsState();
						_state.id = id;
						_state.type = getStateTypeFromString(type);
						_state.oncancel = oncancel;
						currentState = ParserState.IN_PUSH_NEWS;
					}
					else if (type.equals("slidemenu")) {
						_state = new Configuration.SlideMenuState();
						_state.id = id;
						_state.type = getStateTypeFromString(type);
						_state.oncancel = oncancel;
						currentState = ParserState.IN_SLIDE_MENU;
					}
					else if (type.equals("interstitial")) {
						_state = new Configuration.InterstitialState();
						_state.id = id;
						_state.type = getStateTypeFromString(type);
						_state.oncancel = oncancel;
						((Configuration.InterstitialState)_state).displayMode = attributes.getValue("displaymode");
						currentState = ParserState.IN_INTERSTITIAL;
					}
					else if (type.equals("phonebook")) {
						_state = new Configuration.PhonebookState();
						_state.id = id;
						_state.type = getStateTypeFromString(type);
						((Configuration.PhonebookState)_state).contacts = new ArrayList<PhonebookContact>();
						_state.oncancel = oncancel;
						currentState = ParserState.IN_PHONEBOOK;
					}
					else {
						// Unrecognised type: no state is built, and at the state's end tag nothing
						// is added to the configuration.
						_state = null;
					}
					
					if (_state != null) {
						_state.datasource = datasource;
						// An empty or missing showads keeps the state's default; "1" enables ads
						// and any other value disables them.
						if (showads != null && !showads.equals("")) {
							if (showads.equals("1"))
								_state.showads = true;
							else
								_state.showads = false;
						}
					}
					break;
				case menu:
					// Only a select-item state has a menu; the new list receives items when each
					// item element closes.
					if (currentState == ParserState.IN_SELECT_ITEM) {
						((Configuration.SelectItemState)_state).items = new ArrayList<Configuration.SelectItemState.Item>();
						currentState = ParserState.IN_SELECT_ITEM_MENU;
					}
					break;
				case c:
					// A c element opens an unnamed frame whose items become children of the
					// control that encloses it.
					if (isControlBasedState(currentState)) {
						arrayStack.push(new ArrayItem());
					}
					break;
				case values:
					// Named frames let the item end tag route plain text values to the owning
					// control's matching list.
					if (isControlBasedState(currentState)) {
						arrayStack.push(new ArrayItem("values"));
					}
					break;
				case valuesactions:
					if (isControlBasedState(currentState)) {
						arrayStack.push(new ArrayItem("valuesactions"));
					}
					break;
				case sortvalues:
					if (isControlBasedState(currentState)) {
						arrayStack.push(new ArrayItem("sortvalues"));
					}
					break;
				case sortcriteria:
					if (isControlBasedState(currentState)) {
						arrayStack.push(new ArrayItem("sortcriteria"));
					}
					break;
				case item:
					// In a select menu the item builds a menu entry and moves to
					// IN_SELECT_ITEM_MENU_ITEM, so the control-based check that follows does not
					// fire for it.
					switch (currentState) {
						case IN_SELECT_ITEM_MENU:
							_item = new Configuration.SelectItemState.Item();
							_item.title = attributes.getValue("title");
							_item.icon = attributes.getValue("icon");
							_item.onselect = attributes.getValue("onselect");
							currentState = ParserState.IN_SELECT_ITEM_MENU_ITEM;
							break;
						default:
							break;
					}
					// Requires an open frame; an item directly under the state in a control-based
					// mode has no frame to push into.
					if (isControlBasedState(currentState)) {
						arrayStack.peek().items.push(new Object());  // Placeholder, replaced by the control once its type is read
					}
					break;
				case page:
					// Defaults: type "text" and textformat "raw" when the attributes are missing;
					// path is read only for image pages, and the text is taken at the page's end
					// tag.
					_page = new Configuration.DisplayTextState.Page();
					_page.type = attributes.getValue("type");
					if (_page.type == null)
						_page.type = "text";
					_page.textformat = attributes.getValue("textformat");
					if (_page.textformat == null)
						_page.textformat = "raw";
					if (_page.type.equals("image")) {
						_page.path = attributes.getValue("path");
					}
					break;
				case input:
					// The storage attribute applies only to input-text states.
					if (currentState == ParserState.IN_INPUT_TEXT) {
						((Configuration.InputTextState)_state).storage = attributes.getValue("storage");
					}
					break;
				case row:
					// A new row with an empty cell list; col end tags append cells to it.
					_row = new Configuration.TableEntriesState.TableEntriesRow();
					_row.cells = new ArrayList<Configuration.TableEntriesState.TableEntriesCell>();
					break;
				case contact:
					// Added to the phonebook at once so contact field end tags only need to fill
					// _contact; the cast requires a phonebook state.
					_contact = new PhonebookContact();
					((Configuration.PhonebookState)_state).contacts.add(_contact);
					break;
			}
		}
		catch (IllegalArgumentException eae) {  // (Unknown tag)
			Log.w("BrineTec", "UNKNOWN TAG " + localName + ".");
			String vartype = attributes.getValue("vartype");
			// Unknown elements marked as arrays still get a frame so the item counting stays
			// balanced; endElement pops it when the same tag name closes.
			if (isControlBasedState(currentState) && vartype != null && vartype.equals("array")) {
				Log.w("BrineTec", "Pushing unknown tag " + localName + " to array stack.");
				arrayStack.push(new ArrayItem(localName));
			}
		}

		// Starts collecting this element's own text from an empty buffer.
		buffer.setLength(0);
	}

	/**
	 * Reacts to a closing tag: stores the buffered text into the object the current mode points
	 * at, commits finished items, rows, pages and states, pops arrayStack frames, and creates
	 * controls when a type tag closes. Number errors are logged and the property is left
	 * unchanged.
	 */
	@SuppressWarnings("rawtypes")
	public void endElement(String uri, String localName, String name) throws SAXException {
		
		try {
			switch (ElementTag.valueOf(localName)) {
			
			/**** MOBILE APP ****/
				case dock:
					// Leaving the dock returns to the configuration level, so caption and icon no
					// longer target dock items.
					currentState = ParserState.IN_CONFIGURATION;
					break;
				case dockitem:
					currentState = ParserState.IN_DOCK;
					break;
				case paypal:
					currentState = ParserState.IN_CONFIGURATION;
					break;
		
				case survey:
					// The buffered text is the survey id; non-numeric text leaves attachedSurvey
					// unchanged, and controls of other kinds ignore it.
					if (isControlBasedState(currentState)) {
						Control currentControl = getCurrentControl();
						if (currentControl instanceof SurveyControl) {
							try {
								((SurveyControl) currentControl).attachedSurvey = Integer.parseInt(buffer.toString());
							}
							catch (NumberFormatException nfe) {}
						}
					}
					break;
				case surveysendcollecteddatasendtoemail:
					// The address is the element's text and goes to the last survey.
					Survey survey = config.surveys.get(config.surveys.size()-1);
					survey.result.sendCollectedData.sendToEmail.email = buffer.toString();
					break;
					
			/**** STATES ****/
				case state:
					// Phonebook contacts are sorted once, after all of them have been read, before
					// the state is added to the configuration.
					if (_state != null) {
						if (_state.type == Configuration.StateType.STATE_PHONEBOOK)  // Sort contacts
							((Configuration.PhonebookState)_state).sortContacts();
						config.states.add(_state);
					}
					// In state mode one state is enough, so parsing stops here and readConfigState
					// returns it.
					if (readMode == ReadMode.ReadModeState) {
						throw new SAXException("endparsing");
					}
					currentState = ParserState.IN_CONFIGURATION;
					break;
				case menu:
					// Closing the menu returns to the select-item level, where title and header
					// tags target the state again.
					currentState = ParserState.IN_SELECT_ITEM;
					break;
				case c:
					// Each closing list tag pops the frame its start tag pushed, keeping
					// arrayStack depth equal to the nesting of open list elements.
					if (isControlBasedState(currentState)) {
						arrayStack.pop();
					}
					break;
				case values:
					if (isControlBasedState(currentState)) {
						arrayStack.pop();
					}
					break;
				case valuesactions:
					if (isControlBasedState(currentState)) {
						arrayStack.pop();
					}
					break;
				case sortvalues:
					if (isControlBasedState(currentState)) {
						arrayStack.pop();
					}
					break;
				case sortcriteria:
					if (isControlBasedState(currentState)) {
						arrayStack.pop();
					}
					break;
				case item:
					// Commits the finished menu entry to the select-item state and returns to the
					// menu level for the next item.
					switch (currentState) {
						case IN_SELECT_ITEM_MENU_ITEM:
							((Configuration.SelectItemState)_state).items.add(_item);
							currentState = ParserState.IN_SELECT_ITEM_MENU;
							_item = null;
							break;
						default:
							break;
					}
					// An item still holding its placeholder had no type, so its text is a plain
					// value for the control that owns the list. Example: a dropdownlist control
					// sits in frame F1 and <values> pushes frame F2; an item with text Red leaves
					// a placeholder in F2, its parent is F1's top control, F2's type is "values",
					// so Red is added to that control's values.
					if (isControlBasedState(currentState)) {
						if (arrayStack.get(arrayStack.size() - 1).items.peek() instanceof Control == false) {   // Plain value item (no control was created for it)
							Object parent;
							if (arrayStack.size() > 1)
								parent = arrayStack.get(arrayStack.size() - 2).items.peek();
							else  // arrayStack.size() == 1
								parent = ((Configuration.FreeLayoutState)_state).mainControl;
							if (parent instanceof Configuration.FreeLayoutState.DropDownListControl) {
								Configuration.FreeLayoutState.DropDownListControl ddlc = (Configuration.FreeLayoutState.DropDownListControl)parent;
								if (arrayStack.peek().type.equals("values"))
									ddlc.values.add(buffer.toString());
								else if (arrayStack.peek().type.equals("valuesactions"))
									ddlc.valuesActions.add(buffer.toString());
							}
							else if (parent instanceof Configuration.FreeLayoutState.DynamicListControl) {
								Configuration.FreeLayoutState.DynamicListControl dlc = (Configuration.FreeLayoutState.DynamicListControl)parent;
								if (arrayStack.peek().type.equals("sortvalues"))
									dlc.sortValues.add(buffer.toString());
								else if (arrayStack.peek().type.equals("sortcriteria"))
									dlc.sortCriteria.add(buffer.toString());
							}
						}
						// Removes this item's entry, whether placeholder or control, so the
						// frame's top refers to the enclosing item again.
						ArrayItem ai = arrayStack.peek();
						ai.items.pop();
					}
					break;
				case text:
					// Text of state-level elements goes to whichever state or menu entry the
					// current mode names.
					switch (currentState) {
						case IN_INPUT_TEXT:
							((Configuration.InputTextState)_state).text = buffer.toString();
							break;
						case IN_TABLE_ENTRIES:
							((Configuration.TableEntriesState)_state).text = buffer.toString();
							break;
						case IN_CONTACT:
							((Configuration.ContactState)_state).text = buffer.toString();
							break;
						case IN_SELECT_ITEM_MENU_ITEM:
							_item.text = buffer.toString();
							break;
						case IN_SEND_SMS:
							((Configuration.SendSMSState)_state).text = buffer.toString();
							break;
						default:
							break;
					}
					// In control-based modes the text goes to the current control if its class has
					// a text or title field; other controls ignore it.
					if (isControlBasedState(currentState)) {
						Control currentControl = getCurrentControl();
						if (currentControl instanceof Configuration.FreeLayoutState.HeaderControl)
							((Configuration.FreeLayoutState.HeaderControl)currentControl).title = buffer.toString();
						else if (currentControl instanceof Configuration.FreeLayoutState.TextControl)
							((Configuration.FreeLayoutState.TextControl)currentControl).text = buffer.toString();
						else if (currentControl instanceof Configuration.FreeLayoutState.ButtonControl)
							((Configuration.FreeLayoutState.ButtonControl)currentControl).text = buffer.toString();
						else if (currentControl instanceof Configuration.FreeLayoutState.HTMLControl)
							((Configuration.FreeLayoutState.HTMLControl)currentControl).text = buffer.toString();
						else if (currentControl instanceof Configuration.FreeLayoutState.TextInputControl)
							((Configuration.FreeLayoutState.TextInputControl)currentControl).text = buffer.toString();
					}
					break;
				case page:
					// The page list is created on first use; the cast requires a display-text
					// state.
					if (((Configuration.DisplayTextState)_state).pages == null)
						((Configuration.DisplayTextState)_state).pages = new ArrayList<Configuration.DisplayTextState.Page>();
					_page.text = buffer.toString();
					((Configuration.DisplayTextState)_state).pages.add(_page);
					break;
				case input:
					if (currentState == ParserState.IN_INPUT_TEXT) {
						((Configuration.InputTextState)_state).input = buffer.toString();
					}
					break;
				case row:
					((Configuration.TableEntriesState)_state).rows.add(_row);
					_row = null;
					break;
				case col:
					// Each col becomes one cell of the open row, in document order.
					Configuration.TableEntriesState.TableEntriesCell cell = new Configuration.TableEntriesState.TableEntriesCell();
					cell.text = buffer.toString();
					_row.cells.add(cell);
					break;

			/**** Configuration and/or states ****/
				case formatversion:
					// Non-numeric text raises NumberFormatException, which is logged by the
					// handler at the end and leaves the version unchanged.
					config.formatVersion = Integer.parseInt(buffer.toString());
					break;
				case server:
					// Appended to the list created by serverlist.
					Configuration.Server server = new Configuration.Server();
					server.url = buffer.toString();
					config.serverList.add(server);
					break;
				case merchantname:
					// The payment fields are recorded only inside the payment section; the same
					// tag names anywhere else are ignored.
					if (currentState == ParserState.IN_PAYPAL)
						config.paypal.merchantName = buffer.toString();
					break;
				case liveappid:
					if (currentState == ParserState.IN_PAYPAL)
						config.paypal.liveAPPid = buffer.toString();
					break;
				case livepaymentaccount:
					if (currentState == ParserState.IN_PAYPAL)
						config.paypal.livePaymentAccount = buffer.toString();
					break;
				case testpaymentaccount:
					if (currentState == ParserState.IN_PAYPAL)
						config.paypal.testPaymentAccount = buffer.toString();
					break;
				case caption:
					// Applies to the dock item most recently added by dockitem.
					if (currentState == ParserState.IN_DOCK_ITEM)
						config.dock.items.get(config.dock.items.size() - 1).caption = buffer.toString();  // Last item inserted in current dock
					break;
					
				case surveywelcometext:
					// Survey text elements fill the last survey and, where relevant, its last
					// page.
					survey = config.surveys.get(config.surveys.size()-1);
					survey.config.welcome.text = buffer.toString();
					break;
				case surveypagetext:
					survey = config.surveys.get(config.surveys.size()-1);
					SurveyPage page = survey.pages.get(survey.pages.size()-1);
					page.header.text = buffer.toString();
					break;
				case surveypagepicture:
					survey = config.surveys.get(config.surveys.size()-1);
					page = survey.pages.get(survey.pages.size()-1);
					page.header.picture = buffer.toString();
					break;
				case surveyscoretext:
					survey = config.surveys.get(config.surveys.size()-1);
					survey.result.score.text = buffer.toString();
					break;
				case surveygoodbyetext:
					survey = config.surveys.get(config.surveys.size()-1);
					survey.result.goodbye.text = buffer.toString();
					break;
					
			/**** States only ****/
				case title:
					// Head of the state
					switch (currentState) {
						case IN_SELECT_ITEM:
							((Configuration.SelectItemState)_state).title = buffer.toString();
							break;
						case IN_DISPLAY_TEXT:
							((Configuration.DisplayTextState)_state).title = buffer.toString();
							break;
						case IN_INPUT_TEXT:
							((Configuration.InputTextState)_state).title = buffer.toString();
							break;
						case IN_SHOW_HTML:
							((Configuration.ShowHTMLState)_state).title = buffer.toString();
							break;
						case IN_TABLE_ENTRIES:
							((Configuration.TableEntriesState)_state).title = buffer.toString();
							break;
						case IN_PHONEBOOK:
							((Configuration.PhonebookState)_state).title = buffer.toString();
							break;
						case IN_CONTACT:
							((Configuration.ContactState)_state).title = buffer.toString();
							break;
						default:
							break;
					}
					break;
					
				// Control headers
				case headerimg:
					// Inside control-based states this targets a header control; otherwise it sets
					// the header image of the listed state kinds.
					if (isControlBasedState(currentState)) {
						Control currentControl = getCurrentControl();
						if (currentControl instanceof Configuration.FreeLayoutState.HeaderControl)
							((Configuration.FreeLayoutState.HeaderControl)currentControl).headerimg = buffer.toString();
					}
					else {
						// State header
						switch (currentState) {
							case IN_SELECT_ITEM:
								((Configuration.SelectItemState)_state).headerimg = buffer.toString();
								break;
							case IN_SHOW_HTML:
								((Configuration.ShowHTMLState)_state).headerimg = buffer.toString();
								break;
							case IN_PHONEBOOK:
								((Configuration.PhonebookState)_state).headerimg = buffer.toString();
								break;
							case IN_CONTACT:
								((Configuration.ContactState)_state).headerimg = buffer.toString();
								break;
							case IN_RSS_STREAM:
								((Configuration.RSSStreamState)_state).headerimg = buffer.toString();
								break;
							default:
								break;
						}
					}
					break;
				case leftimg:
					// Same routing as headerimg: header control first, otherwise the state header
					// of the listed kinds.
					if (isControlBasedState(currentState)) {
						Control currentControl = getCurrentControl();
						if (currentControl instanceof Configuration.FreeLayoutState.HeaderControl)
							((Configuration.FreeLayoutState.HeaderControl)currentControl).leftimg = buffer.toString();
					}
					else {
						// State header
						switch (currentState) {
							case IN_SELECT_ITEM:
								((Configuration.SelectItemState)_state).leftimg = buffer.toString();
								break;
							case IN_SHOW_HTML:
								((Configuration.ShowHTMLState)_state).leftimg = buffer.toString();
								break;
							case IN_PHONEBOOK:
								((Configuration.PhonebookState)_state).leftimg = buffer.toString();
								break;
							case IN_CONTACT:
								((Configuration.ContactState)_state).leftimg = buffer.toString();
								break;
							case IN_RSS_STREAM:
								((Configuration.RSSStreamState)_state).leftimg = buffer.toString();
								break;
							default:
								break;
						}
					}
					break;
				case rightimg:
					// Same routing as headerimg for the right header image.
					if (isControlBasedState(currentState)) {
						Control currentControl = getCurrentControl();
						if (currentControl instanceof Configuration.FreeLayoutState.HeaderControl)
							((Configuration.FreeLayoutState.HeaderControl)currentControl).rightimg = buffer.toString();
					}
					else {
						// State header
						switch (currentState) {
							case IN_SELECT_ITEM:
								((Configuration.SelectItemState)_state).rightimg = buffer.toString();
								break;
							case IN_SHOW_HTML:
								((Configuration.ShowHTMLState)_state).rightimg = buffer.toString();
								break;
							case IN_PHONEBOOK:
								((Configuration.PhonebookState)_state).rightimg = buffer.toString();
								break;
							case IN_CONTACT:
								((Configuration.ContactState)_state).rightimg = buffer.toString();
								break;
							case IN_RSS_STREAM:
								((Configuration.RSSStreamState)_state).rightimg = buffer.toString();
								break;
							default:
								break;
						}
					}
					break;
				case leftclick:
					// Action for the left header button, routed like headerimg.
					if (isControlBasedState(currentState)) {
						Control currentControl = getCurrentControl();
						if (currentControl instanceof Configuration.FreeLayoutState.HeaderControl)
							((Configuration.FreeLayoutState.HeaderControl)currentControl).leftclick = buffer.toString();
					}
					else {
						// State header
						switch (currentState) {
							case IN_SELECT_ITEM:
								((Configuration.SelectItemState)_state).leftclick = buffer.toString();
								break;
							case IN_SHOW_HTML:
								((Configuration.ShowHTMLState)_state).leftclick = buffer.toString();
								break;
							case IN_PHONEBOOK:
								((Configuration.PhonebookState)_state).leftclick = buffer.toString();
								break;
							case IN_CONTACT:
								((Configuration.ContactState)_state).leftclick = buffer.toString();
								break;
							case IN_RSS_STREAM:
								((Configuration.RSSStreamState)_state).leftclick = buffer.toString();
								break;
							default:
								break;
						}
					}
					break;
				case rightclick:
					// Action for the right header button, routed like headerimg.
					if (isControlBasedState(currentState)) {
						Control currentControl = getCurrentControl();
						if (currentControl instanceof Configuration.FreeLayoutState.HeaderControl)
							((Configuration.FreeLayoutState.HeaderControl)currentControl).rightclick = buffer.toString();
					}
					else {
						// State header
						switch (currentState) {
							case IN_SELECT_ITEM:
								((Configuration.SelectItemState)_state).rightclick = buffer.toString();
								break;
							case IN_SHOW_HTML:
								((Configuration.ShowHTMLState)_state).rightclick = buffer.toString();
								break;
							case IN_PHONEBOOK:
								((Configuration.PhonebookState)_state).rightclick = buffer.toString();
								break;
							case IN_CONTACT:
								((Configuration.ContactState)_state).rightclick = buffer.toString();
								break;
							case IN_RSS_STREAM:
								((Configuration.RSSStreamState)_state).rightclick = buffer.toString();
								break;
							default:
								break;
						}
					}
					break;
				
				case icon:
					// Inside a dock item the icon belongs to the last dock item, elsewhere to the
					// listed state kinds.
					switch (currentState) {
						case IN_DISPLAY_TEXT:
							((Configuration.DisplayTextState)_state).icon = buffer.toString();
							break;
						case IN_INPUT_TEXT:
							((Configuration.InputTextState)_state).icon = buffer.toString();
							break;
						case IN_TABLE_ENTRIES:
							((Configuration.TableEntriesState)_state).icon = buffer.toString();
							break;
						case IN_CONTACT:
							((Configuration.ContactState)_state).icon = buffer.toString();
							break;
						case IN_DOCK_ITEM:
							config.dock.items.get(config.dock.items.size() - 1).icon = buffer.toString();
							break;
						default:
							break;
					}
					break;
					
			/**** FREELAYOUT CONTROLS ****/
				case type:
					// Control type indicator MUST be first property inside a control node
					if (isControlBasedState(currentState)) {
						Control control = null;
						String controlType = buffer.toString();
						if (controlType.equals("freelayout")) control = new FreeLayoutState.FreeLayoutControl();
						else if (controlType.equals("header")) control = new FreeLayoutState.HeaderControl();
						else if (controlType.equals("footer")) control = new FreeLayoutState.FooterControl();
						else if (controlType.equals("vbar")) control = new FreeLayoutState.VBarControl();
						else if (controlType.equals("hbar")) control = new FreeLayoutState.HBarControl();
						else if (controlType.equals("vscroll")) control = new FreeLayoutState.VScrollControl();
						else if (controlType.equals("hscroll")) control = new FreeLayoutState.HScrollControl();
						else if (controlType.equals("text")) control = new FreeLayoutState.TextControl();
						else if (controlType.equals("textinput")) control = new FreeLayoutState.TextInputControl();
						else if (controlType.equals("button")) control = new FreeLayoutState.ButtonControl();
						else if (controlType.equals("picture")) control = new FreeLayoutState.PictureControl();
						else if (controlType.equals("table")) control = new FreeLayoutState.TableControl();
						else if (controlType.equals("tablerow")) control = new FreeLayoutState.TableControl.TableRowControl();
						else if (controlType.equals("tablecell")) control = new FreeLayoutState.TableControl.TableRowControl.TableCellControl();
						else if (controlType.equals("gallery")) control = new FreeLayoutState.GalleryControl();
						else if (controlType.equals("dynamiclist")) control = new FreeLayoutState.DynamicListControl();
						else if (controlType.equals("dynamiclistitem")) control = new FreeLayoutState.DynamicListItemControl();
						else if (controlType.equals("pushnews")) control = new FreeLayoutState.PushNewsControl();
						else if (controlType.equals("slidemenu")) control = new FreeLayoutState.SlideMenuControl();
						else if (controlType.equals("interstitial")) control = new FreeLayoutState.InterstitialControl();
						else if (controlType.equals("html")) control = new FreeLayoutState.HTMLControl();
						else if (controlType.equals("dropdownlist")) control = new FreeLayoutState.DropDownListControl();
						else if (controlType.equals("datetime")) control = new FreeLayoutState.DateTimeControl();
						else if (controlType.equals("video")) control = new FreeLayoutState.VideoControl();
						else if (controlType.equals("audio")) control = new FreeLayoutState.AudioControl();
						else if (controlType.equals("gmap")) control = new FreeLayoutState.GMapControl();
						else if (controlType.equals("events")) control = new FreeLayoutState.EventsControl();
						else if (controlType.equals("stack")) control = new FreeLayoutState.StackControl();
						else if (controlType.equals("separator")) control = new FreeLayoutState.SeparatorControl();
						else if (controlType.equals("survey")) control = new SurveyControl();
						else
							control = new FreeLayoutState.Container();

						// Numbering is per parser instance; see currentUniqueControlID.
						control.uniqueInternalID = currentUniqueControlID++;
						// The first control of a state becomes the root with no parent; its
						// placeholder, if any, is not replaced.
						if (((Configuration.FreeLayoutState)_state).mainControl == null) {
							((Configuration.FreeLayoutState)_state).mainControl = control;
							control.parent = null;
						}
						else {  // Add control to its parent container, based on arrayStack.size()
							Container parent;
							// With one frame the parent is the root; deeper, it is the control of
							// the enclosing item in the frame below, which must be a Container or
							// the cast fails.
							if (arrayStack.size() == 1)
								parent = (Container)((Configuration.FreeLayoutState)_state).mainControl;		// arrayStack base
							else
								parent = (Container) arrayStack.get(arrayStack.size() - 2).items.peek();  // Control
							parent.children.add(control);
							control.parent = parent;
							// Replaces the placeholder so later property tags and the item's end
							// tag find this control.
							arrayStack.peek().items.set(arrayStack.peek().items.size() - 1, control);  // Replace placeholder with control.
						}
						// Back-reference so each control can reach its owning state.
						control.state = _state;
					}
					break;
				case textsize:
					// Applies to text, text input and drop-down controls; a non-numeric size is
					// logged and ignored.
					if (isControlBasedState(currentState)) {
						Control currentControl = getCurrentControl();
						if (currentControl instanceof Configuration.FreeLayoutState.TextControl)
							((Configuration.FreeLayoutState.TextControl)currentControl).size = Integer.parseInt(buffer.toString());
						else if (currentControl instanceof Configuration.FreeLayoutState.TextInputControl)
							((Configuration.FreeLayoutState.TextInputControl)currentControl).size = Integer.parseInt(buffer.toString());
						else if (currentControl instanceof Configuration.FreeLayoutState.DropDownListControl)
							((Configuration.FreeLayoutState.DropDownListControl)currentControl).size = Integer.parseInt(buffer.toString());
					}
					break;
				case textfont:
					// Font applies to text, text input and survey controls only.
					if (isControlBasedState(currentState)) {
						Control currentControl = getCurrentControl();
						if (currentControl instanceof Configuration.FreeLayoutState.TextControl)
							((Configuration.FreeLayoutState.TextControl)currentControl).font = buffer.toString();
						else if (currentControl instanceof Configuration.FreeLayoutState.TextInputControl)
							((Configuration.FreeLayoutState.TextInputControl)currentControl).font = buffer.toString();
						else if (currentControl instanceof Configuration.FreeLayoutState.SurveyControl)
							((SurveyControl) currentControl).font = buffer.toString();
					}
					break;
				case textcolor:
					// Colour applies to text, text input, drop-down and survey controls.
					if (isControlBasedState(currentState)) {
						Control currentControl = getCurrentControl();
						if (currentControl instanceof Configuration.FreeLayoutState.TextControl)
							((Configuration.FreeLayoutState.TextControl)currentControl).color = buffer.toString();
						else if (currentControl instanceof Configuration.FreeLayoutState.TextInputControl)
							((Configuration.FreeLayoutState.TextInputControl)currentControl).color = buffer.toString();
						else if (currentControl instanceof Configuration.FreeLayoutState.DropDownListControl)
							((Configuration.FreeLayoutState.DropDownListControl)currentControl).color = buffer.toString();
						else if (currentControl instanceof Configuration.FreeLayoutState.SurveyControl)
						((SurveyControl) currentControl).color = buffer.toString();
					}
					break;
				case textalign:
					if (isControlBasedState(currentState)) {
						Control currentControl = getCurrentControl();
						if (currentControl instanceof Configuration.FreeLayoutState.TextControl) {
							int textalign = Integer.parseInt(buffer.toString());
							if (textalign == 0) // 0 = left, 1 = center, anything else = right
								((Configuration.FreeLayoutState.TextControl)currentControl).alignment = Configuration.FreeLayoutState.TextControl.Alignment.LEFT;
							else if (textalign == 1)
								((Configuration.FreeLayoutState.TextControl)currentControl).alignment = Configuration.FreeLayoutState.TextControl.Alignment.CENTER;
							else
								((Configuration.FreeLayoutState.TextControl)currentControl).alignment = Configuration.FreeLayoutState.TextControl.Alignment.RIGHT;
						}
					}
					break;
				case bold:
					if (isControlBasedState(currentState)) {
						Control currentControl = getCurrentControl();
						if (currentControl instanceof Configuration.FreeLayoutState.TextControl) {
							// 1 means bold and any other integer means not bold; non-numeric text
							// leaves the flag unchanged.
							int bold = Integer.parseInt(buffer.toString());
							((Configuration.FreeLayoutState.TextControl)currentControl).bold = (bold == 1);
						}
						else if (currentControl instanceof Configuration.FreeLayoutState.TextInputControl) {
							int bold = Integer.parseInt(buffer.toString());
							((Configuration.FreeLayoutState.TextInputControl)currentControl).bold = (bold == 1);
						}
						else if (currentControl instanceof Configuration.FreeLayoutState.DropDownListControl) {
							int bold = Integer.parseInt(buffer.toString());
							((Configuration.FreeLayoutState.DropDownListControl)currentControl).bold = (bold == 1);
						}
					}
					break;
				case italic:
					// Same 1-or-not rule as bold, for the same three control kinds.
					if (isControlBasedState(currentState)) {
						Control currentControl = getCurrentControl();
						if (currentControl instanceof Configuration.FreeLayoutState.TextControl) {
							int italic = Integer.parseInt(buffer.toString());
							((Configuration.FreeLayoutState.TextControl)currentControl).italic = (italic == 1);
						}
						else if (currentControl instanceof Configuration.FreeLayoutState.TextInputControl) {
							int italic = Integer.parseInt(buffer.toString());
							((Configuration.FreeLayoutState.TextInputControl)currentControl).italic = (italic == 1);
						}
						else if (currentControl instanceof Configuration.FreeLayoutState.DropDownListControl) {
							int italic = Integer.parseInt(buffer.toString());
							((Configuration.FreeLayoutState.DropDownListControl)currentControl).italic = (italic == 1);
						}
					}
					break;
				case lines:
					if (isControlBasedState(currentState)) {
						Control currentControl = getCurrentControl();
						if (currentControl instanceof Configuration.FreeLayoutState.TextControl) {
							// Caught here so a bad value gets its own log message rather than the
							// generic one.
							try {
								((Configuration.FreeLayoutState.TextControl)currentControl).lines = Integer.parseInt(buffer.toString());
							}
							catch (NumberFormatException nfe) {
								Log.e("BrineTec", "Wrong format for lines: " + buffer.toString());
							}
						}
					}
					break;
				case underline:
					// Only text controls support underline.
					if (isControlBasedState(currentState)) {
						Control currentControl = getCurrentControl();
						if (currentControl instanceof Configuration.FreeLayoutState.TextControl) {
							int underline = Integer.parseInt(buffer.toString());
							((Configuration.FreeLayoutState.TextControl)currentControl).underline = (underline == 1);
						}
					}
					break;
				case multiline:
					// Only text input controls can be multi-line.
					if (isControlBasedState(currentState)) {
						Control currentControl = getCurrentControl();
						if (currentControl instanceof Configuration.FreeLayoutState.TextInputControl) {
							int multiline = Integer.parseInt(buffer.toString());
							((Configuration.FreeLayoutState.TextInputControl)currentControl).multiline = (multiline == 1);
						}
					}
					break;
				case texthidden:
					if (isControlBasedState(currentState)) {
						Control currentControl = getCurrentControl();
						if (currentControl instanceof Configuration.FreeLayoutState.TextInputControl) {
							// 1 hides the typed text, as for passwords; any other integer shows
							// it.
							int textHidden = Integer.parseInt(buffer.toString());
							if (textHidden == 1)
								((Configuration.FreeLayoutState.TextInputControl)currentControl).textHidden = true;
							else
								((Configuration.FreeLayoutState.TextInputControl)currentControl).textHidden = false;
						}
					}
					break;
				case mandatory:
					if (isControlBasedState(currentState)) {
						Control currentControl = getCurrentControl();
						if (currentControl instanceof Configuration.FreeLayoutState.TextInputControl) {
							// 1 marks the input as required.
							int mandatory = Integer.parseInt(buffer.toString());
							((Configuration.FreeLayoutState.TextInputControl)currentControl).mandatory = (mandatory == 1);
						}
					}
					break;
				case inputformat:
					if (isControlBasedState(currentState)) {
						Control currentControl = getCurrentControl();
						if (currentControl instanceof Configuration.FreeLayoutState.TextInputControl) {
							// Unrecognised format names leave the control's current input format
							// unchanged.
							String format = buffer.toString();
							if (format.equals("text"))
								((Configuration.FreeLayoutState.TextInputControl)currentControl).inputFormat = Configuration.FreeLayoutState.TextInputControl.TextInputFormat.TEXT;
							else if (format.equals("number"))
								((Configuration.FreeLayoutState.TextInputControl)currentControl).inputFormat = Configuration.FreeLayoutState.TextInputControl.TextInputFormat.NUMBER;
							else if (format.equals("phone"))
								((Configuration.FreeLayoutState.TextInputControl)currentControl).inputFormat = Configuration.FreeLayoutState.TextInputControl.TextInputFormat.PHONE_NUMBER;
							else if (format.equals("email"))
								((Configuration.FreeLayoutState.TextInputControl)currentControl).inputFormat = Configuration.FreeLayoutState.TextInputControl.TextInputFormat.EMAIL_ADDRESS;
						}
					}
					break;
				case position:
					if (isControlBasedState(currentState)) {
						// Applies to any control; while only a placeholder is open it lands on
						// fakeControl.
						Control currentControl = getCurrentControl();
						currentControl.position = Integer.parseInt(buffer.toString());
					}
					break;
				case childrenposition:
					if (isControlBasedState(currentState)) {
						Control currentControl = getCurrentControl();
						// Only containers arrange children.
						if (currentControl instanceof Configuration.FreeLayoutState.Container) {
							((Container)currentControl).childrenPosition = Integer.parseInt(buffer.toString());
						}
					}
					break;
				case sizeaccurate:
					if (isControlBasedState(currentState)) {
						// Parsed before looking up the control, so a bad number changes nothing.
						int accurate = Integer.parseInt(buffer.toString());
						Control currentControl = getCurrentControl();
						currentControl.accurateSize = (accurate == 1);
					}
					break;
				case width:
					if (isControlBasedState(currentState)) {
						int width = Integer.parseInt(buffer.toString());
						Control currentControl = getCurrentControl();
						currentControl.width = width;
					}
					break; 
				case sizeunit:
					if (isControlBasedState(currentState)) {
						Control currentControl = getCurrentControl();
						String unit = buffer.toString();
						// "dp" selects density-independent units; any other text, including empty,
						// selects percent.
						if (unit != null && unit.equals("dp"))
							currentControl.sizeUnit = Configuration.FreeLayoutState.Control.SizeUnit.SIZE_UNIT_DP;
						else
							currentControl.sizeUnit = Configuration.FreeLayoutState.Control.SizeUnit.SIZE_UNIT_PERCENT; 
					}
					break;
				case height:
					if (isControlBasedState(currentState)) {
						int height = Integer.parseInt(buffer.toString());
						Control currentControl = getCurrentControl();
						currentControl.height = height;
					}
					break;
				case id:
					// Control id taken from the element text; any control accepts it.
					if (isControlBasedState(currentState)) {
						Control currentControl = getCurrentControl();
						currentControl.id = buffer.toString();
					}
					break;
				case formname:
					if (isControlBasedState(currentState)) {
						Control currentControl = getCurrentControl();
						// Form names are kept only on containers.
						if (currentControl instanceof Configuration.FreeLayoutState.Container)
							((Container)currentControl).formName = buffer.toString();
					}
					break;					
				case onselect:
					if (isControlBasedState(currentState)) {
						Control currentControl = getCurrentControl();
						// Action string run when the control is selected.
						currentControl.onselect = buffer.toString();
					}
					break;
				case visible:
					if (isControlBasedState(currentState)) {
						// Only header and footer controls have a visible flag; 1 means shown.
						int visible = Integer.parseInt(buffer.toString());
						Control currentControl = getCurrentControl();
						if (currentControl instanceof Configuration.FreeLayoutState.HeaderControl)
							((Configuration.FreeLayoutState.HeaderControl)currentControl).visible = (visible == 1);
						else if (currentControl instanceof Configuration.FreeLayoutState.FooterControl)
							((Configuration.FreeLayoutState.FooterControl)currentControl).visible = (visible == 1);
					}
					break;
				case bordereffect:
					if (isControlBasedState(currentState)) {
						Control currentControl = getCurrentControl();
						if (currentControl instanceof Configuration.FreeLayoutState.PictureControl) {
							// Only 1 sets the fading effect; other values leave the current
							// effect.
							int borderEffect = Integer.parseInt(buffer.toString());
							if (borderEffect == 1)
								((Configuration.FreeLayoutState.PictureControl)currentControl).borderEffect = Configuration.FreeLayoutState.PictureControl.BorderEffect.FADING;
						}
					}
					break;
				case roundcorners:
					if (isControlBasedState(currentState)) {
						Control currentControl = getCurrentControl();
						// Radius is an integer read from the text for any control.
						currentControl.roundCornersRadius = Integer.parseInt(buffer.toString());
					}
					break;
				case stretchmode:
					if (isControlBasedState(currentState)) {
						Control currentControl = getCurrentControl();
						if (currentControl instanceof Configuration.FreeLayoutState.PictureControl) {
							// Same mapping as the welcome stretch mode: 0 FIT_INSIDE, 1 FILL,
							// other MATCH_INSIDE, non-numeric FIT_INSIDE.
							try {
								int stretchMode = Integer.parseInt(buffer.toString());
								if (stretchMode == 0)
									((Configuration.FreeLayoutState.PictureControl)currentControl).stretchMode = Configuration.FreeLayoutState.PictureControl.StretchMode.FIT_INSIDE;
								else if (stretchMode == 1)
									((Configuration.FreeLayoutState.PictureControl)currentControl).stretchMode = Configuration.FreeLayoutState.PictureControl.StretchMode.FILL;
								else
									((Configuration.FreeLayoutState.PictureControl)currentControl).stretchMode = Configuration.FreeLayoutState.PictureControl.StretchMode.MATCH_INSIDE;
							}
							catch (Exception e) {
								((Configuration.FreeLayoutState.PictureControl)currentControl).stretchMode = Configuration.FreeLayoutState.PictureControl.StretchMode.FIT_INSIDE;
							}
						}
					}
					break;
				case hideifempty:
					if (isControlBasedState(currentState)) {
						Control currentControl = getCurrentControl();
						if (currentControl instanceof Configuration.FreeLayoutState.PictureControl) {
							// A bad value is ignored silently and the flag keeps its previous
							// value.
							try {
								int hideIfEmpty = Integer.parseInt(buffer.toString());
								((Configuration.FreeLayoutState.PictureControl)currentControl).hideIfEmpty = (hideIfEmpty == 1);
							}
							catch (Exception e) {}
						}
					}
					break;
				case mode:
					if (isControlBasedState(currentState)) {
						// Parsed before the type check, so a non-numeric mode is logged even for
						// other controls; for date-time controls 0 picks date and anything else
						// time.
						int mode = Integer.parseInt(buffer.toString());
						Control currentControl = getCurrentControl();
						if (currentControl instanceof Configuration.FreeLayoutState.DateTimeControl) {
							if (mode == 0)
								((Configuration.FreeLayoutState.DateTimeControl)currentControl).mode = Configuration.FreeLayoutState.DateTimeControl.DateTimeMode.DATE_TIME_MODE_DATE;
							else
								((Configuration.FreeLayoutState.DateTimeControl)currentControl).mode = Configuration.FreeLayoutState.DateTimeControl.DateTimeMode.DATE_TIME_MODE_TIME;
						}
					}
					break;
				case bgpicture:
					if (isControlBasedState(currentState)) {
						Control currentControl = getCurrentControl();
						// Only free-layout controls take a background picture.
						if (currentControl instanceof Configuration.FreeLayoutState.FreeLayoutControl)
							((Configuration.FreeLayoutState.FreeLayoutControl)currentControl).backgroundImage = buffer.toString();
					}
					break;
				case bgimg:
					if (isControlBasedState(currentState)) {
						// In control-based states the image goes to the current control; otherwise
						// to the state itself, which must exist.
						Control currentControl = getCurrentControl();
						currentControl.bgImg = buffer.toString();
					}
					else
						_state.bgImg = buffer.toString();
					break;
				case bgcolor:
					if (isControlBasedState(currentState)) {
						Control currentControl = getCurrentControl();
						// Colour and transparency tags apply to every control kind.
						currentControl.bgColor = buffer.toString();
					}
					break;
				case bgtransparency:
					if (isControlBasedState(currentState)) {
						Control currentControl = getCurrentControl();
						currentControl.bgColorTransparency = Integer.parseInt(buffer.toString());
					}
					break;
				case bordercolor:
					if (isControlBasedState(currentState)) {
						Control currentControl = getCurrentControl();
						currentControl.borderColor = buffer.toString();
					}
					break;
				case bordersize:
					if (isControlBasedState(currentState)) {
						Control currentControl = getCurrentControl();
						// Border size is an integer in the element text.
						currentControl.borderSize = Integer.parseInt(buffer.toString());
					}
					break;
				case showsearchbox:
					if (isControlBasedState(currentState)) {
						Control currentControl = getCurrentControl();
						// 1 shows the search box; any other integer hides it.
						if (currentControl instanceof Configuration.FreeLayoutState.DynamicListControl) {
							int mode = Integer.parseInt(buffer.toString());
							if (mode == 1)
								((Configuration.FreeLayoutState.DynamicListControl)currentControl).showSearchBox = true;
							else
								((Configuration.FreeLayoutState.DynamicListControl)currentControl).showSearchBox = false;
						}
					}
					break;
				case showsortbutton:
					if (isControlBasedState(currentState)) {
						Control currentControl = getCurrentControl();
						// 1 shows the sort button; any other integer hides it.
						if (currentControl instanceof Configuration.FreeLayoutState.DynamicListControl) {
							int mode = Integer.parseInt(buffer.toString());
							if (mode == 1)
								((Configuration.FreeLayoutState.DynamicListControl)currentControl).showSortButton = true;
							else
								((Configuration.FreeLayoutState.DynamicListControl)currentControl).showSortButton = false;
						}
					}
					break;
				case sourcemode:
					if (isControlBasedState(currentState)) {
						Control currentControl = getCurrentControl();
						if (currentControl instanceof Configuration.FreeLayoutState.VideoControl) {
							// 0 selects a URL source and any other integer a file source, for
							// video and audio controls alike.
							int mode = Integer.parseInt(buffer.toString());
							if (mode == 0)
								((Configuration.FreeLayoutState.VideoControl)currentControl).sourceMode = Configuration.FreeLayoutState.VideoControl.VideoSourceMode.VIDEO_SOURCE_URL;
							else
								((Configuration.FreeLayoutState.VideoControl)currentControl).sourceMode = Configuration.FreeLayoutState.VideoControl.VideoSourceMode.VIDEO_SOURCE_FILE;
						}
						else if (currentControl instanceof Configuration.FreeLayoutState.AudioControl) {
							int mode = Integer.parseInt(buffer.toString());
							if (mode == 0)
								((Configuration.FreeLayoutState.AudioControl)currentControl).sourceMode = Configuration.FreeLayoutState.AudioControl.AudioSourceMode.AUDIO_SOURCE_URL;
							else
								((Configuration.FreeLayoutState.AudioControl)currentControl).sourceMode = Configuration.FreeLayoutState.AudioControl.AudioSourceMode.AUDIO_SOURCE_FILE;
						}
					}
					break;
				case youtubeid:
					if (isControlBasedState(currentState)) {
						Control currentControl = getCurrentControl();
						// Stores the text in the video control's youtubeID field.
						if (currentControl instanceof Configuration.FreeLayoutState.VideoControl) {
							((Configuration.FreeLayoutState.VideoControl)currentControl).youtubeID = buffer.toString();
						}
					}
					break;
				case showprogress:
					if (isControlBasedState(currentState)) {
						Control currentControl = getCurrentControl();
						if (currentControl instanceof Configuration.FreeLayoutState.AudioControl) {
							// Audio playback flags: 1 means on, any other integer off.
							int showProgress = Integer.parseInt(buffer.toString());
							((Configuration.FreeLayoutState.AudioControl)currentControl).showProgress = (showProgress == 1);
						}
					}
					break;
				case showtime:
					if (isControlBasedState(currentState)) {
						Control currentControl = getCurrentControl();
						if (currentControl instanceof Configuration.FreeLayoutState.AudioControl) {
							int showTime = Integer.parseInt(buffer.toString());
							((Configuration.FreeLayoutState.AudioControl)currentControl).showTime = (showTime == 1);
						}
					}
					break;
				case autoplay:
					if (isControlBasedState(currentState)) {
						Control currentControl = getCurrentControl();
						if (currentControl instanceof Configuration.FreeLayoutState.AudioControl) {
							int autoPlay = Integer.parseInt(buffer.toString());
							((Configuration.FreeLayoutState.AudioControl)currentControl).autoPlay = (autoPlay == 1);
						}
					}
					break;
				
			/**** State-specific data ****/
				case phonenumber:
					// Phone numbers belong to send-SMS or make-call states only.
					switch (currentState) {
						case IN_SEND_SMS:
							((Configuration.SendSMSState)_state).phoneNumber = buffer.toString();
							break;
						case IN_MAKE_CALL:
							((Configuration.MakeCallState)_state).phoneNumber = buffer.toString();
							break;
						default:
							break;
					}
					break;
				case url:
					// A URL can target a state (HTML, RSS, media, open URL) or, in control-based
					// states, an HTML, video, audio or map control.
					switch (currentState) {
						case IN_SHOW_HTML:
							((Configuration.ShowHTMLState)_state).url = buffer.toString();
							break;
						case IN_RSS_STREAM:
							((Configuration.RSSStreamState)_state).url = buffer.toString();
							break;
						case IN_MEDIA_STREAM:
							((Configuration.MediaStreamState)_state).url = buffer.toString();
							break;
						case IN_OPEN_URL:
							((Configuration.OpenUrlState)_state).url = buffer.toString();
							break;
						default:
							break;
					}
					if (isControlBasedState(currentState)) {
						Control currentControl = getCurrentControl();
						if (currentControl instanceof Configuration.FreeLayoutState.HTMLControl)
							((Configuration.FreeLayoutState.HTMLControl)currentControl).url = buffer.toString();
						else if (currentControl instanceof Configuration.FreeLayoutState.VideoControl)
							((Configuration.FreeLayoutState.VideoControl)currentControl).url = buffer.toString();
						else if (currentControl instanceof Configuration.FreeLayoutState.AudioControl)
							((Configuration.FreeLayoutState.AudioControl)currentControl).url = buffer.toString();
						else if (currentControl instanceof Configuration.FreeLayoutState.GMapControl)
							((Configuration.FreeLayoutState.GMapControl)currentControl).url = buffer.toString();
					}
					
					
					break;
				case destination:
					// Map destination is kept only on GMapControl instances.
					if (isControlBasedState(currentState)) {
						Control currentControl = getCurrentControl();
						if (currentControl instanceof Configuration.FreeLayoutState.GMapControl)
							((Configuration.FreeLayoutState.GMapControl)currentControl).destination = buffer.toString();
					}
					break;
				case to:
					// Mail fields apply only inside open-email states.
					switch (currentState) {
						case IN_OPEN_EMAIL:
							((Configuration.OpenEmailState)_state).to = buffer.toString();
							break;
						default:
							break;
					}
					break;
				case subject:
					switch (currentState) {
						case IN_OPEN_EMAIL:
							((Configuration.OpenEmailState)_state).subject = buffer.toString();
							break;
						default:
							break;
					}
					break;
				case body:
					switch (currentState) {
						case IN_OPEN_EMAIL:
							((Configuration.OpenEmailState)_state).body = buffer.toString();
							break;
						default:
							break;
					}
					break;
				// The cast requires a show-HTML state.
				case html:
					((Configuration.ShowHTMLState)_state).html = buffer.toString();
					break;
				// Contact fields fill the contact created by the last contact start tag.
				case contact_firstname:
					_contact.firstname = buffer.toString();
					break;
				case contact_lastname:
					_contact.lastname = buffer.toString();
					break;
				case contact_position:
					_contact.position = buffer.toString();
					break;
				case contact_company:
					_contact.company = buffer.toString();
					break;
				case contact_main_phone:
					// The main phone is stored as mobile_phone and the secondary phone as
					// other_phone.
					_contact.mobile_phone = buffer.toString();
					break;
				case contact_secondary_phone:
					_contact.other_phone = buffer.toString();
					break;
				case contact_email:
					_contact.email = buffer.toString();
					break;
				case contact_notes:
					_contact.notes = buffer.toString();
					break;
				case picture:
					// In a phonebook the picture belongs to the contact; in control-based states
					// it becomes a picture control's path, and elsewhere it is dropped.
					if (currentState == ParserState.IN_PHONEBOOK)
						_contact.picture = buffer.toString();
					else if (isControlBasedState(currentState) && getCurrentControl() instanceof Configuration.FreeLayoutState.PictureControl) {
						Configuration.FreeLayoutState.PictureControl currentControl = (Configuration.FreeLayoutState.PictureControl)getCurrentControl();
						currentControl.path = buffer.toString();
					}
					break;
				case showlr:
					if (isControlBasedState(currentState)) {
						Control currentControl = getCurrentControl();
						// Gallery flags follow the 1-or-not rule.
						if (currentControl instanceof Configuration.FreeLayoutState.GalleryControl) {
							int showLR = Integer.parseInt(buffer.toString());
							((Configuration.FreeLayoutState.GalleryControl)currentControl).showLR = (showLR == 1);
						}
					}
					break;
				case autoscroll:
					if (isControlBasedState(currentState)) {
						Control currentControl = getCurrentControl();
						if (currentControl instanceof Configuration.FreeLayoutState.GalleryControl) {
							int autoScroll = Integer.parseInt(buffer.toString());
							((Configuration.FreeLayoutState.GalleryControl)currentControl).autoScroll = (autoScroll == 1);
						}
					}
					break;
				case scrollpause:
					if (isControlBasedState(currentState)) {
						Control currentControl = getCurrentControl();
						if (currentControl instanceof Configuration.FreeLayoutState.GalleryControl) {
							// The pause value is stored as parsed, without conversion.
							int scrollPause = Integer.parseInt(buffer.toString());
							((Configuration.FreeLayoutState.GalleryControl)currentControl).scrollPause = scrollPause;
						}
					}
					break;
				case spacing:
					// Expects eight semicolon-separated integers, the first four for margin and
					// the last four for padding; "1;2;3;4;5;6;7;8" gives margin (1,2,3,4) and
					// padding (5,6,7,8). Other counts are ignored, and if a padding value fails
					// the margin has already been replaced.
					if (isControlBasedState(currentState)) {
						Control currentControl = getCurrentControl();
						String spacing = buffer.toString();
						if (!spacing.equals("")) {
							String[] spacingValues = spacing.split(";");
							if (spacingValues.length == 8) {
								try {
									currentControl.margin = new FreeLayoutState.Spacing(Integer.parseInt(spacingValues[0]), Integer.parseInt(spacingValues[1]), Integer.parseInt(spacingValues[2]), Integer.parseInt(spacingValues[3]));
									currentControl.padding = new FreeLayoutState.Spacing(Integer.parseInt(spacingValues[4]), Integer.parseInt(spacingValues[5]), Integer.parseInt(spacingValues[6]), Integer.parseInt(spacingValues[7]));
								}
								catch (NumberFormatException e) {
									Log.e("BrineTec", "Wrong format somewhere in spacing values");
								}
							}
						}
					}
					break;
				case datasource:
					// Only scroll and gallery controls take a data source here; the state's own
					// data source comes from its attribute.
					if (isControlBasedState(currentState)) {
						Control currentControl = getCurrentControl();
						if (currentControl instanceof Configuration.FreeLayoutState.HScrollControl)
							((Configuration.FreeLayoutState.HScrollControl)currentControl).datasource = buffer.toString();
						else if (currentControl instanceof Configuration.FreeLayoutState.VScrollControl)
							((Configuration.FreeLayoutState.VScrollControl)currentControl).datasource = buffer.toString();
						else if (currentControl instanceof Configuration.FreeLayoutState.GalleryControl)
							((Configuration.FreeLayoutState.GalleryControl)currentControl).datasource = buffer.toString();
					}
					break;
				case headervisible:
					// Writes to the current state in any mode; 1 means visible.
					int visible = Integer.parseInt(buffer.toString());
					_state.headerVisible = (visible == 1);
					break;
				case footervisible:
					visible = Integer.parseInt(buffer.toString());
					_state.footerVisible = (visible == 1);
					break;
			}
		} catch (NumberFormatException e) {  // Numeric property with no number
			Log.e("BrineTec", "Wrong number " + buffer + " in tag " + localName + ".");
		} catch (IllegalArgumentException e) {  // Unknown tag
			Log.w("BrineTec", "Poping unknown tag " + localName + ".");
			// Pops only a frame pushed for this same unknown array tag, so unknown non-array tags
			// leave the stack untouched.
			if (isControlBasedState(currentState) && arrayStack.size() > 0 && arrayStack.peek().type.equals(localName)) {
				Log.w("BrineTec", "Poping unknown tag " + localName + " from array stack.");
				arrayStack.pop();
			}
		}

		// Clears the text so the parent element's end tag sees only text after this child.
		buffer.setLength(0);
		
	}

	/**
	 * SAX may deliver one text node in several chunks, so chunks are appended until the next tag
	 * clears the buffer.
	 */
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (buffer != null)
			buffer.append(ch, start, length);
	}
	
	/**
	 * Maps a state type string to its enum value, returning STATE_UNKNOWN for anything unlisted;
	 * comparisons are exact and case-sensitive.
	 */
	protected Configuration.StateType getStateTypeFromString(String typeString) {
		if (typeString.equals(SELECTITEM)) return Configuration.StateType.STATE_SELECT_ITEM;
		else if (typeString.equals(FREELAYOUT)) return Configuration.StateType.STATE_FREE_LAYOUT;
		else if (typeString.equals(DYNAMICLIST)) return Configuration.StateType.STATE_DYNAMIC_LIST;
		else if (typeString.equals(PUSHNEWS)) return Configuration.StateType.STATE_PUSH_NEWS;
		else if (typeString.equals("slidemenu")) return Configuration.StateType.STATE_SLIDE_MENU;
		else if (typeString.equals("interstitial")) return Configuration.StateType.STATE_INTERSTITIAL;
		else if (typeString.equals("contact")) return Configuration.StateType.STATE_CONTACT;
		else if (typeString.equals("makecall")) return Configuration.StateType.STATE_MAKE_CALL;
		else if (typeString.equals(OPENURL)) return Configuration.StateType.STATE_OPEN_URL;
		else if (typeString.equals(SENDSMS)) return Configuration.StateType.STATE_SEND_SMS;
		else if (typeString.equals(RSSSTREAM)) return Configuration.StateType.STATE_RSS_STREAM;
		else if (typeString.equals(MEDIASTREAM)) return Configuration.StateType.STATE_MEDIA_STREAM;
		else if (typeString.equals("openurl")) return Configuration.StateType.STATE_OPEN_URL;
		else if (typeString.equals("openemail")) return Configuration.StateType.STATE_OPEN_EMAIL;
		else if (typeString.equals(SHOWHTML)) return Configuration.StateType.STATE_SHOW_HTML;
		else if (typeString.equals(TABLEENTRIES)) return Configuration.StateType.STATE_TABLE_ENTRIES;
		else if (typeString.equals(PHONEBOOK)) return Configuration.StateType.STATE_PHONEBOOK;
		else if (typeString.equals(DISPLAYTEXT)) return Configuration.StateType.STATE_DISPLAY_TEXT;
		else if (typeString.equals(INPUTTEXT)) return Configuration.StateType.STATE_INPUT_TEXT;
		else return Configuration.StateType.STATE_UNKNOWN;
	}

}
