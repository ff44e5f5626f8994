/*
 * Holds the in-memory model of an app configuration: global settings (servers, welcome screen,
 * dock, look customization, surveys, payment fields, resources) plus a list of screen states, each
 * a State subclass with a string id. Free-layout states carry a tree of Control nodes rooted at
 * mainControl, where Containers own child lists and each node builds its matching ControlCT view
 * object through makeCT. States are looked up by id in the states list first; ids that appear only
 * in availableConfigStates are read on demand from a byte offset of the configuration stream.
 * Action strings of type state resolve to states through that same lookup.
 */
package com.brinetec.key6b8903fa.model;

import android.content.Context;

import com.brinetec.key6b8903fa.controls.ct.AudioCT;
import com.brinetec.key6b8903fa.controls.ct.ButtonCT;
import com.brinetec.key6b8903fa.controls.ct.ContainerCT;
import com.brinetec.key6b8903fa.controls.ct.ControlCT;
import com.brinetec.key6b8903fa.controls.ct.DateTimeCT;
import com.brinetec.key6b8903fa.controls.ct.DropDownListCT;
import com.brinetec.key6b8903fa.controls.ct.DynamicListCT;
import com.brinetec.key6b8903fa.controls.ct.DynamicListItemCT;
import com.brinetec.key6b8903fa.controls.ct.EventsCT;
import com.brinetec.key6b8903fa.controls.ct.FooterCT;
import com.brinetec.key6b8903fa.controls.ct.FreeLayoutCT;
import com.brinetec.key6b8903fa.controls.ct.GMapCT;
import com.brinetec.key6b8903fa.controls.ct.GalleryCT;
import com.brinetec.key6b8903fa.controls.ct.HBarCT;
import com.brinetec.key6b8903fa.controls.ct.HScrollCT;
import com.brinetec.key6b8903fa.controls.ct.HTMLCT;
import com.brinetec.key6b8903fa.controls.ct.HeaderCT;
import com.brinetec.key6b8903fa.controls.ct.InterstitialCT;
import com.brinetec.key6b8903fa.controls.ct.PictureCT;
import com.brinetec.key6b8903fa.controls.ct.PushNewsCT;
import com.brinetec.key6b8903fa.controls.ct.SeparatorCT;
import com.brinetec.key6b8903fa.controls.ct.SlideMenuCT;
import com.brinetec.key6b8903fa.controls.ct.StackCT;
import com.brinetec.key6b8903fa.controls.ct.SurveyCT;
import com.brinetec.key6b8903fa.controls.ct.TableCT;
import com.brinetec.key6b8903fa.controls.ct.TableCellCT;
import com.brinetec.key6b8903fa.controls.ct.TableRowCT;
import com.brinetec.key6b8903fa.controls.ct.TextCT;
import com.brinetec.key6b8903fa.controls.ct.TextInputCT;
import com.brinetec.key6b8903fa.controls.ct.VBarCT;
import com.brinetec.key6b8903fa.controls.ct.VScrollCT;
import com.brinetec.key6b8903fa.controls.ct.VideoCT;
import com.brinetec.key6b8903fa.parsers.ConfigParser;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Root object of the model. The constructor creates the states, surveys and available-state lists
 * and the Paypal block, while serverList, welcome, init, dock, customization and resources are
 * still null right after construction.
 */
public class Configuration
{

