package com.sollaza.android;

public final class R {
	public static final class anim {
		public static final int push_up_in=0x7f040004;
		public static final int push_up_out=0x7f040005;
	}
	public static final class attr {
		public static final int animationDuration=0x7f010009;
		public static final int alignmentMode=0x7f010000;
		public static final int allowHybridDragging=0x7f010036;
		public static final int balloonBackground=0x7f010047;
		public static final int calendarHeaderBackground=0x7f010017;
		public static final int cellBackground=0x7f01001b;
		public static final int cellTextColor=0x7f010026;
		public static final int cellTextSize=0x7f010025;
		public static final int cellTextStyle=0x7f010027;
		public static final int centerButton=0x7f010013;
		public static final int closedHandle=0x7f010010;
		public static final int columnCount=0x7f010002;
		public static final int columnOrderPreserved=0x7f010005;
		public static final int content=0x7f01000c;
		public static final int dayNameTextColor=0x7f010034;
		public static final int dayNameTextSize=0x7f010033;
		public static final int dayNameTextStyle=0x7f010035;
		public static final int drawGridLines=0x7f010037;
		public static final int foreground=0x7f010045;
		public static final int gridBackground=0x7f010015;
		public static final int handle=0x7f01000b;
		public static final int headerHeight=0x7f010016;
		public static final int headerInstructionText=0x7f01002e;
		public static final int headerInstructionTextSpaceReserved=0x7f01002f;
		public static final int headerInstructionsTextColor=0x7f010031;
		public static final int headerInstructionsTextSize=0x7f010030;
		public static final int headerInstructionsTextStyle=0x7f010032;
		public static final int headerTextColor=0x7f01002c;
		public static final int headerTextSize=0x7f01002b;
		public static final int headerTextStyle=0x7f01002d;
		public static final int layout_columnSpan=0x7f010008;
		public static final int layout_row=0x7f010006;
		public static final int layout_rowSpan=0x7f010007;
		public static final int leftButton=0x7f010011;
		public static final int linearFlying=0x7f01000d;
		public static final int mask=0x7f010046;
		public static final int maxTextSize=0x7f010043;
		public static final int minTextSize=0x7f010044;
		public static final int nextMonthBackground=0x7f010019;
		public static final int openedHandle=0x7f01000f;
		public static final int orientation=0x7f010048;
		public static final int otherMonthCellBackground=0x7f01001d;
		public static final int otherMonthCellTextColor=0x7f010029;
		public static final int otherMonthCellTextSize=0x7f010028;
		public static final int otherMonthCellTextStyle=0x7f01002a;
		public static final int popupBackground=0x7f01001a;
		public static final int popupCellTextColor=0x7f010020;
		public static final int popupCellTextStyle=0x7f010021;
		public static final int position=0x7f01000a;
		public static final int previousMonthBackground=0x7f010018;
		public static final int rangeEndCellBackground=0x7f01001f;
		public static final int rangeStartCellBackground=0x7f01001e;
		public static final int rightButton=0x7f010012;
		public static final int rotation=0x7f010042;
		public static final int rowCount=0x7f010001;
		public static final int rowOrderPreserved=0x7f010004;
		public static final int stateCellDrawable=0x7f010038;
		public static final int state_cell_current_display_month=0x7f01003a;
		public static final int state_cell_outside_of_valid_date_range=0x7f010039;
		public static final int state_cell_selected=0x7f01003b;
		public static final int state_cell_selection_first=0x7f01003c;
		public static final int state_cell_selection_last=0x7f01003d;
		public static final int state_cell_today=0x7f01003e;
		public static final int state_mode_hybrid=0x7f010041;
		public static final int state_mode_range=0x7f010040;
		public static final int state_mode_single=0x7f01003f;
		public static final int textColor=0x7f010014;
		public static final int todayCellBackground=0x7f01001c;
		public static final int todayCellTextColor=0x7f010023;
		public static final int todayCellTextSize=0x7f010022;
		public static final int todayCellTextStyle=0x7f010024;
		public static final int useDefaultMargins=0x7f010003;
		public static final int weight=0x7f01000e;
	}
	public static final class bool {
		public static final int hockeyapp_enabled=0x7f080000;
		public static final int okay_to_show_EH_in_other_apps_list=0x7f080001;
	}
	public static final class color {
		public static final int AboutAppRowSeparator=0x7f090011;
		public static final int AboutAppsTextColor=0x7f090014;
		public static final int AboutAppsTitleTextColor=0x7f090012;
		public static final int AboutAppsTitleTextShadowColor=0x7f090013;
		public static final int AboutBackground=0x7f090007;
		public static final int AboutBorderGray=0x7f090004;
		public static final int AboutFooterTextColor=0x7f09000a;
		public static final int AboutFooterTextShadowColor=0x7f09000b;
		public static final int AboutRowPressed=0x7f090006;
		public static final int AboutRowSelected=0x7f090005;
		public static final int AboutRowSelectedColor=0x7f09000f;
		public static final int AboutRowSeparator=0x7f090010;
		public static final int AboutRowTextColor=0x7f09000e;
		public static final int AboutRowTitleTextColor=0x7f09000c;
		public static final int AboutRowTitleTextShadowColor=0x7f09000d;
		public static final int AboutTextSelectedStateColor=0x7f090015;
		public static final int AboutTitleTextColor=0x7f090008;
		public static final int AboutTitleTextShadowColor=0x7f090009;
		public static final int drop_shadow=0x7f090001;
		public static final int etched_grey=0x7f090000;
		public static final int honeycomb_app_info_color=0x7f09004e;
		public static final int honeycomb_app_title_color=0x7f09004f;
		public static final int honeycomb_footer_clickable_color=0x7f090050;
		public static final int honeycomb_row_description_color=0x7f090051;
		public static final int honeycomb_row_title_color=0x7f090052;
		public static final int info_color=0x7f090053;
		public static final int info_pressed=0x7f090003;
		public static final int info_selected=0x7f090002;
	}
	public static final class dimen {
		public static final int about_app_row_margin=0x7f0a0002;
		public static final int about_app_row_padding=0x7f0a0001;
		public static final int default_gap=0x7f0a0000;
	}
	public static final class drawable {
		public static final int about_bg=0x7f020000;
		public static final int about_bg_tiled=0x7f020001;
		public static final int about_content_bg=0x7f020002;
		public static final int about_content_bg_vertical=0x7f020003;
		public static final int about_flighttrack_logo=0x7f020004;
		public static final int about_sidebar_bg=0x7f020005;
		public static final int about_sidebar_bg_vertical=0x7f020006;
		public static final int arrow_right_button=0x7f020016;
		public static final int arrow_right_icon=0x7f020017;
		public static final int arrow_right_icon_selected=0x7f020018;
		public static final int balloon_chevron=0x7f02001c;
		public static final int bg_balloon_overlay=0x7f020026;
		public static final int bg_balloon_overlay_normal=0x7f020027;
		public static final int bg_balloon_overlay_pressed=0x7f020028;
		public static final int bg_calendar_next=0x7f02002b;
		public static final int bg_calendar_previous=0x7f02002c;
		public static final int bg_number_picker_count=0x7f02002d;
		public static final int calendar_month_arrow_next=0x7f020064;
		public static final int calendar_month_arrow_next_disabled=0x7f020065;
		public static final int calendar_month_arrow_next_pressed=0x7f020066;
		public static final int calendar_month_arrow_previous=0x7f020067;
		public static final int calendar_month_arrow_previous_disabled=0x7f020068;
		public static final int calendar_month_arrow_previous_pressed=0x7f020069;
		public static final int chevron_blue=0x7f02006c;
		public static final int chevron_white=0x7f02006d;
		public static final int date_picker_view_disabled=0x7f02006e;
		public static final int date_picker_view_longpress=0x7f02006f;
		public static final int date_picker_view_pressed=0x7f020070;
		public static final int date_picker_view_selected=0x7f020071;
		public static final int date_picker_view_today_background=0x7f020072;
		public static final int email_button=0x7f020085;
		public static final int facebook_button=0x7f020086;
		public static final int ic_btn_month_last=0x7f0200b8;
		public static final int ic_btn_month_last_pressed=0x7f0200b9;
		public static final int ic_btn_month_next=0x7f0200ba;
		public static final int ic_btn_month_next_pressed=0x7f0200bb;
		public static final int ic_streetview=0x7f0200e6;
		public static final int icon_android_market=0x7f0200e8;
		public static final int icon_email=0x7f0200e9;
		public static final int icon_email_selected=0x7f0200ea;
		public static final int icon_expedia_hotels=0x7f0200eb;
		public static final int icon_expedia_hotels_large=0x7f0200ec;
		public static final int icon_facebook=0x7f0200ed;
		public static final int icon_facebook_selected=0x7f0200ee;
		public static final int icon_flightboard=0x7f0200ef;
		public static final int icon_flightboard_large=0x7f0200f0;
		public static final int icon_flighttrack=0x7f0200f1;
		public static final int icon_flighttrack_large=0x7f0200f2;
		public static final int icon_flighttrackfree=0x7f0200f3;
		public static final int icon_flighttrackfree_large=0x7f0200f4;
		public static final int icon_flighttrackpro=0x7f0200f5;
		public static final int icon_flighttrackpro_large=0x7f0200f6;
		public static final int icon_sollaza=0x7f0200f7;
		public static final int icon_twitter=0x7f0200f8;
		public static final int icon_twitter_selected=0x7f0200f9;
		public static final int info_container=0x7f0200fa;
		public static final int info_facebook=0x7f0200fb;
		public static final int info_facebook_normal=0x7f0200fc;
		public static final int info_facebook_pressed=0x7f0200fd;
		public static final int info_facebook_selected=0x7f0200fe;
		public static final int info_newsletter=0x7f0200ff;
		public static final int info_newsletter_normal=0x7f020100;
		public static final int info_newsletter_pressed=0x7f020101;
		public static final int info_newsletter_selected=0x7f020102;
		public static final int info_separator=0x7f020103;
		public static final int info_twitter=0x7f020104;
		public static final int info_twitter_normal=0x7f020105;
		public static final int info_twitter_pressed=0x7f020106;
		public static final int info_twitter_selected=0x7f020107;
		public static final int sollaza_logo=0x7f02012c;
		public static final int sollaza_logo_normal=0x7f02012d;
		public static final int sollaza_logo_pressed=0x7f02012e;
		public static final int sollaza_logo_selected=0x7f02012f;
		public static final int my_location_marker=0x7f020130;
		public static final int number_picker_left_btn=0x7f020133;
		public static final int number_picker_left_normal=0x7f020134;
		public static final int number_picker_left_pressed=0x7f020135;
		public static final int number_picker_left_selected=0x7f020136;
		public static final int number_picker_right_btn=0x7f020137;
		public static final int number_picker_right_normal=0x7f020138;
		public static final int number_picker_right_pressed=0x7f020139;
		public static final int number_picker_right_selected=0x7f02013a;
		public static final int search_center_purple=0x7f020143;
		public static final int segmented_center=0x7f020144;
		public static final int segmented_center_focused=0x7f020145;
		public static final int segmented_center_off=0x7f020146;
		public static final int segmented_center_on=0x7f020147;
		public static final int segmented_left=0x7f020148;
		public static final int segmented_left_focused=0x7f020149;
		public static final int segmented_left_off=0x7f02014a;
		public static final int segmented_left_on=0x7f02014b;
		public static final int segmented_right=0x7f02014c;
		public static final int segmented_right_focused=0x7f02014d;
		public static final int segmented_right_off=0x7f02014e;
		public static final int segmented_right_on=0x7f02014f;
		public static final int timepicker_down_btn=0x7f020185;
		public static final int timepicker_down_disabled=0x7f020186;
		public static final int timepicker_down_disabled_focused=0x7f020187;
		public static final int timepicker_down_normal=0x7f020188;
		public static final int timepicker_down_pressed=0x7f020189;
		public static final int timepicker_down_selected=0x7f02018a;
		public static final int timepicker_input=0x7f02018b;
		public static final int timepicker_input_disabled=0x7f02018c;
		public static final int timepicker_input_normal=0x7f02018d;
		public static final int timepicker_input_pressed=0x7f02018e;
		public static final int timepicker_input_selected=0x7f02018f;
		public static final int timepicker_up_btn=0x7f020190;
		public static final int timepicker_up_disabled=0x7f020191;
		public static final int timepicker_up_disabled_focused=0x7f020192;
		public static final int timepicker_up_normal=0x7f020193;
		public static final int timepicker_up_pressed=0x7f020194;
		public static final int timepicker_up_selected=0x7f020195;
		public static final int transparent_sollaza_logo=0x7f020197;
		public static final int twitter_button=0x7f020198;
	}
	public static final class id {
		public static final int AboutAppHtml=0x7f070010;
		public static final int AboutAppText=0x7f070011;
		public static final int AboutAppTitle=0x7f07000f;
		public static final int AboutAppsSectionContainer=0x7f0700de;
		public static final int AboutFooter=0x7f0700da;
		public static final int AboutPanel=0x7f0700db;
		public static final int AboutRowButton=0x7f0700e5;
		public static final int AboutRowText=0x7f0700df;
		public static final int AboutRowTextDescription=0x7f0700e4;
		public static final int AboutRowTitle=0x7f0700e3;
		public static final int AboutStandardSectionContainer=0x7f0700dc;
		public static final int AppDescription=0x7f070014;
		public static final int AppIcon=0x7f070012;
		public static final int AppTitle=0x7f070013;
		public static final int ConnectViaEmailButton=0x7f0700e2;
		public static final int ConnectViaFacebookButton=0x7f0700e0;
		public static final int ConnectViaTwitterButton=0x7f0700e1;
		public static final int Email=0x7f0700f3;
		public static final int Email_info=0x7f0700f2;
		public static final int SollazaButton=0x7f07000e;
		public static final int SollazaLogoImage=0x7f0700e6;
		public static final int about_app_more=0x7f0700e7;
		public static final int about_title_text_view=0x7f0700d9;
		public static final int alignBounds=0x7f070000;
		public static final int alignMargins=0x7f070001;
		public static final int bold=0x7f070007;
		public static final int bottom=0x7f070003;
		public static final int chevron_button=0x7f070031;
		public static final int decrement=0x7f070112;
		public static final int follow_email_button=0x7f070119;
		public static final int follow_facebook_button=0x7f07011b;
		public static final int follow_twitter_button=0x7f07011a;
		public static final int hockeyapp_autoupdate=0x7f070161;
		public static final int hockeyapp_check_for_update=0x7f070160;
		public static final int horizontal=0x7f070009;
		public static final int increment=0x7f070110;
		public static final int italic=0x7f070008;
		public static final int left=0x7f070004;
		public static final int more_apps_text_view=0x7f0700dd;
		public static final int normal=0x7f070006;
		public static final int right=0x7f070005;
		public static final int section_layout=0x7f07011d;
		public static final int section_title=0x7f07011c;
		public static final int sections_layout=0x7f07000d;
		public static final int snippet_text_view=0x7f07002f;
		public static final int thumbnail_image_view=0x7f070030;
		public static final int timepicker_input=0x7f070111;
		public static final int title_text_view=0x7f07002e;
		public static final int top=0x7f070002;
		public static final int vertical=0x7f07000a;
	}
	public static final class layout {
		public static final int about=0x7f030000;
		public static final int about_app_divider=0x7f030001;
		public static final int about_app_snippet=0x7f030002;
		public static final int balloon_map_content_default=0x7f03000a;
		public static final int balloon_map_content_standard=0x7f03000b;
		public static final int google_tv_about=0x7f03002b;
		public static final int google_tv_snippet_about_app_row=0x7f03002c;
		public static final int google_tv_snippet_about_follow=0x7f03002d;
		public static final int google_tv_snippet_about_row=0x7f03002e;
		public static final int google_tv_snippet_sollaza_logo_row=0x7f03002f;
		public static final int honeycomb_about=0x7f030031;
		public static final int honeycomb_about_app_divider=0x7f030032;
		public static final int honeycomb_snippet_about_app_row=0x7f030033;
		public static final int honeycomb_snippet_about_follow=0x7f030034;
		public static final int honeycomb_snippet_about_row=0x7f030035;
		public static final int honeycomb_snippet_sollaza_logo_row=0x7f030036;
		public static final int include_about_footer=0x7f030037;
		public static final int mailchimp_email=0x7f03003d;
		public static final int number_picker=0x7f030046;
		public static final int number_picker_horizontal=0x7f030047;
		public static final int snippet_about_follow=0x7f030051;
		public static final int snippet_about_row=0x7f030052;
		public static final int snippet_about_section=0x7f030053;
	}
	public static final class menu {
		public static final int menu_hockeyapp=0x7f100003;
	}
	public static final class string {
		public static final int AboutTitleTemplate=0x7f0b0000;
		public static final int AlsoBySollaza=0x7f0b000e;
		public static final int ConnectWithUs=0x7f0b000c;
		public static final int ConnectWithUsDescription=0x7f0b000d;
		public static final int DefaultTitle=0x7f0b001b;
		public static final int EmailPrompt=0x7f0b000a;
		public static final int ExpediaHotelsDescription=0x7f0b001a;
		public static final int ExpediaHotelsTitle=0x7f0b0019;
		public static final int FlightBoardDescription=0x7f0b0018;
		public static final int FlightBoardTitle=0x7f0b0017;
		public static final int FlightTrackDescription=0x7f0b0011;
		public static final int FlightTrackProDescription=0x7f0b0014;
		public static final int FlightTrackProTitle=0x7f0b0012;
		public static final int FlightTrackProTitleFull=0x7f0b0013;
		public static final int FlightTrackTitle=0x7f0b0010;
		public static final int FlightTrack_Free=0x7f0b0015;
		public static final int FollowSollaza=0x7f0b0009;
		public static final int Invalid_Email_Error=0x7f0b0024;
		public static final int MailChimpDialogTitle=0x7f0b001e;
		public static final int MailChimpEmailHint=0x7f0b001f;
		public static final int MailChimpFailure=0x7f0b0022;
		public static final int MailChimpNoEmailToast=0x7f0b0020;
		public static final int MailChimpSuccess=0x7f0b0021;
		public static final int Mailing_List_Already_Subscribed_Error=0x7f0b0023;
		public static final int MoreAppsFromSollaza=0x7f0b000f;
		public static final int QuestionsComments=0x7f0b0005;
		public static final int QuestionsCommentsDescription=0x7f0b0006;
		public static final int TellAFriend=0x7f0b0007;
		public static final int TellAFriendDescription=0x7f0b0008;
		public static final int WereHiring=0x7f0b000b;
		public static final int about_title_template=0x7f0b001c;
		public static final int and=0x7f0b0002;
		public static final int calendar_header_format=0x7f0b0001;
		public static final int error_no_internet=0x7f0b0004;
		public static final int flighttrack_free_description=0x7f0b0016;
		public static final int less_than_a_minute_future=0x7f0b0025;
		public static final int less_than_a_minute_past=0x7f0b0026;
		public static final int more=0x7f0b001d;
		public static final int or=0x7f0b0003;
		public static final int time_updated_template=0x7f0b0027;
		public static final int time_updated_template_offline=0x7f0b0028;
	}
	public static final class style {
		public static final int AboutFooterText=0x7f0c0005;
		public static final int AboutRowAppsTitle=0x7f0c0003;
		public static final int AboutRowText=0x7f0c0004;
		public static final int AboutRowTitleText=0x7f0c0002;
		public static final int AboutText=0x7f0c0006;
		public static final int AboutTextTitle=0x7f0c0001;
		public static final int EtchedText=0x7f0c0000;
	}
	public static final class styleable {
		public static final int[] AutoResizeTextView={
			0x7f010043, 0x7f010044
		};
		public static final int AutoResizeTextView_maxTextSize=0;
		public static final int AutoResizeTextView_minTextSize=1;
		public static final int[] BalloonOverlay={
			0x7f010047
		};
		public static final int BalloonOverlay_balloonBackground=0;
		public static final int[] CalendarDatePicker={
			0x7f010015, 0x7f010016, 0x7f010017, 0x7f010018, 0x7f010019,
			0x7f01001a, 0x7f01001b, 0x7f01001c, 0x7f01001d, 0x7f01001e,
			0x7f01001f, 0x7f010020, 0x7f010021, 0x7f010022, 0x7f010023,
			0x7f010024, 0x7f010025, 0x7f010026, 0x7f010027, 0x7f010028,
			0x7f010029, 0x7f01002a, 0x7f01002b, 0x7f01002c, 0x7f01002d,
			0x7f01002e, 0x7f01002f, 0x7f010030, 0x7f010031, 0x7f010032,
			0x7f010033, 0x7f010034, 0x7f010035, 0x7f010036, 0x7f010037,
			0x7f010038
		};
		public static final int CalendarDatePicker_allowHybridDragging=33;
		public static final int CalendarDatePicker_calendarHeaderBackground=2;
		public static final int CalendarDatePicker_cellBackground=6;
		public static final int CalendarDatePicker_cellTextColor=17;
		public static final int CalendarDatePicker_cellTextSize=16;
		public static final int CalendarDatePicker_cellTextStyle=18;
		public static final int CalendarDatePicker_dayNameTextColor=31;
		public static final int CalendarDatePicker_dayNameTextSize=30;
		public static final int CalendarDatePicker_dayNameTextStyle=32;
		public static final int CalendarDatePicker_drawGridLines=34;
		public static final int CalendarDatePicker_gridBackground=0;
		public static final int CalendarDatePicker_headerHeight=1;
		public static final int CalendarDatePicker_headerInstructionText=25;
		public static final int CalendarDatePicker_headerInstructionTextSpaceReserved=26;
		public static final int CalendarDatePicker_headerInstructionsTextColor=28;
		public static final int CalendarDatePicker_headerInstructionsTextSize=27;
		public static final int CalendarDatePicker_headerInstructionsTextStyle=29;
		public static final int CalendarDatePicker_headerTextColor=23;
		public static final int CalendarDatePicker_headerTextSize=22;
		public static final int CalendarDatePicker_headerTextStyle=24;
		public static final int CalendarDatePicker_nextMonthBackground=4;
		public static final int CalendarDatePicker_otherMonthCellBackground=8;
		public static final int CalendarDatePicker_otherMonthCellTextColor=20;
		public static final int CalendarDatePicker_otherMonthCellTextSize=19;
		public static final int CalendarDatePicker_otherMonthCellTextStyle=21;
		public static final int CalendarDatePicker_popupBackground=5;
		public static final int CalendarDatePicker_popupCellTextColor=11;
		public static final int CalendarDatePicker_popupCellTextStyle=12;
		public static final int CalendarDatePicker_previousMonthBackground=3;
		public static final int CalendarDatePicker_rangeEndCellBackground=10;
		public static final int CalendarDatePicker_rangeStartCellBackground=9;
		public static final int CalendarDatePicker_stateCellDrawable=35;
		public static final int CalendarDatePicker_todayCellBackground=7;
		public static final int CalendarDatePicker_todayCellTextColor=14;
		public static final int CalendarDatePicker_todayCellTextSize=13;
		public static final int CalendarDatePicker_todayCellTextStyle=15;
		public static final int[] CalendarDatePickerCell={
			0x7f010039, 0x7f01003a, 0x7f01003b, 0x7f01003c, 0x7f01003d,
			0x7f01003e, 0x7f01003f, 0x7f010040, 0x7f010041
		};
		public static final int CalendarDatePickerCell_state_cell_current_display_month=1;
		public static final int CalendarDatePickerCell_state_cell_outside_of_valid_date_range=0;
		public static final int CalendarDatePickerCell_state_cell_selected=2;
		public static final int CalendarDatePickerCell_state_cell_selection_first=3;
		public static final int CalendarDatePickerCell_state_cell_selection_last=4;
		public static final int CalendarDatePickerCell_state_cell_today=5;
		public static final int CalendarDatePickerCell_state_mode_hybrid=8;
		public static final int CalendarDatePickerCell_state_mode_range=7;
		public static final int CalendarDatePickerCell_state_mode_single=6;
		public static final int[] CompoundButton={
			0x010100af, 0x01010107
		};
		public static final int CompoundButton_android_button=1;
		public static final int CompoundButton_android_gravity=0;
		/** Attributes that can be used with a GridLayout.
 */
		public static final int[] GridLayout={
			0x010100c4, 0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
			0x7f010004, 0x7f010005
		};
		public static final int GridLayout_alignmentMode=1;
		public static final int GridLayout_android_orientation=0;
		public static final int GridLayout_columnCount=3;
		public static final int GridLayout_columnOrderPreserved=6;
		public static final int GridLayout_rowCount=2;
		public static final int GridLayout_rowOrderPreserved=5;
		public static final int GridLayout_useDefaultMargins=4;
		public static final int[] GridLayout_Layout={
			0x010100b3, 0x0101014c, 0x7f010006, 0x7f010007, 0x7f010008
		};
		public static final int GridLayout_Layout_android_layout_column=1;
		public static final int GridLayout_Layout_android_layout_gravity=0;
		public static final int GridLayout_Layout_layout_columnSpan=4;
		public static final int GridLayout_Layout_layout_row=2;
		public static final int GridLayout_Layout_layout_rowSpan=3;
		/** Attributes that can be used with a NumberPicker. */
		public static final int[] NumberPicker={
			0x01010095, 0x01010097, 0x01010098, 0x010100c4
		};
		public static final int NumberPicker_android_orientation=3;
		public static final int NumberPicker_android_textColor=2;
		public static final int NumberPicker_android_textSize=0;
		public static final int NumberPicker_android_textStyle=1;
		public static final int[] Panel={
			0x7f010009, 0x7f01000a, 0x7f01000b, 0x7f01000c, 0x7f01000d,
			0x7f01000e, 0x7f01000f, 0x7f010010
		};
		public static final int Panel_animationDuration=0;
		public static final int Panel_closedHandle=7;
		public static final int Panel_content=3;
		public static final int Panel_handle=2;
		public static final int Panel_linearFlying=4;
		public static final int Panel_openedHandle=6;
		public static final int Panel_position=1;
		public static final int Panel_weight=5;
		public static final int[] SegmentedControlGroup={
			0x7f010011, 0x7f010012, 0x7f010013, 0x7f010014
		};
		public static final int SegmentedControlGroup_centerButton=2;
		public static final int SegmentedControlGroup_leftButton=0;
		public static final int SegmentedControlGroup_rightButton=1;
		public static final int SegmentedControlGroup_textColor=3;
		/** Attributes that can be used with a Spinner. */
		public static final int[] Spinner={
			0x01010098
		};
		public static final int Spinner_android_textColor=0;
		public static final int[] TiltedView={
			0x7f010042
		};
		public static final int TiltedView_rotation=0;
		/** Attributes that can be used with a ToggleView. */
		public static final int[] ToggleView={
			0x010100d4, 0x01010107, 0x7f010045, 0x7f010046
		};
		public static final int ToggleView_android_background=0;
		public static final int ToggleView_android_button=1;
		public static final int ToggleView_foreground=2;
		public static final int ToggleView_mask=3;
		public static final int[] ViewGroup_MarginLayout={
			0x010100f6, 0x010100f7, 0x010100f8, 0x010100f9, 0x010100fa
		};
		public static final int ViewGroup_MarginLayout_android_layout_margin=0;
		public static final int ViewGroup_MarginLayout_android_layout_marginBottom=4;
		public static final int ViewGroup_MarginLayout_android_layout_marginLeft=1;
		public static final int ViewGroup_MarginLayout_android_layout_marginRight=3;
		public static final int ViewGroup_MarginLayout_android_layout_marginTop=2;
	}
}
