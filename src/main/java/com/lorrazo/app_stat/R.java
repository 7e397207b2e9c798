package com.lorrazo.app_stat;

public final class R {
    public static final class style {
        public static final int Animationtraslate = 2131296402;
        public static final int DialogWindowTitle = 2131296452;
        public static final int MyCheckBox = 2131296472;
        public static final int MyDialog = 2131296473;
        public static final int My_Theme_Dialog_Alert = 2131296475;
        public static final int PopupAnimation = 2131296477;
        public static final int dialog = 2131296642;
        public static final int dialogAnimation = 2131296643;
    }

    public static final class string {
        public static final int Fri = 2131099668;
        public static final int Mon = 2131099669;
        public static final int Sat = 2131099670;
        public static final int Sun = 2131099671;
        public static final int Thu = 2131099672;
        public static final int Tue = 2131099673;
        public static final int Wed = 2131099674;

        public static final int drag_for_more_drag_tip = 2131099710;
        public static final int drag_for_more_no_more = 2131099711;
        public static final int drag_for_more_release_tip = 2131099712;

        public static final int pull_to_refresh_last_time = 2131099790;
        public static final int pull_to_refresh_pull_label = 2131099791;
        public static final int pull_to_refresh_refreshing_label = 2131099792;
        public static final int pull_to_refresh_release_label = 2131099793;
    }

    public static final class layout {
        public static final int act_comm_ct_treeview = 2130903090;
        public static final int act_comm_ct_treeview_item = 2130903091;
        public static final int act_comm_notice_list = 2130903092;
        public static final int act_comm_notice_list_item = 2130903093;
        public static final int act_comm_oper_guide = 2130903094;
        public static final int act_comm_play_vedio = 2130903095;
        public static final int act_comm_show_web_view = 2130903096;
        public static final int act_comm_switch_city = 2130903097;
        public static final int act_comm_switch_city_item = 2130903098;
        public static final int act_comm_welcome = 2130903099;

        public static final int comm_history_list_item = 2130903399;
        public static final int comm_history_view = 2130903400;
        public static final int comm_icon_check_list_item = 2130903401;
        public static final int comm_nav_header = 2130903403;

        public static final int comm_nav_header_leftlayout = 2130903404;
        public static final int comm_nav_header_rightlayout_help = 2130903405;
        public static final int comm_pull_to_refresh_list_head = 2130903406;
        public static final int comm_switchcity_letter_selected = 2130903407;
        public static final int comm_web_view_header = 2130903408;
        public static final int comm_xlistview_footer = 2130903409;
        public static final int comm_xlistview_header = 2130903410;
        public static final int ct_loading = 2130903415;
    }

    public static final class id {

        public static final int MyLetterListView01 = 2131558636;
        public static final int arrow = 2131559436;
        public static final int city_name = 2131558639;
        public static final int ct_field_cvtlist = 2131558625;
        public static final int ct_loading_title = 2131559461;
        public static final int expandableListView = 2131558620;
        public static final int head_arrowImageView = 2131559447;
        public static final int head_contentLayout = 2131559446;
        public static final int head_lastUpdatedTextView = 2131559450;
        public static final int head_progressBar = 2131559448;
        public static final int head_tipsTextView = 2131559449;
        public static final int header = 2131558529;
        public static final int headerLayout = 2131558615;
        public static final int history = 2131559441;
        public static final int historyLayout = 2131559439;
        public static final int history_content = 2131559442;
        public static final int history_layout = 2131559440;
        public static final int imageView1 = 2131558627;
        public static final int img = 2131558531;
        public static final int imgLoadingP0 = 2131558641;
        public static final int imgLoadingP1 = 2131558642;
        public static final int imgLoadingP2 = 2131558643;
        public static final int imgLoadingP3 = 2131558644;
        public static final int imgLoadingP4 = 2131558645;
        public static final int imgLoadingP5 = 2131558646;
        public static final int imgLoadingP6 = 2131558647;
        public static final int imgLoadingP7 = 2131558648;
        public static final int item = 2131558621;
        public static final int item_Image = 2131558623;