	/**
	 * Every group of look settings is created by a field initializer, so a new Customization
	 * already holds a complete set of default colors, transparencies and sizes, and later
	 * assignments only need to overwrite the values that differ.
	 */
	public static class Customization
	{
		/**
		 * The groups are non-static inner classes, so each instance belongs to an enclosing
		 * Customization; code outside it has to write customization.new CustItemGradient() to make
		 * one. Colors are strings with a leading # and transparencies are plain ints.
		 */
		public class CustItemGradient
		{
			public String textColor 			= "#000000";
			public String startColor 			= "#A0A0A0";
			public String endColor 				= "#333333"; 
			public int    startColorTransparency= 100;
			public int    endColorTransparency  = 100;
		}
		/**
		 * Adds a bottom border and a text shadow to the shared text color and two-stop gradient;
		 * height starts at 0.
		 */
		public class CustItemTopBar extends CustItemGradient
		{
			public boolean showBottomBorder   		= true;
			public boolean showTextShadow     		= true;
			public String  textShadowColor    		= "#000000";
			public String  bottomBorderColor  		= "#000000";
			public int     height 					= 0;
		}
		/**
		 * The dock items get their own start and end gradient (white, 50 each) on top of the bar
		 * gradient inherited from CustItemGradient.
		 */
		public class CustItemBottomBar extends CustItemGradient
		{
			public boolean showTopBorder   		 		= true;
			public boolean showWhiteEffect 			= true;
			public boolean showDockItemsSeparator 	= false;
			public int     height 			    		= 0;
			public String  topBorderColor 			= "#000000";
			public String  dockItemsSeparatorColor  = "#000000";
			public int     dockItemStartColorTransparency  = 50;
			public int     dockItemEndColorTransparency    = 50;
			public String  dockItemStartColor 		= "#FFFFFF";
			public String  dockItemEndColor 		= "#FFFFFF";
		}
		/**
		 * The main area can show a picture over its gradient; picture starts empty and
		 * pictureTransparency at 35.
		 */
		public class CustItemMainArea extends CustItemGradient
		{
			public String picture 			= "";
			public int    pictureTransparency  = 35;
		}
		/**
		 * Three color stops whose transparencies fall from 80 through 30 to 0 by default, drawn
		 * with a height of 1.
		 */
		public class CustItemListSeparator
		{
			public String startColor 			= "#777777";
			public int    startColorTransparency= 80;
			public String midColor 				= "#777777"; 
			public int    midColorTransparency  = 30;
			public String endColor 				= "#777777"; 
			public int    endColorTransparency  = 0;
			public int    height 				= 1;
		}
		/**
		 * The two screen durations default to 2 each and sound starts empty.
		 */
		public class CustItemWelcome
		{
			public String sound 		= "";
			public int    screen1Duration = 2;
			public int    screen2Duration = 2;
		}
		public class CustItemOther
		{
			public String pushNotifSound 	= "";
		}
		/**
		 * topBar, bottomBar and mainArea extend CustItemGradient, and selectItem and buttons use
		 * it bare; each field gets its own instance, so changing buttons leaves selectItem at the
		 * defaults.
		 */
		public CustItemWelcome welcome 		= new CustItemWelcome();
		public CustItemTopBar topBar 		= new CustItemTopBar();
		public CustItemBottomBar bottomBar 	= new CustItemBottomBar();
		public CustItemGradient selectItem 	= new CustItemGradient();
		public CustItemListSeparator listSeparator = new CustItemListSeparator();
		public CustItemGradient buttons 	= new CustItemGradient();
		public CustItemMainArea mainArea 	= new CustItemMainArea();
		public CustItemOther other 			= new CustItemOther();
	}
	
	/**
	 * Dock items keep the order they are added in; the list starts empty, not null.
	 */
	public static class Dock
	{
		public static class DockItem
		{
			public String caption;
			public String onselect;
			public String icon;
		}
		public ArrayList<DockItem> items 	= new ArrayList<DockItem>();
	}
	
	public static class Server
	{
		public String url;
	}
	
	/**
	 * Only stretchMode has a default, FIT_INSIDE from the picture control's enum; the strings stay
	 * null until assigned.
	 */
	public static class Welcome
	{
		public String text;
		public String picture;
		public FreeLayoutState.PictureControl.StretchMode stretchMode = FreeLayoutState.PictureControl.StretchMode.FIT_INSIDE;
		public String textcolor;
		public String bgcolor;
	}

	public static class Init
	{
		public String state;
	}
	
	/**
	 * Each State stores one of these in its type field; nothing in this class sets it, so a new
	 * State has type null until the creator assigns it.
	 */
	public enum StateType
	{
		STATE_UNKNOWN,
		STATE_SELECT_ITEM,
		STATE_DISPLAY_TEXT,
		STATE_INPUT_TEXT,
		STATE_CONTACT,
		STATE_MAKE_CALL,
		STATE_SEND_SMS,
		STATE_RSS_STREAM,
		STATE_MEDIA_STREAM,
		STATE_OPEN_URL,
		STATE_OPEN_EMAIL,
		STATE_SHOW_HTML,
		STATE_TABLE_ENTRIES,
		STATE_FREE_LAYOUT,
		STATE_DYNAMIC_LIST,
		STATE_PUSH_NEWS,
		STATE_SLIDE_MENU,
		STATE_INTERSTITIAL,
		STATE_PHONEBOOK
	};
	
	/**
	 * Base of every screen state. getStateFromId calls id.equals on each entry, so every state
	 * added to states needs a non-null id or the lookup throws a NullPointerException.
	 */
	public static class State
	{
		public StateType type;
		public String id;
		public String oncancel;
		public String bgImg 	= "";
		/**
		 * datasource starts null and dsl starts null; showads starts false.
		 */
		public String datasource = null;
		public boolean showads   = false;
		
		// header & footer
		public boolean headerVisible = true;
		/**
		 * Both header and footer start visible.
		 */
		public boolean footerVisible = true;
		
		// init datasource list
		public DataSourceMng.DataSourceList dsl = null;
	}
	
	/**
	 * title, text, icon, onselect and rows all start null; rows holds rows that each hold their
	 * own list of cells.
	 */
	public static class TableEntriesState extends State
	{
		public static class TableEntriesCell
		{
			public String text;
		}
		public static class TableEntriesRow
		{
			public ArrayList<TableEntriesCell> cells;
		}
		public String title;
		public String text;
		public String icon;
		public String onselect;
		public ArrayList<TableEntriesRow> rows;
	}

    /**
     * Adds only displayMode, which starts empty, to the free-layout state.
     */
    public static class InterstitialState extends FreeLayoutState
    {
        public String displayMode = "";
    }

    /**
     * These three add no fields; the subclass itself is what tells the states apart, for example
     * through instanceof.
     */
    public static class PushNewsState extends FreeLayoutState {}
    public static class SlideMenuState extends FreeLayoutState {}
    public static class DynamicListState extends FreeLayoutState {}

