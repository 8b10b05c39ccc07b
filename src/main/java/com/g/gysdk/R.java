package com.g.gysdk;

public final class R {
	private R() {
		super();
	}

	public static final class anim {
		public static int gy_anim_loading = 2130772011;
		public static int umcsdk_anim_loading = 2130772016;

		private anim() {
			super();
		}
	}

	public static final class attr {
		public static int gtGif = 2130968746;
		public static int gtGifViewStyle = 2130968747;
		public static int gtPaused = 2130968748;

		private attr() {
			super();
		}
	}

	public static final class dimen {
		public static int umcsdk_btn_height = 2131165321;
		public static int umcsdk_capaids_margin = 2131165322;
		public static int umcsdk_dimen_eight = 2131165323;
		public static int umcsdk_dimen_fifteen = 2131165324;
		public static int umcsdk_dimen_ten = 2131165325;
		public static int umcsdk_dimen_twenty = 2131165326;
		public static int umcsdk_font_eighteen = 2131165327;
		public static int umcsdk_font_eleven = 2131165328;
		public static int umcsdk_font_fourteen = 2131165329;
		public static int umcsdk_font_seventeen = 2131165330;
		public static int umcsdk_font_sixteen = 2131165331;
		public static int umcsdk_font_ten = 2131165332;
		public static int umcsdk_font_thirteen = 2131165333;
		public static int umcsdk_font_twenteen = 2131165334;
		public static int umcsdk_loginbtn_left = 2131165335;
		public static int umcsdk_loginbtn_margin = 2131165336;
		public static int umcsdk_min_width = 2131165337;
		public static int umcsdk_mobilelogo_margin = 2131165338;
		public static int umcsdk_padding_account = 2131165339;
		public static int umcsdk_padding_container = 2131165340;
		public static int umcsdk_server_checkbox_size = 2131165341;
		public static int umcsdk_server_clause_margin = 2131165342;
		public static int umcsdk_smscode_login_margin = 2131165343;
		public static int umcsdk_smscode_margin = 2131165344;
		public static int umcsdk_title_height = 2131165345;
		public static int umcsdk_version_margin = 2131165346;

		private dimen() {
			super();
		}
	}

	public static final class drawable {
		public static int dialog_loading = 2131230926;
		public static int gy_load_dot_white = 2131230929;
		public static int gy_logo = 2131230930;
		public static int gy_one_login_bg = 2131230931;
		public static int gy_one_login_btn_normal = 2131230932;
		public static int gy_one_login_checked = 2131230933;
		public static int gy_one_login_ic_chevron_left_black = 2131230934;
		public static int gy_one_login_unchecked = 2131230935;
		public static int loading = 2131230952;
		public static int umcsdk_check_image = 2131230991;
		public static int umcsdk_exception_bg = 2131230992;
		public static int umcsdk_exception_icon = 2131230993;
		public static int umcsdk_get_smscode_btn_bg = 2131230994;
		public static int umcsdk_load_complete_w = 2131230995;
		public static int umcsdk_load_dot_white = 2131230996;
		public static int umcsdk_login_btn_bg = 2131230997;
		public static int umcsdk_login_btn_normal = 2131230998;
		public static int umcsdk_login_btn_press = 2131230999;
		public static int umcsdk_login_btn_unable = 2131231000;
		public static int umcsdk_mobile_logo = 2131231001;
		public static int umcsdk_return_bg = 2131231002;
		public static int umcsdk_shape_input = 2131231003;
		public static int umcsdk_sms_normal = 2131231004;
		public static int umcsdk_sms_press = 2131231005;
		public static int umcsdk_sms_unable = 2131231006;
		public static int umcsdk_toast_bg = 2131231007;
		public static int umcsdk_uncheck_image = 2131231008;

		private drawable() {
			super();
		}
	}

