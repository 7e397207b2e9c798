package com.lorrazo.common;

public final class R {
    public static final class drawable {
        public static final int comm_group_off=0x7f020122;
        public static final int calendar_bg=0x7f0204db;
        public static final int transparent_bg=0x7f0204e0;
        public static final int list_item_selected=0x7f0204dd;
        public static final int comm_xlistview_arrow=0x7f02015a;
        public static final int comm_icon_month_next=0x7f02013b;
        public static final int white_bg=0x7f0204e1;
        public static final int list_item_unselected=0x7f0204de;
        public static final int blue_bg=0x7f0204da;
        public static final int comm_group_on=0x7f020123;
        public static final int comm_dian=0x7f02011c;
        public static final int comm_btn_cg_blue=0x7f020115;
        public static final int comm_btn_cg_white=0x7f020116;
        public static final int list_bg=0x7f0204dc;
        public static final int comm_ic_pulltorefresh_arrow=0x7f020128;
        public static final int comm_icon_month_pre=0x7f02013c;
        public static final int comm_btn_bg_back=0x7f020109;
        public static final int comm_btn_bg_calendar=0x7f02010a;
        public static final int comm_arrow_drop=0x7f020102;
        public static final int comm_arrow_right=0x7f020103;
        public static final int comm_arrow_small=0x7f020104;
        public static final int comm_bg_remind=0x7f020106;
        public static final int comm_btn_bg_add=0x7f020107;
        public static final int comm_btn_bg_alarm=0x7f020108;
        public static final int comm_btn_bg_cancel=0x7f02010b;
        public static final int comm_btn_bg_filter=0x7f02010c;
        public static final int comm_btn_bg_head=0x7f02010d;
        public static final int comm_btn_bg_help=0x7f02010e;
        public static final int comm_btn_bg_map=0x7f02010f;
        public static final int comm_btn_bg_more=0x7f020110;
        public static final int comm_btn_bg_nearby=0x7f020111;
        public static final int comm_btn_bg_pic=0x7f020112;
        public static final int comm_btn_bg_refresh=0x7f020113;
        public static final int comm_btn_bg_switch=0x7f020114;
        public static final int comm_checkbox_a=0x7f020117;
        public static final int comm_checkbox_b=0x7f020118;
        public static final int comm_checkbox_bg=0x7f020119;
        public static final int comm_ct_treeview_list_group_bg=0x7f02011b;
        public static final int comm_div_line=0x7f02011d;
        public static final int comm_edit_search_bg=0x7f020120;
        public static final int comm_header_bg=0x7f020124;
        public static final int comm_header_icon_back=0x7f020125;
        public static final int comm_header_icon_more=0x7f020126;
        public static final int comm_header_icon_switch=0x7f020127;
        public static final int comm_icon_add=0x7f020129;
        public static final int comm_icon_add2=0x7f02012a;
        public static final int comm_icon_alarm=0x7f02012b;
        public static final int comm_icon_alarm2=0x7f02012c;
        public static final int comm_icon_back=0x7f02012d;
        public static final int comm_icon_back2=0x7f02012e;
        public static final int comm_icon_cancel=0x7f02012f;
        public static final int comm_icon_cancel2=0x7f020130;
        public static final int comm_icon_collection=0x7f020131;
        public static final int comm_icon_filter=0x7f020132;
        public static final int comm_icon_filter2=0x7f020133;
        public static final int comm_icon_finish=0x7f020134;
        public static final int comm_icon_finish2=0x7f020135;
        public static final int comm_icon_help=0x7f020136;
        public static final int comm_icon_help2=0x7f020137;
        public static final int comm_icon_locate=0x7f020138;
        public static final int comm_icon_map=0x7f020139;
        public static final int comm_icon_map2=0x7f02013a;
        public static final int comm_icon_more=0x7f02013d;
        public static final int comm_icon_more2=0x7f02013e;
        public static final int comm_icon_nearby=0x7f02013f;
        public static final int comm_icon_nearby2=0x7f020140;
        public static final int comm_icon_pic=0x7f020141;
        public static final int comm_icon_pic2=0x7f020142;
        public static final int comm_icon_refresh=0x7f020143;
        public static final int comm_icon_refresh2=0x7f020144;
        public static final int comm_icon_select_spot=0x7f020145;
        public static final int comm_icon_station_board=0x7f020146;
        public static final int comm_icon_switch=0x7f020147;
        public static final int comm_icon_switch2=0x7f020148;
        public static final int comm_img_btn_blue_full=0x7f020149;
        public static final int comm_img_btn_blue_full2=0x7f02014a;
        public static final int comm_img_btn_blue_long=0x7f02014b;
        public static final int comm_item_click_bg=0x7f02014c;
        public static final int comm_list_item_bg=0x7f02014d;
        public static final int comm_list_item_ct_treeview_bg=0x7f02014e;
        public static final int comm_list_item_history_bg=0x7f02014f;
        public static final int comm_listview_shape_bg=0x7f020150;
        public static final int comm_listview_shape_gray_bg=0x7f020151;
        public static final int comm_loading_pa=0x7f020152;
        public static final int comm_loading_pb=0x7f020153;
        public static final int comm_loading_pp=0x7f020154;
        public static final int comm_nav_btn_bg=0x7f020155;
        public static final int comm_nav_btn_bg2=0x7f020156;
        public static final int comm_noresult=0x7f020157;
        public static final int comm_progress_bar_layer=0x7f020158;
        public static final int comm_switch_city_group_bg=0x7f020159;
    }