	/**
	 * Carries both a url and an inline html string; the header, left and right images and the two
	 * click actions all default to empty strings.
	 */
	public static class ShowHTMLState extends State
	{
		public String title;
		public String url;
		public String html;
		public String onselect;
		
		public String headerimg = "";
		public String leftimg   = "";
		public String rightimg  = "";
		public String leftclick = "";
		public String rightclick= "";
	}
	
	public static class OpenUrlState extends State
	{
		public String url;
	}
	
	public static class SendSMSState extends State
	{
		public String phoneNumber;
		public String text;
	}
	
	public static class MakeCallState extends State
	{
		public String phoneNumber;
	}
	
	/**
	 * Each Page has type, text, path and textformat strings; the pages list starts null until
	 * assigned.
	 */
	public static class DisplayTextState extends State
	{
		public static class Page
		{
			public String type;
			public String text;
			public String path;
			public String textformat;
		}
		public String title;
		public String icon;
		public ArrayList<Page> pages;
		public String onselect;
	}
	
	/**
	 * All six strings start null.
	 */
	public static class InputTextState extends State
	{
		public String title;
		public String icon;
		public String text;
		public String input;
		public String storage;
		public String onselect;
	}
	
	public static class RSSStreamState extends State
	{
		public String url;
		
		public String headerimg = "";
		public String leftimg   = "";
		public String rightimg  = "";
		public String leftclick = "";
		public String rightclick= "";
	}
	
	public static class OpenEmailState extends State
	{
		public String to;
		public String subject;
		public String body;
	}
	
	public static class MediaStreamState extends State
	{
		public String url;
	}
	
	/**
	 * Unlike the other states with header images, this one also gives title an empty-string
	 * default.
	 */
	public static class ContactState extends State
	{
		public String text;
		public String icon;
		public String visibility;
		
		public String headerimg = "";
		public String leftimg   = "";
		public String rightimg  = "";
		public String leftclick = "";
		public String rightclick= "";
		public String title     = "";
	}
	
	/**
	 * items starts null, so code must assign a list before adding entries.
	 */
	public static class SelectItemState extends State
	{
		public static class Item
		{
			public String text;
			public String icon;
			public String title;
			public String onselect;
		}
		public String title;
		public ArrayList<Item> items;
		
		public String headerimg = "";
		public String leftimg   = "";
		public String rightimg  = "";
		public String leftclick = "";
		public String rightclick= "";
	}

    // new form states
    public static class FreeLayoutState extends State
    {
        /**
         * Root of the control tree; hasVisibleFooter inspects it, and it stays null until a tree
         * is attached.
         */
        public Control mainControl = null;

        /**
         * text starts empty; DateTimeControl reuses this class and its text field.
         */
        public static class ButtonControl extends Control
        {
            public String text = "";
            @Override
            public ControlCT makeCT(Context context)
            {
                return new ButtonCT(context, this);
            }
        }

        /**
         * Extends FreeLayoutControl, so a dynamic list also has the background image, background
         * transparency and child list of a free layout. The search box starts shown and the sort
         * button hidden.
         */
        public static class DynamicListControl extends FreeLayoutControl
        {
            public ArrayList<String> sortValues   = new ArrayList<>();
            public ArrayList<String> sortCriteria = new ArrayList<>();
            public boolean showSearchBox = true;
            public boolean showSortButton= false;
            @Override
            public ControlCT makeCT(Context context)
            {
                return new DynamicListCT(context, this);
            }
        }
        /**
         * A container whose makeCT builds a DynamicListItemCT instead of a plain ContainerCT.
         */
        public static class DynamicListItemControl extends Container
        {
            @Override
            public ControlCT makeCT(Context context)
            {
                return new DynamicListItemCT(context, this);
            }
        }

        /**
         * Like the other container subclasses here, it only changes which view makeCT builds.
         */
        public static class SlideMenuControl extends Container
        {
            @Override
            public ControlCT makeCT(Context context)
            {
                return new SlideMenuCT(context, this);
            }
        }

        public static class PushNewsControl extends Container
        {
            @Override
            public ControlCT makeCT(Context context)
            {
                return new PushNewsCT(context, this);
            }
        }

        public static class InterstitialControl extends Container
        {
            @Override
            public ControlCT makeCT(Context context)
            {
                return new InterstitialCT(context, this);
            }
        }

        public static class HTMLControl extends Control
        {
            public String text = "";
            public String url  = "";
            @Override
            public ControlCT makeCT(Context context)
            {
                return new HTMLCT(context, this);
            }
        }

        /**
         * values and valuesActions are two separate lists, both starting empty; text styling
         * defaults to size 12, black, neither bold nor italic.
         */
        public static class DropDownListControl extends Control
        {
            public ArrayList<String> values           = new ArrayList<>();
            public ArrayList<String> valuesActions    = new ArrayList<>();
            public int     size        = 12;
            public String  color       = "#000000";
            public boolean bold        = false;
            public boolean italic      = false;
            @Override
            public ControlCT makeCT(Context context)
            {
                return new DropDownListCT(context, this);
            }
        }

