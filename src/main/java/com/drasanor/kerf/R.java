package com.drasanor.kerf;

public final class R {
	private R() {
	}

	public static final class color {
		public static int alert_background = 0x7f05001b;
		public static int alert_background_dark = 0x7f05001c;
		public static int alert_text = 0x7f05001d;
		public static int alert_text_dark = 0x7f05001e;
		public static int app_background = 0x7f050021;
		public static int app_background_dark = 0x7f050022;
		public static int app_topbar = 0x7f050023;
		public static int app_topbar_dark = 0x7f050024;
		public static int menu_background = 0x7f0502bb;
		public static int menu_background_dark = 0x7f0502bc;
		public static int menu_text = 0x7f0502bd;
		public static int menu_text_dark = 0x7f0502be;
		public static int note_background = 0x7f0502f6;
		public static int note_background_dark = 0x7f0502f7;
		public static int note_content_text = 0x7f0502f8;
		public static int note_content_text_dark = 0x7f0502f9;
		public static int note_header = 0x7f0502fa;
		public static int note_header_dark = 0x7f0502fb;
		public static int note_header_main = 0x7f0502fc;
		public static int note_header_main_dark = 0x7f0502fd;
		public static int note_title_text = 0x7f0502fe;
		public static int note_title_text_dark = 0x7f0502ff;
		public static int primary_brand = 0x7f050302;
		public static int primary_brand_dark = 0x7f050303;

		private color() {
		}
	}

	public static final class dimen {
		public static int alert_corner_radius = 0x7f060051;
		public static int note_corner_radius = 0x7f060306;

		private dimen() {
		}
	}

	public static final class drawable {
		public static int ic_back_kerf = 0x7f070087;
		public static int ic_fore_kerf = 0x7f070090;

		private drawable() {
		}
	}

	public static final class mipmap {
		public static int ic_launcher = 0x7f0d0000;
		public static int ic_launcher_round = 0x7f0d0001;

		private mipmap() {
		}
	}

	public static final class style {
		public static int Theme_Kerf = 0x7f10022a;

		private style() {
		}
	}
}