	public static final class id {
		public static int gy_e_login_animate_surface_view = 2131296517;
		public static int gy_e_login_bg_layout = 2131296518;
		public static int gy_e_login_brand = 2131296519;
		public static int gy_e_login_check = 2131296520;
		public static int gy_e_login_fr_nav = 2131296521;
		public static int gy_e_login_logo = 2131296522;
		public static int gy_e_login_main_layout = 2131296523;
		public static int gy_e_login_nav_back = 2131296524;
		public static int gy_e_login_nav_layout = 2131296525;
		public static int gy_e_login_nav_title = 2131296526;
		public static int gy_e_login_number_tv = 2131296527;
		public static int gy_e_login_param_tv = 2131296528;
		public static int gy_e_login_privacy_ll = 2131296529;
		public static int gy_e_login_submit_gif = 2131296530;
		public static int gy_e_login_submit_iv = 2131296531;
		public static int gy_e_login_submit_layout = 2131296532;
		public static int gy_e_login_submit_tv = 2131296533;
		public static int gy_e_login_switch_tv = 2131296534;
		public static int gy_e_login_web = 2131296535;
		public static int gy_e_login_web_bg_layout = 2131296536;

		private id() {
			super();
		}
	}

	public static final class layout {
		public static int gy_activity_e_login = 2131492939;
		public static int gy_activity_e_login_web = 2131492940;
		public static int gy_e_login_nav = 2131492941;
		public static int gy_progress_dialog = 2131492942;

		private layout() {
			super();
		}
	}

	public static final class string {
		public static int app_name = 2131755169;
		public static int umcsdk_account_login = 2131755570;
		public static int umcsdk_account_name = 2131755571;
		public static int umcsdk_auto_login = 2131755572;
		public static int umcsdk_auto_login_ing = 2131755573;
		public static int umcsdk_capability = 2131755574;
		public static int umcsdk_capaids_text = 2131755575;
		public static int umcsdk_cmcc_wap = 2131755577;
		public static int umcsdk_cmcc_wifi = 2131755578;
		public static int umcsdk_get = 2131755579;
		public static int umcsdk_get_sms_code = 2131755580;
		public static int umcsdk_getphonenumber_timeout = 2131755581;
		public static int umcsdk_getsmscode_failure = 2131755582;
		public static int umcsdk_hint_passwd = 2131755583;
		public static int umcsdk_hint_username = 2131755584;
		public static int umcsdk_local_mobile = 2131755585;
		public static int umcsdk_login = 2131755586;
		public static int umcsdk_login_account_info_expire = 2131755587;
		public static int umcsdk_login_failure = 2131755588;
		public static int umcsdk_login_ing = 2131755589;
		public static int umcsdk_login_limit = 2131755590;
		public static int umcsdk_login_other_number = 2131755591;
		public static int umcsdk_login_owner_number = 2131755592;
		public static int umcsdk_login_success = 2131755593;
		public static int umcsdk_network_error = 2131755594;
		public static int umcsdk_oauth_version_name = 2131755595;
		public static int umcsdk_openapi_error = 2131755596;
		public static int umcsdk_other_wap = 2131755597;
		public static int umcsdk_other_wifi = 2131755598;
		public static int umcsdk_permission = 2131755599;
		public static int umcsdk_permission_no = 2131755600;
		public static int umcsdk_permission_ok = 2131755601;
		public static int umcsdk_permission_tips = 2131755602;
		public static int umcsdk_phonenumber_failure = 2131755603;
		public static int umcsdk_pref_about = 2131755604;
		public static int umcsdk_pref_item1 = 2131755605;
		public static int umcsdk_pref_item2 = 2131755606;
		public static int umcsdk_pref_value1 = 2131755607;
		public static int umcsdk_pref_value2 = 2131755608;
		public static int umcsdk_sms_login = 2131755609;
		public static int umcsdk_smscode_error = 2131755610;
		public static int umcsdk_smscode_wait_time = 2131755611;
		public static int umcsdk_smslogin_failure = 2131755612;
		public static int umcsdk_sure = 2131755613;
		public static int umcsdk_switch_account = 2131755614;
		public static int umcsdk_verify_identity = 2131755615;
		public static int umcsdk_version_name = 2131755616;

		private string() {
			super();
		}
	}

	public static final class style {
		public static int gtWidget_GifView = 2131820927;

		private style() {
			super();
		}
	}

	public static final class styleable {
		public static int gtCustomTheme_gtGifViewStyle = 0;
		public static int gtGifView_gtGif = 0;
		public static int gtGifView_gtPaused = 1;
		public static int[] gtCustomTheme = { 2130968747 };
		public static int[] gtGifView = { 2130968746, 2130968748 };

		private styleable() {
			super();
		}
	}
}
