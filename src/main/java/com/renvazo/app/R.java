package com.renvazo.app;

/** Идентификаторы ресурсов приложения. */
public final class R {
	private R() {}

	public static final class color {
		public static int ic_launcher_background = 2131034207;

		private color() {}
	}

	public static final class drawable {
		public static int ic_launcher_foreground = 2131165328;
		public static int ic_launcher_monochrome = 2131165329;
		public static int ic_notification = 2131165337;
		public static int ic_settings = 2131165339;

		private drawable() {}
	}

	public static final class mipmap {
		public static int ic_launcher = 2131558400;

		private mipmap() {}
	}

	public static final class string {
		public static int action_disconnect = 2131689499;
		public static int ad_free_until = 2131689500;
		public static int ad_label = 2131689501;
		public static int ad_loading = 2131689502;
		public static int app_name = 2131689506;
		public static int background_app_settings = 2131689508;
		public static int background_text = 2131689509;
		public static int background_text_miui = 2131689510;
		public static int cancel = 2131689524;
		public static int error_network = 2131689536;
		public static int error_no_handshake = 2131689537;
		public static int error_permission = 2131689538;
		public static int error_server = 2131689539;
		public static int error_vpn = 2131689540;
		public static int got_it = 2131689544;
		public static int hint_connecting = 2131689546;
		public static int hint_off = 2131689547;
		public static int notification_channel = 2131689720;
		public static int notification_time_left = 2131689721;
		public static int notification_title = 2131689722;
		public static int phase_connecting = 2131689728;
		public static int phase_disconnecting = 2131689729;
		public static int phase_error = 2131689730;
		public static int phase_off = 2131689731;
		public static int phase_on = 2131689732;
		public static int phase_preparing = 2131689733;
		public static int promo_apply = 2131689734;
		public static int promo_bad = 2131689735;
		public static int promo_hint = 2131689736;
		public static int promo_ok = 2131689737;
		public static int retry = 2131689740;
		public static int settings = 2131689746;
		public static int settings_background = 2131689747;
		public static int settings_footer = 2131689748;
		public static int settings_privacy = 2131689749;
		public static int settings_promo = 2131689750;
		public static int settings_support = 2131689751;
		public static int time_left = 2131689762;

		private string() {}
	}
}
