/*
 * Declares fixed int identifiers grouped under a nested Dimen class, one per named dimension
 * entry, which other code reads through the field names.
 */
package unnamed;

public final class Resources2 {

	public static final class Dimen {
		/**
		 * These two are assigned in the static block rather than inline, so they are not
		 * compile-time constants: code that reads them loads the value when Dimen is initialized
		 * instead of having the number copied in at compile time.
		 */
		public static final int browser_actions_context_menu_max_width;
		public static final int browser_actions_context_menu_min_padding;
		/**
		 * Inline-initialized fields like this one are compile-time constants, so every class that
		 * uses them holds its own copy of the number and must be rebuilt if a value here changes.
		 */
		public static final int compat_button_inset_horizontal_material = 2131165283;
		public static final int compat_button_inset_vertical_material = 2131165284;
		public static final int compat_button_padding_horizontal_material = 2131165285;
		public static final int compat_button_padding_vertical_material = 2131165286;
		public static final int compat_control_corner_material = 2131165287;
		public static final int compat_notification_large_icon_max_height = 2131165288;
		public static final int compat_notification_large_icon_max_width = 2131165289;
		public static final int notification_action_icon_size = 2131165422;
		public static final int notification_action_text_size = 2131165423;
		public static final int notification_big_circle_margin = 2131165424;
		public static final int notification_content_margin_start = 2131165425;
		public static final int notification_large_icon_height = 2131165426;
		public static final int notification_large_icon_width = 2131165427;
		public static final int notification_main_column_padding_top = 2131165428;
		public static final int notification_media_narrow_margin = 2131165429;
		public static final int notification_right_icon_size = 2131165430;
		public static final int notification_right_side_padding_top = 2131165431;
		public static final int notification_small_icon_background_padding = 2131165432;
		public static final int notification_small_icon_size_as_large = 2131165433;
		public static final int notification_subtext_size = 2131165434;
		public static final int notification_top_pad = 2131165435;
		public static final int notification_top_pad_large_text = 2131165436;
		static {
			browser_actions_context_menu_max_width = 2131165260;
			browser_actions_context_menu_min_padding = 2131165261;
		}
	}

}