    public static final class anim {
        public static final int comm_push_in_senter=0x7f040012;
        public static final int comm_dialog_enter=0x7f04000e;
        public static final int comm_dialog_exit=0x7f04000f;
        public static final int comm_popup_enter=0x7f040010;
        public static final int comm_popup_exit=0x7f040011;
        public static final int comm_push_out_senter=0x7f040013;
    }

    public static final class id {

		public static final int more_city = 0x7f0d0415;
		public static final int item_Image = 0x7f0d00df;
		public static final int ct_field_cvtlist = 0x7f0d00e1;
		public static final int item_title = 0x7f0d00de;
		public static final int xlistview_header_content = 0x7f0d041e;
		public static final int xlistview_footer_content = 0x7f0d041b;
		public static final int xlistview_footer_progressbar = 0x7f0d041c;
		public static final int xlistview_footer_hint_textview = 0x7f0d041d;
		public static final int xlistview_header_hint_textview = 0x7f0d0420;


		public static final int city_name = 0x7f0d00ef;
		public static final int right_img = 0x7f0d0414;
		public static final int web_view = 0x7f0d00e7;
		public static final int historyLayout = 0x7f0d040f;
		public static final int xlistview_header_progressbar = 0x7f0d0423;
		public static final int xlistview_header_time = 0x7f0d0421;
		public static final int head_contentLayout = 0x7f0d0416;
		public static final int xlistview_header_arrow = 0x7f0d0422;
		public static final int head_progressBar = 0x7f0d0418;
		public static final int head_arrowImageView = 0x7f0d0417;
		public static final int head_tipsTextView = 0x7f0d0419;
		public static final int head_lastUpdatedTextView = 0x7f0d041a;
		public static final int list_item_layout = 0x7f0d040b;

        public static final int welcome = 0x7f0d0080;
        public static final int header = 0x7f0d0081;
        public static final int middle_title = 0x7f0d0082;
        public static final int layout_main = 0x7f0d00d6;

		public static final int expandableListView = 0x7f0d00dc;


        public static final int imageView1 = 0x7f0d00e3;
        public static final int item = 0x7f0d00dd;
        public static final int tv_time = 0x7f0d00e2;
        public static final int img = 0x7f0d0083;
        public static final int layout_search = 0x7f0d00e9;
        public static final int search = 0x7f0d00ea;
        public static final int list_view = 0x7f0d00eb;
        public static final int letter = 0x7f0d00ed;
        public static final int relative = 0x7f0d00ee;
        public static final int MyLetterListView01 = 0x7f0d00ec;
        public static final int welcome_progloading = 0x7f0d00f9;
        public static final int linearLayout1 = 0x7f0d00f0;
        public static final int imgLoadingP0 = 0x7f0d00f1;
        public static final int imgLoadingP1 = 0x7f0d00f2;
        public static final int imgLoadingP2 = 0x7f0d00f3;
        public static final int imgLoadingP3 = 0x7f0d00f4;
        public static final int imgLoadingP4 = 0x7f0d00f5;
        public static final int imgLoadingP5 = 0x7f0d00f6;
        public static final int imgLoadingP6 = 0x7f0d00f7;
        public static final int imgLoadingP7 = 0x7f0d00f8;
        public static final int right_layout = 0x7f0d00e0;
        public static final int left_layout = 0x7f0d00c9;
        public static final int welcome_img = 0x7f0d00e4;
        public static final int videoView = 0x7f0d00e5;
        public static final int progressbar = 0x7f0d00e6;
        public static final int switch_city_layout = 0x7f0d00e8;
        public static final int arrow = 0x7f0d040c;
        public static final int headerLayout = 0x7f0d00d7;
        public static final int textView_HistoryItemName = 0x7f0d040d;
        public static final int textView_HistoryItemMemo = 0x7f0d040e;
        public static final int history_layout = 0x7f0d0410;
        public static final int history_content = 0x7f0d0412;
        public static final int ct_loading_title = 0x7f0d0425;

