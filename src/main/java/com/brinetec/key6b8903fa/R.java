package com.brinetec.key6b8903fa;

public final class R {
    public static final class anim {
        public static final int fadein=0x7f040000;
        public static final int fadeout=0x7f040001;
        public static final int slideinleft=0x7f040002;
        public static final int slideinright=0x7f040003;
        public static final int slideoutleft=0x7f040004;
        public static final int slideoutright=0x7f040005;
        public static final int zoomenter=0x7f040006;
        public static final int zoomexit=0x7f040007;
    }
    public static final class array {
        public static final int menu_key_options=0x7f0b0000;
    }
    public static final class attr {
        public static final int adSize=0x7f010012;
        public static final int adUnitId=0x7f010013;
        public static final int confirm_logout=0x7f01000c;
        public static final int done_button_background=0x7f010006;
        public static final int done_button_text=0x7f010004;
        public static final int extra_fields=0x7f010001;
        public static final int fetch_user_info=0x7f01000d;
        public static final int login_text=0x7f01000e;
        public static final int logout_text=0x7f01000f;
        public static final int multi_select=0x7f010007;
        public static final int radius_in_meters=0x7f010008;
        public static final int results_limit=0x7f010009;
        public static final int search_text=0x7f01000a;
        public static final int show_pictures=0x7f010000;
        public static final int show_search_box=0x7f01000b;
        public static final int show_title_bar=0x7f010002;
        public static final int title_bar_background=0x7f010005;
        public static final int title_text=0x7f010003;
        public static final int preset_size=0x7f010010;
        public static final int is_cropped=0x7f010011;
    }
    public static final class color {
        public static final int almosttransparent=0x7f06000f;
        public static final int black=0x7f060003;
        public static final int focused=0x7f060001;
        public static final int com_facebook_blue=0x7f06000a;
        public static final int com_facebook_loginview_text_color=0x7f06000e;
        public static final int com_facebook_usersettingsfragment_connected_shadow_color=0x7f06000c;
        public static final int com_facebook_usersettingsfragment_connected_text_color=0x7f06000b;
        public static final int com_facebook_usersettingsfragment_not_connected_text_color=0x7f06000d;
        public static final int darkgray=0x7f060008;
        public static final int gray=0x7f060006;
        public static final int idle=0x7f060000;
        public static final int lightgray=0x7f060007;
        public static final int linesep=0x7f060005;
        public static final int selected=0x7f060002;
        public static final int transparent=0x7f060009;
        public static final int white=0x7f060004;
    }
    public static final class dimen {
        public static final int com_facebook_loginview_height=0x7f090007;
        public static final int com_facebook_loginview_padding_bottom=0x7f090005;
        public static final int com_facebook_loginview_padding_left=0x7f090002;
        public static final int com_facebook_loginview_padding_right=0x7f090003;
        public static final int com_facebook_loginview_padding_top=0x7f090004;
        public static final int com_facebook_loginview_text_size=0x7f090008;
        public static final int com_facebook_loginview_width=0x7f090006;
        public static final int com_facebook_profilepictureview_preset_size_large=0x7f09000b;
        public static final int com_facebook_profilepictureview_preset_size_normal=0x7f09000a;
        public static final int com_facebook_profilepictureview_preset_size_small=0x7f090009;
        public static final int com_facebook_usersettingsfragment_profile_picture_height=0x7f090001;
        public static final int com_facebook_usersettingsfragment_profile_picture_width=0x7f090000;
    }
    public static final class drawable {
        public static final int aaa=0x7f020000;
        public static final int add=0x7f020001;
        public static final int androidloading=0x7f020002;
        public static final int back=0x7f020003;
        public static final int backward=0x7f020004;
        public static final int barbackground=0x7f020005;
        public static final int barbackgroundgradient=0x7f020006;
        public static final int barbackgroundorig=0x7f020007;
        public static final int barbackgroundrevert=0x7f020008;
        public static final int buttoncustom=0x7f020009;
        public static final int checkbox=0x7f02000a;
        public static final int checkboxgray=0x7f02000b;
        public static final int close=0x7f02000c;
        public static final int com_facebook_button_check=0x7f02000d;
        public static final int com_facebook_button_check_off=0x7f02000e;
        public static final int com_facebook_button_check_on=0x7f02000f;
        public static final int com_facebook_button_grey_focused=0x7f020010;
        public static final int com_facebook_button_grey_normal=0x7f020011;
        public static final int com_facebook_button_grey_pressed=0x7f020012;
        public static final int com_facebook_close=0x7f020013;
        public static final int com_facebook_icon=0x7f020014;
        public static final int com_facebook_list_divider=0x7f020015;
        public static final int com_facebook_list_section_header_background=0x7f020016;
        public static final int com_facebook_loginbutton_blue=0x7f020017;
        public static final int com_facebook_loginbutton_blue_focused=0x7f020018;
        public static final int com_facebook_loginbutton_blue_normal=0x7f020019;
        public static final int com_facebook_loginbutton_blue_pressed=0x7f02001a;
        public static final int com_facebook_loginbutton_silver=0x7f02001b;
        public static final int com_facebook_logo=0x7f02001c;
        public static final int com_facebook_picker_item_background=0x7f02001d;
        public static final int com_facebook_picker_list_focused=0x7f02001e;
        public static final int com_facebook_picker_list_longpressed=0x7f02001f;
        public static final int com_facebook_picker_list_pressed=0x7f020020;
        public static final int com_facebook_picker_list_selector=0x7f020021;
        public static final int com_facebook_picker_list_selector_background_transition=0x7f020022;
        public static final int com_facebook_picker_list_selector_disabled=0x7f020023;
        public static final int com_facebook_picker_top_button=0x7f020024;
        public static final int com_facebook_place_default_icon=0x7f020025;
        public static final int com_facebook_profile_default_icon=0x7f020026;
        public static final int com_facebook_profile_picture_blank_portrait=0x7f020027;
        public static final int com_facebook_profile_picture_blank_square=0x7f020028;
        public static final int com_facebook_top_background=0x7f020029;
        public static final int com_facebook_top_button=0x7f02002a;
        public static final int com_facebook_usersettingsfragment_background_gradient=0x7f02002b;
        public static final int cteventsdateframe=0x7f02002c;
        public static final int dockbottom=0x7f02002d;
        public static final int dots=0x7f02002e;
        public static final int down_arrow_black=0x7f02002f;
        public static final int download=0x7f020030;
        public static final int dropshadow=0x7f020031;
        public static final int edittextcustom=0x7f020032;
        public static final int exit=0x7f020033;
        public static final int facebookshare=0x7f020034;
        public static final int forward=0x7f020035;
        public static final int fullscreen=0x7f020036;
        public static final int geolocmap=0x7f020037;
        public static final int gray_head=0x7f020038;
        public static final int icon=0x7f020039;
        public static final int icon_email=0x7f02003a;
        public static final int icon_facebook=0x7f02003b;
        public static final int icon_googleplus=0x7f02003c;
        public static final int icon_share=0x7f02003d;
        public static final int icon_twitter=0x7f02003e;
        public static final int info=0x7f02003f;
        public static final int left=0x7f020040;
        public static final int listiteminvisible=0x7f020041;
        public static final int loading=0x7f020042;
        public static final int mainbackground=0x7f020043;
        public static final int mainbackgroundblack=0x7f020044;
        public static final int map64=0x7f020045;
        public static final int message=0x7f020046;
        public static final int message_32=0x7f020047;
        public static final int music=0x7f020048;
        public static final int next=0x7f020049;
        public static final int pause=0x7f02004a;
        public static final int pause256=0x7f02004b;
        public static final int phone=0x7f02004c;
        public static final int phone64=0x7f02004d;
        public static final int phone_32=0x7f02004e;
        public static final int play=0x7f02004f;
        public static final int play256=0x7f020050;
        public static final int popupbackground=0x7f020051;
        public static final int popuptitle=0x7f020052;
        public static final int profilepic1=0x7f020053;
        public static final int profilepic2=0x7f020054;
        public static final int profilepic3=0x7f020055;
        public static final int profilepic4=0x7f020056;
        public static final int profilepic5=0x7f020057;
        public static final int profilepicadmin=0x7f020058;
        public static final int progress_bar_horizontal=0x7f020059;
        public static final int progress_bar_indeterminate_animated=0x7f02005a;
        public static final int promoteaboutbackground=0x7f02005b;
        public static final int promoteaboutofferbackground=0x7f02005c;
        public static final int promotetitle=0x7f02005d;
        public static final int push_icon=0x7f02005e;
        public static final int rectanglewithborders=0x7f02005f;
        public static final int refresh=0x7f020060;
        public static final int right=0x7f020061;
        public static final int right32=0x7f020062;
        public static final int rightbullet=0x7f020063;
        public static final int rss64=0x7f020064;
        public static final int seekbarcustom_background=0x7f020065;
        public static final int seekbarcustom_progress=0x7f020066;
        public static final int seekbarcustom_progress_bg=0x7f020067;
        public static final int seekthumb=0x7f020068;
        public static final int social_right_arrow=0x7f020069;
        public static final int stop=0x7f02006a;
        public static final int stripes=0x7f02006b;
        public static final int target64=0x7f02006c;
        public static final int textlines=0x7f02006d;
        public static final int up_arrow_black=0x7f02006e;
        public static final int user=0x7f02006f;
        public static final int web64=0x7f020070;
    }
    public static final class id {
        public static final int BANNER=0x7f080003;
        public static final int IAB_BANNER=0x7f080005;
        public static final int IAB_LEADERBOARD=0x7f080006;
        public static final int IAB_MRECT=0x7f080004;
        public static final int ImageView01=0x7f080071;
        public static final int ImageView02=0x7f0800a8;
        public static final int ImageView03=0x7f0800b4;
        public static final int ImageView04=0x7f0800b6;
        public static final int ImageView05=0x7f0800b8;
        public static final int LinearLayout01=0x7f08003d;
        public static final int LinearLayout02=0x7f080093;
        public static final int LinearLayout03=0x7f080097;
        public static final int MMDTextView01=0x7f08005f;
        public static final int RelativeLayout01=0x7f08009a;
        public static final int ScrollView01=0x7f080091;
        public static final int TextView01=0x7f080040;
        public static final int TextView02=0x7f080042;
        public static final int TextView04=0x7f0800ad;
        public static final int TextView06=0x7f0800b7;
        public static final int TextView07=0x7f0800b9;
        public static final int TextView10=0x7f0800a9;
        public static final int TextView11=0x7f0800aa;
        public static final int activitymainlayout=0x7f08000d;
        public static final int adcontainer=0x7f08008e;
        public static final int audiopositiontext=0x7f08004f;
        public static final int bottombar=0x7f080010;
        public static final int button1=0x7f0800ca;
        public static final int button2=0x7f0800cb;
        public static final int button3=0x7f0800c9;
        public static final int buttonaddx=0x7f080031;
        public static final int buttonasc=0x7f0800c3;
        public static final int buttoncancel=0x7f080011;
        public static final int buttondesc=0x7f0800c4;
        public static final int buttondone=0x7f0800ba;
        public static final int buttonnext=0x7f080030;
        public static final int buttonplaypause=0x7f08004d;
        public static final int buttonprev=0x7f08002e;
        public static final int buttonrefresh=0x7f08002f;
        public static final int buttonselect=0x7f08003c;
        public static final int buttonuser=0x7f080032;
        public static final int call=0x7f080098;
        public static final int callpic=0x7f0800a5;
        public static final int categories=0x7f0800bd;
        public static final int closingText=0x7f0800c1;
        public static final int com_facebook_login_activity_progress_bar=0x7f080017;
        public static final int com_facebook_picker_activity_circle=0x7f080016;
        public static final int com_facebook_picker_checkbox=0x7f080019;
        public static final int com_facebook_picker_checkbox_stub=0x7f08001d;
        public static final int com_facebook_picker_divider=0x7f080021;
        public static final int com_facebook_picker_done_button=0x7f080020;
        public static final int com_facebook_picker_image=0x7f08001a;
        public static final int com_facebook_picker_list_section_header=0x7f08001e;
        public static final int com_facebook_picker_list_view=0x7f080015;
        public static final int com_facebook_picker_profile_pic_stub=0x7f08001b;
        public static final int com_facebook_picker_row_activity_circle=0x7f080018;
        public static final int com_facebook_picker_title=0x7f08001c;
        public static final int com_facebook_picker_title_bar=0x7f080023;
        public static final int com_facebook_picker_title_bar_stub=0x7f080022;
        public static final int com_facebook_picker_top_bar=0x7f08001f;
        public static final int com_facebook_placepickerfragment_search_box_stub=0x7f080024;
        public static final int com_facebook_usersettingsfragment_login_button=0x7f080029;
        public static final int com_facebook_usersettingsfragment_logo_image=0x7f080027;
        public static final int com_facebook_usersettingsfragment_profile_name=0x7f080028;
        public static final int company=0x7f080096;
        public static final int contactlistitem=0x7f080034;
        public static final int container=0x7f080070;
        public static final int content=0x7f080057;
        public static final int dealsBox=0x7f0800b2;
        public static final int deletebutton=0x7f080073;
        public static final int description=0x7f080060;
        public static final int displaytextitem=0x7f08007f;
        public static final int dockItem=0x7f080008;
        public static final int dynamiclistsearchitem=0x7f080081;
        public static final int dynlist=0x7f080056;
        public static final int email=0x7f0800a0;
        public static final int emailpic=0x7f08009f;
        public static final int endblock=0x7f08006a;
        public static final int enddate=0x7f08006b;
        public static final int endtime=0x7f08006c;
        public static final int error_console=0x7f08007b;
        public static final int featuredAppBox=0x7f0800ac;
        public static final int featuredAppIcon=0x7f0800af;
        public static final int featuredAppMsg=0x7f0800b1;
        public static final int featuredAppTitle=0x7f0800b0;
        public static final int fullname=0x7f080094;
        public static final int fullscreen=0x7f080079;
        public static final int fullscreen_custom_content=0x7f08007a;
        public static final int gallery=0x7f080059;
        public static final int hScroll=0x7f08008a;
        public static final int headerimg=0x7f08002b;
        public static final int headertext=0x7f08006f;
        public static final int hidebutton=0x7f080072;
        public static final int hotpoint=0x7f080063;
        public static final int imageView=0x7f08000b;
        public static final int imageView1=0x7f08005e;
        public static final int imageView3=0x7f0800ae;
        public static final int input=0x7f080043;
        public static final int inputpseudo=0x7f080047;
        public static final int inputtitle=0x7f080041;
        public static final int itemicon=0x7f0800bf;
        public static final int large=0x7f080002;
        public static final int left=0x7f080058;
        public static final int leftimg=0x7f08002a;
        public static final int linearLayout1=0x7f080082;
        public static final int linearLayout2=0x7f080083;
        public static final int list=0x7f080033;
        public static final int listitemday=0x7f080036;
        public static final int listitemfrom=0x7f08003b;
        public static final int listitemmonth=0x7f080035;
        public static final int listitemtext=0x7f08003a;
        public static final int listitemtime=0x7f080037;
        public static final int listitemtitle=0x7f080038;
        public static final int loading=0x7f080050;
        public static final int localOffers=0x7f0800b3;
        public static final int localOffersBox=0x7f0800b5;
        public static final int local_service_id=0x7f080009;
        public static final int location=0x7f080066;
        public static final int login=0x7f080085;
        public static final int mainLayout=0x7f0800c0;
        public static final int main_content=0x7f08007c;
        public static final int mainarea=0x7f080013;
        public static final int maincontainer=0x7f080092;
        public static final int mainlinearlayout=0x7f08002d;
        public static final int maintext=0x7f0800c6;
        public static final int mediaposition=0x7f08004e;
        public static final int middleBox=0x7f0800ab;
        public static final int middlearea=0x7f08007e;
        public static final int middlebar=0x7f080012;
        public static final int millennialMedia=0x7f080007;
        public static final int mobilephone=0x7f08009c;
        public static final int mobilephonepic=0x7f08009b;
        public static final int msgvisibility=0x7f080046;
        public static final int name=0x7f0800a4;
        public static final int navibar=0x7f080044;
        public static final int nocontent=0x7f08005d;
        public static final int normal=0x7f080001;
        public static final int notes=0x7f0800a2;
        public static final int notespic=0x7f0800a1;
        public static final int novideoview=0x7f080090;
        public static final int openExternal=0x7f08006e;
        public static final int otherphone=0x7f08009e;
        public static final int otherphonepic=0x7f08009d;
        public static final int password=0x7f080088;
        public static final int phone=0x7f080064;
        public static final int phonebooklistitem=0x7f0800a3;
        public static final int picker_subtitle=0x7f080026;
        public static final int picture=0x7f080061;
        public static final int position=0x7f080095;
        public static final int positiontext=0x7f080078;
        public static final int profilepic=0x7f080039;
        public static final int profilepic1=0x7f080048;
        public static final int profilepic2=0x7f080049;
        public static final int profilepic3=0x7f08004a;
        public static final int profilepic4=0x7f08004b;
        public static final int profilepic5=0x7f08004c;
        public static final int progress=0x7f0800cf;
        public static final int progressBar1=0x7f08005b;
        public static final int progress_indicator=0x7f08007d;
        public static final int relativeLayout1=0x7f0800c8;
        public static final int right=0x7f08005a;
        public static final int rightimg=0x7f08002c;
        public static final int rsslistitem=0x7f0800bc;
        public static final int rssstreamerrortext=0x7f0800bb;
        public static final int scroll=0x7f0800c5;
        public static final int searchButton=0x7f080054;
        public static final int searchText=0x7f080053;
        public static final int search_box=0x7f080025;
        public static final int searchbox=0x7f080051;
        public static final int selectitemlistitem=0x7f0800be;
        public static final int slideHolder=0x7f08000a;
        public static final int small=0x7f080000;
        public static final int sms=0x7f080099;
        public static final int sortbutton=0x7f080055;
        public static final int sortvalue=0x7f0800c2;
        public static final int startblock=0x7f080067;
        public static final int startdate=0x7f080068;
        public static final int starttime=0x7f080069;
        public static final int stateheader=0x7f08000e;
        public static final int stateicon=0x7f08003e;
        public static final int statetext=0x7f080014;
        public static final int statetitle=0x7f08000f;
        public static final int statustext=0x7f080077;
        public static final int subbar=0x7f080045;
        public static final int switchablecontent=0x7f0800d0;
        public static final int table=0x7f0800c7;
        public static final int tableRow1=0x7f080084;
        public static final int tableRow2=0x7f080086;
        public static final int text=0x7f08003f;
        public static final int textView=0x7f08000c;
        public static final int textView1=0x7f080052;
        public static final int textView2=0x7f080087;
        public static final int textView3=0x7f08005c;
        public static final int textinput=0x7f080074;
        public static final int textscroller=0x7f0800a6;
        public static final int title=0x7f080062;
        public static final int topBox=0x7f0800a7;
        public static final int updatedate=0x7f0800cd;
        public static final int updatestatus=0x7f0800ce;
        public static final int updatetitle=0x7f0800cc;
        public static final int vScroll=0x7f080089;
        public static final int video=0x7f080075;
        public static final int videocontainer=0x7f080076;
        public static final int videoview=0x7f08008f;
        public static final int webView=0x7f08006d;
        public static final int website=0x7f080065;
        public static final int webview=0x7f080080;
        public static final int welcomebg=0x7f08008b;
        public static final int welcomepicture=0x7f08008c;
        public static final int welcometext=0x7f08008d;
    }
    public static final class layout {
        public static final int airpush_notify=0x7f030000;
        public static final int backgrounditemtransparent=0x7f030001;
        public static final int blockedapplication=0x7f030002;
        public static final int com_facebook_friendpickerfragment=0x7f030003;
        public static final int com_facebook_login_activity_layout=0x7f030004;
        public static final int com_facebook_picker_activity_circle_row=0x7f030005;
        public static final int com_facebook_picker_checkbox=0x7f030006;
        public static final int com_facebook_picker_image=0x7f030007;
        public static final int com_facebook_picker_list_row=0x7f030008;
        public static final int com_facebook_picker_list_section_header=0x7f030009;
        public static final int com_facebook_picker_search_box=0x7f03000a;
        public static final int com_facebook_picker_title_bar=0x7f03000b;
        public static final int com_facebook_picker_title_bar_stub=0x7f03000c;
        public static final int com_facebook_placepickerfragment=0x7f03000d;
        public static final int com_facebook_placepickerfragment_list_row=0x7f03000e;
        public static final int com_facebook_usersettingsfragment=0x7f03000f;
        public static final int contact=0x7f030010;
        public static final int contactmessageitem=0x7f030011;
        public static final int contactmessageitembg=0x7f030012;
        public static final int contacttabnewmsg=0x7f030013;
        public static final int contactuserconfig=0x7f030014;
        public static final int ctaudio=0x7f030015;
        public static final int ctbutton=0x7f030016;
        public static final int ctdatetime=0x7f030017;
        public static final int ctdynamiclist=0x7f030018;
        public static final int ctevents=0x7f030019;
        public static final int cteventsdialogmore=0x7f03001a;
        public static final int cteventsdialogpicture=0x7f03001b;
        public static final int cteventsitem=0x7f03001c;
        public static final int ctfooter=0x7f03001d;
        public static final int ctfreelayout=0x7f03001e;
        public static final int ctfreelayoutloading=0x7f03001f;
        public static final int ctgallery=0x7f030020;
        public static final int ctgmap=0x7f030021;
        public static final int ctheader=0x7f030022;
        public static final int cthscroll=0x7f030023;
        public static final int ctpicture=0x7f030024;
        public static final int ctpushnews=0x7f030025;
        public static final int cttable=0x7f030026;
        public static final int cttext=0x7f030027;
        public static final int cttextinput=0x7f030028;
        public static final int ctvideo=0x7f030029;
        public static final int ctvideo_deprecated=0x7f03002a;
        public static final int ctvscroll=0x7f03002b;
        public static final int custom_html5_screen=0x7f03002c;
        public static final int custom_html5_video_loading=0x7f03002d;
        public static final int displaytext=0x7f03002e;
        public static final int displaytextitem=0x7f03002f;
        public static final int dockdivider=0x7f030030;
        public static final int dynamiclistsearchitem=0x7f030031;
        public static final int error401=0x7f030032;
        public static final int fullscreenpictureview=0x7f030033;
        public static final int inputtext=0x7f030034;
        public static final int listdivider=0x7f030035;
        public static final int listselector=0x7f030036;
        public static final int listselectorgraytext=0x7f030037;
        public static final int listselectortext=0x7f030038;
        public static final int loading=0x7f030039;
        public static final int main=0x7f03003a;
        public static final int mainsecond=0x7f03003b;
        public static final int mediastream=0x7f03003c;
        public static final int phonebook=0x7f03003d;
        public static final int phonebookdetail=0x7f03003e;
        public static final int phonebookitem=0x7f03003f;
        public static final int promoteabout=0x7f030040;
        public static final int rssstream=0x7f030041;
        public static final int rssstreamerrorview=0x7f030042;
        public static final int rssstreamlistitem=0x7f030043;
        public static final int rssstreampage=0x7f030044;
        public static final int selectitem=0x7f030045;
        public static final int selectitemlistitem=0x7f030046;
        public static final int showhtml=0x7f030047;
        public static final int smad_main=0x7f030048;
        public static final int sortdialogitem=0x7f030049;
        public static final int spinnerentry=0x7f03004a;
        public static final int tablecelltext=0x7f03004b;
        public static final int tableentries=0x7f03004c;
        public static final int test=0x7f03004d;
        public static final int testactivitylayout=0x7f03004e;
        public static final int text=0x7f03004f;
        public static final int updateavailable=0x7f030050;
        public static final int updateavailableincompatible=0x7f030051;
    }
    public static final class raw {
        public static final int configres=0x7f050000;
        public static final int myeappconfig=0x7f050001;
    }
    public static final class string {
        public static final int account=0x7f0700c0;
        public static final int anonymous=0x7f07009b;
        public static final int app_key=0x7f0700c1;
        public static final int app_name=0x7f070002;
        public static final int appid=0x7f0700c2;
        public static final int application_updated_notif=0x7f070090;
        public static final int audiorecording=0x7f07007f;
        public static final int audiorecordingfailure=0x7f070081;
        public static final int audiorecordingsuccess=0x7f070080;
        public static final int avatar=0x7f070079;
        public static final int back=0x7f07001c;
        public static final int blockedapplication=0x7f070060;
        public static final int blockedapplicationinfo=0x7f070061;
        public static final int buffering_media=0x7f070028;
        public static final int call=0x7f07005b;
        public static final int cancel=0x7f07002f;
        public static final int choosefile=0x7f070087;
        public static final int close=0x7f070000;
        public static final int closing_in=0x7f070001;
        public static final int com_facebook_choose_friends=0x7f070012;
        public static final int com_facebook_dialogloginactivity_ok_button=0x7f070003;
        public static final int com_facebook_internet_permission_error_message=0x7f070016;
        public static final int com_facebook_internet_permission_error_title=0x7f070015;
        public static final int com_facebook_loading=0x7f070014;
        public static final int com_facebook_loginview_cancel_action=0x7f070009;
        public static final int com_facebook_loginview_log_in_button=0x7f070005;
        public static final int com_facebook_loginview_log_out_action=0x7f070008;
        public static final int com_facebook_loginview_log_out_button=0x7f070004;
        public static final int com_facebook_loginview_logged_in_as=0x7f070006;
        public static final int com_facebook_loginview_logged_in_using_facebook=0x7f070007;
        public static final int com_facebook_logo_content_description=0x7f07000a;
        public static final int com_facebook_nearby=0x7f070013;
        public static final int com_facebook_picker_done_button_text=0x7f070011;
        public static final int com_facebook_placepicker_subtitle_catetory_only_format=0x7f07000f;
        public static final int com_facebook_placepicker_subtitle_format=0x7f07000e;
        public static final int com_facebook_placepicker_subtitle_were_here_only_format=0x7f070010;
        public static final int com_facebook_requesterror_password_changed=0x7f070019;
        public static final int com_facebook_requesterror_permissions=0x7f07001b;
        public static final int com_facebook_requesterror_reconnect=0x7f07001a;
        public static final int com_facebook_requesterror_relogin=0x7f070018;
        public static final int com_facebook_requesterror_web_login=0x7f070017;
        public static final int com_facebook_usersettingsfragment_log_in_button=0x7f07000b;
        public static final int com_facebook_usersettingsfragment_logged_in=0x7f07000c;
        public static final int com_facebook_usersettingsfragment_not_logged_in=0x7f07000d;
        public static final int conn_warning=0x7f07001e;
        public static final int data_successfully_sent=0x7f070024;
        public static final int do_you_want_to_update=0x7f070039;
        public static final int done=0x7f070030;
        public static final int downloadingfile=0x7f07006c;
        public static final int downloadsuccessful=0x7f07006d;
        public static final int doyouwanttomakecall=0x7f07005a;
        public static final int doyouwanttosendsms=0x7f07005d;
        public static final int enterlogin=0x7f07007b;
        public static final int enterpassword=0x7f07007c;
        public static final int error401title=0x7f07007a;
        public static final int events_loading=0x7f070092;
        public static final int events_nocontent=0x7f070093;
        public static final int events_touch_here=0x7f070091;
        public static final int facebook_app_id=0x7f0700c4;
        public static final int facebookshare=0x7f070058;
        public static final int fill_in_all_fields_before_sending=0x7f070043;
        public static final int getting_data_please_wait=0x7f07002c;
        public static final int getting_thread_info=0x7f070020;
        public static final int gettingcontent=0x7f070063;
        public static final int hide=0x7f07006e;
        public static final int hotnews=0x7f070070;
        public static final int incompatible_update=0x7f07003d;
        public static final int information_sent=0x7f070023;
        public static final int invalid_form_fields=0x7f0700a4;
        public static final int less=0x7f07004e;
        public static final int list_refreshed_every_xx_seconds=0x7f070044;
        public static final int loadingdata=0x7f07007e;
        public static final int login_failure=0x7f07008f;
        public static final int login_in_please_wait=0x7f07008c;
        public static final int login_result=0x7f07008d;
        public static final int makecall=0x7f070059;
        public static final int manager=0x7f07004a;
        public static final int media_streaming=0x7f070035;
        public static final int message=0x7f070041;
        public static final int message_title=0x7f070040;
        public static final int messaging=0x7f07005f;
        public static final int missing_fields=0x7f070042;
        public static final int mmc_not_found=0x7f07002b;
        public static final int mmdsoc_more_options=0x7f0700a5;
        public static final int mmdsoc_no_content_to_share=0x7f0700a9;
        public static final int mmdsoc_published_on_fb=0x7f0700a6;
        public static final int mmdsoc_tweet_sent=0x7f0700a8;
        public static final int mmdsoc_unable_to_publish=0x7f0700a7;
        public static final int more=0x7f07004d;
        public static final int new_version_available=0x7f070038;
        public static final int new_version_available_but_incompatible=0x7f07003e;
        public static final int next=0x7f070046;
        public static final int no_conn_msg_cannot_be_sent=0x7f07001f;
        public static final int no_email_handler=0x7f07004c;
        public static final int no_thread_message=0x7f070034;
        public static final int noapptoopenfile=0x7f07006b;
        public static final int not_now=0x7f07003a;
        public static final int ok=0x7f07002e;
        public static final int paymentconfigerror=0x7f070071;
        public static final int paymentconfigerrorinfo=0x7f070072;
        public static final int paypalpaymenterror=0x7f070073;
        public static final int paypalpaymentsuccess=0x7f070074;
        public static final int paypalpaymentsuccessinfo=0x7f070075;
        public static final int permanent_ad_removal=0x7f0700c8;
        public static final int pickfromcamera=0x7f070069;
        public static final int pickfromfile=0x7f070068;
        public static final int pickpicture=0x7f070067;
        public static final int picture=0x7f070086;
        public static final int picturerecording=0x7f070082;
        public static final int picturerecordingfailure=0x7f070084;
        public static final int picturerecordingsuccess=0x7f070083;
        public static final int please_wait=0x7f07009d;
        public static final int press_again_to_exit=0x7f070064;
        public static final int previous=0x7f070045;
        public static final int processing=0x7f07009c;
        public static final int profile=0x7f070077;
        public static final int promote_featured_app=0x7f070097;
        public static final int promote_offers_around=0x7f070098;
        public static final int promote_offers_around_info1=0x7f070099;
        public static final int promote_offers_around_info2=0x7f07009a;
        public static final int promote_online_builder=0x7f070095;
        public static final int promote_online_builder_info=0x7f070096;
        public static final int promote_partner_info=0x7f070094;
        public static final int promoteclose=0x7f070056;
        public static final int promotemsg1=0x7f070050;
        public static final int promotemsg2=0x7f070051;
        public static final int promotestats=0x7f070052;
        public static final int promotestatusers=0x7f070053;
        public static final int promotetitle=0x7f07004f;
        public static final int promotewait=0x7f070054;
        public static final int promotewaitcount=0x7f070055;
        public static final int pseudo=0x7f070078;
        public static final int quit=0x7f07001d;
        public static final int readmore=0x7f07006a;
        public static final int record=0x7f070085;
        public static final int refresh=0x7f070047;
        public static final int request_could_not_be_sent=0x7f070027;
        public static final int request_sent=0x7f070022;
        public static final int request_sent_to_app_owner=0x7f070025;
        public static final int requested_stream_not_read=0x7f07002a;
        public static final int rss_stream_not_read=0x7f070036;
        public static final int save=0x7f070076;
        public static final int search=0x7f070066;
        public static final int searchiteminfo=0x7f070065;
        public static final int select=0x7f070031;
        public static final int send=0x7f070032;
        public static final int sending_request_please_wait=0x7f070021;
        public static final int sending_survey_results=0x7f07009e;
        public static final int sendsms=0x7f07005c;
        public static final int share=0x7f070062;
        public static final int show_ads=0x7f0700c7;
        public static final int signature=0x7f0700c3;
        public static final int socialize_auth_anonymous=0x7f0700bb;
        public static final int socialize_auth_dialog=0x7f0700be;
        public static final int socialize_auth_dialog_message=0x7f0700bf;
        public static final int socialize_auth_header=0x7f0700bd;
        public static final int socialize_auth_message=0x7f0700bc;
        public static final int socialize_auth_required=0x7f0700ba;
        public static final int socialize_button_cancel=0x7f0700ac;
        public static final int socialize_button_close=0x7f0700ab;
        public static final int socialize_button_continue=0x7f0700aa;
        public static final int socialize_loading=0x7f0700b8;
        public static final int socialize_location_disabled=0x7f0700b0;
        public static final int socialize_location_enabled=0x7f0700af;
        public static final int socialize_location_notshared=0x7f0700ae;
        public static final int socialize_location_shared=0x7f0700ad;
        public static final int socialize_please_wait=0x7f0700b9;
        public static final int socialize_share_dialog=0x7f0700b6;
        public static final int socialize_share_dialog_message=0x7f0700b7;
        public static final int socialize_share_header=0x7f0700b5;
        public static final int socialize_share_label_forget=0x7f0700b3;
        public static final int socialize_share_label_googleplus=0x7f0700b1;
        public static final int socialize_share_label_remember=0x7f0700b2;
        public static final int socialize_share_more_options=0x7f0700b4;
        public static final int something_happened=0x7f070026;
        public static final int sortby=0x7f07007d;
        public static final int stopshowing=0x7f07006f;
        public static final int streaming_error=0x7f070029;
        public static final int survey_already_answered=0x7f0700a3;
        public static final int survey_next=0x7f0700a1;
        public static final int survey_restart=0x7f0700a0;
        public static final int survey_start=0x7f07009f;
        public static final int survey_try_again=0x7f0700a2;
        public static final int telephone=0x7f07004b;
        public static final int thread=0x7f070033;
        public static final int twitter_key=0x7f0700c5;
        public static final int twitter_secret=0x7f0700c6;
        public static final int unabletodisplayhtmlpage=0x7f07005e;
        public static final int unavailable=0x7f070057;
        public static final int update=0x7f07003b;
        public static final int update_date=0x7f07002d;
        public static final int update_progress=0x7f07003c;
        public static final int updated_data_is_available=0x7f070037;
        public static final int video=0x7f07008b;
        public static final int videorecording=0x7f070088;
        public static final int videorecordingfailure=0x7f07008a;
        public static final int videorecordingsuccess=0x7f070089;
        public static final int view_video=0x7f07003f;
        public static final int visibility_private=0x7f070049;
        public static final int visibility_public=0x7f070048;
        public static final int wrong_login=0x7f07008e;
    }
    public static final class style {
        public static final int Button=0x7f0a0003;
        public static final int CustomButton=0x7f0a0006;
        public static final int CustomProgressBarHorizontal=0x7f0a0002;
        public static final int EditText=0x7f0a0004;
        public static final int ImageButton=0x7f0a0005;
        public static final int com_facebook_loginview_default_style=0x7f0a0000;
        public static final int com_facebook_loginview_silver_style=0x7f0a0001;
    }
    public static final class styleable {
        /**
         <p>Includes the following attributes:</p>
         <table>
         <colgroup align="left" />
         <colgroup align="left" />
         <tr><th>Attribute</th><th>Description</th></tr>
         <tr><td><code>{@link #com_facebook_friend_picker_fragment_multi_select com.brinetec.key6b8903fa:multi_select}</code></td><td></td></tr>
         </table>
         @see #com_facebook_friend_picker_fragment_multi_select
         */
        public static final int[] com_facebook_friend_picker_fragment={
            0x7f010007
        };
        /**
          <p>This symbol is the offset where the {@link com.brinetec.key6b8903fa.R.attr#multi_select}
          attribute's value can be found in the {@link #com_facebook_friend_picker_fragment} array.
          @attr name com.brinetec.key6b8903fa:multi_select
        */
        public static final int com_facebook_friend_picker_fragment_multi_select=0;
        /**
         <p>Includes the following attributes:</p>
         <table>
         <colgroup align="left" />
         <colgroup align="left" />
         <tr><th>Attribute</th><th>Description</th></tr>
         <tr><td><code>{@link #com_facebook_login_view_confirm_logout com.brinetec.key6b8903fa:confirm_logout}</code></td><td></td></tr>
         <tr><td><code>{@link #com_facebook_login_view_fetch_user_info com.brinetec.key6b8903fa:fetch_user_info}</code></td><td></td></tr>
         <tr><td><code>{@link #com_facebook_login_view_login_text com.brinetec.key6b8903fa:login_text}</code></td><td></td></tr>
         <tr><td><code>{@link #com_facebook_login_view_logout_text com.brinetec.key6b8903fa:logout_text}</code></td><td></td></tr>
         </table>
         @see #com_facebook_login_view_confirm_logout
         @see #com_facebook_login_view_fetch_user_info
         @see #com_facebook_login_view_login_text
         @see #com_facebook_login_view_logout_text
         */
        public static final int[] com_facebook_login_view={
            0x7f01000c, 0x7f01000d, 0x7f01000e, 0x7f01000f
        };
        /**
          <p>This symbol is the offset where the {@link com.brinetec.key6b8903fa.R.attr#confirm_logout}
          attribute's value can be found in the {@link #com_facebook_login_view} array.
          @attr name com.brinetec.key6b8903fa:confirm_logout
        */
        public static final int com_facebook_login_view_confirm_logout=0;
        /**
          <p>This symbol is the offset where the {@link com.brinetec.key6b8903fa.R.attr#fetch_user_info}
          attribute's value can be found in the {@link #com_facebook_login_view} array.
          @attr name com.brinetec.key6b8903fa:fetch_user_info
        */
        public static final int com_facebook_login_view_fetch_user_info=1;
        /**
          <p>This symbol is the offset where the {@link com.brinetec.key6b8903fa.R.attr#login_text}
          attribute's value can be found in the {@link #com_facebook_login_view} array.
          @attr name com.brinetec.key6b8903fa:login_text
        */
        public static final int com_facebook_login_view_login_text=2;
        /**
          <p>This symbol is the offset where the {@link com.brinetec.key6b8903fa.R.attr#logout_text}
          attribute's value can be found in the {@link #com_facebook_login_view} array.
          @attr name com.brinetec.key6b8903fa:logout_text
        */
        public static final int com_facebook_login_view_logout_text=3;
        /**
         <p>Includes the following attributes:</p>
         <table>
         <colgroup align="left" />
         <colgroup align="left" />
         <tr><th>Attribute</th><th>Description</th></tr>
         <tr><td><code>{@link #com_facebook_picker_fragment_done_button_background com.brinetec.key6b8903fa:done_button_background}</code></td><td></td></tr>
         <tr><td><code>{@link #com_facebook_picker_fragment_done_button_text com.brinetec.key6b8903fa:done_button_text}</code></td><td></td></tr>
         <tr><td><code>{@link #com_facebook_picker_fragment_extra_fields com.brinetec.key6b8903fa:extra_fields}</code></td><td></td></tr>
         <tr><td><code>{@link #com_facebook_picker_fragment_show_pictures com.brinetec.key6b8903fa:show_pictures}</code></td><td></td></tr>
         <tr><td><code>{@link #com_facebook_picker_fragment_show_title_bar com.brinetec.key6b8903fa:show_title_bar}</code></td><td></td></tr>
         <tr><td><code>{@link #com_facebook_picker_fragment_title_bar_background com.brinetec.key6b8903fa:title_bar_background}</code></td><td></td></tr>
         <tr><td><code>{@link #com_facebook_picker_fragment_title_text com.brinetec.key6b8903fa:title_text}</code></td><td></td></tr>
         </table>
         @see #com_facebook_picker_fragment_done_button_background
         @see #com_facebook_picker_fragment_done_button_text
         @see #com_facebook_picker_fragment_extra_fields
         @see #com_facebook_picker_fragment_show_pictures
         @see #com_facebook_picker_fragment_show_title_bar
         @see #com_facebook_picker_fragment_title_bar_background
         @see #com_facebook_picker_fragment_title_text
         */
        public static final int[] com_facebook_picker_fragment={
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
            0x7f010004, 0x7f010005, 0x7f010006
        };
        /**
          <p>This symbol is the offset where the {@link com.brinetec.key6b8903fa.R.attr#done_button_background}
          attribute's value can be found in the {@link #com_facebook_picker_fragment} array.
          @attr name com.brinetec.key6b8903fa:done_button_background
        */
        public static final int com_facebook_picker_fragment_done_button_background=6;
        /**
          <p>This symbol is the offset where the {@link com.brinetec.key6b8903fa.R.attr#done_button_text}
          attribute's value can be found in the {@link #com_facebook_picker_fragment} array.
          @attr name com.brinetec.key6b8903fa:done_button_text
        */
        public static final int com_facebook_picker_fragment_done_button_text=4;
        /**
          <p>This symbol is the offset where the {@link com.brinetec.key6b8903fa.R.attr#extra_fields}
          attribute's value can be found in the {@link #com_facebook_picker_fragment} array.
          @attr name com.brinetec.key6b8903fa:extra_fields
        */
        public static final int com_facebook_picker_fragment_extra_fields=1;
        /**
          <p>This symbol is the offset where the {@link com.brinetec.key6b8903fa.R.attr#show_pictures}
          attribute's value can be found in the {@link #com_facebook_picker_fragment} array.
          @attr name com.brinetec.key6b8903fa:show_pictures
        */
        public static final int com_facebook_picker_fragment_show_pictures=0;
        /**
          <p>This symbol is the offset where the {@link com.brinetec.key6b8903fa.R.attr#show_title_bar}
          attribute's value can be found in the {@link #com_facebook_picker_fragment} array.
          @attr name com.brinetec.key6b8903fa:show_title_bar
        */
        public static final int com_facebook_picker_fragment_show_title_bar=2;
        /**
          <p>This symbol is the offset where the {@link com.brinetec.key6b8903fa.R.attr#title_bar_background}
          attribute's value can be found in the {@link #com_facebook_picker_fragment} array.
          @attr name com.brinetec.key6b8903fa:title_bar_background
        */
        public static final int com_facebook_picker_fragment_title_bar_background=5;
        /**
          <p>This symbol is the offset where the {@link com.brinetec.key6b8903fa.R.attr#title_text}
          attribute's value can be found in the {@link #com_facebook_picker_fragment} array.
          @attr name com.brinetec.key6b8903fa:title_text
        */
        public static final int com_facebook_picker_fragment_title_text=3;
        /**
         <p>Includes the following attributes:</p>
         <table>
         <colgroup align="left" />
         <colgroup align="left" />
         <tr><th>Attribute</th><th>Description</th></tr>
         <tr><td><code>{@link #com_facebook_place_picker_fragment_radius_in_meters com.brinetec.key6b8903fa:radius_in_meters}</code></td><td></td></tr>
         <tr><td><code>{@link #com_facebook_place_picker_fragment_results_limit com.brinetec.key6b8903fa:results_limit}</code></td><td></td></tr>
         <tr><td><code>{@link #com_facebook_place_picker_fragment_search_text com.brinetec.key6b8903fa:search_text}</code></td><td></td></tr>
         <tr><td><code>{@link #com_facebook_place_picker_fragment_show_search_box com.brinetec.key6b8903fa:show_search_box}</code></td><td></td></tr>
         </table>
         @see #com_facebook_place_picker_fragment_radius_in_meters
         @see #com_facebook_place_picker_fragment_results_limit
         @see #com_facebook_place_picker_fragment_search_text
         @see #com_facebook_place_picker_fragment_show_search_box
         */
        public static final int[] com_facebook_place_picker_fragment={
            0x7f010008, 0x7f010009, 0x7f01000a, 0x7f01000b
        };
        /**
          <p>This symbol is the offset where the {@link com.brinetec.key6b8903fa.R.attr#radius_in_meters}
          attribute's value can be found in the {@link #com_facebook_place_picker_fragment} array.
          @attr name com.brinetec.key6b8903fa:radius_in_meters
        */
        public static final int com_facebook_place_picker_fragment_radius_in_meters=0;
        /**
          <p>This symbol is the offset where the {@link com.brinetec.key6b8903fa.R.attr#results_limit}
          attribute's value can be found in the {@link #com_facebook_place_picker_fragment} array.
          @attr name com.brinetec.key6b8903fa:results_limit
        */
        public static final int com_facebook_place_picker_fragment_results_limit=1;
        /**
          <p>This symbol is the offset where the {@link com.brinetec.key6b8903fa.R.attr#search_text}
          attribute's value can be found in the {@link #com_facebook_place_picker_fragment} array.
          @attr name com.brinetec.key6b8903fa:search_text
        */
        public static final int com_facebook_place_picker_fragment_search_text=2;
        /**
          <p>This symbol is the offset where the {@link com.brinetec.key6b8903fa.R.attr#show_search_box}
          attribute's value can be found in the {@link #com_facebook_place_picker_fragment} array.
          @attr name com.brinetec.key6b8903fa:show_search_box
        */
        public static final int com_facebook_place_picker_fragment_show_search_box=3;
        /**
         <p>Includes the following attributes:</p>
         <table>
         <colgroup align="left" />
         <colgroup align="left" />
         <tr><th>Attribute</th><th>Description</th></tr>
         <tr><td><code>{@link #com_facebook_profile_picture_view_is_cropped com.brinetec.key6b8903fa:is_cropped}</code></td><td></td></tr>
         <tr><td><code>{@link #com_facebook_profile_picture_view_preset_size com.brinetec.key6b8903fa:preset_size}</code></td><td></td></tr>
         </table>
         @see #com_facebook_profile_picture_view_is_cropped
         @see #com_facebook_profile_picture_view_preset_size
         */
        public static final int[] com_facebook_profile_picture_view={
            0x7f010010, 0x7f010011
        };
        /**
          <p>This symbol is the offset where the {@link com.brinetec.key6b8903fa.R.attr#is_cropped}
          attribute's value can be found in the {@link #com_facebook_profile_picture_view} array.
          @attr name com.brinetec.key6b8903fa:is_cropped
        */
        public static final int com_facebook_profile_picture_view_is_cropped=1;
        /**
          <p>This symbol is the offset where the {@link com.brinetec.key6b8903fa.R.attr#preset_size}
          attribute's value can be found in the {@link #com_facebook_profile_picture_view} array.
          @attr name com.brinetec.key6b8903fa:preset_size
        */
        public static final int com_facebook_profile_picture_view_preset_size=0;
        /**
         <p>Includes the following attributes:</p>
         <table>
         <colgroup align="left" />
         <colgroup align="left" />
         <tr><th>Attribute</th><th>Description</th></tr>
         <tr><td><code>{@link #com_google_ads_AdView_adSize com.brinetec.key6b8903fa:adSize}</code></td><td></td></tr>
         <tr><td><code>{@link #com_google_ads_AdView_adUnitId com.brinetec.key6b8903fa:adUnitId}</code></td><td></td></tr>
         </table>
         @see #com_google_ads_AdView_adSize
         @see #com_google_ads_AdView_adUnitId
         */
        public static final int[] com_google_ads_AdView={
            0x7f010012, 0x7f010013
        };
        /**
          <p>This symbol is the offset where the {@link com.brinetec.key6b8903fa.R.attr#adSize}
          attribute's value can be found in the {@link #com_google_ads_AdView} array.
          @attr name com.brinetec.key6b8903fa:adSize
        */
        public static final int com_google_ads_AdView_adSize=0;
        /**
          <p>This symbol is the offset where the {@link com.brinetec.key6b8903fa.R.attr#adUnitId}
          attribute's value can be found in the {@link #com_google_ads_AdView} array.
          @attr name com.brinetec.key6b8903fa:adUnitId
        */
        public static final int com_google_ads_AdView_adUnitId=1;
    }
}
