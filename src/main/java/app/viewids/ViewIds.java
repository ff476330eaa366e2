/*
 * Named integer ids for views, one public constant per name, with no behavior of their own. As
 * static final int fields set from literals, they are compile-time constants that Java copies into
 * each class that uses them, so a changed value only takes effect once those classes are
 * recompiled.
 */
package app.viewids;

/**
 * View id constants.
 */
public final class ViewIds {
				public static final int action_settings = 2131230739;
				public static final int btn_ShotScreen = 2131230730;
				public static final int btn_menu = 2131230734;
				public static final int btn_mouse = 2131230721;
				public static final int btn_mouse_off = 2131230732;
				public static final int btn_mouse_on = 2131230731;
				public static final int btn_report_pay = 2131230733;
				public static final int btn_test0 = 2131230723;
				public static final int btn_toNative = 2131230727;
				public static final int btn_toOriginal = 2131230729;

				public static final int button1 = 2131230737;
				public static final int button2 = 2131230736;
				public static final int button3 = 2131230738;
				public static final int editText1 = 2131230725;
				public static final int iv_test0 = 2131230722;
				public static final int textPackageNames = 2131230726;
				public static final int textView1 = 2131230724;
				
				public static final int textView2 = 2131230735;
				public static final int tv_info = 2131230720;
				public static final int tv_keystat = 2131230728;
				
}