        /**
         * Inherits text from ButtonControl; mode has no default and stays null until set.
         */
        public static class DateTimeControl extends ButtonControl
        {
            public enum DateTimeMode {DATE_TIME_MODE_DATE, DATE_TIME_MODE_TIME};
            public DateTimeMode mode;
            @Override
            public ControlCT makeCT(Context context)
            {
                return new DateTimeCT(context, this);
            }
        }

        /**
         * Tables nest three container levels, TableControl holding TableRowControl holding
         * TableCellControl, so a cell can hold any controls as children.
         */
        public static class TableControl extends Container
        {
            @Override
            public ControlCT makeCT(Context context)
            {
                return new TableCT(context, this);
            }
            public static class TableRowControl extends Container
            {
                @Override
                public ControlCT makeCT(Context context)
                {
                    return new TableRowCT(context, this);
                }

                public static class TableCellControl extends Container
                {
                    @Override
                    public ControlCT makeCT(Context context)
                    {
                        return new TableCellCT(context, this);
                    }
                }
            }
        }

        /**
         * Defaults to a single-line, visible, optional plain-text field in black size-12 text with
         * no font name.
         */
        public static class TextInputControl extends Control
        {
            public enum TextInputFormat {TEXT, NUMBER, PHONE_NUMBER, EMAIL_ADDRESS};

            public String text = "";
            public int    size = 12;
            public String color= "#000000";
            public String font = "";
            public boolean bold      = false;
            public boolean italic    = false;
            public boolean multiline = false;
            public boolean textHidden= false;
            public boolean mandatory = false;
            public TextInputFormat inputFormat = TextInputFormat.TEXT;

            @Override
            public ControlCT makeCT(Context context)
            {
                return new TextInputCT(context, this);
            }
        }

        /**
         * lines starts at 0, alignment LEFT, and size 12 in black.
         */
        public static class TextControl extends Control
        {
            public enum Alignment {LEFT, CENTER, RIGHT};

            public String text = "";
            public int    size = 12;
            public String color= "#000000";
            public String font = "";
            public Alignment alignment = Alignment.LEFT;
            public boolean bold      = false;
            public boolean italic    = false;
            public boolean underline = false;
            public int lines  = 0;
            @Override
            public ControlCT makeCT(Context context)
            {
                return new TextCT(context, this);
            }
        }

        /**
         * StretchMode is also used by Welcome; a new picture has an empty path, no border effect
         * and FIT_INSIDE.
         */
        public static class PictureControl extends Control
        {
            public enum BorderEffect
            {
                NONE, FADING
            }
            public enum StretchMode
            {
                FIT_INSIDE, FILL, MATCH_INSIDE
            };
            public String path = "";
            public BorderEffect borderEffect = BorderEffect.NONE;
            public StretchMode  stretchMode  = StretchMode.FIT_INSIDE;
            public boolean      hideIfEmpty  = false;

            @Override
            public ControlCT makeCT(Context context)
            {
                return new PictureCT(context, this);
            }
        }

        /**
         * datasource starts null, the same default as HScrollControl and GalleryControl.
         */
        public static class VScrollControl extends Container
        {
            public String datasource = null;
            @Override
            public ControlCT makeCT(Context context)
            {
                return new VScrollCT(context, this);
            }
        }

        public static class HScrollControl extends Container
        {
            public String datasource = null;
            @Override
            public ControlCT makeCT(Context context)
            {
                return new HScrollCT(context, this);
            }
        }

        /**
         * Starts with left and right controls shown, auto-scroll off and scrollPause set to 3.
         */
        public static class GalleryControl extends Container
        {
            public String  datasource  = null;
            public boolean showLR      = true;
            public boolean autoScroll  = false;
            public int     scrollPause = 3;
            @Override
            public ControlCT makeCT(Context context)
            {
                return new GalleryCT(context, this);
            }
        }

        /**
         * visible is the flag hasVisibleFooter returns when this control sits at index 1 of a free
         * layout.
         */
        public static class FooterControl extends Control
        {
            public boolean visible = true;
            @Override
            public ControlCT makeCT(Context context)
            {
                return new FooterCT(context, this);
            }
        }

        /**
         * Header images and the two click actions default to empty strings, and the header starts
         * visible.
         */
        public static class HeaderControl extends Control
        {
            public String title      = "";
            public String headerimg  = "";
            public String leftimg    = "";
            public String rightimg   = "";
            public String leftclick  = "";
            public String rightclick = "";
            public boolean visible   = true;
            @Override
            public ControlCT makeCT(Context context)
            {
                return new HeaderCT(context, this);
            }
        }

        /**
         * Source mode defaults to URL; url and youtubeID both start empty.
         */
        public static class VideoControl extends Control
        {
            public enum VideoSourceMode { VIDEO_SOURCE_URL, VIDEO_SOURCE_FILE};
            public String url = "";
            public VideoSourceMode sourceMode = VideoSourceMode.VIDEO_SOURCE_URL;
            public String youtubeID = "";
            @Override
            public ControlCT makeCT(Context context)
            {
                return new VideoCT(context, this);
            }
        }