		public static final int history = 0x7f0d0411;
		public static final int prief = 0x7f0d0413;
		public static final int xlistview_header_text = 0x7f0d041f;

	}

    public static final class layout {

		public static final int comm_nav_header=0x7f03016b;
		public static final int comm_nav_header_leftlayout=0x7f03016c;
		public static final int comm_nav_header_rightlayout_help=0x7f03016d;
		public static final int comm_history_list_item=0x7f030167;
		public static final int comm_history_view=0x7f030168;
		public static final int comm_icon_check_list_item=0x7f030169;
		public static final int comm_web_view_header=0x7f030170;
		public static final int ct_loading=0x7f030177;
		public static final int comm_pull_to_refresh_list_head=0x7f03016e;
		public static final int comm_xlistview_footer=0x7f030171;
		public static final int comm_xlistview_header=0x7f030172;
		public static final int comm_switchcity_letter_selected=0x7f03016f;

        public static final int act_comm_welcome =0x7f03003b;
        public static final int act_comm_switch_city =0x7f030039;
        public static final int act_comm_switch_city_item =0x7f03003a;
        public static final int act_comm_ct_treeview =0x7f030032;
        public static final int act_comm_ct_treeview_item =0x7f030033;
        public static final int act_comm_oper_guide =0x7f030036;
        public static final int act_comm_play_vedio =0x7f030037;
        public static final int act_comm_show_web_view =0x7f030038;
        
        public static final int act_comm_notice_list =0x7f030034;
        public static final int act_comm_notice_list_item =0x7f030035;




	}

    public static final class dimen {
        public static final int comm_header_btn_margin=0x7f080058;


		public static final int letter_list_fontsize = 0x7f08008d;
        public static final int comm_header_title_height=0x7f080059;
        public static final int comm_header_title_margin=0x7f08005a;
        public static final int comm_info_content_margin=0x7f08005b;



		public static final int comm_info_content_margin_bottom = 0x7f08005c;
		public static final int comm_info_content_margin_top = 0x7f08005d;
		public static final int date_fontsize = 0x7f080063;
		public static final int user_info_fontsize = 0x7f08009e;

	}

    public static final class string {
        public static final int drag_for_more_drag_tip=0x7f06003e;
        public static final int drag_for_more_release_tip=0x7f060040;
        public static final int drag_for_more_no_more=0x7f06003f;

		public static final int pull_to_refresh_last_time = 0x7f06008e;
		public static final int pull_to_refresh_pull_label = 0x7f06008f;
		public static final int pull_to_refresh_refreshing_label = 0x7f060090;
		public static final int pull_to_refresh_release_label = 0x7f060091;

		public static final int Sun = 0x7f060017;
		public static final int Fri = 0x7f060014;
		public static final int Sat = 0x7f060016;
		public static final int Tue = 0x7f060019;
		public static final int Wed = 0x7f06001a;
		public static final int Mon = 0x7f060015;
		public static final int Thu = 0x7f060018;


	}

    public static final class color {
        public static final int black_cg=0x7f0c000e;

		public static final int selection = 0x7f0c00a0;
		public static final int line = 0x7f0c0067;
		public static final int cal_text = 0x7f0c001b;
		public static final int calendar_title = 0x7f0c001c;
		public static final int noMonth = 0x7f0c0082;
		public static final int calendar_zhe_day = 0x7f0c001d;
		public static final int white_cg = 0x7f0c00ce;
		public static final int black = 0x7f0c000d;
		public static final int blue = 0x7f0c000f;
		public static final int blue_cg = 0x7f0c0010;
		public static final int gray = 0x7f0c0059;
		public static final int list_divider = 0x7f0c006a;
		public static final int transparent = 0x7f0c00b1;
		public static final int transparent_cg = 0x7f0c00b3;
		public static final int white = 0x7f0c00cd;
	}

    public static final class style {
        public static final int PopupAnimation=0x7f0900dd;
        public static final int MyDialog=0x7f0900d9;

        public static final int My_Theme_Dialog_Alert = 0x7f0900db;
        public static final int DialogWindowTitle = 0x7f0900c4;
        public static final int Animationtraslate=0x7f090092;
        public static final int dialog=0x7f090182;
        public static final int dialogAnimation=0x7f090183;
        public static final int MyCheckBox=0x7f0900d8;
    }
}