        public static final int item_title = 2131558622;
        public static final int layout_main = 2131558614;
        public static final int layout_search = 2131558633;
        public static final int left_layout = 2131558601;
        public static final int letter = 2131558637;
        public static final int linearLayout1 = 2131558640;
        public static final int list_item_layout = 2131559435;
        public static final int list_view = 2131558635;
        public static final int middle_title = 2131558530;
        public static final int more_city = 2131559445;

        public static final int prief = 2131559443;
        public static final int progressbar = 2131558630;
        public static final int relative = 2131558638;
        public static final int right_img = 2131559444;
        public static final int right_layout = 2131558624;
        public static final int search = 2131558634;
        public static final int switch_city_layout = 2131558632;
        public static final int textView_HistoryItemMemo = 2131559438;
        public static final int textView_HistoryItemName = 2131559437;

        public static final int tv_time = 2131558626;
        public static final int videoView = 2131558629;
        public static final int web_view = 2131558631;
        public static final int welcome = 2131558528;
        public static final int welcome_img = 2131558628;
        public static final int welcome_progloading = 2131558649;


        public static final int xlistview_footer_content = 2131559451;
        public static final int xlistview_footer_hint_textview = 2131559453;
        public static final int xlistview_footer_progressbar = 2131559452;
        public static final int xlistview_header_arrow = 2131559458;
        public static final int xlistview_header_content = 2131559454;
        public static final int xlistview_header_hint_textview = 2131559456;
        public static final int xlistview_header_progressbar = 2131559459;
        public static final int xlistview_header_text = 2131559455;
        public static final int xlistview_header_time = 2131559457;
    }

    public static final class drawable {

        public static final int blue_bg = 2130838746;
        public static final int calendar_bg = 2130838747;
        public static final int comm_arrow_drop = 2130837762;
        public static final int comm_arrow_right = 2130837763;
        public static final int comm_arrow_small = 2130837764;

        public static final int comm_bg_remind = 2130837766;
        public static final int comm_btn_bg_add = 2130837767;
        public static final int comm_btn_bg_alarm = 2130837768;
        public static final int comm_btn_bg_back = 2130837769;
        public static final int comm_btn_bg_calendar = 2130837770;
        public static final int comm_btn_bg_cancel = 2130837771;
        public static final int comm_btn_bg_filter = 2130837772;
        public static final int comm_btn_bg_head = 2130837773;
        public static final int comm_btn_bg_help = 2130837774;
        public static final int comm_btn_bg_map = 2130837775;
        public static final int comm_btn_bg_more = 2130837776;
        public static final int comm_btn_bg_nearby = 2130837777;
        public static final int comm_btn_bg_pic = 2130837778;
        public static final int comm_btn_bg_refresh = 2130837779;
        public static final int comm_btn_bg_switch = 2130837780;
        public static final int comm_btn_cg_blue = 2130837781;
        public static final int comm_btn_cg_white = 2130837782;
        public static final int comm_checkbox_a = 2130837783;

        public static final int comm_checkbox_b = 2130837784;
        public static final int comm_checkbox_bg = 2130837785;
        public static final int comm_ct_treeview_list_group_bg = 2130837787;
        public static final int comm_dian = 2130837788;
        public static final int comm_div_line = 2130837789;
        public static final int comm_edit_search_bg = 2130837792;