        /**
         * Defaults to a URL source with progress and time shown and autoplay off.
         */
        public static class AudioControl extends Control
        {
            public enum AudioSourceMode { AUDIO_SOURCE_URL, AUDIO_SOURCE_FILE};
            public String url = "";
            public AudioSourceMode sourceMode = AudioSourceMode.AUDIO_SOURCE_URL;
            public boolean showProgress = true;
            public boolean showTime  = true;
            public boolean autoPlay  = false;
            @Override
            public ControlCT makeCT(Context context)
            {
                return new AudioCT(context, this);
            }
        }

        public static class EventsControl extends Control
        {
            @Override
            public ControlCT makeCT(Context context)
            {
                return new EventsCT(context, this);
            }
        }

        public static class GMapControl extends Control
        {
            public String url  = "";
            public String destination = "";
            @Override
            public ControlCT makeCT(Context context)
            {
                return new GMapCT(context, this);
            }
        }

        public static class StackControl extends Container
        {
            @Override
            public ControlCT makeCT(Context context)
            {
                return new StackCT(context, this);
            }
        }

        public static class SeparatorControl extends Control
        {
            @Override
            public ControlCT makeCT(Context context)
            {
                return new SeparatorCT(context, this);
            }
        }

        /**
         * attachedSurvey starts at -1; font is empty and color black.
         */
        public static class SurveyControl extends Control
        {
            public int    attachedSurvey = -1;
            public String font  = "";
            public String color = "#000000";
            @Override
            public ControlCT makeCT(Context context)
            {
                return new SurveyCT(context, this);
            }
        }

        public static class HBarControl extends Container
        {
            public enum Position {POSITION_LEFT, POSITION_CENTER, POSITION_RIGHT};
            @Override
            public ControlCT makeCT(Context context)
            {
                return new HBarCT(context, this);
            }
        }

        public static class VBarControl extends Container
        {
            public enum Position {POSITION_TOP, POSITION_MIDDLE, POSITION_BOTTOM};
            @Override
            public ControlCT makeCT(Context context)
            {
                return new VBarCT(context, this);
            }
        }

        /**
         * Base node of the control tree. position, uniqueInternalID, accurateSize, parent and
         * state are not set by the constructor, so they keep the Java defaults 0, false and null.
         */
        public static class Control
        {
            public enum SizeUnit {SIZE_UNIT_PERCENT, SIZE_UNIT_DP};
            public String  id;
            public int     position;
            public int     width;
            public int     height;
            public String  bgImg;
            public int     bgColorTransparency;
            public String  bgColor;
            public String  borderColor;
            public int     roundCornersRadius;
            public int    borderSize;
            public String  onselect;
            public SizeUnit  sizeUnit;
            public Spacing padding;
            public Spacing margin;
            /**
             * Container holding this control, null until assigned.
             */
            public Container parent;
            public int    uniqueInternalID;
            public boolean accurateSize;
            public State      state;

            /**
             * Sizes default to percent units with width and height 0, a white background with
             * transparency 0, a white border of size 0, and padding and margin of 1 on every side.
             * Each Control gets its own two Spacing objects, so changing one control's padding
             * never touches another's.
             */
            public Control()
            {
                id = "";
                onselect = "";
                sizeUnit = SizeUnit.SIZE_UNIT_PERCENT;
                width = 0;
                height= 0;
                bgImg = "";
                bgColor = "#FFFFFF";
                bgColorTransparency = 0;
                borderColor = "#FFFFFF";
                roundCornersRadius = 0;
                borderSize = 0;

                padding = new Spacing(1, 1, 1, 1);
                margin  = new Spacing(1, 1, 1, 1);
            }

            /**
             * Subclasses override this to build their own view class; a bare Control returns null
             * and so yields no view.
             */
            public ControlCT makeCT(Context context)
            {
                return null;
            }
        }

        /**
         * The constructor takes its values in the order left, top, right, bottom, so new
         * Spacing(2, 0, 2, 0) gives 2 on the left and right sides only.
         */
        public static class Spacing
        {
            public Spacing(int inLeft, int inTop, int inRight, int inBottom)
            {
                left = inLeft;
                top = inTop;
                right = inRight;
                bottom = inBottom;
            }
            public int left, top, right, bottom;
        }

        /**
         * children is created in the constructor and is never null on a new Container; formName
         * starts empty.
         */
        public static class Container extends Control
        {
            public ArrayList<Control> children;
            public int                childrenPosition;
            public String             formName = "";

            public Container()
            {
                super();
                children = new ArrayList<Control>();
            }

            @Override
            public ControlCT makeCT(Context context)
            {
                return new ContainerCT(context, this);
            }
        }

        /**
         * backgroundImage starts empty with backgroundTransparency 100; makeCT builds a
         * FreeLayoutCT.
         */
        public static class FreeLayoutControl extends Container
        {
            public String backgroundImage = "";
            public int    backgroundTransparency = 100;

            @Override
            public ControlCT makeCT(Context context)
            {
                return new FreeLayoutCT(context, this);
            }
        }

