package com.zalmelin.library.sdk;

public final class R {
	private R() {
	}

	public static final class string {
		public static final int user_consent_text = 2131689791;
		public static final int accept = 2131689499;
		public static final int ok = 2131689781;
		public static final int environment_setup_error = 2131689528;
		public static final int permission_denied = 2131689783;
		public static final int permission_granted = 2131689784;
		public static final int title_activity_zelle_mobile_lite_s_d_k = 2131689789;

		private string() {
		}
	}

	public static final class layout {
		public static final int activity_zelle_mobile_lite_layout = 2131492893;

		private layout() {
		}
	}

	public static final class id {
		public static final int webview = 2131296586;
		public static final int progress_bar = 2131296501;

		private id() {
		}
	}
}