        public static final int comm_group_off = 2130837794;
        public static final int comm_group_on = 2130837795;
        public static final int comm_header_bg = 2130837796;
        public static final int comm_header_icon_back = 2130837797;
        public static final int comm_header_icon_more = 2130837798;
        public static final int comm_header_icon_switch = 2130837799;
        public static final int comm_ic_pulltorefresh_arrow = 2130837800;
        public static final int comm_icon_add = 2130837801;
        public static final int comm_icon_add2 = 2130837802;
        public static final int comm_icon_alarm = 2130837803;
        public static final int comm_icon_alarm2 = 2130837804;
        public static final int comm_icon_back = 2130837805;
        public static final int comm_icon_back2 = 2130837806;
        public static final int comm_icon_cancel = 2130837807;
        public static final int comm_icon_cancel2 = 2130837808;
        public static final int comm_icon_collection = 2130837809;
        public static final int comm_icon_filter = 2130837810;
        public static final int comm_icon_filter2 = 2130837811;
        public static final int comm_icon_finish = 2130837812;
        public static final int comm_icon_finish2 = 2130837813;
        public static final int comm_icon_help = 2130837814;
        public static final int comm_icon_help2 = 2130837815;
        public static final int comm_icon_locate = 2130837816;
        public static final int comm_icon_map = 2130837817;
        public static final int comm_icon_map2 = 2130837818;
        public static final int comm_icon_month_next = 2130837819;
        public static final int comm_icon_month_pre = 2130837820;
        public static final int comm_icon_more = 2130837821;
        public static final int comm_icon_more2 = 2130837822;
        public static final int comm_icon_nearby = 2130837823;
        public static final int comm_icon_nearby2 = 2130837824;
        public static final int comm_icon_pic = 2130837825;
        public static final int comm_icon_pic2 = 2130837826;
        public static final int comm_icon_refresh = 2130837827;
        public static final int comm_icon_refresh2 = 2130837828;
        public static final int comm_icon_select_spot = 2130837829;
        public static final int comm_icon_station_board = 2130837830;
        public static final int comm_icon_switch = 2130837831;
        public static final int comm_icon_switch2 = 2130837832;
        public static final int comm_img_btn_blue_full = 2130837833;
        public static final int comm_img_btn_blue_full2 = 2130837834;
        public static final int comm_img_btn_blue_long = 2130837835;
        public static final int comm_item_click_bg = 2130837836;
        public static final int comm_list_item_bg = 2130837837;
        public static final int comm_list_item_ct_treeview_bg = 2130837838;
        public static final int comm_list_item_history_bg = 2130837839;
        public static final int comm_listview_shape_bg = 2130837840;
        public static final int comm_listview_shape_gray_bg = 2130837841;
        public static final int comm_loading_pa = 2130837842;
        public static final int comm_loading_pb = 2130837843;
        public static final int comm_loading_pp = 2130837844;
        public static final int comm_nav_btn_bg = 2130837845;
        public static final int comm_nav_btn_bg2 = 2130837846;
        public static final int comm_noresult = 2130837847;

        public static final int comm_progress_bar_layer = 2130837848;
        public static final int comm_switch_city_group_bg = 2130837849;
        public static final int comm_xlistview_arrow = 2130837850;
        public static final int list_bg = 2130838748;
        public static final int list_item_selected = 2130838749;
        public static final int list_item_unselected = 2130838750;
        public static final int transparent_bg = 2130838752;
        public static final int white_bg = 2130838753;
    }

    public static final class dimen {
        public static final int comm_header_btn_margin = 2131230808;
        public static final int comm_header_title_height = 2131230809;
        public static final int comm_header_title_margin = 2131230810;
        public static final int comm_info_content_margin = 2131230811;
        public static final int comm_info_content_margin_bottom = 2131230812;
        public static final int comm_info_content_margin_top = 2131230813;
        public static final int date_fontsize = 2131230819;
        public static final int letter_list_fontsize = 2131230861;
        public static final int user_info_fontsize = 2131230878;
    }

    public static final class color {
        public static final int black = 2131492877;
        public static final int black_cg = 2131492878;

        public static final int blue = 2131492879;
        public static final int blue_cg = 2131492880;
        public static final int cal_text = 2131492891;
        public static final int calendar_title = 2131492892;
        public static final int calendar_zhe_day = 2131492893;
        public static final int gray = 2131492953;
        public static final int line = 2131492967;
        public static final int list_divider = 2131492970;
        public static final int noMonth = 2131492994;
        public static final int selection = 2131493024;
        public static final int transparent = 2131493041;
        public static final int transparent_cg = 2131493043;
        public static final int white = 2131493069;

        public static final int white_cg = 2131493070;
    }

    public static final class anim {
        public static final int comm_dialog_enter = 2130968590;
        public static final int comm_dialog_exit = 2130968591;
        public static final int comm_popup_enter = 2130968592;
        public static final int comm_popup_exit = 2130968593;

        public static final int comm_push_in_senter = 2130968594;

        public static final int comm_push_out_senter = 2130968595;

    }
}