        /**
         * Reports a footer only for a free-layout root with at least three children whose child at
         * index 1 is a FooterControl, and then returns that footer's visible flag. Example:
         * children [header, footer, body] with footer.visible true gives true; [header, footer]
         * gives false because the list has only two entries.
         */
        public boolean hasVisibleFooter()
        {
            if (mainControl instanceof FreeLayoutState.FreeLayoutControl)
            {
                // The cast is valid because FreeLayoutControl extends Container.
                Container cont = (Container) this.mainControl;
                if (cont.children.size() < 3)
                    return false;
                if (cont.children.get(1) instanceof FreeLayoutState.FooterControl)
                {
                    FooterControl control = (FooterControl)cont.children.get(1);
                    return control.visible;
                }
            }
            return false;
        }
    }

    /**
     * Survey model: settings, ordered pages and result options, all created by the constructor so
     * none is null on a new survey.
     */
    public static class Survey
    {
        /**
         * The constructor creates the score, goodbye and send-collected-data parts, each inactive
         * with empty text or email.
         */
        public static class SurveyResult
        {
            public static class SurveyScore
            {
                public boolean active = false;
                public String  text  = "";
            }

            public static class SurveyBye
            {
                public boolean active = false;
                public String  text   = "";
            }

            public static class SurveySendCollectedData
            {
                public static class SurveySendCollectedDataToEmail
                {
                    public boolean active = false;
                    public String  email  = "";
                }

                public SurveySendCollectedDataToEmail sendToEmail = new SurveySendCollectedDataToEmail();
            }

            public SurveyScore          score;
            public SurveyBye            goodbye;
            public SurveySendCollectedData sendCollectedData;

            public SurveyResult()
            {
                score = new SurveyScore();
                goodbye = new SurveyBye();
                sendCollectedData = new SurveySendCollectedData();
            }
        }

        /**
         * A page starts with id -1, an empty header, TEXTONLY1 choices with selection mode NONE,
         * and an answer that needs no checking.
         */
        public static class SurveyPage
        {
            public enum SurveySelectionMode
            {
                SINGLE, MULTI, NONE
            }

            public static class SurveyPageHeader
            {
                public String text;
                public String picture;
                public SurveyPageHeader()
                {
                    text = "";
                    picture = "";
                }
            }

            public static class SurveyChoices
            {
                public enum SurveyLayout
                {
                    TEXTONLY1, IMGONLY1, IMGTEXT1, IMGTEXT2, LINEINPUT1, TEXTLINEINPUT1, BLOCKINPUT1
                }

                /**
                 * A choice starts with id -1 and empty text and picture; parseRightSelection
                 * yields the ids a correct answer must select.
                 */
                public static class SurveyChoice
                {
                    public int    id;
                    public String text;
                    public String picture;
                    public SurveyChoice()
                    {
                        id = -1;
                        text = "";
                        picture = "";
                    }
                }

                public SurveyLayout layout;
                public SurveySelectionMode selectionMode;
                public ArrayList<SurveyChoice> items;
                public SurveyChoices()
                {
                    layout = SurveyLayout.TEXTONLY1;
                    selectionMode = SurveySelectionMode.NONE;
                    items = new ArrayList<SurveyChoice>();
                }
                /**
                 * Matches exact lowercase names with equals, so case matters: "ImgText1" falls
                 * through to TEXTONLY1 just like any unknown value. layoutStr must not be null,
                 * since equals is called on it.
                 */
                public static SurveyLayout parseLayout(String layoutStr)
                {
                    if (layoutStr.equals("textonly1"))
                        return SurveyLayout.TEXTONLY1;
                    if (layoutStr.equals("imgonly1"))
                        return SurveyLayout.IMGONLY1;
                    if (layoutStr.equals("imgtext1"))
                        return SurveyLayout.IMGTEXT1;
                    if (layoutStr.equals("imgtext2"))
                        return SurveyLayout.IMGTEXT2;
                    if (layoutStr.equals("lineinput1"))
                        return SurveyLayout.LINEINPUT1;
                    if (layoutStr.equals("textlineinput1"))
                        return SurveyLayout.TEXTLINEINPUT1;
                    if (layoutStr.equals("blockinput1"))
                        return SurveyLayout.BLOCKINPUT1;
                    return SurveyLayout.TEXTONLY1;
                }
                /**
                 * "single" and "multi" map to their modes; "none" and every other string give
                 * NONE. The argument must not be null.
                 */
                public static SurveySelectionMode parseSelectionMode(String selectionModeStr)
                {
                    if (selectionModeStr.equals("single"))
                        return SurveySelectionMode.SINGLE;
                    if (selectionModeStr.equals("multi"))
                        return SurveySelectionMode.MULTI;
                    if (selectionModeStr.equals("none"))
                        return SurveySelectionMode.NONE;
                    return SurveySelectionMode.NONE;
                }
            }

            public static class SurveyPageAnswer
            {
                public enum SurveyPageAnswerType {NOANSWERNEEDED, CHECKTEXT, CHECKSELECTION};

                public static class SurveyPageAnswerCheckSelection
                {
                    public ArrayList<Integer>  rightSelection;
                    public SurveyPageAnswerCheckSelection()
                    {
                        rightSelection = new ArrayList<Integer>();
                    }
                    /**
                     * Splits on semicolons and keeps each piece that Integer.parseInt accepts,
                     * silently dropping the rest. Example: "3;x;-2;7" gives [3, -2, 7]. A piece
                     * with a space such as " 4" fails to parse and is dropped, and split drops
                     * trailing empty pieces, so "5;" gives [5]. A null argument returns an empty
                     * list.
                     */
                    public static ArrayList<Integer> parseRightSelection(String rightSelection)
                    {
                        ArrayList<Integer> results =  new ArrayList<Integer>();
                        if (rightSelection == null)
                            return results;

                        String [] idsStr = rightSelection.split(";");
                        if (idsStr == null)
                            return results;

                        for (int i=0; i<idsStr.length; i++)
                        {
                            try
                            {
                                int choiceID = Integer.parseInt(idsStr[i]);
                                results.add(choiceID);
                            } catch (NumberFormatException nfe) {
                                // ignore it
                            }
                        }

                        return results;
                    }
                }

                public static class SurveyPageAnswerCheckText
                {
                    /**
                     * rightText starts null rather than empty.
                     */
                    public String rightText = null;
                }

                public SurveyPageAnswerType type;
                public boolean retryUntilRight;
                public int     successScore;
                public String  successText;
                public String  errorText;
                public SurveyPageAnswerCheckText     checkText;
                public SurveyPageAnswerCheckSelection checkSelection;
                /**
                 * An answer starts with no check, no retry, successScore 1 and empty success and
                 * error texts; both check objects are created, whichever type is later chosen.
                 */
                public SurveyPageAnswer()
                {
                    type = SurveyPageAnswerType.NOANSWERNEEDED;
                    retryUntilRight = false;
                    successScore    = 1;
                    successText   = "";
                    errorText     = "";
                    checkText     = new SurveyPageAnswerCheckText();
                    checkSelection= new SurveyPageAnswerCheckSelection();
                }
                /**
                 * Exact lowercase match on "checkselection" or "checktext"; "noanswerneeded" and
                 * every unknown string give NOANSWERNEEDED. type must not be null.
                 */
                public static SurveyPageAnswerType parseType(String type)
                {
                    if (type.equals("checkselection"))
                        return SurveyPageAnswerType.CHECKSELECTION;
                    if (type.equals("checktext"))
                        return SurveyPageAnswerType.CHECKTEXT;
                    if (type.equals("noanswerneeded"))
                        return SurveyPageAnswerType.NOANSWERNEEDED;
                    return SurveyPageAnswerType.NOANSWERNEEDED;
                }
            }

            public int    id;
            public SurveyPageHeader  header;
            public SurveyChoices     choices;
            public SurveyPageAnswer  answer;
            public SurveyPage()
            {
                id = -1;
                header = new SurveyPageHeader();
                choices= new SurveyChoices();
                answer = new SurveyPageAnswer();
            }
        }

        /**
         * singleUsage and welcome are set both by their initializers and again in the constructor,
         * so both give the same defaults: single usage off and an inactive welcome with empty
         * text.
         */
        public static class SurveyConfig
        {
            public static class SurveyWelcome
            {
                public boolean active = false;
                public String  text   = "";
            }

            public boolean singleUsage = false;
            public SurveyWelcome welcome = new SurveyWelcome();
            public SurveyConfig()
            {
                singleUsage = false;
                welcome = new SurveyWelcome();
            }
        }

        public String           name = "";
        public int      		id = -1;
        public SurveyConfig     config;
        public ArrayList<SurveyPage> pages;
        public SurveyResult     result;
        /**
         * A new survey has id -1, an empty name, a fresh config and result, and an empty page
         * list.
         */
        public Survey()
        {
            config = new SurveyConfig();
            name   = "";
            id     = -1;
            pages  = new ArrayList<SurveyPage>();
            result = new SurveyResult();
        }
    }

	/**
	 * Records a state that has not been parsed yet: its id and configOffset, the number of bytes
	 * getStateFromId skips in the configuration stream before reading it.
	 */
	public static class AvailableConfigState
	{
		public String id      = "";
		public long   configOffset = 0;
	};
	
	/**
	 * All four fields start as empty strings.
	 */
	public static class Paypal
	{
		public String merchantName = "";
		public String liveAPPid = "";
		public String livePaymentAccount = "";
		public String testPaymentAccount = "";
	}
	
	/**
	 * path plus an updatedDate long; this class never reads either.
	 */
	public static class Resource
	{
		public String path;
		public long   updatedDate;
	}

    /**
     * The header and side images and click actions default to empty; title and contacts start
     * null.
     */
    public static class PhonebookState extends State
    {
        public static class PhonebookContact implements Serializable
        {
            /**
             * The fixed serialVersionUID keeps serialized contacts readable as long as this value
             * stays the same, even if the class is recompiled.
             */
            private static final long serialVersionUID = -5123348525603828284L;
            public String firstname;
            public String lastname;
            public String company;
            public String email;
            public String position;
            public String notes;
            public String other_phone;
            public String mobile_phone;
            public String picture;

        }
        public String title;
        public String headerimg 	= "";
        public String leftimg   	= "";
        public String rightimg  	= "";
        public String leftclick 	= "";
        public String rightclick	= "";
        public ArrayList<PhonebookContact> contacts;
        /**
         * Sorts contacts in place by lastname, then by firstname when last names are equal. Both
         * names must be non-null, since compareTo is called on them. String.compareTo compares
         * character codes, so uppercase sorts before lowercase: "Zeta" comes before "adams".
         * Collections.sort is stable, so contacts with identical names keep their current order.
         * contacts must already be assigned.
         */
        public void sortContacts()
        {
            Comparator<PhonebookContact> comparator = new Comparator<PhonebookContact>()
            {
                @Override
                public int compare(PhonebookContact item1, PhonebookContact item2)
                {
                    int compare = item1.lastname.compareTo(item2.lastname);
                    if (compare == 0)
                        compare = item1.firstname.compareTo(item2.firstname);

                    return compare;
                }
            };
            Collections.sort(contacts, comparator);
        }
    }

    /**
     * States that can be loaded lazily by id; getAvailableStateFromId searches it.
     */
    public ArrayList<AvailableConfigState> availableConfigStates;

	/**
	 * formatVersion starts at 1 and isLocalConfig at false; the lists and paypal start empty but
	 * non-null.
	 */
	public Configuration()
	{
		isLocalConfig		= false;
		availableConfigStates = new ArrayList<Configuration.AvailableConfigState>();
		formatVersion		= 1;
		
		surveys 			= new ArrayList<Survey>();
		states  			= new ArrayList<Configuration.State>();
		paypal              = new Paypal();
	}
	
	public InputStream       sourceInputStream;
		
	public long              modificationDate;
	/**
	 * Passed to Utils.getConfigurationInputStream when getStateFromId reopens the configuration to
	 * read a lazily loaded state.
	 */
	public boolean 			 isLocalConfig;
	public int               formatVersion;
	public ArrayList<Server> serverList;
	public Welcome           welcome;
	public Init              init;
    public Dock              dock;
	public Customization     customization;
	public ArrayList<Survey>     surveys;
	public ArrayList<State>      states;
	public Paypal			 paypal;
	public ArrayList<Resource>   resources;
	
	public static final String PUSH_NEWS_SCREEN_ID   = "__pushnews__";
	public static final String SLIDE_MENU_SCREEN_ID  = "__slidemenu__";
	public static final String INTERSTITIAL_SCREEN_ID= "__interstitial__";

	/**
	 * Linear search that returns the first entry whose id equals stateid, or null if none matches.
	 */
	public AvailableConfigState getAvailableStateFromId(String stateid)
	{
		for (int i=0; i<availableConfigStates.size(); i++)
		{
			if (availableConfigStates.get(i).id.equals(stateid))
				return availableConfigStates.get(i);
		}
		return null;
	}
	
	/**
	 * Returns the first survey with the given id, or null. Surveys still have id -1 until one is
	 * assigned, so asking for -1 returns the first survey not yet given an id.
	 */
	public Survey getSurveyFromID(int id)
	{
		for (int i=0; i<surveys.size(); i++)
		{
			if (surveys.get(i).id == id)
				return surveys.get(i);
		}
		return null;
	}
	
	/**
	 * Appends the state without checking for an existing id; getStateFromId returns the earliest
	 * match, so a later duplicate is never found.
	 */
	public void addState(State state)
	{
		states.add(state);
	}
	
	/**
	 * Searches the already-loaded states first, then falls back to the lazy list: a matching
	 * AvailableConfigState causes the configuration stream to be reopened, advanced by its
	 * configOffset and handed to ConfigParser.readConfigState. The result is null when the id is
	 * in neither list.
	 */
	public State getStateFromId(Context context, String stateid)
	{
		for (int i=0; i<states.size(); i++)
		{
			if (states.get(i).id.equals(stateid))
				return states.get(i);
		}
		
		// check if this is in the delayed state
		State result=null;
		AvailableConfigState acs = getAvailableStateFromId(stateid);
		if (acs != null)
		{
			// A fresh stream is opened on each lazy lookup, so the skip always counts from the
			// start of the configuration.
			ConfigParser cp = new ConfigParser(Utils.getConfigurationInputStream(context, isLocalConfig));
			cp.skipInputStreamBytes(acs.configOffset);
			result = cp.readConfigState(acs.id, this);
		}
		return result;
	}
	
	/**
	 * Builds an Action from the onselect string and resolves it only when the action is valid and
	 * of type "state", using its first parameter as the state id; every other action yields null.
	 */
	public State getOnSelectState(Context context, String onselect)
	{
		Action action = new Action(onselect);
        if (action.isValidAction() && action.type().equals("state"))
        {
            return getStateFromId(context, action.param(0));
        }
		return null;
	}

    /**
     * Returns ids from a shared static counter, giving "fakestate0", then "fakestate1", and so on
     * for the life of the process.
     */
    public static String createFakeStateId()
    {
        return "fakestate"+(fakeStateId++);
    }
    /**
     * Shared by every Configuration instance, since the field is static.
     */
    static int fakeStateId = 0;
	
}
